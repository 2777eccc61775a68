package com.seltavio.common.mx;

import com.seltavio.common.util.InetAddressUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *<p>
 *Encodes and decodes an IP address value.
 *</p>
 *<p>
 * Note that this Field implementation supports values of InetAddress type.
 */
public class InetAddressField extends AbstractField {

    private static final String NULL_ADDRESS_ERROR = "Address specified is null.";
    
    private static final Logger LOGGER = LoggerFactory.getLogger(InetAddressField.class);

    private InetAddress inetAddress;

    /**
     * Creates a new, empty field type with the specified id.
     * @param fieldId The id to apply to the new field.
     */
    public InetAddressField(final long fieldId) {
        // Constructor used for decoding. inetAddress stays null until readState runs, and until
        // then getLength returns 0 and valueAsString returns "".
        super(new FieldId(fieldId), TypeIdentifier.BIN);
    }

    /**
     * Creates a field with the specified id and value.
     * @param fieldId  The id to apply to the new field.
     * @param fieldValue The value for the field
     */
    public InetAddressField(final FieldId fieldId, final InetAddress fieldValue) {
        super(fieldId, TypeIdentifier.BIN);
        value(fieldValue);
    }

    /**
     * Returns an InetAddress object that corresponds to the value read from the underlying byte array.
     * @return An InetAddress object that corresponds to the value read from the underlying byte array.
     */
    public InetAddress value() {
        return this.inetAddress;
    }

    /**
     * Sets the value of the field to the specified InetAddress.
     * @param newInetAddress The InetAddress to set in the field.
     */
    public final void value(final InetAddress newInetAddress) {
        if (newInetAddress == null) {
            throw new IllegalArgumentException(NULL_ADDRESS_ERROR);
        }
        this.inetAddress = newInetAddress;
    }

    @Override
    public int hashCode() {
        return this.fieldId().hashCode() & this.value().hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        return (this == obj) || (obj instanceof InetAddressField)
            && ((InetAddressField) obj).fieldId().equals(this.fieldId())
            && Objects.equals(((InetAddressField) obj).value(), this.value());
    }

    @Override
    protected void writeState(final MxOutputStream out) throws IOException {
        // The length prefix does not count itself. IPv4 example: getLength is 4 + 2 + 4 = 10, so 6
        // is written. IPv6 example: 4 + 2 + 16 + 4 = 26, so 22 is written.
        int address_length = getLength() - MxConstants.LENGTH_OF_INTEGER_IN_BYTES;
        out.writeUnsignedInteger(address_length);
        out.writeInetAddress(this.inetAddress);
    }

    @Override
    protected void readState(final MxInputStream in) throws IOException {
        // The length is only logged. readInetAddress decides how many bytes to consume from the
        // address family that follows.
        long blob_length = in.readUnsignedInt();
        LOGGER.debug("InetAddressField.readState read InetAddress of length " + blob_length);
        this.inetAddress = in.readInetAddress();
    }

    @Override
    protected int getLength() {
        int result = 0;

        // An unset value has no encoding at all, not even a length prefix.
        if (this.inetAddress == null) {
            return result;
        }

        // Add length of encoded length
        result += MxConstants.LENGTH_OF_INTEGER_IN_BYTES;
        // Add length of the address family
        result += MxConstants.LENGTH_OF_SHORT_IN_BYTES;
        // Add length of the InetAddress blob
        result += this.inetAddress.getAddress().length;
        // Account for potential scope id if an IPV6 address
        result += InetAddressUtils.isIPv6Address(this.inetAddress) ? MxConstants.LENGTH_OF_INTEGER_IN_BYTES : 0;

        return result;
    }

    @Override
    protected String valueAsString() {
        return this.inetAddress == null ? "" : this.inetAddress.getHostAddress();
    }
}

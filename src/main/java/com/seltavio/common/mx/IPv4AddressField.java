package com.seltavio.common.mx;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 *<p>
 *Encodes and decodes an IPv4 byte array.
 *</p>
 */
public class IPv4AddressField extends AbstractField {

    private static final String NULL_ADDRESS_ERROR = "Address specified is null.";
    private static final String ADDRESS_NOT_IPV4_ERROR = "InetAddress specified is not an IPv4 address.";

    private byte[] addressBytes;

    /**
     * Creates a new, empty field type with the specified id.
     * @param fieldId The id to apply to the new field.
     */
    IPv4AddressField(final long fieldId) {
        // Reports TypeIdentifier.UINT because the address is sent as a bare 4-byte value, with no
        // length or address family before it.
        super(new FieldId(fieldId), TypeIdentifier.UINT);
        // readState fills this array in place, so it must already hold exactly 4 bytes before
        // decoding.
        addressBytes = new byte[MxConstants.LENGTH_OF_IP4_ADDRESS_IN_BYTES];
    }

    /**
     * Creates a field with the specified id and value.
     * @param fieldId The id to apply to the new field.
     * @param fieldValue The value for the field
     */
    public IPv4AddressField(final FieldId fieldId, final InetAddress fieldValue) {
        super(fieldId, TypeIdentifier.UINT);
        value(fieldValue);
    }

    /**
     * Sets the value of the field to the specified address.
     * @param newAddress The address to set into the field.
     */
    public final void value(final InetAddress newAddress) {
        if (newAddress == null) {
            throw new IllegalArgumentException(NULL_ADDRESS_ERROR);
        }
        // getAddress returns 4 bytes for an IPv4 address and 16 for IPv6. Only the 4-byte form is
        // accepted.
        byte[] netAddress = newAddress.getAddress();
        if (netAddress.length != MxConstants.LENGTH_OF_IP4_ADDRESS_IN_BYTES) {
            throw new IllegalArgumentException(ADDRESS_NOT_IPV4_ERROR);
        }
        this.addressBytes = netAddress;
    }

    /**
     * Returns an InetAddress object that corresponds to the value read from the underlying byte array.
     * @return An InetAddress object that corresponds to the value read from the underlying byte array.
     */
    public InetAddress value() {
        InetAddress addy = null;
        try {
            addy = InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            // The stored address is always 4 bytes long, so this is not expected.
        }
        return addy;
    }

    @Override
    protected void writeState(final MxOutputStream out) throws IOException {
        out.write(this.addressBytes);
    }

    @Override
    protected void readState(final MxInputStream in) throws IOException {
        // Reads exactly 4 bytes into the existing array and throws EOFException if the stream ends
        // first.
        in.readFully(addressBytes);
    }

    @Override
    protected int getLength() {
        return MxConstants.LENGTH_OF_IP4_ADDRESS_IN_BYTES;
    }

    @Override
    protected String valueAsString() {
        return value().getHostAddress();
    }

    @Override
    public int hashCode() {
        return this.fieldId().hashCode() & this.value().hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        return (this == obj) || (obj instanceof IPv4AddressField)
            && ((IPv4AddressField) obj).fieldId().equals(this.fieldId())
            && (((IPv4AddressField) obj).value().equals(this.value()));
    }
}

/*
 * Holds a set of client options together with its binary form: a count followed by each option's
 * ordinal, all as unsigned integers. The value constructor encodes the given set into the field's
 * bytes. The id-only constructor starts with an empty set, which readState fills from received
 * bytes.
 */
package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.BinaryField;
import com.seltavio.common.mx.FieldId;
import com.seltavio.common.mx.MxInputStream;
import com.seltavio.common.mx.MxOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientOptionsField extends BinaryField
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ClientOptionsField.class);

	private final EnumSet<ClientOption> options;

	public ClientOptionsField(long fieldId)
	{
		super(fieldId);
		this.options = EnumSet.noneOf(ClientOption.class);
	}

	public ClientOptionsField(FieldId fieldId, EnumSet<ClientOption> options)
	{
		super(fieldId.asLong());
		this.options = options;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			MxOutputStream mxos = new MxOutputStream(baos);
			// EnumSet iterates in ordinal order, so {ReadOnly,
			// IncludeSiteStatusChangeNotifications} encodes as 2, 0, 2.
			mxos.writeUnsignedInteger(options.size());
			for (ClientOption option : options)
			{
				mxos.writeUnsignedInteger(option.ordinal());
			}

			value(baos.toByteArray());
		}
		catch (IOException ex)
		{
			// On a write failure value() is never called here; the error is only logged.
			LOGGER.error("Received IOException.", ex);
		}
	}

	EnumSet<ClientOption> optionSet()
	{
		return options;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof ClientOptionsField))
			return false;
		// Equality and hash come from BinaryField alone, not from the decoded options.
		return super.equals(o);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}

	@Override
	protected void readState(MxInputStream stream)
		throws IOException
	{
		super.readState(stream);

		// Unknown codes are logged and skipped, so the bytes 2, 1, 9 yield only
		// IncludeChannelStatusChangeNotifications.
		MxInputStream mxis = new MxInputStream(new ByteArrayInputStream(value()));
		long numberOfOptions = mxis.readUnsignedInt();
		while (numberOfOptions-- > 0)
		{
			int optionCode = (int) mxis.readUnsignedInt();
			ClientOption option = ClientOption.fromValue(optionCode);
			if (option == null)
			{
				LOGGER.error("Unknown client option \"" + optionCode + "\" encountered; option ignored.");
				continue;
			}

			options.add(option);
		}
	}
}

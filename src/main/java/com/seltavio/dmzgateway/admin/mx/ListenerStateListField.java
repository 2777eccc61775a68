/*
 * Holds a list of listener states together with its binary form: a count, then for each listener
 * its IP address as a wide string and its port and status ordinal as unsigned integers. The
 * collection constructor copies the states and encodes them. The id-only constructor starts empty,
 * and readState rebuilds the list from received bytes. The same list is returned by iterator() and
 * listenerStates().
 */
package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.BinaryField;
import com.seltavio.common.mx.FieldId;
import com.seltavio.common.mx.MxInputStream;
import com.seltavio.common.mx.MxOutputStream;
import com.seltavio.dmzgateway.common.status.ListenerState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListenerStateListField extends BinaryField
	implements Iterable<ListenerState>
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ListenerStateListField.class);
	private final List<ListenerState> stateList;

	public ListenerStateListField(long fieldId)
	{
		super(fieldId);
		stateList = new LinkedList<>();
	}

	public ListenerStateListField(FieldId fieldId, Collection<ListenerState> stateList)
	{
		// Chaining to the id-only constructor creates stateList before addAll fills it.
		this(fieldId.asLong());
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			MxOutputStream mxos = new MxOutputStream(baos);
			mxos.writeUnsignedInteger(stateList.size());
			this.stateList.addAll(stateList);
			for (ListenerState state : stateList)
			{
				// getHostAddress writes a literal address, so InetAddress.getByName in readState
				// parses it without a name lookup.
				mxos.writeWideString(state.listenIpAddress().getHostAddress());
				mxos.writeUnsignedInteger(state.listenPort());
				mxos.writeUnsignedInteger(state.status().ordinal());
			}

			value(baos.toByteArray());
		}
		catch (IOException ex)
		{
			LOGGER.error("Received IOException.", ex);
		}
	}

	@Override
	public Iterator<ListenerState> iterator()
	{
		return stateList.iterator();
	}

	public Collection<ListenerState> listenerStates()
	{
		return stateList;
	}

	@Override
	protected void readState(MxInputStream stream)
		throws IOException
	{
		super.readState(stream);

		// Clearing keeps a repeated read from appending to an earlier decode.
		stateList.clear();
		MxInputStream mxis = new MxInputStream(new ByteArrayInputStream(value()));
		long numberOfListeners = mxis.readUnsignedInt();
		while (numberOfListeners-- > 0)
		{
			InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(mxis.readWideString()), (int) mxis.readUnsignedInt());
			// A status code past the end of Status.values() throws ArrayIndexOutOfBoundsException
			// instead of being skipped.
			ListenerState.Status status = ListenerState.Status.values()[(int) mxis.readUnsignedInt()];
			ListenerState state = new ListenerState(address, status);
			stateList.add(state);
		}
	}

	@Override
	public final boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof ListenerStateListField))
			return false;
		return super.equals(o);
	}

	@Override
	public final int hashCode()
	{
		return super.hashCode();
	}
}

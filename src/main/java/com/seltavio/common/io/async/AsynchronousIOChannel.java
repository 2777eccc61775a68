/*
 * Base class for connected asynchronous channels. A caller starts a read, write or connect with a
 * handler, and that handler later receives the matching completion status. Channels are created by
 * the subsystem instance installed through AsynchronousIoSubsystem.init. Buffers and output sinks
 * are taken from the shared BufferPool.
 */
package com.seltavio.common.io.async;

import com.seltavio.common.io.async.impl.BufferPool;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

public abstract class AsynchronousIOChannel implements AsynchronousChannel {

	/**
	 * Until init has installed a subsystem, instance() returns null, so this call throws
	 * NullPointerException.
	 */
	public static AsynchronousIOChannel create() throws IOException {
		return AsynchronousIoSubsystem.instance().createIOChannel();
	}

	public ByteBuffer reserveBuffer(int requestedSize) {
		return BufferPool.instance().reserve(requestedSize);
	}

	public AsynchronousOutputSink reserveOutputSink(int requestedBufferSize) {
		return new AsynchronousOutputSink(reserveBuffer(requestedBufferSize));
	}

	public AsynchronousOutputSink reserveOutputSink() {
		return new AsynchronousOutputSink();
	}

	public abstract void bind(SocketAddress local) throws IOException;

	public abstract void initiateRead(AsynchronousIOHandler io);

	public abstract void initiateRead(AsynchronousIOHandler io, int minimumDataSizeRequired);

	public abstract void initiateRead(AsynchronousIOHandler io, ByteBuffer readBuffer);

	public abstract void initiateRead(AsynchronousIOHandler io, ByteBuffer readBuffer, int minimumDataSizeRequired);

	public abstract void initiateWrite(AsynchronousIOHandler io, ByteBuffer writeBuffer);

	public void initiateWrite(AsynchronousIOHandler io, AsynchronousOutputSink writeBuffer) {
		// Writing leaves the position just past the last byte. Flipping turns the written bytes
		// into the range that is sent. For example, after 10 bytes, position 10 becomes limit 10
		// with position 0.
		writeBuffer.buffer().flip();
		initiateWrite(io, writeBuffer.buffer());
	}

	public abstract void enableRequestTracking(boolean enable);

	public abstract void initiateConnect(SocketAddress local,
			InetSocketAddress remote, AsynchronousIOHandler io) throws IOException;

	public abstract InetSocketAddress localAddress();

	public abstract InetSocketAddress remoteAddress();
}

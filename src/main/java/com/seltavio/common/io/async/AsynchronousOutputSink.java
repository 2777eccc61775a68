/*
 * Output stream that writes into a pooled ByteBuffer. It grows the buffer through the BufferPool
 * before a write would overflow it.
 */
package com.seltavio.common.io.async;

import com.seltavio.common.io.async.impl.BufferPool;
import com.seltavio.common.io.async.impl.ByteBufferOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AsynchronousOutputSink extends ByteBufferOutputStream {

	AsynchronousOutputSink() {
		super(BufferPool.instance().reserve());
	}

	AsynchronousOutputSink(ByteBuffer buffer) {
		super(buffer);
	}

	@Override
	public void write(byte[] b, int offset, int length) throws IOException {
		ensureCapacity(length);
		super.write(b, offset, length);
	}

	@Override
	public void write(int b) throws IOException {
		ensureCapacity(1);
		super.write(b);
	}

	protected void ensureCapacity(int newBytes) {
		// If space is short, the pool is asked for the current capacity plus newBytes. For
		// example, capacity 16 with 2 bytes left and a 5-byte write asks for 21.
		if (buffer().remaining() < newBytes) {
			attach(BufferPool.instance().extendCapacity(buffer(), buffer().capacity() + newBytes));
		}
	}
}

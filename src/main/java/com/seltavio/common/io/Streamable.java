package com.seltavio.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implemented by objects which can read themselves from and
 * write themselves to I/O streams.
 * @see java.io.InputStream
 * @see java.io.OutputStream
 */
public interface Streamable {
	/**
	 * Writes this object's stream representation to the
	 * given stream.
	 * @param destOutputStream the destination output stream
	 * @throws IOException if the output stream is closed or broken
	 */
	void writeTo(OutputStream destOutputStream) throws IOException;
	/**
	 * Reads the object from a stream.
	 * @param sourceInputStream the source stream
	 */
	void readFrom(InputStream sourceInputStream) throws IOException;
}

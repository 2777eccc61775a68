/*
 * Contract shared by both channel kinds: close, and check whether open.
 */
package com.seltavio.common.io.async;

import java.io.IOException;

public interface AsynchronousChannel {

	void close() throws IOException;

	boolean isOpen();
}

/*
 * Base class for listening channels. They are created through the installed subsystem, with an
 * optional accept backlog. initiateAccept starts an accept whose status is delivered to the given
 * handler.
 */
package com.seltavio.common.io.async;

import java.io.IOException;
import java.net.InetSocketAddress;

public abstract class AsynchronousServerChannel implements AsynchronousChannel {

	public static AsynchronousServerChannel create(InetSocketAddress localAddress) throws IOException {
		return AsynchronousIoSubsystem.instance().createServerChannel(localAddress);
	}

	public static AsynchronousServerChannel create(InetSocketAddress localAddress, int backlog) throws IOException {
		return AsynchronousIoSubsystem.instance().createServerChannel(localAddress, backlog);
	}

	public abstract void initiateAccept(AsynchronousAcceptHandler accept);

	public abstract InetSocketAddress address();
}

package com.seltavio.dmzgateway.server.mx.messages;

import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.MessageId;

/**
 * An empty message used to keep connections alive
 */
@MessageId(MessageIdConstants.GWM_PING)
public class PingMessage extends GenericMessage {

}

package com.seltavio.dmzgateway.server.mx.messages;

import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.MessageId;

/**
 * Active mode ready to receive message -- indicates readiness to
 * receive data in active mode.
 */
@MessageId(MessageIdConstants.GWM_PORT_READY)
public class ActiveModeReadyToRecieveMessage extends GenericMessage
{
}

package com.seltavio.dmzgateway.server.mx.messages;

import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.UnsignedIntegerField;

/**
 * A response to an InitiateActiveModeMessage that indicates whether the
 * requested connection was made successfully.
 */
@MessageId(MessageIdConstants.GWM_PORT)
public class InitiateActiveModeResponseMessage extends GenericMessage {

    /**
     * Constructs an InitiateActiveModeResponseMessage with the given error code
     */
    public InitiateActiveModeResponseMessage(long errorCode) {
        super();
        // Uses the same id as InitiateActiveModeMessage. The other responses here use 0 for
        // success.
        addField(new UnsignedIntegerField(FieldIdConstants.SRVCI_ERRR, errorCode));
    }
}

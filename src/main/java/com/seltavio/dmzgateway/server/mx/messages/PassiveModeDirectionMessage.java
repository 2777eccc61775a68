/*
 * Decodes a message naming which transfer direction passive mode applies to. The direction travels
 * as an unsigned integer in SRVCI_GDIR and is mapped onto TRANSFER_DIRECTION by ordinal.
 * validateMessage rejects the message when the field is missing or does not match one of the
 * constants.
 */
package com.seltavio.dmzgateway.server.mx.messages;

import com.seltavio.common.mx.FieldValidator;
import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.InvalidMessageFormatException;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.TypeIdentifier;

import java.io.IOException;

/**
 * Enables or disables passive mode for directional groups of sites
 */
@MessageId(MessageIdConstants.GWM_PASV_DIRECTION)
public class PassiveModeDirectionMessage extends GenericMessage {

    private static final String INVALID_TRANSFER_DIRECTION_VALUE_FORMAT_STRING = "Invalid transfer direction (SRVCI_GDIR) value : %d";

    /**
     * The declaration order is the wire encoding: 0 is receive, 1 is send and 2 is both, so
     * reordering or inserting constants changes how messages decode.
     */
    public enum TRANSFER_DIRECTION {
        DirectionReceive,
        DirectionSend,
        DirectionBoth;

        public static TRANSFER_DIRECTION fromValue(long value) {
            // Wire values match the enum ordinals; unknown values yield null
            TRANSFER_DIRECTION transferDirection = null;
            for (TRANSFER_DIRECTION direction : values()) {
                if (direction.ordinal() == (int) value) {
                    transferDirection = direction;
                    break;
                }
            }
            return transferDirection;
        }
    }

    public TRANSFER_DIRECTION transferDirection() {
        return TRANSFER_DIRECTION.fromValue(getUnsignedInteger(FieldIdConstants.SRVCI_GDIR));
    }

    protected void validateMessage() throws IOException {
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_GDIR, TypeIdentifier.UINT);
        // This runs after the existence check, so the field is present. For example, a GDIR of 3
        // maps to null, and the exception message reports 3.
        if (transferDirection() == null) {
            throw new InvalidMessageFormatException(String.format(
                INVALID_TRANSFER_DIRECTION_VALUE_FORMAT_STRING,
                getUnsignedInteger(FieldIdConstants.SRVCI_GDIR)));
        }
    }
}

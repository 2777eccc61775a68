package com.seltavio.dmzgateway.server.mx.messages;

import static com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants.SRVCI_ERRR;
import static com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants.SRVCI_GRID;

import com.seltavio.common.mx.FieldValidator;
import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.TypeIdentifier;
import com.seltavio.common.mx.UnsignedIntegerField;

import java.io.IOException;

/**
 * Response to a client connection request indicating the result of the event,
 * or whether the action was successful.
 */
@MessageId(MessageIdConstants.GWM_CLIENT)
public class ClientConnectionResponseMessage extends GenericMessage
{
    /**
     * Default constructor required for the message factory.
     */
    public ClientConnectionResponseMessage()
    {

    }

    /**
     * Constructor providing mandatory message fields to be specified.
     *
     * @param connectionId The connection ID assigned to the connection by the
     *                     DMZ Gateway service.
     */
    public ClientConnectionResponseMessage(final long connectionId)
    {
        // set the fields from the supplied values
        addField(new UnsignedIntegerField(SRVCI_GRID, connectionId));
    }

    /**
     * GRID is required by validateMessage. It is returned as a long so the full unsigned 32-bit
     * range fits.
     */
    public long connectionId()
    {
        return getUnsignedInteger(SRVCI_GRID);
    }

    /**
     * Returns 0, the same value as GatewayErrorConstants.SUCCESS, when ERRR is absent.
     */
    public long getResult()
    {
        return  fieldExists(SRVCI_ERRR) ? getUnsignedInteger(SRVCI_ERRR) : GatewayErrorConstants.SUCCESS;
    }

    protected void validateMessage() throws IOException
    {
        FieldValidator.verifyFieldExists(this, SRVCI_GRID, TypeIdentifier.UINT);
        // ERRR is only type-checked, not required, which is why getResult needs its fallback.
        FieldValidator.verifyFieldType(this, SRVCI_ERRR, TypeIdentifier.UINT);
    }

}

/*
 * Transports one server's traffic statistics between the Gateway and an administration client: the
 * associated profile name, the server IP as text and six 64-bit counters. The ServerStatistics
 * constructor writes all eight fields. profileName, serverIP and statistics read them back, and
 * statistics rebuilds a Statistics value from the counters. validateMessage requires every one of
 * the eight fields with its expected type, so the accessors can assume they are present.
 */
package com.seltavio.dmzgateway.admin.mx;

import com.seltavio.common.mx.FieldValidator;
import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.LargeUnsignedIntegerField;
import com.seltavio.common.mx.MessageId;
import com.seltavio.common.mx.TypeIdentifier;
import com.seltavio.common.mx.WideStringField;
import com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants;
import com.seltavio.dmzgateway.server.statistics.ServerStatistics;
import com.seltavio.dmzgateway.server.statistics.Statistics;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Message sent between the Gateway and an administration client containing statistics from
 * the server
 *
 */
@MessageId(61)
public class ServerStatisticsMessage extends GenericMessage
{
    /**
     * Starts with no fields; the accessors only work once all eight fields are present, which is
     * what validateMessage checks.
     */
    public ServerStatisticsMessage()
    {
    }

    public ServerStatisticsMessage(ServerStatistics serverStats)
    {
        addField(new WideStringField(FieldIdConstants.SRVCI_PRNM,
                                     serverStats.associatedProfile().getProfileName()));
        addField(new WideStringField(FieldIdConstants.SRVCI_SADR,
                                     serverStats.serverAddress().getHostAddress()));
        // Counters use the large unsigned field type, so they are validated as UINT64 and read
        // back as BigInteger.
        addField(new LargeUnsignedIntegerField(FieldIdConstants.SRVCI_ACCT,
                                               serverStats.connectionsAccepted()));
        addField(new LargeUnsignedIntegerField(FieldIdConstants.SRVCI_RCCT,
                                               serverStats.connectionsRefused()));
        addField(new LargeUnsignedIntegerField(FieldIdConstants.SRVCI_CBRD,
                                               serverStats.clientBytesRead()));
        addField(new LargeUnsignedIntegerField(FieldIdConstants.SRVCI_SBRD,
                                               serverStats.serverBytesRead()));
        addField(new LargeUnsignedIntegerField(FieldIdConstants.SRVCI_CBWN,
                                               serverStats.clientBytesWritten()));
        addField(new LargeUnsignedIntegerField(FieldIdConstants.SRVCI_SBWN,
                                               serverStats.serverBytesWritten()));
    }

    public String profileName()
    {
        return getWideString(FieldIdConstants.SRVCI_PRNM);
    }

    public String serverIP()
    {
        return getWideString(FieldIdConstants.SRVCI_SADR);
    }

    /**
     * Rebuilds the counters into a Statistics value; the accepted-connections counter is passed in
     * as connectionsSucceeded.
     */
    public Statistics statistics()
    {
        // grab out the counter values
        BigInteger connectionsSucceeded = getLargeUnsignedInteger(FieldIdConstants.SRVCI_ACCT);
        BigInteger connectionsRefused = getLargeUnsignedInteger(FieldIdConstants.SRVCI_RCCT);
        BigInteger clientBytesRead = getLargeUnsignedInteger(FieldIdConstants.SRVCI_CBRD);
        BigInteger serverBytesRead = getLargeUnsignedInteger(FieldIdConstants.SRVCI_SBRD);
        BigInteger clientBytesWritten = getLargeUnsignedInteger(FieldIdConstants.SRVCI_CBWN);
        BigInteger serverBytesWritten = getLargeUnsignedInteger(FieldIdConstants.SRVCI_SBWN);
        // Argument order must match the Statistics constructor: accepted, refused, client read,
        // server read, client written, server written. Swapping two lines would silently mislabel
        // counters.
        return new Statistics(connectionsSucceeded,
                              connectionsRefused,
                              clientBytesRead,
                              serverBytesRead,
                              clientBytesWritten,
                              serverBytesWritten);
    }

    /**
     * Every field is mandatory here, so a message missing any counter fails validation rather than
     * failing later inside statistics().
     */
    protected void validateMessage() throws IOException
    {
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_PRNM, TypeIdentifier.STR2);
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_SADR, TypeIdentifier.STR2);
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_ACCT, TypeIdentifier.UINT64);
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_RCCT, TypeIdentifier.UINT64);
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_CBRD, TypeIdentifier.UINT64);
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_SBRD, TypeIdentifier.UINT64);
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_CBWN, TypeIdentifier.UINT64);
        FieldValidator.verifyFieldExists(this, FieldIdConstants.SRVCI_SBWN, TypeIdentifier.UINT64);
    }
}

package com.seltavio.dmzgateway.server.mx.messages;

import com.seltavio.common.mx.FieldId;

/**
 * A collection of simple {@link FieldId} instances.
 */
public final class FieldIdConstants
{
    // disallow instance creation
    private FieldIdConstants() {};

    /** Field ID indicating a configuration object. */
    public static final FieldId SRVCI_GCFG = new FieldId("GCFG");

    /** Field ID indicating the gateway site ID. */
    public static final FieldId SRVCI_GSID = new FieldId("GSID");

    /** Field ID indicating the error code. */
    public static final FieldId SRVCI_ERRR = new FieldId("ERRR");

    /** Field ID indicating the site-specific status text. */
    public static final FieldId SRVCI_SITE = new FieldId("SITE");

    /** Field ID indicating the site-specific warning text. */
    public static final FieldId SRVCI_SITW = new FieldId("SITW");

    /** Field ID indicating the general status text. */
    public static final FieldId SRVCI_EMSG = new FieldId("EMSG");

    /** Field ID indicating generic name text. */
    public static final FieldId SRVCI_NAME = new FieldId("NAME");

    /** Field ID indicating the name of the warning. */
    public static final FieldId SRVCI_NAMW = new FieldId("NAMW");

    /** Field ID indicating remote IP address. */
    public static final FieldId SRVCI_GRIP = new FieldId("GRIP");

    /** Field ID indicating local IP address. */
    public static final FieldId SRVCI_GLIP = new FieldId("GLIP");

    /** Field ID indicating local port. */
    public static final FieldId SRVCI_GLPT = new FieldId("GLPT");

    /** Field ID indicating the client connection ID. */
    public static final FieldId SRVCI_GRID = new FieldId("GRID");

    /** Field ID indicating the suggested port to connect to during passive mode. */
    public static final FieldId SRVCI_GRPI = new FieldId("GRPI");

    /** Field ID indicating the suggested IP address to connect to during passive mode. */
    public static final FieldId SRVCI_GRPA = new FieldId("GRPA");

    /** Field ID indicating the remote port used to connect to the data socket. */
    public static final FieldId SRVCI_GRPT = new FieldId("GRPT");

    /** Field ID indicating the data direction for a connection. */
    public static final FieldId SRVCI_GDIR = new FieldId("GDIR");

    /** Field ID indicating the ARNO. */
    public static final FieldId SRVCI_ARNO = new FieldId("ARNO");

    /** Field ID indicating the version major. */
    public static final FieldId SRVCI_VMAJ = new FieldId("VMAJ");

    /** Field ID indicating the version minor. */
    public static final FieldId SRVCI_VMIN = new FieldId("VMIN");

    /** Field ID indicating that more data follows. */
    public static final FieldId SRVCI_MORE = new FieldId("MORE");

    /** Field ID indicating client to server port. */
    public static final FieldId SRVCI_PNCI = new FieldId("PNCI");

    /** Field ID indicating server to client port. */
    public static final FieldId SRVCI_PNCP = new FieldId("PNCP");

    /** Field ID indicating server to server interface. */
    public static final FieldId SRVCI_CLIP = new FieldId("CLIP");

    public static final FieldId SRVCI_PNGI = new FieldId("PNGI");

    /** Field ID indicating port count. */
    public static final FieldId SRVCI_ACCP = new FieldId("ACCP");

    /** Field ID indicating the connection count. */
    public static final FieldId SRVCI_MSGC = new FieldId("MSGC");

    /** Field ID indicating passive port range limits, min and max port. */
    public static final FieldId SRVCI_PRLI = new FieldId("PRLI");

    /** Field ID indicating passive port allocation algorithm. */
    public static final FieldId SRVCI_ALEN = new FieldId("ALEN");

    /** Field ID indicating IP interfaces. */
    public static final FieldId SRVCI_IPLS = new FieldId("IPLS");

    /** Field ID indicating passive port allocation name. */
    public static final FieldId SRVCI_PRNM = new FieldId("PRNM");

    /** Field ID indicating passive port allocation list. */
    public static final FieldId SRVCI_LSTA = new FieldId("LSTA");

    /** Field ID indicating number of servers. */
    public static final FieldId SRVCI_SCNT = new FieldId("SCNT");

    /** Field ID indicating server update type of operation. */
    public static final FieldId SRVCI_SUTY = new FieldId("SUTY");

    /** Field ID indicating server address. */
    public static final FieldId SRVCI_SADR = new FieldId("SADR");

    /** Field ID indicating server type. */
    public static final FieldId SRVCI_STYP = new FieldId("STYP");

    /** Field ID indicating server load balancing list and method. */
    public static final FieldId SRVCI_LSTE = new FieldId("LSTE");

    /** Field ID indicating the account ID. */
    public static final FieldId SRVCI_ACCT = new FieldId("ACCT");

    /** Field ID indicating that an account is required for all mappings. */
    public static final FieldId SRVCI_RCCT = new FieldId("RCCT");

    /** Field ID indicating the client to application buffer. */
    public static final FieldId SRVCI_CBRD = new FieldId("CBRD");

    /** Field ID indicating the server to application buffer. */
    public static final FieldId SRVCI_SBRD = new FieldId("SBRD");

    /** Field ID indicating the client to application buffer. */
    public static final FieldId SRVCI_CBWN = new FieldId("CBWN");

    /** Field ID indicating the server to application buffer. */
    public static final FieldId SRVCI_SBWN = new FieldId("SBWN");

    /** Field ID indicating the NAT profile name. */
    public static final FieldId SRVCI_NPRN = new FieldId("NPRN");

    /** Field ID indicating if the link is enabled. */
    public static final FieldId SRVCI_ENAL = new FieldId("ENAL");

    /** Field ID indicating the list of rules. */
    public static final FieldId SRVCI_ROST = new FieldId("ROST");

    /** Field ID indicating the protocol ID. */
    public static final FieldId SRVCI_PRID = new FieldId("PRID");

    /** Field ID indicating the version of the data schema. */
    public static final FieldId SRVCI_VERS = new FieldId("VERS");

    /** Field ID indicating an ACC-specific code. */
    public static final FieldId SRVCI_ACOP = new FieldId("ACOP");

    /** Field ID indicating that a nmber of connections is requested. */
    public static final FieldId SRVCI_ACNS = new FieldId("ACNS");

    /** Field ID indicating that a nmber of connections was obtained. */
    public static final FieldId SRVCI_ACNE = new FieldId("ACNE");

    /** Field ID indicating the IP ban list manual configuration. */
    public static final FieldId SRVCI_IPAM = new FieldId("IPAM");

    /** Field ID indicating the IP ban list automatic configuration. */
    public static final FieldId SRVCI_IPAA = new FieldId("IPAA");
}

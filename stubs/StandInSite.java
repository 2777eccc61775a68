/*
 * Stand-in site: a small stand-in for the internal file server that logs in to the DMZ Gateway.
 * The real site is another program that can't be had here. This one logs in over the peer
 * notification channel (PNC) with the project's own message classes, answers the gateway's pings,
 * and relays each client connection the gateway announces to a backend host:port.
 *
 * Run from the project root after `mvn package` (single-file source launch, see README):
 *   java --add-exports java.base/sun.net.util=ALL-UNNAMED -cp "target/classes:target/lib/*" \
 *        stubs/StandInSite.java <gateway-host:pnc-port> <listen-port[,port...]> <backend-host:port> [site-name]
 */

import com.seltavio.common.mx.FieldId;
import com.seltavio.common.mx.Message;
import com.seltavio.common.mx.MessageFactory;
import com.seltavio.common.net.NetworkAccessPolicy;
import com.seltavio.dmzgateway.server.SiteConfiguration;
import com.seltavio.dmzgateway.server.SiteProperties;
import com.seltavio.dmzgateway.server.mx.messages.ClientConnectionMessage;
import com.seltavio.dmzgateway.server.mx.messages.ClientConnectionResponseMessage;
import com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants;
import com.seltavio.dmzgateway.server.mx.messages.PingMessage;
import com.seltavio.dmzgateway.server.mx.messages.PongMessage;
import com.seltavio.dmzgateway.server.mx.messages.SiteLoginMessage;
import com.seltavio.dmzgateway.server.mx.messages.SiteLoginResponseMessage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class StandInSite {
    /** Product id 1 with a version below 6.4: the gateway announces clients with ClientConnection (id 4). */
    private static final long PRODUCT_ID = 1L;
    private static final String PRODUCT_VERSION = "6.3";

    private final String gatewayHost;
    private final int gatewayPort;
    private final String backendHost;
    private final int backendPort;
    private final MessageFactory factory = new MessageFactory();

    private StandInSite(String[] pArgs) {
        String[] gateway = pArgs[0].split(":");
        String[] backend = pArgs[2].split(":");
        this.gatewayHost = gateway[0];
        this.gatewayPort = Integer.parseInt(gateway[1]);
        this.backendHost = backend[0];
        this.backendPort = Integer.parseInt(backend[1]);
        factory.registerMessage(SiteLoginResponseMessage.class);
        factory.registerMessage(ClientConnectionMessage.class);
        factory.registerMessage(PingMessage.class);
    }

    public static void main(String[] pArgs) throws Exception {
        // the message classes log through log4j; the stand-in has nothing to configure it with
        org.apache.log4j.BasicConfigurator.configure(new org.apache.log4j.varia.NullAppender());
        if (pArgs.length < 3) {
            System.err.println("usage: StandInSite <gateway-host:pnc-port> <listen-port[,port...]> <backend-host:port> [site-name]");
            System.exit(2);
        }
        List<Integer> ports = new ArrayList<>();
        for (String port : pArgs[1].split(",")) {
            ports.add(Integer.valueOf(port));
        }
        new StandInSite(pArgs).run(ports, pArgs.length > 3 ? pArgs[3] : "StandInSite");
    }

    private void run(List<Integer> pPorts, String pSiteName) throws Exception {
        try (Socket control = new Socket(gatewayHost, gatewayPort)) {
            SiteConfiguration config = new SiteConfiguration(FieldIdConstants.SRVCI_GCFG, pPorts, new NetworkAccessPolicy());
            SiteProperties properties = new SiteProperties(1L, pSiteName, "localhost", PRODUCT_ID, PRODUCT_VERSION, config);
            send(control, new SiteLoginMessage(properties));
            InputStream in = control.getInputStream();
            SiteLoginResponseMessage login = (SiteLoginResponseMessage) read(in);
            if (login.getResult() != 0L) {
                throw new IOException("login refused: " + login.getErrorMessage());
            }
            System.out.println("Logged in to " + gatewayHost + ":" + gatewayPort + " as \"" + pSiteName
                    + "\" (gateway " + login.getString(FieldIdConstants.SRVCI_VERS) + "), listen ports " + pPorts);
            while (true) {
                Message message = read(in);
                if (message instanceof PingMessage) {
                    send(control, new PongMessage());
                } else if (message instanceof ClientConnectionMessage) {
                    long connectionId = ((ClientConnectionMessage) message).getUnsignedInteger(FieldIdConstants.SRVCI_GRID);
                    System.out.println("Client connection " + connectionId + "; relaying to " + backendHost + ":" + backendPort);
                    startRelay(connectionId);
                }
            }
        }
    }

    /** Opens a new PNC connection for the client, joins it with ClientConnectionResponse and pumps both ways. */
    private void startRelay(long pConnectionId) throws IOException {
        Socket data = new Socket(gatewayHost, gatewayPort);
        send(data, new ClientConnectionResponseMessage(pConnectionId));
        Socket backend = new Socket(backendHost, backendPort);
        pump(data, backend);
        pump(backend, data);
    }

    private static void pump(Socket pFrom, Socket pTo) {
        Thread thread = new Thread(() -> {
            try {
                pFrom.getInputStream().transferTo(pTo.getOutputStream());
                pTo.shutdownOutput();
                if (!pFrom.isOutputShutdown()) {
                    return; // the other direction still runs and closes both when it ends
                }
            } catch (IOException e) {
                // a side failed; closing both ends below ends the relay
            }
            try {
                pFrom.close();
                pTo.close();
            } catch (IOException e) {
                // already closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static void send(Socket pSocket, Message pMessage) throws IOException {
        OutputStream out = pSocket.getOutputStream();
        pMessage.writeTo(out);
        out.flush();
    }

    /** Reads one frame: a little-endian length (header included), then the rest. */
    private Message read(InputStream pIn) throws Exception {
        DataInputStream in = new DataInputStream(pIn);
        byte[] header = new byte[4];
        in.readFully(header);
        int length = (header[0] & 0xFF) | (header[1] & 0xFF) << 8 | (header[2] & 0xFF) << 16 | (header[3] & 0xFF) << 24;
        byte[] frame = new byte[length];
        System.arraycopy(header, 0, frame, 0, 4);
        in.readFully(frame, 4, length - 4);
        return factory.fromStream(new ByteArrayInputStream(frame));
    }
}

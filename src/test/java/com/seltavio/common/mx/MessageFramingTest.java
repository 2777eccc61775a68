/*
 * Round-trips messages through writeTo and MessageFactory.fromStream over an in-memory byte
 * buffer. roundTrip serialises a message, builds a factory with the two message classes these
 * tests use registered, and parses the bytes back. Each test then compares the parsed message with
 * what was sent. The last test also checks that the written frame is shorter than its payload.
 */
package com.seltavio.common.mx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltavio.common.net.NetworkAccessPolicy;
import com.seltavio.dmzgateway.server.SiteConfiguration;
import com.seltavio.dmzgateway.server.SiteProperties;
import com.seltavio.dmzgateway.server.mx.messages.ClientConnectionResponseMessage;
import com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants;
import com.seltavio.dmzgateway.server.mx.messages.SiteLoginMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;

import org.junit.Test;

/**
 * A message written with writeTo and read back by MessageFactory keeps its class, id and fields,
 * plain and in the compressed frame.
 */
public class MessageFramingTest
{
    /**
     * A new factory is built on each call, so the tests share no state; only the two registered
     * classes come back as their own types, which the instanceof and cast checks rely on.
     */
    private static Message roundTrip(final Message pMessage) throws Exception
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        pMessage.writeTo(out);
        final MessageFactory factory = new MessageFactory();
        factory.registerMessage(ClientConnectionResponseMessage.class);
        factory.registerMessage(SiteLoginMessage.class);
        return factory.fromStream(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void plainMessageKeepsIdAndFields() throws Exception
    {
        final ClientConnectionResponseMessage sent = new ClientConnectionResponseMessage(42);
        // The é is outside ASCII, so the wide-string field and the plain string field must each
        // carry it through their own encoding for both equality checks to pass.
        sent.addField(new WideStringField(FieldIdConstants.SRVCI_EMSG, "caf\u00e9"));
        sent.addField(new StringField("NAME", "caf\u00e9"));
        final Message read = roundTrip(sent);
        assertTrue(read instanceof ClientConnectionResponseMessage);
        // The id carried on the wire must come back as 4, the id this message class is read back
        // with.
        assertEquals(4, read.messageId());
        assertEquals(42, ((ClientConnectionResponseMessage) read).connectionId());
        assertEquals("caf\u00e9", ((GenericMessage) read).getWideString(FieldIdConstants.SRVCI_EMSG));
        assertEquals("caf\u00e9", ((GenericMessage) read).getString("NAME"));
    }

    @Test
    public void siteLoginIsReadBackWithItsConfiguration() throws Exception
    {
        // The configuration carries a single listen port, 2121, which must survive the nested
        // SiteProperties and SiteConfiguration fields.
        final SiteConfiguration config =
            new SiteConfiguration(FieldIdConstants.SRVCI_GCFG, Collections.singleton(2121), new NetworkAccessPolicy());
        final Message read = roundTrip(new SiteLoginMessage(new SiteProperties(1L, "site", "localhost", 1L, "6.3", config)));
        assertEquals(Collections.singleton(2121), ((SiteLoginMessage) read).getSiteProperties().getSiteConfiguration().listenPorts());
    }

    @Test
    public void largeMessageIsCompressedAndReadBack() throws Exception
    {
        // 20000 bytes cycling 0,1,…,6 (i = 9 gives 2) repeat every 7 bytes, so the block
        // compresses far below its size.
        final byte[] block = new byte[20000];
        for (int i = 0; i < block.length; i++) {
            block[i] = (byte) (i % 7);
        }
        final ClientConnectionResponseMessage sent = new ClientConnectionResponseMessage(7);
        sent.addField(new BinaryField("DATA", block));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        sent.writeTo(out);
        // A frame under 20000 bytes can only be the compressed form, since the raw block alone is
        // 20000 bytes long.
        assertTrue(out.size() < block.length);
        final Message read = roundTrip(sent);
        assertTrue(read instanceof ClientConnectionResponseMessage);
        assertEquals(7, ((ClientConnectionResponseMessage) read).connectionId());
        assertArrayEquals(block, ((GenericMessage) read).getBinaryBlock("DATA"));
    }
}

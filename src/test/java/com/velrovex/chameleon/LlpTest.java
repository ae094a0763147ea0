package com.velrovex.chameleon;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LlpTest {
    final BlockingQueue<String> serverEvents = new LinkedBlockingQueue<>();
    LlpServer server;
    Thread loop;

    @Before
    public void listen() throws Exception {
        server = new LlpServer();
        server.addListener(new LlpServerListener() {
            public void errorReceived(String context, int errorCode) { serverEvents.add("error " + context); }
            public void clientConnected(LlpConnection connection) { serverEvents.add("connected " + id(connection)); }
            public void clientDisconnected(LlpConnection connection) { serverEvents.add("disconnected " + id(connection)); }
            public void clientErrorReceived(LlpConnection connection, String context, int code) { serverEvents.add("error " + context); }
            public void dataIgnored(LlpConnection connection, String data) { serverEvents.add("ignored " + data); }
            public void messageReceived(LlpConnection connection, String message) {
                serverEvents.add("message " + message);
                try {
                    connection.transmitMessage("ACK " + message);
                } catch (ChameleonException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        loop = new Thread(() -> {
            try {
                LlpServer.runMessageLoop();
            } catch (ChameleonException e) {
                serverEvents.add("loop " + e.getMessage());
            }
        });
        loop.start();
        server.setHost("127.0.0.1");
        server.startListen(0);
    }

    @After
    public void stopLoop() throws Exception {
        server.stopMessageLoop();
        loop.join(5000);
        assertFalse(loop.isAlive());
        server.release();
    }

    static String id(LlpConnection connection) {
        try {
            return String.valueOf(connection.getId());
        } catch (ChameleonException e) {
            return e.getMessage();
        }
    }

    static LlpClient client(BlockingQueue<String> events) throws ChameleonException {
        LlpClient client = new LlpClient();
        client.addListener(new LlpClientListener() {
            public void connected() { events.add("connected"); }
            public void closed() { events.add("closed"); }
            public void messageReceived(String message) { events.add("message " + message); }
            public void dataIgnored(String data) { events.add("ignored " + data); }
            public void errorReceived(String context, int errorCode) { events.add("error " + context); }
        });
        return client;
    }

    static String next(BlockingQueue<String> queue) throws InterruptedException {
        String value = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing arrived", value);
        return value;
    }

    @Test
    public void serverAnswersTheClientsMessage() throws Exception {
        BlockingQueue<String> clientEvents = new LinkedBlockingQueue<>();
        LlpClient client = client(clientEvents);
        client.connect("127.0.0.1", server.getPort());
        assertTrue(next(serverEvents).startsWith("connected "));
        assertEquals("connected", next(clientEvents));
        client.transmitMessage("hello");
        assertEquals("message hello", next(serverEvents));
        assertEquals("message ACK hello", next(clientEvents));
        client.release();
    }

    @Test
    public void serverCountsAndDescribesItsConnections() throws Exception {
        LlpClient client = client(new LinkedBlockingQueue<>());
        client.connect("127.0.0.1", server.getPort());
        String connected = next(serverEvents);
        assertEquals(1, server.countClients());
        assertEquals(1, server.countConnections());
        LlpConnection connection = server.getClient(0);
        assertEquals(connected, "connected " + connection.getId());
        assertEquals("127.0.0.1", connection.getRemoteIpAddressAsString());
        assertEquals(0x0100007F, connection.getRemoteIpAddress());
        assertTrue(server.getIsListening());
        assertTrue(server.getPort() > 0);
        assertTrue(client.getIsConnected());
        try {
            server.getClient(1);
            fail();
        } catch (ChameleonException e) {
            assertEquals("1", e.getParameter("index"));
        }
        client.release();
    }

    @Test
    public void customBlocksFrameMessagesAndOtherBytesAreIgnored() throws Exception {
        BlockingQueue<String> clientEvents = new LinkedBlockingQueue<>();
        server.setHeaderBlock("<<");
        server.setTrailerBlock(">>");
        LlpClient client = client(clientEvents);
        client.setHeaderBlock("<<");
        client.setTrailerBlock(">>");
        client.connect("127.0.0.1", server.getPort());
        assertTrue(next(serverEvents).startsWith("connected "));
        assertEquals("connected", next(clientEvents));
        client.transmitMessage("hi");
        assertEquals("message hi", next(serverEvents));
        assertEquals("message ACK hi", next(clientEvents));
        try (Socket raw = new Socket("127.0.0.1", server.getPort())) {
            raw.getOutputStream().write("junk<<x>>".getBytes());
            assertTrue(next(serverEvents).startsWith("connected "));
            assertEquals("ignored junk", next(serverEvents));
            assertEquals("message x", next(serverEvents));
        }
        client.release();
    }

    @Test
    public void disconnectsReachBothSides() throws Exception {
        BlockingQueue<String> firstEvents = new LinkedBlockingQueue<>(), secondEvents = new LinkedBlockingQueue<>();
        LlpClient first = client(firstEvents), second = client(secondEvents);
        first.connect("127.0.0.1", server.getPort());
        String firstId = next(serverEvents).substring("connected ".length());
        second.connect("127.0.0.1", server.getPort());
        String secondId = next(serverEvents).substring("connected ".length());
        first.disconnect();
        assertEquals("disconnected " + firstId, next(serverEvents));
        assertEquals("connected", next(firstEvents));
        assertEquals("closed", next(firstEvents));
        assertFalse(first.getIsConnected());
        server.disconnectAllClients();
        assertEquals("disconnected " + secondId, next(serverEvents));
        assertEquals("connected", next(secondEvents));
        assertEquals("closed", next(secondEvents));
        assertEquals(0, server.countClients());
        int port = server.getPort();
        server.stopListen();
        assertFalse(server.getIsListening());
        LlpServer again = new LlpServer();
        again.setHost("127.0.0.1");
        again.startListen(port);
        assertTrue(again.getIsListening());
        again.release();
    }

    @Test
    public void connectingNowhereAndSendingUnconnectedThrow() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        try {
            client(new LinkedBlockingQueue<>()).connect("127.0.0.1", port);
            fail();
        } catch (ChameleonException e) {
            assertEquals(String.valueOf(port), e.getParameter("port"));
        }
        try {
            new LlpConnection().transmitMessage("x");
            fail();
        } catch (ChameleonException e) {
            assertEquals("not connected", e.getMessage());
        }
    }

    @Test
    public void makesMessagesPrintable() throws Exception {
        assertEquals("A\\x0BB\rC", server.makeMessagePrintable("A\u000bB\rC", "\r", 0));
        assertEquals("A\\x0", client(new LinkedBlockingQueue<>()).makeMessagePrintable("A\u000bB", "", 4));
    }
}

/*
 * Runs HL7 messages over local TCP between TransportTcpIpServer and TransportTcpIpClient, each
 * passing framed messages through a WrapperLlp to an engine whose parseMessage records what
 * arrived. Tests take a port from freePort, start the server before the client and wait for
 * results through next, since messages and socket events arrive on other threads. Each test stops
 * the listener it starts, and the shared networking thread is stopped once after all tests.
 */
package com.velrovex.chameleon;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TcpTransportTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /** Parses what it is handed and keeps its name and first column; answers with an ACK if asked. */
    static class AckEngine extends Engine {
        /**
         * Filled by parseMessage on the thread that delivers messages and drained by the test
         * through next, with a timeout.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        /**
         * True only for engines that should reply to each message with an ACK.
         */
        final boolean answer;

        AckEngine(boolean answer) throws Exception {
            this.answer = answer;
            File file = folder.newFile();
            // Each message type has a single column, so column 0 is MSH-10 for ADT_A01 and MSA-2
            // for ACK, and the ACK carries the control id back.
            Files.writeString(file.toPath(), "message ADT_A01 ADT^A01 MSH-10\nmessage ACK ACK MSA-2\n");
            load(file.getPath());
        }

        public void parseMessage(String message, Transport transport) throws ChameleonException {
            Table table = new Table();
            parse(message, table);
            // Records, for example, ADT_A01:MSG1 on the server and ACK:MSG1 on the client.
            received.add(table.tableName() + ":" + table.getString(0, 0));
            // The reply goes back over the transport the message came in on.
            if (answer)
                transport.sendMessage(generateAckFromMessage(message));
        }
    }

    static Wrapper wrapper(Engine engine) {
        // Server and client are both given this LLP wrapper, so each end frames and unframes
        // messages the same way.
        Wrapper wrapper = new WrapperLlp();
        wrapper.setEngine(engine);
        return wrapper;
    }

    static String message(String controlId) {
        // A minimal ADT^A01 with the given control id in MSH-10, which the engine reads back and
        // the ACK echoes.
        return "MSH|^~\\&|SEND|FAC|RECV|RFAC|20240229134500||ADT^A01|" + controlId + "|P|2.5\rPID|1||12345\r";
    }

    static int freePort() throws Exception {
        // Port 0 lets the system choose; the socket is closed on return, so the port is free again
        // when the code under test opens it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static String next(BlockingQueue<String> queue) throws InterruptedException {
        // Five seconds is the longest any test waits for one event; a null result fails with a
        // message instead of hanging.
        String value = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing arrived", value);
        return value;
    }

    @AfterClass
    public static void stopNetworking() throws ChameleonException {
        // Stopped once after all tests, since client sockets share the networking thread.
        Hl7ClientSocket.stopNetworkingThread();
    }

    @Test
    public void serverAnswersEachMessageWithAnAck() throws Exception {
        int port = freePort();
        AckEngine serverEngine = new AckEngine(true), clientEngine = new AckEngine(false);
        TransportTcpIpServer server = new TransportTcpIpServer(port, wrapper(serverEngine));
        TransportTcpIpClient client = new TransportTcpIpClient(port, "127.0.0.1", wrapper(clientEngine));
        // Two messages back to back over one connection, so their ACKs are expected in send order.
        client.sendMessage(message("MSG1"));
        client.sendMessage(message("MSG2"));
        assertEquals("ACK:MSG1", next(clientEngine.received));
        assertEquals("ACK:MSG2", next(clientEngine.received));
        assertEquals("ADT_A01:MSG1", next(serverEngine.received));
        assertEquals("ADT_A01:MSG2", next(serverEngine.received));
        client.close();
        server.stopListening();
        // Listening again on the same port checks that stopListening released it.
        Hl7ServerSocket again = new Hl7ServerSocket();
        again.listen(port);
        again.stopListening();
    }

    @Test
    public void listenersHearConnectsAndCloses() throws Exception {
        int port = freePort();
        BlockingQueue<String> serverEvents = new LinkedBlockingQueue<>(), clientEvents = new LinkedBlockingQueue<>();
        TransportTcpIpServer server = new TransportTcpIpServer(port, wrapper(new AckEngine(false)));
        server.addServerSocketListener(new ServerSocketListener() {
            public void onAccept() { serverEvents.add("accept"); }
            public void onListen(int port) { }
            public void onCloseServer(int listenerId) { }
            // Reports whether the accepted socket is a Connection, and the peer address as the
            // server sees it.
            public void onClientConnect(Hl7ClientSocket socket) { serverEvents.add("connect " + (socket instanceof Connection) + " " + socket.getAddress()); }
            public void onClientDisconnect(Hl7ClientSocket socket) { serverEvents.add("disconnect " + (socket instanceof Connection)); }
        });
        // Aimed first where nothing listens, so that the listener is in place before it connects.
        TransportTcpIpClient client = new TransportTcpIpClient(freePort(), "127.0.0.1", wrapper(new AckEngine(false)));
        // Added while the client points at a port where nothing listens, so its connect event is
        // not missed when it connects to the real port.
        client.addClientSocketListener(new ClientSocketListener() {
            public void onConnect(Hl7ClientSocket socket) { clientEvents.add("connect " + (socket == client)); }
            public void onCloseClient(Hl7ClientSocket socket) { clientEvents.add("close " + (socket == client)); }
            public void onClientConnect(Hl7ClientSocket socket) { }
            public void onClientDisconnect(Hl7ClientSocket socket) { }
        });
        client.connect("127.0.0.1", port);
        assertEquals("connect true", next(clientEvents));
        // The server reports the accept before its per-client connect event.
        assertEquals("accept", next(serverEvents));
        assertEquals("connect true 127.0.0.1", next(serverEvents));
        client.close();
        // Closing from the client side fires both the client's close and the server's disconnect
        // for that connection.
        assertEquals("close true", next(clientEvents));
        assertEquals("disconnect true", next(serverEvents));
        server.stopListening();
    }

    @Test
    public void clientSendsAMessageAndCloses() throws Exception {
        int port = freePort();
        AckEngine serverEngine = new AckEngine(false);
        TransportTcpIpServer server = new TransportTcpIpServer(port, wrapper(serverEngine));
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // Client reports events by transport id; only the callbacks this test needs are
        // overridden.
        Client client = new Client() {
            public void OnConnect(int id) { events.add("connect " + id); }
            public void OnClose(int id) { events.add("close " + id); }
        };
        client.Connect("127.0.0.1", port);
        // The id passed to OnConnect matches the client's TransportId.
        assertEquals("connect " + client.TransportId, next(events));
        client.SendMessage(message("MSG3"));
        assertEquals("ADT_A01:MSG3", next(serverEngine.received));
        client.CloseConnection();
        assertEquals("close " + client.TransportId, next(events));
        server.stopListening();
    }

    @Test
    public void defaultServerClosesTheConnectionItRefuses() throws Exception {
        int port = freePort();
        // A plain Hl7ServerSocket, with no transport or engine behind it, closes the connection it
        // accepts, so the client sees only a close.
        Hl7ServerSocket server = new Hl7ServerSocket();
        server.listen(port);
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        Client client = new Client() {
            public void OnClose(int id) { events.add("close"); }
        };
        client.Connect("127.0.0.1", port);
        assertEquals("close", next(events));
        server.stopListening();
    }

    @Test
    public void addressOfThePeerReadsUnsigned() throws Exception {
        int port = freePort();
        TransportTcpIpServer server = new TransportTcpIpServer(port, wrapper(new AckEngine(false)));
        // The last byte, 200, is above 127, so the address only reads back this way if its bytes
        // are taken as unsigned.
        TransportTcpIpClient client = new TransportTcpIpClient(port, "127.0.0.200", wrapper(new AckEngine(false)));
        assertEquals("127.0.0.200", client.getAddress());
        client.close();
        server.stopListening();
    }

    @Test
    public void clientReportsErrorsInsteadOfThrowing() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        TransportTcpIpClient client;
        // The constructor reports failure on standard output instead of throwing, so output is
        // captured here and restored in finally.
        System.setOut(new PrintStream(captured, true));
        try {
            // Nothing listens on this fresh port, so the connection attempt fails.
            client = new TransportTcpIpClient(freePort(), "127.0.0.1", wrapper(new AckEngine(false)));
        } finally {
            System.setOut(out);
        }
        assertTrue(captured.toString(), captured.toString().contains(": Error creating socket"));
        List<String> log = new ArrayList<>();
        client.addLog(log::add);
        client.close();
        // Sending after close writes one log entry ending in write error and does not throw.
        client.sendMessage(message("MSG4"));
        assertEquals(1, log.size());
        assertTrue(log.get(0), log.get(0).endsWith(" : write error"));
    }
}

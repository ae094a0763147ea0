import com.velrovex.chameleon.*;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends one ADT message over TCP to a server whose engine parses it and answers with an ACK.
 * Arguments: the definition file, then a port (a free one when left out).
 */
public class Hl7Example {
    static final String ADT = "MSH|^~\\&|SENDER|WARD|RECEIVER|LAB|20240229134500||ADT^A01|MSG0001|P|2.5\r"
            + "PID|1||12345||Doe^John||19800101\r"
            + "PV1|1|I\r";

    /** Parses each message it is handed, prints a few of its fields and answers with an ACK. */
    static class ServerEngine extends Engine {
        ServerEngine() throws ChameleonException {
        }

        public void parseMessage(String message, Transport transport) throws ChameleonException {
            Table table = new Table();
            parse(message, table);
            System.out.println("Server parsed " + table.tableName()
                    + ": control id " + table.getString(0, table.columnIndex("MSH-10"))
                    + ", patient " + table.getString(0, table.columnIndex("PID-5"))
                    + ", born " + table.getDate(0, table.columnIndex("PID-7")).format("%d/%m/%Y")
                    + ", class " + table.getString(0, table.columnIndex("PV1-2")));
            transport.sendMessage(generateAckFromMessage(message));
        }
    }

    /** Hands each message it is given, the ACK, back to main. */
    static class ClientEngine extends Engine {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        ClientEngine() throws ChameleonException {
        }

        public void parseMessage(String message, Transport transport) {
            received.add(message);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : freePort();

        ServerEngine serverEngine = new ServerEngine();
        serverEngine.load(args[0]);
        WrapperLlp serverWrapper = new WrapperLlp();
        serverWrapper.setEngine(serverEngine);
        TransportTcpIpServer server = new TransportTcpIpServer(port, serverWrapper);

        ClientEngine clientEngine = new ClientEngine();
        WrapperLlp clientWrapper = new WrapperLlp();
        clientWrapper.setEngine(clientEngine);
        TransportTcpIpClient client = new TransportTcpIpClient(port, "127.0.0.1", clientWrapper);
        client.sendMessage(ADT);

        String ack = clientEngine.received.poll(10, TimeUnit.SECONDS);
        System.out.println("Client got " + (ack == null ? "no ACK" : "the ACK:\n" + clientEngine.makeMessagePrintable(ack)));

        client.close();
        server.stopListening();
        Hl7ClientSocket.stopNetworkingThread();
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}

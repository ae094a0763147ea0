/*
 * Listens on a TCP port for HL7 connections and turns each accepted native socket handle into a
 * Connection. Every Connection shares the server's Wrapper, Log and ServerSocketListener, so
 * messages on all connections are handled by one wrapper and events reach one listener. The
 * listener and the log are set through the registration methods, and each call replaces the
 * previous value.
 */
package com.velrovex.chameleon;

//
// Class used for listening for incoming HL7 messages.
//

public class TransportTcpIpServer extends Hl7ServerSocket
{

    static
    {
        System.loadLibrary("chm_java");
    }

    public TransportTcpIpServer()
    {
        super();
    }

    public TransportTcpIpServer(int port, Wrapper wrapper)
    {
        super();

        m_Port = port;
        m_Wrapper = wrapper;

        // A port of 0 means DEFAULT_PORT, which is 8080; port() reports this substituted value.
        if (0 == m_Port)
        {
            m_Port = DEFAULT_PORT;
        }

        try
        {
            listen(m_Port);
        }
        catch (ChameleonException e)
        {
            e.printStackTrace();
            errorEvent(e, "Error creating server socket on port" + m_Port);
            // A listen failure ends the whole JVM with status 1 instead of throwing.
            System.exit(1);
        }

        listenEvent();

    }





    protected void println(String value)
    {
        if (m_Log != null)
            m_Log.println(value);
    }

    protected void listenEvent()
    {
        if (m_Listener != null)
            m_Listener.onListen(m_Port);
    }



    /**
     * The new Connection is returned to the socket base class as the client socket for the
     * accepted handle.
     */
    public Hl7ClientSocket onNewConnection(long handle)
    {
        System.out.println("Accepted Connection: " + handle);
        if (m_Listener != null)
            m_Listener.onAccept();

        Connection c = new Connection(handle, m_Wrapper, m_Log);

        c.addServerSocketListener(m_Listener);
        // Fired once the listener is added, so it hears the connect event.
        c.clientConnectEvent();

        return c;
    }
    



    /**
     * Logs only the message text; the code argument is not used.
     */
    public void onError(int code, String message)
    {
        if (m_Log != null)
            m_Log.println(message);
        else
            System.out.println(message);
    }



    protected void errorEvent(Exception e, String context)
    {
        if (m_Log != null)
            m_Log.println(e.toString() + " : " + context);
        else
            System.out.println(e.toString() + " : " + context);
    }

//
// Methods for listener registration.
//

    public void addServerSocketListener(ServerSocketListener listener)
    {
        m_Listener = listener;
    }

    public void addLog(Log logListener)
    {
        m_Log = logListener;
    }





    protected static final int DEFAULT_PORT = 8080;
    protected static final char LINE_FEED = '\n';



    public int port()
    {
        return m_Port;
    }

    protected ServerSocketListener m_Listener = null;
    protected Log m_Log = null;
    protected int m_Port;

    protected Wrapper m_Wrapper = null;


}

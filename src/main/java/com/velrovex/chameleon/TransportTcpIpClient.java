/*
 * Connects to a host and port as an HL7 client over the socket base class, sends messages through
 * it and receives its callbacks. Incoming messages go to the Wrapper together with this transport,
 * and connect and close events go to the single registered ClientSocketListener. Socket failures
 * during construction, sending and closing are reported by errorEvent instead of being thrown, so
 * callers receive no exception.
 */
package com.velrovex.chameleon;

//
// Class used for sending and receiving HL7 Messages.
//

public class TransportTcpIpClient extends Hl7ClientSocket implements Transport
{
    static
    {
        System.loadLibrary("chm_java");
    }

    public TransportTcpIpClient(int port, String host, Wrapper wrapper)
    {
        m_Port = port;
        m_Host = host;
        m_Wrapper = wrapper;

        // A port of 0 selects DEFAULT_PORT, which is 8080.
        if (0 == m_Port)
        {
            m_Port = DEFAULT_PORT;
        }

        try
        {
            connect(m_Host, m_Port);
        }
        catch (ChameleonException e)
        {
            // Construction still returns normally after a failed connect.
            errorEvent(e, "Error creating socket");
        }
    }


//
// Method for sending a HL7 message.
//
    public void sendMessage(String msg)
    {
        try
        {
            super.sendMessage(msg);
        }
        catch (ChameleonException e)
        {
            errorEvent(e, "write error");
        }
    }

//
// Method for closing the connection.
//

    public void close()
    {
        try
        {
            super.closeConnection();
        }
        catch (ChameleonException e)
        {
            errorEvent(e, "close error");
        }
    }

    public void onMessage(long handle, String message)
    {
        // Each message is passed to the wrapper in a new StringBuffer, with this object as the
        // transport argument.
        m_Wrapper.checkForMessage(new StringBuffer(message), this);
    }

    private void println(String value)
    {
        if (m_Log != null)
            m_Log.println(value);
    }



    public void onConnect(long handle)
    {
        if (m_Listener != null)
            m_Listener.onConnect(this);

    }



    public void onTransportError(long handle, int code, String message)
    {
        if (m_Log != null)
            m_Log.println(message);
        else
            System.out.println(message);
    }

    private void errorEvent(Exception e, String context)
    {

        // Unlike onTransportError, this prints the stack trace and then writes the message to the
        // log if one is set, otherwise to standard output.
        e.printStackTrace();
        if (m_Log != null)
            m_Log.println(e.toString() + " : " + context);
        else
            System.out.println(e.toString() + " : " + context);
    }

    public void onClose(long handle)
    {
        if (m_Listener != null)
        {
            m_Listener.onCloseClient(this);
        }
    }






//
// Methods for listener registration.
//

    public void addClientSocketListener(ClientSocketListener listener)
    {
        // Replaces any previous listener, since only one is held; null turns off connect and close
        // notification.
        m_Listener = listener;
    }

    public void addLog(Log logListener)
    {
        m_Log = logListener;
    }


    public static final int DEFAULT_PORT = 8080;
    protected ClientSocketListener m_Listener = null;
    protected Log m_Log = null;
    private String m_Host;
    protected int m_Port;

    protected boolean m_IsConnected;


    private Wrapper m_Wrapper = null;


}

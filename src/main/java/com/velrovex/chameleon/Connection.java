/*
 * Adapts a native HL7 client socket to the Transport interface. Incoming text goes to the
 * Wrapper's checkForMessage, with this connection passed as the reply channel. Connect and
 * disconnect events go to a single ServerSocketListener when one is set. Send failures and
 * transport errors are reported through the Log when present, and otherwise to standard output.
 */
package com.velrovex.chameleon;

public class Connection extends Hl7ClientSocket implements Transport {
    static {
        System.loadLibrary("chm_java");
    }
    protected Hl7ClientSocket m_Socket = null;
    protected Wrapper m_Wrapper = null;
    protected Log m_Log = null;
    protected ServerSocketListener m_Listener = null;


    static final protected int EOF = -1;

    public Connection(long handle, Wrapper wrapper, Log log) {
        super(handle);
        m_Wrapper = wrapper;
        m_Log = log;
    }
    public Connection() {
    }
    public void onMessage(long id, String message) {
        // The text is copied into a StringBuffer. m_Wrapper must be set, and only the
        // three-argument constructor sets it.
        m_Wrapper.checkForMessage(new StringBuffer(message),this);
    }
    public void sendMessage(String message) {
        try {
            // Failures are logged instead of thrown, so callers of sendMessage never see a
            // ChameleonException.
            super.sendMessage(message);
        }
        catch(ChameleonException e) {
            errorEvent(e, "write error");
        }
    }
    public void onTransportError(long id, int rc, String errorMessage) {
        if (m_Log != null)
            m_Log.println(errorMessage);
        else
            System.out.println(errorMessage);
    }
    protected void errorEvent(Exception exception,String detailedMessage) {
        if (null != m_Log) {
            m_Log.println(exception.toString()+" : "+detailedMessage);
        }
        else {
            System.out.println(exception.toString()+" : "+detailedMessage);
        }
    }
    private void getDataWithoutNullChars(final byte [] buffer, final int numberOfBytes) {
        for(int i = 0; i < numberOfBytes; ++ i) {
        	if (0 == buffer[i]) {
                buffer[i] = ' ';
        	}
        }
    }
    protected void println(String str) {
        if (null != m_Log)
            m_Log.println(str);
        else
            System.out.println(str);
    }

    public void onClose(long id) {
        if (m_Listener != null)
            m_Listener.onClientDisconnect(this);
    }

    protected void clientConnectEvent() {
        if(m_Listener != null)
            m_Listener.onClientConnect(this);
    }

    public void addServerSocketListener(ServerSocketListener listener) {
        // Replaces any earlier listener, so only one listener is notified.
        m_Listener = listener;
    }
}

/*
 * Holds one native network transport, identified by the int id that Connect returns, and forwards
 * sends and closes to it. Until Connect runs the id is 0, and the finalizer closes whatever id is
 * stored. The On* methods print fixed text, plus the message or error text, to standard output.
 */
package com.velrovex.chameleon;

public class Client {
    int TransportId;

    static {
        System.loadLibrary("chm_java");
    }
    public Client() {
    }
    protected void finalize()
    throws ChameleonException {
        CloseConnection();
    }

    public void Connect(String Host, int Port)
    throws ChameleonException {
        // Each Connect overwrites the stored id, so later sends and closes reach only the latest
        // transport.
        TransportId = NETtransportConnect(Host, Port);
    }

    public void SendMessage(String Message)
    throws ChameleonException {
        NETtransportSendMessage(TransportId, Message);
    }

    public void CloseConnection()
    throws ChameleonException {
        NETtransportCloseConnection(TransportId);
    }
    public void OnClose(int id) {
        System.out.println("Connection Closed");
    }
    public void OnMessage(int id, String val) {
        System.out.println("New Message:");
        System.out.println(val);
    }
    public void OnTransportError(int id, int err, String errMsg) {
        System.out.println("Error Occurred:");
        System.out.println(errMsg);
    }
    public void OnConnect(int id) {
        System.out.println("Connected");
    }
    private native int NETtransportConnect(String host, int port)
    throws ChameleonException;
    private native void NETtransportSendMessage(int id,String message)
    throws ChameleonException;
    private native void NETtransportCloseConnection(int id)
    throws ChameleonException;
}

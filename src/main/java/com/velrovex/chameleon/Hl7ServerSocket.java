package com.velrovex.chameleon;

/** 
 * Class that enables you to create a server, which can interact with a HL7 client.  
*/ 
public class Hl7ServerSocket
{
    static
    {
        // this is the Library we're loading. A Win32 .dll on Windows
        System.loadLibrary("chm_java");
    }

    public Hl7ServerSocket()
    {
        try
        {
            // If native creation throws, the error is only printed and ServerHandle stays 0 for
            // every later call.
            ServerHandle = NETserverCreate();
        }
        catch (ChameleonException e)
        {
            e.printStackTrace();
            System.out.println("Error creating server");
        }
    }

    protected void finalize() throws ChameleonException
    {
        // Only destroys the server handle; listening is not stopped first here.
        NETserverDestroy(ServerHandle);
    }

    public void listen(int port) throws ChameleonException
    {
        NETserverListen(ServerHandle, port);
    }

    public void stopListening() throws ChameleonException
    {
        NETserverStopListening(ServerHandle);
    }

    public void sendMessage(long client_id, String message) throws ChameleonException
    {
        // client_id is passed straight to the native call as a transport id; the server handle is
        // not used.
        NETtransportSendMessage(client_id, message);
    }

    /**
     *  Returning a Hl7ClientSocket object indicates that you want to look after the client connection.
     *  Return null to indicate that the Server should disconnect it.
     */
    public Hl7ClientSocket onNewConnection(long client_id)
    {
        // do a 'disconnect if not accept' response to the incoming connection
        System.out.println("Accepted Connection: " + client_id);
        // Returning null means the default disconnects every incoming client despite the message
        // above; override and return a Hl7ClientSocket to keep a connection.
        return null;
    }

    public void onError(int error, String message)
    {
        System.out.println("Error Occurred:");
        System.out.println(message);
    }

    public void onTransportError(long client_id, int error, String message)
    {
        System.out.println("Error Occurred: " + client_id);
        System.out.println(message);
    }

    public void onClose(long client_id)
    {
        System.out.println("Connection Closed: " + client_id);
    }

    public void onMessage(long client_id, String message)
    {
        System.out.println("New Message: " + client_id);
        System.out.println(message);
    }

    public static void stopNetworkingThread() throws ChameleonException
    {
        // Static, so it takes no server handle and acts on no single instance.
        NETstop();
    }

    /**
     * This closes the connection with the client.
     * 
     * @param clientId The id of the client you would like to disconnect.
     * @throws ChameleonException
     */
    public void closeConnection(long clientId) throws ChameleonException
    {
        // Graceful close, unlike hardCloseConnection below.
        NETtransportCloseConnection(clientId);
    }

    /**
     * This forces the underlying socket to be disconnected immediately.
     * 
     * @param clientId The id of the client you would like to disconnect. 
     * @throws ChameleonException
     */
    public void hardCloseConnection(long clientId) throws ChameleonException
    {
        NETtransportHardCloseConnection(clientId);
    }

    private native long NETserverCreate() throws ChameleonException;

    private native void NETserverDestroy(long serverHandle) throws ChameleonException;

    private native void NETserverListen(long serverHandle, int port) throws ChameleonException;

    private native void NETserverStopListening(long serverHandle) throws ChameleonException;

    private native void NETtransportSendMessage(long transportId, String message) throws ChameleonException;

    private native void NETtransportCloseConnection(long transportId) throws ChameleonException;

    private native void NETtransportHardCloseConnection(long transportId) throws ChameleonException;

    private static native void NETstop() throws ChameleonException;

    long ServerHandle;
}

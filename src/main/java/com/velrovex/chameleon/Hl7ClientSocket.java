package com.velrovex.chameleon;

/** 
 * Class that enables you to create a client which can interact with a HL7 server.  
 */
public class Hl7ClientSocket
{
    static
    {
        // this is the Library we're loading. A Win32 .dll on Windows
        System.loadLibrary("chm_java");
    }

    /**
     * If native creation throws, the error is only printed and TransportId stays 0, so every later
     * native call on this object receives 0.
     */
    public Hl7ClientSocket()
    {
        try
        {
            TransportId = NETtransportCreate(); // calls the constuctor in chm
        }
        catch (ChameleonException e)
        {
            e.printStackTrace();
            System.out.println("Error creating client");
        }
    }
    
    
    
    /**
     * Creates a Hl7ClientSocket object and sets the transport Id.
     * @param transportId
     */
    public Hl7ClientSocket(long transportId) 
    {
        // Wraps an existing native transport without taking any reference, yet finalize still
        // closes and destroys it.
        TransportId = transportId;
    }
    

    protected void finalize() throws ChameleonException
    {
        // The connection is closed before the transport is destroyed; if closeConnection throws,
        // the destroy call is skipped.
        closeConnection();
        NETtransportDestroy(TransportId); // calls the destuctor in chm
    }

    public void connect(String host, int port) throws ChameleonException
    {
        // Any existing connection on this transport is closed first, so connect can be called
        // again to switch host or port.
        closeConnection();
        NETtransportConnect(TransportId, host, port);
    }

    /**
     * You wouldn't normally call this function.  Use getAddress() to return the IP address in string format.
     * @return The IP address as a packed int, or 0 if there is an error.
     */
    public int getIp()
    {
        int ip = 0;

        try
        {
            // On a native failure the error is printed and 0 is returned.
            ip = NETtransportGetIpAddress(TransportId);
        }
        catch (ChameleonException e)
        {
            System.out.println(e.toString());
        }

        return ip;
    }
    
    

    /**
     * Gets the IP address of the current connection.
     * @return The IP address in text format as a String, if there is an error, return value will just be an empty string.
     */
    public String getAddress()
    {
        String address = "";

        try
        {
            // If this call throws, nothing has been appended yet and the empty string is returned.
            int ip = NETtransportGetIpAddress(TransportId);
            
            address = address + (ip & 0xFF);
            
            address = address + ".";
            
            address = address + ((ip & 0xFF00) >> 8);
            
            address = address + ".";

            address = address + ((ip & 0xFF0000) >> 16);

            address = address + ".";

            address = address + (ip >>> 24);
        }
        catch (ChameleonException e)
        {
            System.out.println(e.toString());
        }

        return address;
    }

    public void sendMessage(String message) throws ChameleonException
    {
        NETtransportSendMessage(TransportId, message);
    }

    public void closeConnection() throws ChameleonException
    {
        NETtransportCloseConnection(TransportId);
    }

    /**
     * Handlers below only print to standard output by default; override them to act on connection
     * events.
     */
    public void onClose(long transportId)
    {
        System.out.println("Connection Closed");
    }

    public void onMessage(long transportId, String message)
    {
        System.out.println("New Message:");
        System.out.println(message);
    }

    public void onTransportError(long transportId, int error, String message)
    {
        System.out.println("Error Occurred:");
        System.out.println(message);
    }

    public void onConnect(long transportId)
    {
        System.out.println("Connected");
    }

    public static void stopNetworkingThread() throws ChameleonException
    {
        // Static, so it takes no transport handle and acts on no single instance.
        NETstop();
    }

    private native long NETtransportCreate() throws ChameleonException;

    private native void NETtransportDestroy(long transportId) throws ChameleonException;

    private native void NETtransportConnect(long transportId, String host, int port) throws ChameleonException;

    private native void NETtransportSendMessage(long transportId, String message) throws ChameleonException;

    private native int NETtransportGetIpAddress(long transportId) throws ChameleonException;

    private native void NETtransportCloseConnection(long transportId) throws ChameleonException;

    private static native void NETstop() throws ChameleonException;

    long TransportId;
}

/*
 * Wraps a native connection handle, forwarding each query, send and close call to a native method
 * with the stored ConnectionHandle. Both constructors add one reference to the handle, and release
 * drops it once and sets the handle to 0, which finalize relies on so that an unreleased wrapper
 * still drops its reference when collected.
 */
package com.velrovex.chameleon;

public class LlpConnection
{
    static
    {
        // this is the Library we're loading. A Win32 .dll on Windows
        System.loadLibrary("chm_java");
    }

    public LlpConnection() throws ChameleonException
    {
        ConnectionHandle = CHMconnectionCreate();
        CHMconnectionAddRef(ConnectionHandle);
    }

    /**
     * Adds one reference to an existing handle, which this wrapper's release later drops.
     */
    public LlpConnection(long connectionHandle) throws ChameleonException
    {
        ConnectionHandle = connectionHandle;
        CHMconnectionAddRef(ConnectionHandle);
    }

    /**
     * No event handle is kept for connections, so 0 is passed; the 0 check makes repeated calls,
     * including the one from finalize, do nothing.
     */
    public void release() throws ChameleonException
    {
        if (0 != ConnectionHandle)
        {
            CHMconnectionRelease(ConnectionHandle, 0);
            ConnectionHandle = 0;
        }
    }

    protected void finalize() throws ChameleonException
    {
        release();
    }

    private long getHandle()
    {
        return ConnectionHandle;
    }

    public String getRemoteHostName() throws ChameleonException
    {
        return CHMconnectionGetRemoteHostName(ConnectionHandle);
    }

    public int getId() throws ChameleonException
    {
        return CHMconnectionGetId(ConnectionHandle);
    }

    /**
     * Returns the address as the raw int from native code; getRemoteIpAddressAsString asks the
     * native side for the text form rather than unpacking this value.
     */
    public int getRemoteIpAddress() throws ChameleonException
    {
        return CHMconnectionGetRemoteIpAddress(ConnectionHandle);
    }

    public String getRemoteIpAddressAsString() throws ChameleonException
    {
        return CHMconnectionGetRemoteIpAddressAsString(ConnectionHandle);
    }

    public void transmitMessage(String message) throws ChameleonException
    {
        CHMconnectionSendMessage(ConnectionHandle, message);
    }

    public void disconnect() throws ChameleonException
    {
        CHMconnectionClose(ConnectionHandle);
    }

    public void hardDisconnect() throws ChameleonException
    {
        // Uses the native hard-close call, while disconnect uses the ordinary close; both act on
        // this one connection.
        CHMconnectionHardClose(ConnectionHandle);
    }

    private native long CHMconnectionCreate() throws ChameleonException;

    private native void CHMconnectionAddRef(long connectionHandle) throws ChameleonException;

    private native void CHMconnectionRelease(long connectionHandle, long eventHandle) throws ChameleonException;

    private native String CHMconnectionGetRemoteHostName(long connectionHandle) throws ChameleonException;

    private native int CHMconnectionGetId(long connectionHandle) throws ChameleonException;

    private native int CHMconnectionGetRemoteIpAddress(long connectionHandle) throws ChameleonException;

    private native String CHMconnectionGetRemoteIpAddressAsString(long connectionHandle) throws ChameleonException;

    private native void CHMconnectionSendMessage(long connectionHandle, String message) throws ChameleonException;

    private native void CHMconnectionClose(long connectionHandle) throws ChameleonException;

    private native void CHMconnectionHardClose(long connectionHandle) throws ChameleonException;

    private long ConnectionHandle;
}

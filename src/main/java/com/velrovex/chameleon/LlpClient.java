/*
 * Wraps a native LLP client handle so Java code can connect to a host, send messages and read or
 * set the header and trailer blocks, with every instance call passing the stored ClientHandle to a
 * matching native method. Listeners added with addListener are held in ListenerVector, and the
 * private connected, closed, messageReceived, dataIgnored and errorReceived methods pass each
 * event to every listener in the order they were added. The native handle is reference counted:
 * each constructor adds one reference and release drops it once, after which ClientHandle is 0.
 */
package com.velrovex.chameleon;

import java.util.Vector;

public class LlpClient
{
    static
    {
        // this is the Library we're loading. A Win32 .dll on Windows
        System.loadLibrary("chm_java");
    }

    /**
     * Creates a new native client and registers an event handle on it, which release later hands
     * back; the AddRef gives this wrapper its own reference, which release drops.
     */
    public LlpClient() throws ChameleonException
    {
        ClientHandle = CHMclientCreate();
        EventHandle = CHMclientAddListener(ClientHandle);
        ListenerVector = new Vector();
        CHMclientAddRef(ClientHandle);
    }

    /**
     * Adds one reference to an existing handle but registers no event handle, so EventHandle stays
     * 0 and release passes 0 for it.
     */
    public LlpClient(long clientHandle) throws ChameleonException
    {
        ClientHandle = clientHandle;
        ListenerVector = new Vector();
        CHMclientAddRef(ClientHandle);
    }

    /**
     * The 0 check makes a second call, or the finalizer running after an explicit release, do
     * nothing; zeroing both handles and clearing the listeners marks the wrapper as released.
     */
    public void release() throws ChameleonException
    {
        if (0 != ClientHandle)
        {
            CHMclientRelease(ClientHandle, EventHandle);
            ClientHandle = 0;
            EventHandle = 0;
            ListenerVector.clear();
        }
    }

    protected void finalize() throws ChameleonException
    {
        release();
    }

    private long getHandle()
    {
        return ClientHandle;
    }

    public String getHeaderBlock() throws ChameleonException
    {
        return CHMclientGetHeaderBlock(ClientHandle);
    }

    public void setHeaderBlock(String headerBlock) throws ChameleonException
    {
        CHMclientSetHeaderBlock(ClientHandle, headerBlock);
    }

    public String getTrailerBlock() throws ChameleonException
    {
        return CHMclientGetTrailerBlock(ClientHandle);
    }

    public void setTrailerBlock(String trailerBlock) throws ChameleonException
    {
        CHMclientSetTrailerBlock(ClientHandle, trailerBlock);
    }

    public boolean getIsConnected() throws ChameleonException
    {
        return CHMclientGetIsConnected(ClientHandle);
    }

    public void stopMessageLoop() throws ChameleonException
    {
        CHMclientStopMessageLoop(ClientHandle);
    }

    /**
     * Static and takes no client handle, so it is not tied to this instance, unlike
     * stopMessageLoop, which passes ClientHandle.
     */
    public static void runMessageLoop() throws ChameleonException
    {
        CHMclientRunMessageLoop();
    }

    /**
     * separator and maxLength are passed through unchanged as the native call's additionalChars
     * and maxChar arguments.
     */
    public String makeMessagePrintable(String message, String separator, int maxLength) throws ChameleonException
    {
        return CHMclientMakePrintable(ClientHandle, message, separator, maxLength);
    }

    public void connect(String host, int port) throws ChameleonException
    {
        CHMclientConnect(ClientHandle, host, port);
    }

    public void disconnect() throws ChameleonException
    {
        CHMclientClose(ClientHandle);
    }

    public void hardDisconnect() throws ChameleonException
    {
        CHMclientHardClose(ClientHandle);
    }

    public void transmitMessage(String message) throws ChameleonException
    {
        CHMclientSendMessage(ClientHandle, message);
    }

    /**
     * Each event method walks ListenerVector by index and casts every element to
     * LlpClientListener; a listener added or removed by a callback during the loop shifts the
     * indexes, so a listener can be skipped or reached within the same event.
     */
    private void connected()
    {
        for (int i = 0; i < ListenerVector.size(); i++)
        {
            ((LlpClientListener) ListenerVector.elementAt(i)).connected();
        }
    }

    private void closed()
    {
        for (int i = 0; i < ListenerVector.size(); i++)
        {
            ((LlpClientListener) ListenerVector.elementAt(i)).closed();
        }
    }

    private void messageReceived(String message)
    {
        for (int i = 0; i < ListenerVector.size(); i++)
        {
            ((LlpClientListener) ListenerVector.elementAt(i)).messageReceived(message);
        }
    }

    private void dataIgnored(String data)
    {
        for (int i = 0; i < ListenerVector.size(); i++)
        {
            ((LlpClientListener) ListenerVector.elementAt(i)).dataIgnored(data);
        }
    }

    private void errorReceived(String error, int level)
    {
        for (int i = 0; i < ListenerVector.size(); i++)
        {
            ((LlpClientListener) ListenerVector.elementAt(i)).errorReceived(error, level);
        }
    }

    /**
     * Duplicates are accepted: a listener added twice gets each event twice, and one
     * removeListener call takes out only its first copy.
     */
    public void addListener(LlpClientListener newListener) throws ChameleonException
    {
        ListenerVector.add(newListener);
    }

    public void removeListener(LlpClientListener oldListener) throws ChameleonException
    {
        ListenerVector.remove(oldListener);
    }

    private native long CHMclientCreate() throws ChameleonException;

    private native long CHMclientAddListener(long clientHandle) throws ChameleonException;

    private native void CHMclientAddRef(long clientHandle) throws ChameleonException;

    private native void CHMclientRelease(long clientHandle, long eventHandle) throws ChameleonException;

    private native String CHMclientGetHeaderBlock(long clientHandle) throws ChameleonException;

    private native void CHMclientSetHeaderBlock(long clientHandle, String headerBlock) throws ChameleonException;

    private native String CHMclientGetTrailerBlock(long clientHandle) throws ChameleonException;

    private native void CHMclientSetTrailerBlock(long clientHandle, String trailerBlock) throws ChameleonException;

    private native boolean CHMclientGetIsConnected(long clientHandle) throws ChameleonException;

    private native void CHMclientStopMessageLoop(long clientHandle) throws ChameleonException;

    private static native void CHMclientRunMessageLoop() throws ChameleonException;

    private native String CHMclientMakePrintable(long clientHandle, String message, String additionalChars, int maxChar) throws ChameleonException;

    private native void CHMclientConnect(long clientHandle, String host, int port) throws ChameleonException;

    private native void CHMclientClose(long clientHandle) throws ChameleonException;

    private native void CHMclientHardClose(long clientHandle) throws ChameleonException;

    private native void CHMclientSendMessage(long clientHandle, String message) throws ChameleonException;

    private long ClientHandle;
    private long EventHandle;

    /**
     * Raw Vector, so the listener type is checked only by the casts in the event methods.
     */
    private Vector ListenerVector;
}

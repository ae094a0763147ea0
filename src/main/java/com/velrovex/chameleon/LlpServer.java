/*
 * Wraps a native LLP listener handle so Java code can listen on a port, read or set host, header
 * and trailer blocks, and reach the connected clients as LlpConnection objects. Listeners added
 * with addListener are held in ListenerVector, and the private event methods pass each server or
 * client event to every listener in the order they were added. The native handle is reference
 * counted: each constructor adds one reference and release drops it once, zeroing ListenerHandle
 * and EventHandle and clearing the listeners.
 */
package com.velrovex.chameleon;

import java.util.Vector;

public class LlpServer
{
    static
    {
        // this is the Library we're loading. A Win32 .dll on Windows
        System.loadLibrary("chm_java");
    }

    /**
     * Creates a new native listener and registers an event handle on it, which release later hands
     * back; the AddRef gives this wrapper its own reference.
     */
    public LlpServer() throws ChameleonException
    {
        ListenerHandle = CHMlistenerCreate();
        EventHandle = CHMlistenerAddListener(ListenerHandle);
        ListenerVector = new Vector();
        CHMlistenerAddRef(ListenerHandle);
    }

    /**
     * Adds one reference to an existing handle but registers no event handle, so EventHandle stays
     * 0 and release passes 0 for it.
     */
    public LlpServer(long listenerHandle) throws ChameleonException
    {
        ListenerHandle = listenerHandle;
        ListenerVector = new Vector();
        CHMlistenerAddRef(ListenerHandle);
    }

    /**
     * The 0 check makes a second call, or the finalizer after an explicit release, do nothing.
     */
    public void release() throws ChameleonException
    {
        if (0 != ListenerHandle)
        {
            CHMlistenerRelease(ListenerHandle, EventHandle);
            ListenerHandle = 0;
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
        return ListenerHandle;
    }

    public int getPort() throws ChameleonException
    {
        return CHMlistenerGetPort(ListenerHandle);
    }

    public String getHost() throws ChameleonException
    {
        return CHMlistenerGetHost(ListenerHandle);
    }

    public void setHost(String host) throws ChameleonException
    {
        CHMlistenerSetHost(ListenerHandle, host);
    }

    public String getHeaderBlock() throws ChameleonException
    {
        return CHMlistenerGetHeaderBlock(ListenerHandle);
    }

    public void setHeaderBlock(String headerBlock) throws ChameleonException
    {
        CHMlistenerSetHeaderBlock(ListenerHandle, headerBlock);
    }

    public String getTrailerBlock() throws ChameleonException
    {
        return CHMlistenerGetTrailerBlock(ListenerHandle);
    }

    public void setTrailerBlock(String trailerBlock) throws ChameleonException
    {
        CHMlistenerSetTrailerBlock(ListenerHandle, trailerBlock);
    }

    public boolean getIsListening() throws ChameleonException
    {
        return CHMlistenerGetIsListening(ListenerHandle);
    }

    /**
     * The index goes to native code without a range check in Java, and the LlpConnection object
     * comes back from the native call itself rather than from a constructor here.
     */
    public LlpConnection getClient(int index) throws ChameleonException
    {
        return CHMlistenerGetConnection(ListenerHandle, index);
    }

    /**
     * Makes the same native call as countConnections, so the two always report the same count.
     */
    public int countClients() throws ChameleonException
    {
        return CHMlistenerCountOfConnection(ListenerHandle);
    }

    public void stopMessageLoop() throws ChameleonException
    {
        CHMlistenerStopMessageLoop(ListenerHandle);
    }

    /**
     * Static and takes no listener handle, so it is not tied to this instance, unlike
     * stopMessageLoop, which passes ListenerHandle.
     */
    public static void runMessageLoop() throws ChameleonException
    {
        CHMlistenerRunMessageLoop();
    }

    public void startListen(int port) throws ChameleonException
    {
        CHMlistenerStartListen(ListenerHandle, port);
    }

    /**
     * additionalChar and maxChar are passed through unchanged to the native call.
     */
    public String makeMessagePrintable(String message, String additionalChar, int maxChar) throws ChameleonException
    {
        return CHMlistenerMakePrintable(ListenerHandle, message, additionalChar, maxChar);
    }

    public void stopListen() throws ChameleonException
    {
        CHMlistenerStopListen(ListenerHandle);
    }

    /**
     * Closes every client through one native call on the listener handle, rather than by calling
     * disconnect on each LlpConnection.
     */
    public void disconnectAllClients() throws ChameleonException
    {
        CHMlistenerCloseAll(ListenerHandle);
    }

    /**
     * Each event method walks ListenerVector by index and casts every element to
     * LlpServerListener; a listener added or removed by a callback during the loop shifts the
     * indexes, so a listener can be skipped or reached within the same event.
     */
    private void errorReceived(String error, int level)
    {
        for (int i = 0; i < ListenerVector.size(); i++)
        {
            ((LlpServerListener) ListenerVector.elementAt(i)).errorReceived(error, level);
        }
    }

    /**
     * The same LlpConnection object is passed to every listener, so a listener that releases it
     * affects the listeners after it.
     */
    private void clientConnected(LlpConnection connection)
    {
        for (int i = 0; i < ListenerVector.size(); i++)
        {
            ((LlpServerListener) ListenerVector.elementAt(i)).clientConnected(connection);
        }
    }

    private void clientDisconnected(LlpConnection connection)
    {
        for (int i = 0; i < ListenerVector.size(); i++)
        {
            ((LlpServerListener) ListenerVector.elementAt(i)).clientDisconnected(connection);
        }
    }

    private void clientErrorReceived(LlpConnection connection, String error, int level)
    {
        for (int i = 0; i < ListenerVector.size(); i++)
        {
            ((LlpServerListener) ListenerVector.elementAt(i)).clientErrorReceived(connection, error, level);
        }
    }

    private void messageReceived(LlpConnection connection, String message)
    {
        for (int i = 0; i < ListenerVector.size(); i++)
        {
            ((LlpServerListener) ListenerVector.elementAt(i)).messageReceived(connection, message);
        }
    }

    private void dataIgnored(LlpConnection connection, String data)
    {
        for (int i = 0; i < ListenerVector.size(); i++)
        {
            ((LlpServerListener) ListenerVector.elementAt(i)).dataIgnored(connection, data);
        }
    }

    /**
     * Duplicates are accepted: a listener added twice gets each event twice, and one
     * removeListener call takes out only its first copy.
     */
    public void addListener(LlpServerListener newListener) throws ChameleonException
    {
        ListenerVector.add(newListener);
    }

    public void removeListener(LlpServerListener oldListener) throws ChameleonException
    {
        ListenerVector.remove(oldListener);
    }

    private native long CHMlistenerCreate() throws ChameleonException;

    private native long CHMlistenerAddListener(long listenerHandle) throws ChameleonException;

    private native void CHMlistenerAddRef(long listenerHandle) throws ChameleonException;

    private native void CHMlistenerRelease(long listenerHandle, long eventHandle) throws ChameleonException;

    private native int CHMlistenerGetPort(long listenerHandle) throws ChameleonException;

    private native String CHMlistenerGetHost(long listenerHandle) throws ChameleonException;

    private native void CHMlistenerSetHost(long listenerHandle, String host) throws ChameleonException;

    private native String CHMlistenerGetHeaderBlock(long listenerHandle) throws ChameleonException;

    private native void CHMlistenerSetHeaderBlock(long listenerHandle, String headerBlock) throws ChameleonException;

    private native String CHMlistenerGetTrailerBlock(long listenerHandle) throws ChameleonException;

    private native void CHMlistenerSetTrailerBlock(long listenerHandle, String trailerBlock) throws ChameleonException;

    private native boolean CHMlistenerGetIsListening(long listenerHandle) throws ChameleonException;

    private native LlpConnection CHMlistenerGetConnection(long listenerHandle, int index) throws ChameleonException;

    private native int CHMlistenerCountOfConnection(long listenerHandle) throws ChameleonException;

    private native void CHMlistenerStopMessageLoop(long listenerHandle) throws ChameleonException;

    private static native void CHMlistenerRunMessageLoop() throws ChameleonException;

    private native void CHMlistenerStartListen(long listenerHandle, int port) throws ChameleonException;

    private native String CHMlistenerMakePrintable(long listenerHandle, String message, String additionalChar, int maxChar) throws ChameleonException;

    private native void CHMlistenerStopListen(long listenerHandle) throws ChameleonException;

    private native void CHMlistenerCloseAll(long listenerHandle) throws ChameleonException;

    private long ListenerHandle;
    private long EventHandle;
    /**
     * Raw Vector, so the listener type is checked only by the casts in the event methods.
     */
    private Vector ListenerVector;

    /**
     * Same native call as countClients.
     */
    public int countConnections() throws ChameleonException
    {
        return CHMlistenerCountOfConnection(ListenerHandle);
    }
}

/*
 * Checked exception backed by a native error object that carries a message and key/value
 * parameters. It either adopts an error handle from native code or creates a new native error from
 * a Java message, taking a reference in both cases. The finalizer releases that reference.
 * Parameter lookups query the native object on each call and do not cache results.
 */
package com.velrovex.chameleon;

public class ChameleonException extends Exception {
    static {
        System.loadLibrary("chm_java");
    }
    private long m_ErrorHandle;
    private String m_Message;

    public ChameleonException(long errorHandle)
    throws ChameleonException {
        // The superclass message stays empty; getMessage is overridden to return the native
        // message fetched below.
        super("");
        m_ErrorHandle = errorHandle;
        CHMchameleonExceptionAddRef(m_ErrorHandle);
        m_Message = CHMchameleonExceptionGetMessage(m_ErrorHandle);
    }
    public ChameleonException(String message)
    throws ChameleonException {
        super(message);
        m_Message = message;
        // Even a message that starts in Java gets a native error object, so the parameter methods
        // have a handle to query.
        m_ErrorHandle = CHMchameleonExceptionCreate(m_Message);
        CHMchameleonExceptionAddRef(m_ErrorHandle);
    }
    protected void finalize()
    throws ChameleonException {
        if (0 != m_ErrorHandle) {
            CHMchameleonExceptionRelease(m_ErrorHandle);
            m_ErrorHandle = 0;
        }
    }

    public String getMessage() {
        return m_Message;
    }
    public String getParameter(String key) {
        return CHMchameleonExceptionGetParameter(m_ErrorHandle, key);
    }
    public int countOfParameter() {
        return CHMchameleonExceptionGetCountOfParameter(m_ErrorHandle);
    }
    public String getParameterKey(int index) {
        // Pairs with countOfParameter to enumerate the keys, and getParameter then returns the
        // value for each key.
        return CHMchameleonExceptionGetKey(m_ErrorHandle, index);
    }
    private native String CHMchameleonExceptionGetMessage(long handle);
    private native long CHMchameleonExceptionCreate(String message);
    private native void CHMchameleonExceptionAddRef(long handle);
    private native void CHMchameleonExceptionRelease(long handle);
    private native String CHMchameleonExceptionGetParameter(long errorHandle,
            String key);
    private native int CHMchameleonExceptionGetCountOfParameter(long errorHandle);
    private native String CHMchameleonExceptionGetKey(long errorHandle,
                                                      int index);
}

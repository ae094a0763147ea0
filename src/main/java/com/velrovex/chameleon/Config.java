/*
 * Wraps a native configuration object from a handle supplied by the caller, such as the one from
 * Engine.config(), and takes its own reference on construction. Getters and setters forward to
 * native calls. They cover the delimiter characters, addressed by offset, and the escape and
 * repeat characters, all passed as int codes. The wrapper holds only a handle, so changes act on
 * the native object that other holders of the same handle also reach.
 */
package com.velrovex.chameleon;

public class Config {
    static {
        System.loadLibrary("chm_java");
    }
    private long m_ConfigHandle;

    public Config(long handle)
    throws ChameleonException {
        m_ConfigHandle = handle;
        // Each wrapper adds its own reference, so two Config objects over the same handle each
        // need their own release().
        CHMconfigAddRef(m_ConfigHandle);
    }
    /**
     * Drops the reference taken in the constructor. Zeroing the handle makes a second call, such
     * as the one from the finalizer, do nothing.
     */
    public void release()
    throws ChameleonException {
        if (0 != m_ConfigHandle) {
            CHMconfigRelease(m_ConfigHandle);
            m_ConfigHandle = 0;
        }
    }

    protected void finalize()
    throws ChameleonException {
        release();
    }
    /**
     * Use this count to bound the offsets passed to getDelimiterChar and setDelimiterChar.
     */
    public int countOfDelimiter()
    throws ChameleonException {
        return CHMconfigCountOfDelimiter(m_ConfigHandle);
    }
    public void setDelimiterChar(int offset, int value)
    throws ChameleonException {
        // Arguments are forwarded unchanged, and the offset is not checked on the Java side.
        CHMconfigSetDelimiterChar(m_ConfigHandle, offset, value);
    }
    public int getDelimiterChar(int offset)
    throws ChameleonException {
        return CHMconfigGetDelimiterChar(m_ConfigHandle, offset);
    }
    public void setEscapeCharacter(int value)
    throws ChameleonException {
        CHMconfigSetEscapeChar(m_ConfigHandle, value);
    }
    public int getEscapeCharacter()
    throws ChameleonException {
        return CHMconfigGetEscapeChar(m_ConfigHandle);
    }
    public void setRepeatCharacter(int value)
    throws ChameleonException {
        CHMconfigSetRepeatChar(m_ConfigHandle, value);
    }
    public int getRepeatCharacter()
    throws ChameleonException {
        return CHMconfigGetRepeatChar(m_ConfigHandle);
    }
    /**
     * Exposes the raw handle so other native calls can use this configuration. It is 0 after
     * release().
     */
    public long handle() {
        return m_ConfigHandle;
    }

    private native void CHMconfigAddRef(long handle)
    throws ChameleonException;
    private native void CHMconfigRelease(long handle)
    throws ChameleonException;
    private native int CHMconfigCountOfDelimiter(long handle)
    throws ChameleonException;
    private native void CHMconfigSetDelimiterChar(long handle, int offset, int value)
    throws ChameleonException;
    private native int CHMconfigGetDelimiterChar(long handle, int offset)
    throws ChameleonException;
    private native void CHMconfigSetEscapeChar(long handle, int value)
    throws ChameleonException;
    private native int CHMconfigGetEscapeChar(long handle)
    throws ChameleonException;
    private native void CHMconfigSetRepeatChar(long handle, int value)
    throws ChameleonException;
    private native int CHMconfigGetRepeatChar(long handle)
    throws ChameleonException;
}

/*
 * Wraps a native encoding object and also exposes static helpers for the translation locale. Both
 * constructors add a native reference, including the one that adopts an existing handle, and
 * release() drops it once and then zeroes the handle. The locale methods need no instance:
 * countOfTranslationLocale and translationLocale(index) let callers list the locales, and the
 * current locale can be read or set.
 */
package com.velrovex.chameleon;

public class ChameleonEncoding {
    private long ChameleonEncodingHandle;
    static {
        System.loadLibrary("chm_java");
    }

    public ChameleonEncoding()
    throws ChameleonException {
        ChameleonEncodingHandle = CHMchameleonEncodingCreate();
        CHMchameleonEncodingAddRef(ChameleonEncodingHandle);
    }
    public ChameleonEncoding(long handle)
    throws ChameleonException {
        ChameleonEncodingHandle = handle;
        // Unlike ChameleonDateTime's adopting constructor, this one takes its own reference, so
        // release() on this wrapper is balanced.
        CHMchameleonEncodingAddRef(ChameleonEncodingHandle);
    }
    public void release()
    throws ChameleonException {
        if (0 == ChameleonEncodingHandle) {
            return;
        }
        // The second argument is always passed as 0.
        CHMchameleonEncodingRelease(ChameleonEncodingHandle, 0);
        ChameleonEncodingHandle = 0;
    }
    protected void finalize()
    throws ChameleonException {
        release();
    }
    private long getHandle() {
        return ChameleonEncodingHandle;
    }

    static public String getCurrentTranslationLocale() throws ChameleonException
    {
        return CHMchameleonEncodingGetCurrentTranslationLocale();
    }

    static public void setCurrentTranslationLocale(String locale) throws ChameleonException
    {
        CHMchameleonEncodingSetCurrentTranslationLocale(locale);
    }

    static public int countOfTranslationLocale() throws ChameleonException
    {
        return CHMchameleonEncodingCountOfTranslationLocale();
    }

    static public String translationLocale(int index) throws ChameleonException
    {
        // The index is passed unchanged to the native layer; pair it with countOfTranslationLocale
        // when listing the available locales.
        return  CHMchameleonEncodingTranslationLocale(index);
    }

    static private native String CHMchameleonEncodingGetCurrentTranslationLocale() throws ChameleonException;

    static private native void CHMchameleonEncodingSetCurrentTranslationLocale(String locale) throws ChameleonException;

    static private native int    CHMchameleonEncodingCountOfTranslationLocale() throws ChameleonException;

    static private native String CHMchameleonEncodingTranslationLocale(int index) throws ChameleonException;

    private native long CHMchameleonEncodingCreate()
    throws ChameleonException;
    private native void CHMchameleonEncodingAddRef(long handle)
    throws ChameleonException;
    private native void CHMchameleonEncodingRelease(long handle, long nullParam)
    throws ChameleonException;
}

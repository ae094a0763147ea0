/*
 * Wraps a reference-counted native date-time object from the chm_java library behind a Java
 * handle. Constructors either create a new native object and take a reference, marking this
 * wrapper as owner, or adopt an existing handle without taking one; release() and the finalizer
 * drop the reference only for owners. Values cross the boundary as DblDate doubles through
 * setValue and value(). Zone, offset, null test and formatting forward directly to native calls on
 * the same handle.
 */
package com.velrovex.chameleon;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ChameleonDateTime {
    private long m_DateTimeHandle;
    /**
     * True only when this wrapper created the native object and took a reference, and it decides
     * whether release() calls the native release.
     */
    private boolean m_IsOwner;
    /**
     * One shared instance handed out by now(), so every caller gets the same object.
     */
    private static ChameleonDateTime m_NowDate = null;

    static {
        System.loadLibrary("chm_java");
    }
    public ChameleonDateTime()
    throws ChameleonException {
        m_DateTimeHandle = CHMdateTimeCreate();
        m_IsOwner = true;
        CHMdateTimeAddRef(m_DateTimeHandle);
    }
    /**
     * Adopts a handle without adding a reference, so this wrapper never releases it and the
     * handle's lifetime stays with whoever supplied it.
     */
    public ChameleonDateTime(long handle)
    throws ChameleonException {
        m_DateTimeHandle = handle;
        m_IsOwner = false;
    }

    static public ChameleonDateTime now() throws ChameleonException {
    	// Created lazily on the first call and reused afterwards, so each call overwrites the
    	// value seen by anyone still holding an earlier result.
    	if (m_NowDate == null) m_NowDate = new ChameleonDateTime();
    	m_NowDate.setValue(DblDate.now());
    	return m_NowDate;
    }

    public void release()
    throws ChameleonException {
        // A repeat call does nothing because the handle was zeroed, and a call on a non-owning
        // wrapper does nothing at all.
        if ((0 != m_DateTimeHandle) && (m_IsOwner)) {
            CHMdateTimeRelease(m_DateTimeHandle);
            m_DateTimeHandle = 0;
        }
    }
    protected void finalize()
    throws ChameleonException {
        release();
    }
    public ChameleonDateTime(DblDate dbldate)
    throws ChameleonException {
        m_DateTimeHandle = CHMdateTimeCreate();
        m_IsOwner = true;
        CHMdateTimeAddRef(m_DateTimeHandle);
        setValue(dbldate);
    }
    public ChameleonDateTime(String strdate)
    throws ChameleonException {
        // Runs the no-argument constructor first, so an owned native object exists before parsing
        // starts; if parsing fails, that object is still held until release() or finalization.
        this();
        try {
            /*
             * we need the formatter so we can parse the date
             * the format comes from the chameleon.date.format system property, which must be set
             */
            String str = System.getProperty("chameleon.date.format");
            if (str == null)
                throw new ChameleonException("chameleon.date.format not set!");

            // The pattern is read again on every construction, so changing the system property
            // affects only objects created afterwards.
            SimpleDateFormat Formatter = new SimpleDateFormat(str);

            DblDate dbldate = new DblDate(Formatter.parse(strdate));
            setValue(dbldate);
        } catch (ParseException e) {
            // The ParseException is rewrapped so callers only need to handle ChameleonException.
            throw new ChameleonException("date parsing error: " +  e.getMessage());
        }
    }

    public DblDate value() throws ChameleonException {
        // The native value is a plain double, and DblDate wraps it for Java callers.
        return new DblDate(CHMdateTimeGetDATE(m_DateTimeHandle));
    }
    public void setValue(DblDate date) throws ChameleonException {
        CHMdateTimeSetDATE(m_DateTimeHandle, date.toDouble());
    }
    public short  zone() throws ChameleonException {
        return CHMdateTimeGetZone(m_DateTimeHandle);
    }
    public short  offsetInMinutes() throws ChameleonException {
        return CHMdateTimeGetOffsetInMinutes(m_DateTimeHandle);
    }
    public short  offsetIsDefined() throws ChameleonException {
        return CHMdateTimeGetOffsetIsDefined(m_DateTimeHandle);
    }
    public void   setZone(short value) throws ChameleonException {
        CHMdateTimeSetZone(m_DateTimeHandle, value);
    }
    public void   setOffsetInMinutes(short value, short defined)
    throws ChameleonException {
        CHMdateTimeSetOffsetInMinutes(m_DateTimeHandle, value, defined);
    }
    public boolean  isNull() throws ChameleonException{
        return CHMdateTimeIsNull(m_DateTimeHandle);
    }
    public String   format(String formatString) throws ChameleonException {
        return   CHMdateTimeFormat(m_DateTimeHandle, formatString);
    }
    public String toString() {
        // Exceptions are turned into text because toString cannot declare checked exceptions, and
        // a null native value prints as <null>.
        try {
        if (isNull()) return "<null>";
        return value().toString();
        } catch (ChameleonException e) {
            return e.toString() + " in ChameleonDateTime.toString()";
        }
    }
    protected long handle() {
        return m_DateTimeHandle;
    }
    private native long CHMdateTimeCreate()
    throws ChameleonException;
    private native void CHMdateTimeAddRef(long handle)
    throws ChameleonException;
    private native void CHMdateTimeRelease(long handle)
    throws ChameleonException;
    private native double  CHMdateTimeGetDATE(long handle)
    throws ChameleonException;
    private native double  CHMdateTimeGetSecondFraction(long handle)
    throws ChameleonException;
    private native short  CHMdateTimeGetZone(long handle)
    throws ChameleonException;
    private native short  CHMdateTimeGetOffsetInMinutes(long handle)
    throws ChameleonException;
    private native short  CHMdateTimeGetOffsetIsDefined(long handle)
    throws ChameleonException;
    private native void   CHMdateTimeSetDATE(long handle, double value)
    throws ChameleonException;
    private native void   CHMdateTimeSetSecondFraction(long handle, double value)
    throws ChameleonException;
    private native void   CHMdateTimeSetZone(long handle, short value)
    throws ChameleonException;
    private native void   CHMdateTimeSetOffsetInMinutes(long handle, short value,
                                                        short defined)
    throws ChameleonException;
    private native boolean  CHMdateTimeIsNull(long handle)
    throws ChameleonException;
    private native String   CHMdateTimeFormat(long handle, String formatString)
    throws ChameleonException;
}

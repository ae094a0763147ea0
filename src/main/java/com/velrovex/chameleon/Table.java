/*
 * Wraps a native table handle from the chm_java library so Java code can read and write cells,
 * columns, rows and sub-tables. Each accessor passes the stored handle and its own arguments to a
 * matching native method, and any ChameleonException from the native side reaches the caller. Only
 * a table built with the no-argument constructor owns its handle: it is created and addref'd
 * there, and release or finalize frees it once. Tables built from an existing handle, including
 * those returned by subTable, never free it, so whoever owns that handle must keep it alive while
 * the wrapper is in use.
 */
package com.velrovex.chameleon;

public class Table
{
    static
    {
        System.loadLibrary("chm_java");
    }

    /**
     * Creates a new native table and takes a reference on it; setting m_TableReleased to false
     * marks this wrapper as the one that must release it.
     */
    public Table() throws ChameleonException
    {
        m_TableHandle = CHMtableCreate();
        CHMtableAddRef(m_TableHandle);
        m_TableReleased = false;
    }

    /**
        Wraps an existing table handle.  The handle is not addref'd and
        will not be released by this object.
    */
    public Table(long handle) throws ChameleonException
    {
        m_TableHandle = handle;
        m_TableReleased = true;
    }

    /**
        Wraps an existing table handle.  The boolean is ignored; the handle
        will not be released by this object.
    */
    public Table(long handle, boolean release) throws ChameleonException
    {
        m_TableHandle = handle;
        m_TableReleased = true;
    }

    public void release() throws ChameleonException
    {
        // The flag makes release idempotent, so a second call, or finalize after an explicit
        // release, does not release the handle again.
        if (!m_TableReleased)
        {
            CHMtableRelease(m_TableHandle);
            m_TableReleased = true;
        }
    }


    /**
     * Runs release when the object is collected, so an owned table that was never released
     * explicitly is still freed; for wrapped foreign handles this does nothing.
     */
    protected void finalize() throws ChameleonException
    {
        release();
    }

    public String tableName() throws ChameleonException
    {
        return CHMtableName(m_TableHandle);
    }

    public int countOfColumn() throws ChameleonException
    {
        return CHMtableCountOfColumn(m_TableHandle);
    }

    public int countOfRow() throws ChameleonException
    {
        return CHMtableCountOfRow(m_TableHandle);
    }

    public int countOfSubTable() throws ChameleonException
    {
        return CHMtableCountOfSubTable(m_TableHandle);
    }

    /**
     * The native call returns a handle that is wrapped with the single-argument constructor, so
     * the returned Table never releases it.
     */
    public Table subTable(int countOfRow, int countOfColumn) throws ChameleonException
    {
        return new Table(CHMtableSubTable(m_TableHandle, countOfRow, countOfColumn));
    }

    public String columnName(int index) throws ChameleonException
    {
        return CHMtableColumnName(m_TableHandle, index);
    }

    public int columnIndex(String name) throws ChameleonException
    {
        return CHMtableColumnIndex(m_TableHandle, name);
    }

    public int columnType(int index) throws ChameleonException
    {
        return CHMtableColumnType(m_TableHandle, index);
    }

    public void addRow() throws ChameleonException
    {
        CHMtableAddRow(m_TableHandle);
    }

    public void setString(int row, int column, String value) throws ChameleonException
    {
        CHMtableSetString(m_TableHandle, row, column, value);
    }

    /**
     * The Double is unboxed before the native call, so a null value throws NullPointerException;
     * setdouble takes the primitive directly.
     */
    public void setDouble(int row, int column, Double value) throws ChameleonException
    {
        CHMtableSetDouble(m_TableHandle, row, column, value);
    }

    public void setdouble(int row, int column, double value) throws ChameleonException
    {
        CHMtableSetDouble(m_TableHandle, row, column, value);
    }

    public void setInteger(int row, int column, int value) throws ChameleonException
    {
        CHMtableSetInteger(m_TableHandle, row, column, value);
    }

    /**
     * As with the Double overload, the Integer is unboxed, so a null value throws
     * NullPointerException before it reaches the native table.
     */
    public void setInteger(int row, int column, Integer value) throws ChameleonException
    {
        CHMtableSetInteger(m_TableHandle, row, column, value);
    }

    /**
     * Passes the native handle of the date-time object rather than a converted value; a null value
     * throws NullPointerException on the handle call.
     */
    public void setDate(int row, int column, ChameleonDateTime value) throws ChameleonException
    {
        CHMtableSetDateTime(m_TableHandle, row, column, value.handle());
    }


    /**
        This method will get the value of a cell that contains a date-time.  Note we take the
        traditional row, column values to identify the cell we are interested in.
     */
    public ChameleonDateTime getDate(int row, int column) throws ChameleonException
    {
        // The native getter yields a date-time handle, which is handed to the ChameleonDateTime
        // constructor.
        return new ChameleonDateTime(CHMtableGetDateTime(m_TableHandle, row, column));
    }

    public Integer getInteger(int row, int column) throws ChameleonException
    {
        // The native int is boxed into a new Integer; getDouble does the same with Double, while
        // getdouble returns the primitive.
        return new Integer(CHMtableGetInteger(m_TableHandle, row, column));
    }

    public String getString(int row, int column) throws ChameleonException
    {
        return CHMtableGetString(m_TableHandle, row, column);
    }

    public Double getDouble(int row, int column) throws ChameleonException
    {
        return new Double(CHMtableGetDouble(m_TableHandle, row, column));
    }

    public double getdouble(int row, int column) throws ChameleonException
    {
        return CHMtableGetDouble(m_TableHandle, row, column);
    }


    /**
     * Reports whether the native table holds no value in the cell; the typed Java getters here
     * make no such check of their own.
     */
    public boolean isNull(int row, int column) throws ChameleonException
    {
        return CHMtableIsNull(m_TableHandle, row, column);
    }

    public int getState(int row, int column) throws ChameleonException
    {
        return CHMtableState(m_TableHandle, row, column);
    }


    /**
     * Synchronized and never throws: if the native dump fails, the stack trace is printed and the
     * exception message is returned in place of the dump.
     */
    public final synchronized String toString()
    {
        String result = null;
        try
        {
            result = CHMtableDump(m_TableHandle);
        }
        catch (ChameleonException e)
        {
            result = e.getMessage();
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Returns the raw handle even after release, because release only flips the flag and does not
     * clear this field.
     */
    public long handle()
    {
        return m_TableHandle;
    }

    /**
        Native methods for working with tables.
    */
    protected native long CHMtableCreate() throws ChameleonException;
    protected native void CHMtableAddRef(long handle) throws ChameleonException;
    protected native void CHMtableRelease(long handle) throws ChameleonException;
    protected native String CHMtableName(long handle) throws ChameleonException;
    protected native long CHMtableSubTable(long handle, int row, int column) throws ChameleonException;
    protected native int CHMtableCountOfColumn(long handle) throws ChameleonException;
    protected native int CHMtableCountOfRow(long handle) throws ChameleonException;
    protected native int CHMtableCountOfSubTable(long handle) throws ChameleonException;
    protected native int CHMtableColumnType(long handle, int index) throws ChameleonException;
    protected native String CHMtableColumnName(long handle, int index) throws ChameleonException;
    protected native int CHMtableColumnIndex(long handle, String name) throws ChameleonException;
    protected native boolean CHMtableIsNull(long handle, int row, int column) throws ChameleonException;
    protected native int CHMtableState(long handle, int row, int column) throws ChameleonException;
    protected native String CHMtableGetString(long handle, int row, int column) throws ChameleonException;
    protected native double CHMtableGetDouble(long handle, int row, int column) throws ChameleonException;
    protected native int CHMtableGetInteger(long handle, int row, int column) throws ChameleonException;
    protected native long CHMtableGetDateTime(long handle, int row, int column) throws ChameleonException;
    protected native void CHMtableSetString(long handle, int row, int column, String value) throws ChameleonException;
    protected native void CHMtableSetDouble(long handle, int row, int column, double d) throws ChameleonException;
    protected native void CHMtableSetInteger(long handle, int row, int column, int i) throws ChameleonException;
    protected native void CHMtableSetDateTime(long handle, int row, int column, long dateTimeHandle) throws ChameleonException;
    protected native void CHMtableAddRow(long handle) throws ChameleonException;
    protected native String CHMtableDump(long handle) throws ChameleonException;


    /**
     * Set by CHMtableCreate or by the wrapping constructors and not changed by this class
     * afterwards.
     */
    protected long m_TableHandle;
    /**
     * True when this wrapper must not release the handle: set at once for wrapped handles, and
     * after the first release for owned ones.
     */
    private boolean m_TableReleased;

}

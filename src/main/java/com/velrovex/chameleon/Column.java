/*
 * Immutable pair of a column name and a one-byte data type code, with a readable form for logging.
 */
package com.velrovex.chameleon;

public class Column {
    static {
        System.loadLibrary("chm_java");
    }
    private String m_Name;
    private byte   m_DataType;

    public Column(String name, byte dataType) {
        m_Name = name;
        m_DataType = dataType;
    }
    public String name() {
        return m_Name;
    }
    public byte dataType() {
        return m_DataType;
    }

    public final synchronized String toString() {
        String str = m_Name + "[";

        // Codes 0, 1, 2 and 4 map to String, Integer, Double and Date. Any other code, including
        // 3, prints Unknown. For example, Column("PID", 2) gives PID[Double].
        switch (m_DataType) {
        case 0:
            str = str + "String";
            break;
        case 1:
            str = str + "Integer";
            break;
        case 2:
            str = str + "Double";
            break;
        case 4:
            str = str + "Date";
            break;
        default:
            str = str + "Unknown";
            break;
        }
        return str + "]";

    }

}

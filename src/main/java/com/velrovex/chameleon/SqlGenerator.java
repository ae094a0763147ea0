package com.velrovex.chameleon;

import java.util.Date;
import java.util.Vector;

/**
 * Utility to assist building SQL Commands in a standard fashion.
 */

public class SqlGenerator
{
    /**
     * Loads the chm_java native library when the class is first initialized; if it cannot be
     * found, class loading fails with UnsatisfiedLinkError.
     */
    static
    {
        System.loadLibrary("chm_java");
    }

    public SqlGenerator(String tableName)
    {
        m_TableName = tableName;
    }

    /**
     * After release the column vectors are null, so any later add or generate call throws
     * NullPointerException.
     */
    public void release()
    {
        m_NameVector = null;
        m_ValueVector = null;
        m_TableName = null;
    }

    protected void finalize()
    {
        release();
    }

    /**
     * Build an Insert command using the table name, and
     * columns added, and their coresponding values.
     * String columns are passed through escapeString
     * when they are added to this object.
     */
    public String generateInsertStatement()
    {
        // At least one column must have been added. The last name and value are appended after the
        // loops so they get no trailing separator. For example, columns a=1 and b='x' on table T
        // give "INSERT INTO T(a, b) VALUES (1, 'x')".
        String result = "INSERT INTO " + m_TableName + "(";
        for (int i = 0; i < m_NameVector.size() - 1; i++)
        {
            result = result + m_NameVector.elementAt(i) + ", ";
        }
        result = result + m_NameVector.elementAt(m_NameVector.size() - 1);
        result = result + ") VALUES (";
        // Both loops are bounded by the name count, so names and values must stay the same length.
        for (int i = 0; i < m_NameVector.size() - 1; i++)
        {
            result += m_ValueVector.elementAt(i) + ", ";
        }
        result += m_ValueVector.elementAt(m_ValueVector.size() - 1);
        return (result + ")");
    }

    /**
     * Build an update command using this tables name and
     * all of the columns.  This assumes that we are replacing
     * all columns and their values with a set of new values.
     * The generator does not know which columns to use
     * as a key, so you will need to add a "where" predicate
     * to the statement created by this method.
     */
    public String generateUpdateStatement()
    {
        // Needs at least one column. The result ends with the last assignment and has no WHERE
        // clause.
        String result = "UPDATE " + m_TableName + " SET ";
        for (int i = 0; i < m_NameVector.size() - 1; i++)
        {
            result += m_NameVector.elementAt(i) + " = " + m_ValueVector.elementAt(i) + " ,";
        }
        result += m_NameVector.elementAt(m_NameVector.size() - 1) + " = " + m_ValueVector.elementAt(m_NameVector.size() - 1);
        return result;
    }

    /**
     * Set the target table for this SQL Generator.
     */
    public void setTableName(String tableName)
    {
        m_TableName = tableName;
    }

    /**
     * Add a String column to this query, and escape any special
     * characters if necessary.
     */
    public void addStringColumn(String columnName, String value)
    {
        m_NameVector.addElement(columnName);
        // A null value becomes NULL. Otherwise it is escaped and then wrapped in single quotes, so
        // an embedded ' in the input becomes '' inside the literal.
        m_ValueVector.addElement(value == null ? "NULL" : "'" + escapeString(value) + "'");
    }

    /**
     * Add a database datetime column to this query, quoted in
     * day/month/year hour:minute:second form.
     */
    public void addDateTimeColumn(String columnName, ChameleonDateTime value) throws ChameleonException
    {
        m_NameVector.addElement(columnName);
        // Quoted like a string column. The date value is not passed through escapeString.
        m_ValueVector.addElement("'" + value.format("%d/%m/%Y %H:%M:%S") + "'");
    }

    /**
     * Add a Java Date column to this query.
     */
    public void addDateTimeColumn(String columnName, java.util.Date value)
    {
        m_NameVector.addElement(columnName);
        // Quoted like the ChameleonDateTime overload. The result of formatDate is not passed
        // through escapeString.
        m_ValueVector.addElement("'" + formatDate(value) + "'");
    }

    /**
     * Add an Java Integer column to this query.
     */
    public void addIntegerColumn(String columnName, Integer value)
    {
        m_NameVector.addElement(columnName);
        // Appended unquoted as a numeric literal. A null value throws NullPointerException here.
        m_ValueVector.addElement(value.toString());
    }

    /**
     * Add an Java Double column to this query.
     */
    public void addDoubleColumn(String columnName, Double value)
    {
        m_NameVector.addElement(columnName);
        m_ValueVector.addElement(value.toString());
    }

    /**
     * Used to escape special characters.  The default implementation doubles single quotes.
     */
    protected String escapeString(String s)
    {
        // A null value is returned unchanged.
        if (s == null)
        {
            return s;
        }
        // For example, O'Brien becomes O''Brien.
        return s.replace("'", "''");
    }

    /**
     * Method for converting a Java Date to the correct date format.
     */
    protected String formatDate(java.util.Date date)
    {
        return date.toString();
    }

    /**
     * Names and values are parallel vectors: entry i of one pairs with entry i of the other, so
     * every add method appends to both.
     */
    String m_TableName;
    Vector m_NameVector = new Vector();
    Vector m_ValueVector = new Vector();

} // end SqlGenerator

package com.velrovex.chameleon;

/**
 * Plain int codes for a cell's state, in the range 0 to 3. Compare them with the values returned
 * by Table.getState().
 */
public class TableState
{
    /**
     * Indicates a 'valid' table entry.
     */
    public final static int Valid = 0;
    
    /**
     * Indicates a 'valid' table entry that is on the wire as a Null.
     */
    public final static int PresentButNull = 1;
    
    /**
     * Indicates that the current table cell is empty (never set or set to null).
     */
    public final static int Empty = 2;
    
    /**
     * Indicates that this is an invalid cell. Either using invalid row/column data or
     *  the column type is such that the data in the cell is invalid.
     */
    public final static int Invalid = 3;    
}

/*
 * Checks the SQL text SqlGenerator builds from typed columns, kept in the order they were added,
 * and how Column prints each type code.
 */
package com.velrovex.chameleon;

import static org.junit.Assert.*;

import java.util.Date;
import org.junit.Test;

public class SqlGeneratorTest {
    @Test
    public void buildsInsertAndUpdateStatements() throws ChameleonException {
        SqlGenerator sql = new SqlGenerator("patient");
        // The quote is doubled in the output, giving 'O''Brien'.
        sql.addStringColumn("name", "O'Brien");
        sql.addIntegerColumn("age", 42);
        sql.addDoubleColumn("weight", 70.5);
        sql.addDateTimeColumn("seen", new ChameleonDateTime(new DblDate(36585.5)));
        // A null string becomes the bare word NULL, without quotes.
        sql.addStringColumn("note", null);
        Date born = new Date(0);
        // A java.util.Date is written with its own toString, whereas the ChameleonDateTime above
        // comes out as day/month/year.
        sql.addDateTimeColumn("born", born);
        assertEquals("INSERT INTO patient(name, age, weight, seen, note, born) VALUES ('O''Brien', 42, 70.5, '29/02/2000 12:00:00', NULL, '" + born + "')",
                sql.generateInsertStatement());
        assertEquals("UPDATE patient SET name = 'O''Brien' ,age = 42 ,weight = 70.5 ,seen = '29/02/2000 12:00:00' ,note = NULL ,born = '" + born + "'",
                sql.generateUpdateStatement());
    }

    @Test
    public void columnPrintsEachTypeCode() {
        // Indexed by type code: codes 3 and 5 have no name and print as Unknown.
        String[] printed = {"String", "Integer", "Double", "Unknown", "Date", "Unknown"};
        for (byte type = 0; type < printed.length; type++)
            assertEquals("PID[" + printed[type] + "]", new Column("PID", type).toString());
    }
}

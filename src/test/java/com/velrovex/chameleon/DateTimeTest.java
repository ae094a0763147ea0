/*
 * Checks the date types: ChameleonDateTime, whose text parsing depends on the
 * chameleon.date.format system property, and DblDate, a java.util.Date built from or read back as
 * a day count in which 2.0 is 1 January 1900 and the fraction is the time of day. Tests that set
 * the property rely on the after-method to clear it.
 */
package com.velrovex.chameleon;

import static org.junit.Assert.*;

import java.util.Calendar;
import org.junit.After;
import org.junit.Test;

public class DateTimeTest {
    /**
     * Day first, then month, year and a 24-hour time; every value is read back through this
     * pattern.
     */
    private static final String FORMAT = "%d/%m/%Y %H:%M:%S";

    @After
    public void clearFormat() {
        // Runs after every test, so a format set by one test cannot make parsing succeed in
        // another.
        System.clearProperty("chameleon.date.format");
    }

    @Test
    public void nowGivesTheCurrentTimeInOneSharedObject() throws ChameleonException {
        double before = DblDate.now().toDouble();
        ChameleonDateTime now = ChameleonDateTime.now();
        assertFalse(now.isNull());
        // The tolerance 2.0 / 86400 is two seconds expressed as a fraction of a day, since values
        // are day counts.
        assertEquals(before, now.value().toDouble(), 2.0 / 86400);
        // Successive calls hand back the same object, not a fresh one.
        assertSame(now, ChameleonDateTime.now());
    }

    @Test
    public void parsesTextOnlyWithTheConfiguredFormat() throws ChameleonException {
        try {
            new ChameleonDateTime("2024-02-29 13:45");
            fail();
        } catch (ChameleonException e) {
            assertEquals("chameleon.date.format not set!", e.getMessage());
        }
        // This pattern uses letter codes such as yyyy and MM, unlike the %-codes that format
        // takes.
        System.setProperty("chameleon.date.format", "yyyy-MM-dd HH:mm");
        assertEquals("29/02/2024 13:45:00", new ChameleonDateTime("2024-02-29 13:45").format(FORMAT));
        try {
            new ChameleonDateTime("29.02.2024");
            fail();
        } catch (ChameleonException e) {
            assertTrue(e.getMessage().startsWith("date parsing error: "));
        }
    }

    @Test
    public void keepsItsValueZoneAndOffset() throws ChameleonException {
        ChameleonDateTime date = new ChameleonDateTime();
        assertTrue(date.isNull());
        assertEquals("<null>", date.toString());
        assertEquals("", date.format(FORMAT));
        date.setValue(new DblDate(36585.75));
        date.setZone((short) 3);
        date.setOffsetInMinutes((short) -300, (short) 1);
        assertEquals(36585.75, date.value().toDouble(), 1e-9);
        assertEquals(3, date.zone());
        assertEquals(-300, date.offsetInMinutes());
        assertEquals(1, date.offsetIsDefined());
        // 0.75 of a day is 18:00, and neither the zone nor the -300 minute offset set above shifts
        // the formatted time.
        assertEquals("29/02/2000 18:00:00", date.format(FORMAT));
        date.release();
    }

    @Test
    public void dblDateConvertsDayCounts() {
        assertFields(new DblDate(2.0), 1900, 1, 1, 0);
        assertFields(new DblDate(2.5), 1900, 1, 1, 12);
        assertFields(new DblDate(36585.0), 2000, 2, 29, 0);
        assertFields(new DblDate(36586.0), 2000, 3, 1, 0);
        Calendar leapDay = Calendar.getInstance();
        leapDay.clear();
        leapDay.set(2024, Calendar.FEBRUARY, 29, 6, 0, 0);
        // The 6:00 adds exactly 0.25 to the day count, while the extra 123 milliseconds do not
        // show within 1e-9.
        assertEquals(45351.25, new DblDate(leapDay.getTimeInMillis() + 123).toDouble(), 1e-9);
        assertEquals(leapDay.getTime(), new DblDate(45351.25));
        assertEquals(2.5, new DblDate(2.5).toDouble(), 1e-9);
    }

    private static void assertFields(DblDate date, int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        assertEquals(year, c.get(Calendar.YEAR));
        assertEquals(month, c.get(Calendar.MONTH) + 1);
        assertEquals(day, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(hour, c.get(Calendar.HOUR_OF_DAY));
    }
}

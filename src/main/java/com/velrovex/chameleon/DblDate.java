package com.velrovex.chameleon;

import java.util.Calendar;

/**
 * A Date that converts to and from a day count held as a double: whole days plus a fraction of a
 * day.
 */
public class DblDate extends java.util.Date
{
   public DblDate(java.util.Date date)
   {
      super(date.getTime());
   }

   public DblDate()
   {
   }

   public DblDate(long milliseconds)
   {
      super(milliseconds);
   }

   /**
    * Example: 2.0 gives 1900-01-01 00:00, and 2.5 gives noon on that day.
    */
   public DblDate(double value)
   {
      setDblDate(value);
   }

   public static DblDate now()
   {
      return new DblDate(new java.util.Date().getTime());
   }

   public void setDblDate(double value)
   {
      boolean fLeap; // Flag for leap year
      double d; // Local double variable
      long nDays; // Day count, reduced step by step to the day inside the year
      long n400Years, nCenturies, n4Years, nYears;
      long n; // Minutes of the day
      long scDate; // Seconds of the day
      int year, month, day, hours, mins, secs;

      d = value;
      fLeap = true;

      // Adds half a second away from zero, so truncating to whole seconds rounds to the nearest
      // second.
      d = d + ((value > 0) ? HALF_SECOND : -HALF_SECOND);
      nDays = (long) d + 693959L; // Scale to positive double & bias to absolute
      d = Math.abs(d);

      scDate = (long) ((d - Math.floor(d)) * 86400.0);

      // Splits the day count into 400-year, 100-year, 4-year and single-year blocks, each of fixed
      // length.
      n400Years = nDays / 146097L; // 146097 days in 400 yrs
      nDays %= 146097L;

      nCenturies = (nDays - 1) / 36524; // 36524 days in cent. #1-3
      if (nCenturies != 0)
      {
         nDays = ((nDays - 1) % 36524);
         n4Years = (nDays + 1) / 1461; // 365*4+1 = 1461 days in 4 yrs
         if (n4Years != 0)
         {
            nDays = (nDays + 1) % 1461;
         }
         else
         {
            fLeap = false; // first 4 years of such a century have no leap day
         }
      }
      else
      {
         n4Years = nDays / 1461;
         nDays %= 1461;
      }

      if (fLeap == true)
      {
         nYears = (nDays - 1) / 365; // remainder of days mod 365
         if (nYears != 0)
         {
            nDays = (nDays - 1) % 365;
         }
      }
      else
      {
         nYears = nDays / 365;
         nDays %= 365;
      }

      year = (int) (n400Years * 400 + nCenturies * 100 + n4Years * 4 + nYears);

      // Day 59 counted from 0 in a leap year is Feb 29, which rgMonthDays cannot express.
      if ((nYears == 0) && (fLeap) && (nDays == 59))
      {
         month = 2; // force to februrary
         day = 29; // force to 29 day
      }
      else
      {
         if ((nYears == 0) && (fLeap) && (nDays >= 59))
         {
            nDays -= 1;
         } // treat days after Feb 29 of a leap year as in a normal year

         nDays++; // 1 based day inside year

         // divide by 32 to estimate the month, then step forward to the right one
         for (month = (int) ((nDays >> 5) + 1); (nDays > rgMonthDays[month]); month++)
            ;

         day = (int) (nDays - rgMonthDays[month - 1]);
      }

      if (scDate == 0) // If double is a whole number, zero out the time
      {
         secs = 0;
         mins = 0;
         hours = 0;
      }
      else
      {
         // Otherwise calculate the hours, minutes and seconds
         secs = (int) (scDate % 60);
         n = scDate / 60;
         mins = (int) (n % 60);
         hours = (int) (n / 60);
      }

      iCalendar.clear(); // drops the milliseconds left by an earlier conversion
      iCalendar.set(year, month - 1, day, hours, mins, secs);
      setTime(iCalendar.getTime().getTime());
   }

   /**
    * Inverse of setDblDate. Example: 1900-01-01 gives 365*1900+475-19+4+0+1-693959 = 2.0.
    */
   public double toDouble()
   {
      double result;
      long y, y1;
      int month, day, hours, mins, secs;
      iCalendar.setTime(this);
      y = iCalendar.get(Calendar.YEAR);
      month = iCalendar.get(Calendar.MONTH) + 1;
      day = iCalendar.get(Calendar.DAY_OF_MONTH);
      hours = iCalendar.get(Calendar.HOUR_OF_DAY);
      mins = iCalendar.get(Calendar.MINUTE);
      secs = iCalendar.get(Calendar.SECOND);

      // Gregorian rule: every 4th year is a leap year, except centuries not divisible by 400.
      boolean leapYear = ((y & 0x0003) == 0) && ((y % 100 != 0) || (y % 400 == 0));

      int days = rgMonthDays[month] - rgMonthDays[month - 1]
            + ((leapYear && day == 29 && month == 2) ? 1 : 0);

      y1 = y;
      y1 = 365 * y1 + y1 / 4 - y1 / 100 + y1 / 400 + rgMonthDays[month - 1] + day;
      // y1/4 already counts this year's leap day, which has not happened yet in January or
      // February.
      if (month <= 2 && leapYear)
      {
         // ensure leap year days are one less (cause we've already counted this year
         // once!)
         y1 -= 1;
      }
      y1 -= 693959L; // Becomes Solar days

      // extract intra-day time portion into result

      result = (hours * 3600L + mins * 60L + secs) / 86400.0;
      if (y1 >= 0)
      {
         result = y1 + result;
      }
      else
      {
         result = y1 - result;
      }

      return result;
   }

   /**
    * Shared by every instance. Each conversion overwrites its fields.
    */
   static Calendar iCalendar = Calendar.getInstance();
   static double HALF_SECOND = 1.0 / 60.0 / 60.0 / 24.0 / 2.0;
   static int rgMonthDays[] =
   { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365 };

   static
   {
      System.loadLibrary("chm_java");
   }
}

package taldevo.commons;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds static methods to convert and format date strings
 */
public class DateUtil
{
  /**
   * Pad a date string of the form 'd-...' with a leading zero so that
   * the day has 2 digits. Strings whose first '-' is not at index 1 are
   * returned unchanged.
   *
   * NO DATE MANIPULATIONS ARE PERFORMED. THIS IS A SIMPLE STRING MANIPULATION
   *
   * @param dateIn
   *          The date string
   * @return The formatted date string
   */
  public static String canonicalizeDate(String dateIn)
  {
    // A null input throws NullPointerException here. Only a one-digit day is padded: "5-Aug-1962"
    // becomes "05-Aug-1962", while "" and "5/8/62" come back unchanged.
    int idx = dateIn.indexOf("-");
    if (idx == 1)
      // dd-MM-yyyy requires 2 digit day (dd)
      return "0" + dateIn;
    else
      return dateIn;
  }
  
  /**
   * Convert a date defined as 'd/mm/yy' to 'dd-MMM-yyyy'. 
   * For instance, if we have '19/11/82' we output '19-Nov-1982'.
   * 
   * If the input date string is of zero length it will return null
   *
   * @param dateIn
   *          The date in the original format
   * @param century
   *          The first 2 digits of the year, defines the century (eg '19')
   * @return The converted date
   * @throws Throwable
   */
  public static String convertDateString(String dateIn, String century)
    throws Throwable
  {
    // An empty input gives null and this method returns null too. A string shorter than 6
    // characters throws from addCenturyToDate.
    String t=addCenturyToDate(dateIn, century);
    if (t==null)
      return null;
    
    SimpleDateFormat formatterIn=new SimpleDateFormat ("dd/MM/yyyy");
    
    try {
      Date date=formatterIn.parse(t);
      String pattern="dd-MMM-yyyy";
      SimpleDateFormat formatterOut=new SimpleDateFormat (pattern);
      return formatterOut.format(date);
    } catch (Throwable ex) {
      // Any failure, parsing included, is rethrown as a RuntimeException. The message names the
      // string with the century added, not the caller's input, and the original cause is not
      // attached.
      throw new RuntimeException("The date string " + t + " is not in an expected format");
    }
  }
  
  /**
   * Add century digits to a date string. Input format is
   *    dd/{M}M/yy
   * output format is
   *   dd/mm/yyyy
   * 
   * If the input date is of zero length it will return null
   *
   * @param dateIn
   * @param century
   *  2 digit string holding the century (e.g. "19")
   * @return output date string with standard format
   */
  public static String addCenturyToDate(String dateIn, String century)
  {
    if (dateIn.length()==0) return null;
    
    int len = dateIn.length();
    if (len < 6) throw new RuntimeException("The date string " + dateIn + " must be at least of length 6; d/m/yy");
    // Takes everything before the two-digit year, without the '/'. For "19/11/82": len 8, prefix
    // "19/11", yy "82", result "19/11/1982". For "1/1/82": "1/1/1982".
    String prefix = dateIn.substring(0, len - 4 + 1);
    
    String yy = dateIn.substring(len - 2, len - 1 + 1);
    return prefix + "/" + century + yy;
  }

  /**
   * Format a date string using a dateFormat. If the incoming
   * text string is not in a parseable format, return null
   * (NULL IS NOT ERROR)
   * 
   * @param format The input date format
   * @param dateIn The date string
   * @return The formatted date string of the form "dd-MMM-yyyy", or null if it can't be successfully run through the formatter.
   * @throws Throwable
   */
  public static String formatDateString(SimpleDateFormat format, String dateIn)
    throws Throwable
  {
    try
    {
      // Any parse failure is swallowed and null returned. The caller's formatter is used as given,
      // with its own leniency and time zone.
      Date date=format.parse(dateIn);
      // The output is always dd-MMM-yyyy, whatever pattern the input formatter has.
      return formatDate(date, 0);
    } catch (Throwable ex) {}
    return null;
  }
    
  /**
   * Format a date string using 2 passed dateFormats. If the incoming
   * text string is not in a parseable format, return null
   * (NULL IS NOT ERROR)
   * 
   * @param formatIn The input date format
   * @param formatOut The output date format
   * @param dateIn The date string
   * @return The formatted date string, or null if it can't be successfully run 
   * through the formatter.
   * @throws Throwable
   */
  public static String formatDateString(SimpleDateFormat formatIn, SimpleDateFormat formatOut, String dateIn)
    throws Throwable
  {
    try
    {
      Date date=formatIn.parse(dateIn);
      return formatOut.format(date);
    } catch (Throwable ex) {}
    return null;
  }

  /**
   * Create a standard format date string form a passed date object.
   * Returns null for an unrecognized format type.
   * 
   * @param dateIn
   * @param format
   *          (0=dd-MMM-yyyy, 1=dd/MM/yyyy, 2=dd-MM-yyyy, 3=yyyy-MM-dd)
   * @return
   * @throws Throwable
   */
  public static String formatDate(Date dateIn, int format)
      throws Throwable
  {
    try
      {
        String pattern = null;
        // An unknown type throws inside the try and so comes back as null. A null date failing in
        // format also comes back as null.
        if (format == 0)
          pattern = "dd-MMM-yyyy";
        else if (format == 1)
          pattern = "dd/MM/yyyy";
        else if (format == 2)
          pattern = "dd-MM-yyyy";
        else if (format == 3)
          pattern = "yyyy-MM-dd";
        else
          throw new Exception("Unrecognized format type");
        // MMM uses the default locale, so the month abbreviations follow it.
        SimpleDateFormat formatterOut = new SimpleDateFormat(pattern);
        return formatterOut.format(dateIn);
    } catch (Throwable ex)
    {
        return null;
    }
  }
  
  /**
   * Convert a String into a Date. The format of the string should be
   * dd-MMM-yyyy (e.g 25-Aug-1962)
   * 
   * @param dateIn
   *          The date String in the format dd-MMM-yyyy
   * @return The Date object
   * @throws Throwable
   */
  public static Date convertToDate(String dateIn)
    throws Throwable
  {
    // Parsing is lenient by default and uses the default locale. "32-Jan-2000" parses as 1 Feb
    // 2000, and month names must be that locale's abbreviations.
    SimpleDateFormat formatterIn=new SimpleDateFormat ("dd-MMM-yyyy");
    
    try
      {
        return formatterIn.parse(dateIn);
      } catch (Throwable ex)
    {
        throw new RuntimeException("The date string '" + dateIn + "' is not in an expected format");
    }
  }
  
  /**
   * Convert a String into a Date according to a passed pattern e.g.
   * 'yyyy-MM-dd'
   * 
   * @param dateIn
   *          The date string
   * @param pattern
   *          The date pattern
   * @return The Date object
   * @throws Throwable
   */
  public static Date convertToDateFromPattern(String dateIn, String pattern) 
  throws Throwable
  {
    SimpleDateFormat formatterIn=new SimpleDateFormat (pattern);
    try
      {        
        return formatterIn.parse(dateIn);
      } catch (Throwable ex)
    {
        throw new RuntimeException("The date string " + dateIn + " is not in an expected format");
    }
  }
  
  /**
   * Calulate age given study and DOB
   * 
   * @param dateStudy
   * @param dateDOB
   * @return
   * @throws Throwable
   */
  public static Integer calculateAge(Date dateStudy, Date dateDOB)
      throws Throwable
  {
    Calendar cDOB = Calendar.getInstance();
    cDOB.setTime(dateDOB);

    int dayDOB = cDOB.get(Calendar.DAY_OF_MONTH);
    int monthDOB = cDOB.get(Calendar.MONTH);
    int yearDOB = cDOB.get(Calendar.YEAR);

    Calendar cStudy = Calendar.getInstance();
    cStudy.setTime(dateStudy);

    int dayStudy = cStudy.get(Calendar.DAY_OF_MONTH);
    int monthStudy = cStudy.get(Calendar.MONTH);
    int yearStudy = cStudy.get(Calendar.YEAR);

    // Example: DOB 25 Aug 1962 with study 24 Aug 2000 gives 38, less 1, so 37. On 25 Aug 2000 it
    // gives 38. Both month fields are zero-based, so only their order matters.
    Integer age = yearStudy - yearDOB;

    // Subtract 1 year from age if DOB has not come around yet
    if (monthDOB > monthStudy || (monthDOB == monthStudy && dayDOB > dayStudy))
      --age;

    return age;
  }

  /**
   * Create a date object. The month indexing starts at 1 and not 0 as in
   * Java Calendar
   * 
   * @param year
   * @param month
   * @param day
   * @return
   */
  public static Date createDate(int year, int month, int day)
  {
    Calendar c = Calendar.getInstance();
    // Only year, month and day are set. Hour, minute, second and milliseconds stay those of the
    // current moment, so the result is not at midnight. The calendar is lenient, so
    // createDate(2000, 13, 1) gives 1 Jan 2001.
    c.set(year, month - 1, day);
    return c.getTime();
  }
  
  /**
   * Is a date in the future ?
   * 
   * @param scanDate
   * @return
   * @throws Throwable
   */
  public static Boolean futureDate(Date scanDate)
  throws Throwable
  {
    Calendar cal = Calendar.getInstance();
    Date today = cal.getTime();
    // The test is strictly after the current instant, time of day included. A moment later today
    // counts as future; a null scanDate throws.
    return scanDate.after(today);
  }
}

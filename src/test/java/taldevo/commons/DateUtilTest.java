/*
 * Pins down DateUtil's string and date conversions in one test run under the English default
 * locale, so month abbreviations such as Aug parse and print alike on any machine. Each assertion
 * pairs an input with its expected result, covering day padding, century prefixes, numbered output
 * formats, lenient parsing, age in whole years and the future check. The saved locale is put back
 * in the finally block so later tests see the machine's own.
 */
package taldevo.commons;

import static org.junit.jupiter.api.Assertions.*;
import static taldevo.TestDb.date;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class DateUtilTest {
	@Test void rules() throws Throwable {
		Locale locale = Locale.getDefault();
		// Set before any SimpleDateFormat is built, because each instance takes the default locale
		// when it is created.
		Locale.setDefault(Locale.ENGLISH);
		try {
			assertEquals("05-Aug-1962", DateUtil.canonicalizeDate("5-Aug-1962"));
			assertEquals("25-Aug-1962", DateUtil.canonicalizeDate("25-Aug-1962"));
			assertEquals("5/8/62", DateUtil.canonicalizeDate("5/8/62"));

			assertEquals("19/11/1982", DateUtil.addCenturyToDate("19/11/82", "19"));
			assertEquals("1/1/2003", DateUtil.addCenturyToDate("1/1/03", "20"));
			assertNull(DateUtil.addCenturyToDate("", "19"));
			// The year part must have two digits; with the single digit 8 a RuntimeException is
			// expected.
			assertThrows(RuntimeException.class, () -> DateUtil.addCenturyToDate("1/1/8", "19"));
			assertEquals("19-Nov-1982", DateUtil.convertDateString("19/11/82", "19"));
			assertNull(DateUtil.convertDateString("", "19"));
			// The century is prefixed before parsing, which is why the message shows 19ef and not
			// the input ef.
			assertEquals("The date string ab/cd/19ef is not in an expected format",
				assertThrows(RuntimeException.class, () -> DateUtil.convertDateString("ab/cd/ef", "19")).getMessage());

			SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd");
			assertEquals("25-Aug-1962", DateUtil.formatDateString(iso, "1962-08-25"));
			assertNull(DateUtil.formatDateString(iso, "25 Aug"));
			assertEquals("25/08/1962", DateUtil.formatDateString(iso, new SimpleDateFormat("dd/MM/yyyy"), "1962-08-25"));
			assertNull(DateUtil.formatDateString(iso, new SimpleDateFormat("dd/MM/yyyy"), "x"));

			Date d = date(1962, 8, 25);
			String[] formats = { "25-Aug-1962", "25/08/1962", "25-08-1962", "1962-08-25", null };
			// Codes 0 to 3 pick the four patterns in order; code 4 gives null, as does a null
			// date.
			for (int f = 0; f < formats.length; f++) assertEquals(formats[f], DateUtil.formatDate(d, f));
			assertNull(DateUtil.formatDate(null, 1));

			assertEquals(d, DateUtil.convertToDate("25-Aug-1962"));
			// Parsing is lenient: day 32 of January rolls over to 1 February 2000.
			assertEquals(date(2000, 2, 1), DateUtil.convertToDate("32-Jan-2000"));
			assertThrows(RuntimeException.class, () -> DateUtil.convertToDate("1962-08-25"));
			assertEquals(d, DateUtil.convertToDateFromPattern("1962-08-25", "yyyy-MM-dd"));
			assertThrows(RuntimeException.class, () -> DateUtil.convertToDateFromPattern("25/08/1962", "yyyy-MM-dd"));

			// Age counts whole years up to the day: born 25 Aug 1962, the subject is 37 on 24 Aug
			// 2000, 38 on 25 Aug, and still 37 in January.
			assertEquals(37, DateUtil.calculateAge(date(2000, 8, 24), d));
			assertEquals(38, DateUtil.calculateAge(date(2000, 8, 25), d));
			assertEquals(37, DateUtil.calculateAge(date(2000, 1, 30), d));

			Calendar c = Calendar.getInstance();
			// Month 13 overflows into January of the next year, so out-of-range fields are
			// normalized, not refused.
			c.setTime(DateUtil.createDate(2000, 13, 1));
			assertEquals(java.util.List.of(2001, Calendar.JANUARY, 1), java.util.List.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)));

			// One minute ahead of now counts as future; 1962 does not.
			assertTrue(DateUtil.futureDate(new Date(System.currentTimeMillis() + 60000)));
			assertFalse(DateUtil.futureDate(d));
		} finally {
			Locale.setDefault(locale);
		}
	}
}

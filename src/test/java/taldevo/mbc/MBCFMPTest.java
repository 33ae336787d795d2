/*
 * Exercises MBCFMP against the MBC test database. The first test seeds one patient with four PET
 * visits and one MRI visit, connects through a resource file, and checks the ID lookups, patient
 * search, visit queries, the printing helpers and the refusal of a short resource file. The second
 * test connects with explicit credentials as writer, creates a patient, updates one visit's scan
 * time, DaRIS ID and dose fields, and checks the messages for null inputs. The databases are
 * started once for the class and cleared before each test, so each test sees only its own rows.
 */
package taldevo.mbc;

import static org.junit.jupiter.api.Assertions.*;
import static taldevo.TestDb.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import taldevo.TestDb;

class MBCFMPTest {
	@BeforeAll static void up() throws Exception { TestDb.start(); }
	@AfterAll static void down() throws Exception { TestDb.stop(); }
	@BeforeEach void empty() throws Exception { TestDb.clear(); }

	/**
	 * Rewinds first, so one scrollable ResultSet can be counted and then read again, as both is
	 * below.
	 */
	static int count(ResultSet rs) throws Exception {
		int n = 0;
		rs.beforeFirst();
		while (rs.next()) n++;
		return n;
	}

	@Test void readsThroughTheResourceFile(@TempDir Path dir) throws Throwable {
		exec(MBC, "INSERT INTO PATIENTS (SURNAME, \"First Name\", SEX, DOB, AUSTINUR, \"AIBL Number\", DUMMYPIBNUMBER, FLUTEID)"
			+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", "Sample", "Alex", "M", "1931-08-28", "U100", "77", "501", "66");
		String id = value(MBC, "SELECT IDENTIFIER FROM PATIENTS WHERE AUSTINUR=?", "U100");
		String visit = "INSERT INTO VISITS (IDENTIFIER, SCAN_TYPE, SCAN_DATE, DLPMGYCMCT2, KVP) VALUES (?, ?, ?, ?, ?)";
		exec(MBC, visit, id, "PET(GE)Flute", "2016-03-09", "512.5", "120");
		// Visits differ by scan type, and one has no SCAN_DATE; getDateFirstVisit reports that row
		// instead of taking it as the earliest.
		exec(MBC, visit, id, "(THK5351)GE", "2015-01-02", null, null);
		exec(MBC, visit, id, "PET(FDG)A4", "2014-01-01", null, null);
		exec(MBC, visit, id, "PET(GE)Flute", null, null, null);
		exec(MBC, "INSERT INTO MRIVISITS (IDENTIFIER, MRI_DATE, MRI_LOCATION) VALUES (?, ?, ?)", id, "2016-03-10", "AUSTIN");

		Path file = dir.resolve("mbc.txt");
		// The resource file is one line of database, host, user and password, comma separated; a
		// space after a comma is accepted.
		Files.writeString(file, MBC + ", " + ip() + ",reader," + PW + "\n");
		MBCFMP m = new MBCFMP(file.toString());
		// The lookup prints its query, column names and result, which the next line checks.
		String out = out(() -> assertEquals(id, m.idFromAIBLID("77")));
		assertTrue(out.contains("Query=SELECT IDENTIFIER FROM PATIENTS WHERE \"AIBL Number\"=?\nColumn name = IDENTIFIER\nIDENTIFIER\n=======\n" + id + "\n"), out);
		assertEquals("Could not find 'IDENTIFIER' for AIBL ID 78", assertThrows(Exception.class, () -> m.idFromAIBLID("78")).getMessage());
		assertEquals(id, m.idFromAustinUR("U100"));
		// A UR holding a quote that matches no patient must throw.
		assertThrows(Exception.class, () -> m.idFromAustinUR("O'Neil"));
		// Names and sex match regardless of case; the date of birth must match exactly, and one
		// day off gives null.
		assertEquals(id, m.findPatient("ALEX", "sample", "m", date(1931, 8, 28)));
		assertNull(m.findPatient("Alex", "Sample", "M", date(1931, 8, 29)));

		out = out(() -> MBCFMP.printPatient(m.getPatient(id), "AIBL"));
		assertTrue(out.contains("      Name    = Alex Sample\n      DOB     = 1931-08-28\n      Gender  = M\n      ID      = " + id
			+ "\n      AIBL ID      = 77\n      PIB ID       = 501\n      Flute  ID       = 66\n"), out);
		// With project AIBL the NAV ID line is left out.
		assertFalse(out.contains("NAV ID"), out);

		// Filtering on two scan types drops the A4 visit: three rows, one of them undated.
		ResultSet both = m.getPETVisits(id, new String[] { "PET(GE)Flute", "(THK5351)GE" }, null);
		assertEquals(3, count(both));
		out = out(() -> assertEquals(date(2015, 1, 2), MBCFMP.getDateFirstVisit(both)));
		assertTrue(out.contains("has null Scan_Date"), out);
		// A null type list returns all four visits.
		assertEquals(4, count(m.getPETVisits(id, null, null)));
		// A date keeps only visits on that day; 10 March has none, only the MRI visit.
		ResultSet one = m.getPETVisits(id, new String[] { "PET(GE)Flute" }, date(2016, 3, 9));
		assertEquals(1, count(one));
		assertEquals(0, count(m.getPETVisits(id, new String[] { "PET(GE)Flute" }, date(2016, 3, 10))));
		out = out(() -> MBCFMP.printVisits(one));
		// 512.5 comes back as 512.50, the column's scale, and an unset field prints as null.
		assertTrue(out.contains("   ID/Type/Date=" + id + "/PET(GE)Flute/2016-03-09\n   Dose Parameters\n"
			+ "      CTDoseLengthProductTotal = 512.50\n      XRayModulationType = null\n"), out);
		assertTrue(out.contains("      kVp = 120\n"), out);
		assertEquals(1, count(m.getMRVisits(id)));
		assertEquals(0, count(m.getMRVisits("999")));
		m.closeConnection();

		Files.writeString(file, MBC + "," + ip() + ",reader\n");
		// Only three fields are refused, with a message that starts with the expected layout.
		assertTrue(assertThrows(Exception.class, () -> new MBCFMP(file.toString())).getMessage().startsWith("Resource file must hold"));
	}

	@Test void writes() throws Throwable {
		// Arguments are database, user, password and host.
		MBCFMP m = new MBCFMP(MBC, "writer", PW, ip());
		Date dob = date(1962, 8, 25), day = date(2016, 3, 9);
		assertEquals(1, m.createPatient("O'Hara", "Kim", "F", dob));
		// The quoted surname is matched regardless of case.
		String id = m.findPatient("kim", "o'hara", "f", dob);
		assertEquals(List.of("O'Hara|Kim|F|1962-08-25"), rows(MBC, "SELECT SURNAME, \"First Name\", SEX, DOB FROM PATIENTS WHERE IDENTIFIER=?", id));
		exec(MBC, "INSERT INTO VISITS (IDENTIFIER, SCAN_TYPE, SCAN_DATE) VALUES (?, ?, ?)", id, "PET(GE)Flute", "2016-03-09");

		// The first flag picks SCANTIME (true) or CTSTARTTIME (false), as the row checked below
		// shows; the second makes it print its update clause.
		String out = out(() -> assertEquals(1, m.updateScanTime(id, day, "PET(GE)Flute", "14:30:00", true, true)));
		assertTrue(out.contains("MBCFMP:updateScanTime update clause"), out);
		assertEquals(1, m.updateScanTime(id, day, "PET(GE)Flute", "08:00:00", false, false));
		// Each update returns its row count: another date or scan type matches no visit and gives
		// 0.
		assertEquals(0, m.updateScanTime(id, date(2016, 3, 10), "PET(GE)Flute", "08:00:00", false, false));
		assertEquals(0, m.updateScanTime(id, day, "PET(FDG)A4", "08:00:00", true, false));
		assertEquals(1, m.updateDaRISID(id, day, "PET(GE)Flute", "1008.2.3", false));
		// Arguments are total DLP, modulation type, DLP, kVp and current, stored in DLPMGYCMCT2,
		// XRAYMODULATIONTYPE, DLPMGYCMCT, KVP and REFERENCEMAS.
		assertEquals(1, m.updateDose(id, day, "512.5", "Z-DOM", "480.25", "120", "3.5", false));
		assertEquals(List.of("14:30:00|08:00:00|1008.2.3|512.50|Z-DOM|480.25|120|3.50"), rows(MBC, "SELECT SCANTIME, CTSTARTTIME,"
			+ " DARIS_ID, DLPMGYCMCT2, XRAYMODULATIONTYPE, DLPMGYCMCT, KVP, REFERENCEMAS FROM VISITS WHERE IDENTIFIER=?", id));

		assertEquals("The patient id cannot be null", assertThrows(Exception.class,
			() -> m.updateScanTime(null, day, "PET(GE)Flute", "08:00:00", true, false)).getMessage());
		assertEquals("The Visit date cannot be null", assertThrows(Exception.class,
			() -> m.updateDaRISID(id, null, "PET(GE)Flute", "1", false)).getMessage());
		String[] dose = { "512.5", "Z-DOM", "480.25", "120", "3.5" };
		String[] messages = { "CTDoseLengthProductTotal is null", "XRayModulationType is null", "DLP is null", "kVp is null", "current is null" };
		// Each pass nulls one dose argument on a fresh clone, leaving the rest set, and expects
		// the message naming that field.
		for (int i = 0; i < dose.length; i++) {
			String[] v = dose.clone();
			v[i] = null;
			assertEquals(messages[i], assertThrows(Exception.class,
				() -> m.updateDose(id, day, v[0], v[1], v[2], v[3], v[4], false)).getMessage());
		}
		m.closeConnection();
	}
}

/*
 * Exercises AustinFMP against the listener that TestDb starts once for the class, emptying every
 * table before each test. subject() seeds one person, U100, with a PIB ID, an AIBL project and
 * sub-project, two MRI scans and one PET scan, plus a second person, U101, without a PIB ID. The
 * tests check what main prints and its exit status, the lookup and existence checks, the inserts
 * and updates as read back through TestDb.rows, and which missing or non-numeric values the create
 * methods refuse before writing anything.
 */
package taldevo.austin;

import static org.junit.jupiter.api.Assertions.*;
import static taldevo.TestDb.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.List;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import taldevo.TestDb;

class AustinFMPTest {
	/**
	 * The PET row uses FAC with MCT and the MRI rows use AR with AVANTO, so a facility or scanner
	 * from the wrong pair counts as a mismatch.
	 */
	static final String FAC = "Melbourne University MBC (Melb)", MCT = "Siemens MCT";
	static final String AR = "Austin Radiology (Melb)", AVANTO = "Siemens Avanto 1.5T";

	@BeforeAll static void up() throws Exception { TestDb.start(); }
	@AfterAll static void down() throws Exception { TestDb.stop(); }
	/**
	 * Clearing before every test keeps rows written by one test, such as the U200 records, out of
	 * the next one.
	 */
	@BeforeEach void empty() throws Exception { TestDb.clear(); }

	static void subject() throws Exception {
		String demog = "INSERT INTO DEMOGRAPHICS (UR, NAME, SURNAME, GENDER, DOB, PIB_ID) VALUES (?, ?, ?, ?, ?, ?)";
		exec(AUSTIN, demog, "U100", "Alex", "Sample", "M", "1931-08-28", "501");
		// The null is bound as SQL NULL, so U101 has no PIB_ID.
		exec(AUSTIN, demog, "U101", "Alexandra", "Sample", "F", "1940-01-01", null);
		exec(AUSTIN, "INSERT INTO PROJECTS (UR, PROJECT, PROJECT_ID) VALUES (?, ?, ?)", "U100", "AIBL", "77");
		exec(AUSTIN, "INSERT INTO SUBPROJECTS (UR, PROJECT, SUBPROJECT, SUBPROJECT_ID) VALUES (?, ?, ?, ?)", "U100", "AIBL", "AIBL : GE Flute", "77");
		String mri = "INSERT INTO MRI (UR, PROJECT, TIME_POINT, SCAN_DATE, FACILITY, SCANNER) VALUES (?, ?, ?, ?, ?, ?)";
		exec(AUSTIN, mri, "U100", "AIBL", "1", "2015-02-03", AR, AVANTO);
		// The second MRI row is under project A4, and several checks below expect it to be left
		// out, such as the single MR date that main prints and the count of 1 from getMR.
		exec(AUSTIN, mri, "U100", "A4", "1", "2016-01-01", AR, AVANTO);
		exec(AUSTIN, "INSERT INTO PET (UR, PROJECT, TIME_POINT, SCAN_DATE, FACILITY, SCANNER, RADIOTRACER) VALUES (?, ?, ?, ?, ?, ?, ?)",
			"U100", "AIBL", "1", "2015-02-10", FAC, MCT, "Flutemetamol");
	}

	@Test void mainPrintsTheSubject() throws Throwable {
		subject();
		// PW is the only argument main receives, and out() collects what it prints.
		String out = out(() -> AustinFMP.main(new String[] { PW }));
		assertTrue(out.contains("UR = U100\n"), out);
		assertTrue(out.contains("PIB ID = 501\nAIBL ID = 77\nFetch MR for UR = U100\nSCAN_DATE\n=======\n2015-02-03\n"), out);
		// The 2016-01-01 scan belongs to A4, so only the AIBL scan date may appear.
		assertFalse(out.contains("2016-01-01"), out);
	}

	@Test void mainExitsWhenTheSubjectIsAbsent() throws Exception {
		// The program runs in its own JVM so that its exit status can be checked; only austin.ip
		// is passed, and after clearing no subject exists.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"), "-Daustin.ip=" + ip(), "taldevo.austin.AustinFMP", PW)
			.redirectErrorStream(true).start();
		// waitFor returns false if the process is still running after 60 seconds, which fails the
		// test instead of hanging it; error output is merged into the same stream so the message
		// is found whichever stream it goes to.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(1, p.exitValue(), out);
		assertTrue(out.contains("Could not find subject"), out);
	}

	static int count(ResultSet rs) throws Exception {
		int n = 0;
		// Rewinds first so that rows read earlier are counted too; this needs a scrollable result
		// set.
		rs.beforeFirst();
		while (rs.next()) n++;
		return n;
	}

	@Test void lookups() throws Throwable {
		subject();
		AustinFMP a = new AustinFMP(PW);
		Date dob = date(1931, 8, 28), unknown = date(2130, 1, 1);
		assertEquals("U100", a.getSubjectUR("Alex", "Sample", dob, "M"));
		// Name case does not matter and a null gender is not checked, but a wrong gender or a DOB
		// one day off gives null.
		assertEquals("U100", a.getSubjectUR("alex", "SAMPLE", dob, null));
		assertNull(a.getSubjectUR("Alex", "Sample", dob, "F"));
		assertNull(a.getSubjectUR("Alex", "Sample", date(1931, 8, 29), null));
		// With the 2130-01-01 date and gender "f", the answer is U101 even though its first name
		// is Alexandra and its DOB is 1940-01-01; with a null gender the same call throws.
		assertEquals("U101", a.getSubjectUR("Alex", "Sample", unknown, "f"));
		assertThrows(Exception.class, () -> a.getSubjectUR("Alex", "Sample", unknown, null));
		assertEquals("U100", a.getSubjectURFromPIB_ID("501"));
		assertEquals("Could not find UR number for PIB ID 999",
			assertThrows(Exception.class, () -> a.getSubjectURFromPIB_ID("999")).getMessage());

		// A lower-case UR still finds the record; first() needs a scrollable result set.
		ResultSet d = a.getDemographics("u100");
		assertTrue(d.first());
		assertEquals("Alex Sample", d.getString("Name") + " " + d.getString("SURNAME"));
		// Each of these counts is 1 although U100 has two MRI rows.
		assertEquals(1, count(a.getMR("U100")));
		assertEquals(1, count(a.getPET("U100")));
		assertEquals(1, count(a.getAllAcquisitions("MRI")));
		assertThrows(Exception.class, () -> a.getAllAcquisitions("CT"));
		assertEquals("501", a.getPIBID("U100"));
		assertEquals("77", a.getAIBLID("U100"));
		assertEquals("U100", a.getUR("77"));
		assertNull(a.getUR("78"));
		assertEquals("M", a.getGender("U100"));
		assertEquals("1931-08-28", a.getDob("U100"));

		Date pet = date(2015, 2, 10), mr = date(2015, 2, 3);
		// With the last flag true, a null facility, scanner or tracer is not compared, and for MRI
		// even the tracer "any" is accepted.
		assertTrue(a.doesAcquisitionExist("AIBL", "77", "U100", pet, "PET", FAC, MCT, "Flutemetamol", true));
		assertTrue(a.doesAcquisitionExist("AIBL", "77", "U100", pet, "PET", null, null, null, true));
		assertTrue(a.doesAcquisitionExist("AIBL", "77", "U100", mr, "MRI", AR, AVANTO, "any", true));
		// With the flag false, a wrong modality, project, facility, scanner or tracer gives false
		// instead of an exception.
		assertFalse(a.doesAcquisitionExist("AIBL", "77", "U100", mr, "PET", FAC, MCT, null, false));
		assertFalse(a.doesAcquisitionExist("A4", "77", "U100", pet, "PET", FAC, MCT, null, false));
		assertFalse(a.doesAcquisitionExist("AIBL", "77", "U100", pet, "PET", "Other", MCT, null, false));
		assertFalse(a.doesAcquisitionExist("AIBL", "77", "U100", pet, "PET", FAC, "Other", null, false));
		assertFalse(a.doesAcquisitionExist("AIBL", "77", "U100", pet, "PET", FAC, MCT, "FDG", false));
		// Each row holds the expected part of the message, then the facility, scanner and tracer
		// to pass, then a date marker whose null-ness alone matters: non-null means the day after
		// the PET scan is used.
		String[][] misses = { { "Could not find :", FAC, MCT, "Flutemetamol", "2015-02-11" },
			{ "facility does not match", "Other", MCT, "Flutemetamol", null },
			{ "scanner does not match", FAC, "Other", "Flutemetamol", null },
			{ "radio tracer does not match", FAC, MCT, "FDG", null } };
		for (String[] m : misses) {
			// For the first row, 2015-02-11 misses the 2015-02-10 scan while everything else
			// matches, so the date alone causes the failure.
			Date when = m[4] == null ? pet : date(2015, 2, 11);
			Exception e = assertThrows(Exception.class,
				() -> a.doesAcquisitionExist("AIBL", "77", "U100", when, "PET", m[1], m[2], m[3], true));
			assertTrue(e.getMessage().contains(m[0]), e.getMessage());
		}
		// An unknown modality throws even with the flag false.
		assertThrows(Exception.class, () -> a.doesAcquisitionExist("AIBL", "77", "U100", pet, "CT", null, null, null, false));

		assertTrue(a.doesProjectRecordExist("U100", "AIBL", "77"));
		assertFalse(a.doesProjectRecordExist("U100", "AIBL", "78"));
		assertTrue(a.doesSubProjectRecordExist("U100", "AIBL", "AIBL : GE Flute", "77"));
		assertFalse(a.doesSubProjectRecordExist("U100", "A4", "AIBL : GE Flute", "77"));
		assertFalse(a.doesSubProjectRecordExist("U100", "AIBL", "AIBL : THK5351", "77"));

		assertEquals("1", a.findTimePoint("U100", mr, "MRI"));
		// No time point is found for 2016-01-01 here, although an A4 MRI scan exists that day; an
		// unknown modality also throws.
		assertThrows(Exception.class, () -> a.findTimePoint("U100", date(2016, 1, 1), "MRI"));
		assertThrows(Exception.class, () -> a.findTimePoint("U100", mr, "CT"));
		a.closeConnection();
	}

	@Test void writes() throws Throwable {
		// This form of the constructor gets its address from the austin.ip property, while
		// writesRefuseMissingValues passes ip() itself.
		AustinFMP a = new AustinFMP(AUSTIN, "writer", PW);
		// By the row read back, the third, fourth, seventh and eleventh arguments land in PIB_ID,
		// GE_ID, THK5351_ID and FDOPA_ID; the apostrophe in O'Brien checks that quotes are stored
		// as given.
		assertEquals(1, a.createDemographicsRecord("U200", "Austin Hospital", "601", "602", null, null, "603", null, null, null,
			"606", "O'Brien", "Pat", "F", "1950-05-06"));
		String demog = "SELECT UR_SOURCE, SURNAME, NAME, GENDER, DOB, PIB_ID, GE_ID, AV1_ID, THK5351_ID, AV45_ID, FDOPA_ID FROM DEMOGRAPHICS WHERE UR=?";
		assertEquals(List.of("Austin Hospital|O'Brien|Pat|F|1950-05-06|601|602|null|603|null|606"), rows(AUSTIN, demog, "U200"));
		// Null IDs leave the stored values alone (PIB 601, GE 602 stay), while non-null ones fill
		// or replace them: AV1 becomes 604, AV45 605 and FDOPA 606 becomes 607.
		assertEquals(1, a.updateDemographicsRecord("U200", "Austin", null, null, "604", null, null, "605", null, null, "607",
			"O'Brien", "Patricia", "F", "1950-05-07"));
		assertEquals(List.of("Austin|O'Brien|Patricia|F|1950-05-07|601|602|604|603|605|607"), rows(AUSTIN, demog, "U200"));
		// An unknown UR changes 0 rows and raises no error.
		assertEquals(0, a.updateDemographicsRecord("U999", "Austin", null, null, null, null, null, null, null, null, null,
			"X", "Y", "M", "1950-01-01"));

		assertEquals(1, a.createProjectsRecord("U200", "AIBL", "88", "2016-03-09"));
		// A null entry date is stored as NULL.
		assertEquals(1, a.createProjectsRecord("U200", "THK5351", "89", null));
		assertEquals(List.of("AIBL|88|2016-03-09", "THK5351|89|null"),
			rows(AUSTIN, "SELECT PROJECT, PROJECT_ID, DATE_OF_ENTRY FROM PROJECTS WHERE UR=? ORDER BY PROJECT", "U200"));
		assertEquals(1, a.createSubProjectsRecord("U200", "AIBL", "AIBL : GE Flute", "88", "2016-03-09"));
		assertEquals(1, a.createSubProjectsRecord("U200", "AIBL", "AIBL : THK5351", "89", null));
		assertEquals(List.of("AIBL|AIBL : GE Flute|88|2016-03-09", "AIBL|AIBL : THK5351|89|null"), rows(AUSTIN,
			"SELECT PROJECT, SUBPROJECT, SUBPROJECT_ID, DATE_OF_ENTRY FROM SUBPROJECTS WHERE UR=? ORDER BY SUBPROJECT", "U200"));

		assertEquals(1, a.createPETRecord("U200", "AIBL", "2016-03-09", "10:15:00", "1", FAC, MCT, "Flutemetamol", null,
			"250.5", "09:30:00", "5.2", "09:00:00", "170", "70.5"));
		// Dose, times, height and weight may be null when a missed-scan reason is given, although
		// writesRefuseMissingValues shows the dose being refused when that reason is null.
		assertEquals(1, a.createPETRecord("U200", "AIBL", "2017-03-09", null, "2", FAC, MCT, "THK5351", "Didn't Show Up",
			null, null, null, null, null, null));
		// Numbers come back with two decimals: "250.5" reads as 250.50 and "170" as 170.00.
		assertEquals(List.of(
			"1|2016-03-09|Flutemetamol|10:15:00|250.50|09:30:00|5.20|09:00:00|170.00|70.50|null",
			"2|2017-03-09|THK5351|null|null|null|null|null|null|null|Didn't Show Up"), rows(AUSTIN,
			"SELECT TIME_POINT, SCAN_DATE, RADIOTRACER, EMISSION_STARTTIME, INJECTED_DOSE, INJECTED_DOSE_TIME, BLOOD_GLUCOSE,"
			+ " BLOOD_GLUCOSE_TIME, HEIGHT_AT_SCAN, WEIGHT_AT_SCAN, MISSED_SCAN FROM PET WHERE UR=? AND FACILITY=? AND SCANNER=?"
			+ " ORDER BY SCAN_DATE", "U200", FAC, MCT));

		assertEquals(1, a.createMRRecord("U200", "AIBL", "2016-03-10", "1", AR, AVANTO, null));
		// Facility and scanner may be null when the MR record carries a missed-scan reason.
		assertEquals(1, a.createMRRecord("U200", "AIBL", "2017-03-10", "2", null, null, "Too Late"));
		assertEquals(List.of("AIBL|1|2016-03-10|" + AR + "|" + AVANTO + "|null", "AIBL|2|2017-03-10|null|null|Too Late"), rows(AUSTIN,
			"SELECT PROJECT, TIME_POINT, SCAN_DATE, FACILITY, SCANNER, MISSED_SCAN FROM MRI WHERE UR=? ORDER BY SCAN_DATE", "U200"));
		a.closeConnection();
	}

	@Test void writesRefuseMissingValues() throws Throwable {
		AustinFMP a = new AustinFMP(AUSTIN, "writer", PW, ip());
		// The values follow createPETRecord's argument order; required lists the positions whose
		// null must be refused, and messages gives the matching text in the same order, e.g.
		// position 9, the injected dose, gives "injected dose is null".
		String[] pet = { "U1", "AIBL", "2016-03-09", "10:15:00", "1", FAC, MCT, "FDG", null, "250", "09:30:00", null, null, null, null };
		int[] required = { 0, 1, 2, 4, 5, 6, 7, 9, 10 };
		String[] messages = { "UR is null", "project is null", "date is null", "timePoint is null", "facility is null",
			"scanner is null", "radioTracer is null", "injected dose is null", "injected dose time is null" };
		for (int i = 0; i < required.length; i++) {
			// A fresh copy each round means only one value is null at a time.
			String[] v = pet.clone();
			v[required[i]] = null;
			Exception e = assertThrows(Exception.class, () -> a.createPETRecord(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7],
				v[8], v[9], v[10], v[11], v[12], v[13], v[14]));
			assertEquals(messages[i], e.getMessage());
		}
		String[] mr = { "U1", "AIBL", "2016-03-10", "1" };
		// All four values given to createMRRecord are required, and the first four messages follow
		// the same order: UR, project, date, time point.
		for (int i = 0; i < mr.length; i++) {
			String[] v = mr.clone();
			v[i] = null;
			Exception e = assertThrows(Exception.class, () -> a.createMRRecord(v[0], v[1], v[2], v[3], null, null, null));
			assertEquals(messages[i == 3 ? 3 : i], e.getMessage());
		}
		// A time point or ID that is not a number fails with NumberFormatException rather than
		// being stored.
		assertThrows(NumberFormatException.class, () -> a.createMRRecord("U1", "AIBL", "2016-03-10", "one", null, null, null));
		assertThrows(NumberFormatException.class, () -> a.createDemographicsRecord("U1", "Austin", "x1", null, null, null, null,
			null, null, null, null, "S", "F", "M", "1950-01-01"));
		// None of the refused calls left a row in PET, MRI or DEMOGRAPHICS.
		assertEquals(List.of("0|0|0"), rows(AUSTIN,
			"SELECT (SELECT COUNT(*) FROM PET), (SELECT COUNT(*) FROM MRI), (SELECT COUNT(*) FROM DEMOGRAPHICS)"));
		a.closeConnection();
	}
}

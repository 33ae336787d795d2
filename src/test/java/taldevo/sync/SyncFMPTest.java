/*
 * Runs SyncFMP.main end to end, copying one subject from the MBC database into the AUSTIN
 * database's DEMOGRAPHICS, PROJECTS, SUBPROJECTS, PET and MRI tables, and checks both the printed
 * trace and the rows written. Before each test the databases are cleared and one patient is seeded
 * with four PET visits and two MRI visits. One PET visit is in the future and one is of an A4 scan
 * type. The arguments are PW twice, the project and the Austin UR, with an optional fifth argument
 * r for a trial run. The databases are started once for the class.
 */
package taldevo.sync;

import static org.junit.jupiter.api.Assertions.*;
import static taldevo.TestDb.*;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import taldevo.TestDb;

class SyncFMPTest {
	/**
	 * One row holding the five table counts, so a single comparison such as 0|0|0|0|0 shows
	 * whether anything was written.
	 */
	static final String COUNTS = "SELECT (SELECT COUNT(*) FROM DEMOGRAPHICS), (SELECT COUNT(*) FROM PROJECTS),"
		+ " (SELECT COUNT(*) FROM SUBPROJECTS), (SELECT COUNT(*) FROM PET), (SELECT COUNT(*) FROM MRI)";

	@BeforeAll static void up() throws Exception { TestDb.start(); }
	@AfterAll static void down() throws Exception { TestDb.stop(); }

	@BeforeEach void subject() throws Exception {
		TestDb.clear();
		// Sex is stored as the word male; the sync writes it to GENDER as M.
		exec(MBC, "INSERT INTO PATIENTS (SURNAME, \"First Name\", SEX, DOB, AUSTINUR, \"AIBL Number\", DUMMYPIBNUMBER, FLUTEID, THK5351GE)"
			+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", "Sample", "Alex", "male", "1931-08-28", "U300", "77", "501", "66", "55");
		String id = value(MBC, "SELECT IDENTIFIER FROM PATIENTS WHERE AUSTINUR=?", "U300");
		String visit = "INSERT INTO VISITS (IDENTIFIER, SCAN_TYPE, SCAN_DATE, SCANTIME, RESEARCH_SCAN_TIMEPOINT, INJECTED_ACTIVITY,"
			+ " \"Injection Time\", GLUCOSE_LEVEL, GLUCOSETIME, \"Height CM\", \"Weight Kg\", MISSED_SCAN_REASON)"
			+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		exec(MBC, visit, id, "PET(GE)Flute", "2016-03-09", "10:15:00", "1", "250.5", "09:30:00", "5.2", "09:00:00", "170", "70.5", null);
		// This visit has no times and a missed-scan reason, which is written to Austin as Didn't
		// Show Up.
		exec(MBC, visit, id, "(THK5351)GE", "2017-04-01", null, "2", null, null, null, null, null, null, "Did_not_show_up");
		// A visit dated 2999 is in the future and is skipped with a message.
		exec(MBC, visit, id, "PET(GE)Flute", "2999-01-01", null, "3", null, null, null, null, null, null, null);
		// The A4 visit is not synced for AIBL, so its date never appears in the output.
		exec(MBC, visit, id, "PET(FDG)A4", "2015-05-05", null, "1", "200", "09:00:00", null, null, null, null, null);
		String mri = "INSERT INTO MRIVISITS (IDENTIFIER, MRI_DATE, MRI_TIMEPOINT, MRI_LOCATION, SCANNER_MRI) VALUES (?, ?, ?, ?, ?)";
		// The first MRI has no scanner and is written as Siemens Avanto 1.5T at Austin Radiology;
		// the RMH scanner text is written as Siemens TrioTim 3.0 T.
		exec(MBC, mri, id, "2016-03-10", "1", "AUSTIN", null);
		exec(MBC, mri, id, "2017-04-02", "2", "RMH", "siemens triotim 3.0 t");
	}

	static String sync(String... args) throws Throwable {
		// Returns everything main prints.
		return out(() -> SyncFMP.main(args));
	}

	@Test void readOnlyPrintsTheTrialAndWritesNothing() throws Throwable {
		// The fifth argument r makes a trial run that prints each planned record but writes none,
		// as the counts 0|0|0|0|0 confirm.
		String out = sync(PW, PW, "AIBL", "U300", "r");
		for (String s : new String[] { "no records will be written", "Trial/Create Demographics record in Austin FMP",
			"Project record for project 'AIBL' with Project ID '77' does not exist; trial/create",
			"Project record for project 'THK5351' with Project ID '55' does not exist; trial/create",
			"Trial/Create SubProject record for sub-project 'AIBL : GE Flute'", "Trial/Create SubProject record for sub-project 'AIBL : THK5351'",
			"Trial/Create record for date 2016-03-09", "Trial/Create record for date 2017-04-01", "PET record is for a future date - skipping",
			"Trial/Create record for date 2016-03-10", "Trial/Create record for date 2017-04-02" })
			assertTrue(out.contains(s), s + " in\n" + out);
		assertFalse(out.contains("2015-05-05"), out);
		assertEquals(List.of("0|0|0|0|0"), rows(AUSTIN, COUNTS));
	}

	@Test void writesTheRecordsThenFindsThem() throws Throwable {
		// The project name is accepted in lower case.
		String out = sync(PW, PW, "aibl", "U300");
		assertTrue(out.contains("      Create Demographics record in Austin FMP"), out);
		assertEquals(List.of("Austin Hospital|Sample|Alex|M|1931-08-28|501|66|55"), rows(AUSTIN,
			"SELECT UR_SOURCE, SURNAME, NAME, GENDER, DOB, PIB_ID, GE_ID, THK5351_ID FROM DEMOGRAPHICS WHERE UR=?", "U300"));
		// AIBL and GE: Flutemetamol take the AIBL number 77 and THK5351 its own ID 55; all three
		// are dated from the first written visit.
		assertEquals(List.of("AIBL|77|2016-03-09", "GE: Flutemetamol|77|2016-03-09", "THK5351|55|2016-03-09"), rows(AUSTIN,
			"SELECT PROJECT, PROJECT_ID, DATE_OF_ENTRY FROM PROJECTS WHERE UR=? ORDER BY PROJECT", "U300"));
		assertEquals(List.of("AIBL|AIBL : GE Flute|77|2016-03-09", "AIBL|AIBL : THK5351|55|2016-03-09"), rows(AUSTIN,
			"SELECT PROJECT, SUBPROJECT, SUBPROJECT_ID, DATE_OF_ENTRY FROM SUBPROJECTS WHERE UR=? ORDER BY SUBPROJECT", "U300"));
		String fac = "|Melbourne University MBC (Melb)|Siemens MCT|";
		// Only the two past visits are written; numbers come back with two decimals and times as
		// given.
		assertEquals(List.of("AIBL|1|2016-03-09" + fac + "Flutemetamol|10:15:00|250.50|09:30:00|5.20|09:00:00|170.00|70.50|null",
			"AIBL|2|2017-04-01" + fac + "THK5351|null|null|null|null|null|null|null|Didn't Show Up"), rows(AUSTIN,
			"SELECT PROJECT, TIME_POINT, SCAN_DATE, FACILITY, SCANNER, RADIOTRACER, EMISSION_STARTTIME, INJECTED_DOSE, INJECTED_DOSE_TIME,"
			+ " BLOOD_GLUCOSE, BLOOD_GLUCOSE_TIME, HEIGHT_AT_SCAN, WEIGHT_AT_SCAN, MISSED_SCAN FROM PET WHERE UR=? ORDER BY SCAN_DATE", "U300"));
		assertEquals(List.of("AIBL|1|2016-03-10|Austin Radiology (Melb)|Siemens Avanto 1.5T",
			"AIBL|2|2017-04-02|The Royal Melbourne Hospital (Melb)|Siemens TrioTim 3.0 T"), rows(AUSTIN,
			"SELECT PROJECT, TIME_POINT, SCAN_DATE, FACILITY, SCANNER FROM MRI WHERE UR=? ORDER BY SCAN_DATE", "U300"));

		// Changing the first name at the source and syncing again updates the existing
		// Demographics row instead of adding one.
		exec(MBC, "UPDATE PATIENTS SET \"First Name\"=? WHERE AUSTINUR=?", "Alexander", "U300");
		out = sync(PW, PW, "AIBL", "U300");
		for (String s : new String[] { "Subject pre-exists in Austin FMP - updating", "      Update Demographics record in Austin FMP",
			"Project record for project 'AIBL' with Project ID '77' pre-exists", "Project record for project 'GE: Flutemetamol' pre-exists",
			"Project record for project 'THK5351' pre-exists", "SubProject record for sub-project 'AIBL : THK5351' with subProject ID = '77' pre-exists",
			"PET record pre-exists", "MR record for 2016-03-10 pre-exists", "MR record for 2017-04-02 pre-exists" })
			assertTrue(out.contains(s), s + " in\n" + out);
		assertFalse(out.contains("Create record"), out);
		// One subject, three projects, two sub-projects, two PET and two MRI rows: the rerun adds
		// nothing.
		assertEquals(List.of("1|3|2|2|2"), rows(AUSTIN, COUNTS));
		assertEquals("Alexander", value(AUSTIN, "SELECT NAME FROM DEMOGRAPHICS WHERE UR=?", "U300"));

		// Sets the IDs the other projects read. Each loop pass adds one visit of that project's
		// scan type and syncs only that project.
		exec(MBC, "UPDATE PATIENTS SET A4ID=?, THREEDID=?, DIANID=?, AV45ID=? WHERE AUSTINUR=?", "41", "42", "43", "44", "U300");
		String id = value(MBC, "SELECT IDENTIFIER FROM PATIENTS WHERE AUSTINUR=?", "U300");
		String[][] runs = { { "A4", "PET(1451)A4" }, { "3D", "PET(NAV4694)3D" }, { "DIAN", "PET(THK523)DIAN" }, { "AV45_Florbetapir", "PET(AV45)Florbetapir" } };
		for (int i = 0; i < runs.length; i++) {
			exec(MBC, "INSERT INTO VISITS (IDENTIFIER, SCAN_TYPE, SCAN_DATE, RESEARCH_SCAN_TIMEPOINT, INJECTED_ACTIVITY, \"Injection Time\")"
				+ " VALUES (?, ?, ?, ?, ?, ?)", id, runs[i][1], "2018-01-0" + (i + 1), "1", "200", "09:00:00");
			sync(PW, PW, runs[i][0], "U300");
		}
		// Each project is stored under its own project name and tracer; for example 3D becomes
		// THREED with NAV4694.
		assertEquals(List.of("A4|AV1451", "THREED|NAV4694", "DIAN|THK523", "AV45: Florbetapir|Florbetapir"), rows(AUSTIN,
			"SELECT PROJECT, RADIOTRACER FROM PET WHERE UR=? AND SCAN_DATE>=? ORDER BY SCAN_DATE", "U300", "2018-01-01"));
		// The project IDs come from A4ID, THREEDID, DIANID and AV45ID in turn.
		assertEquals(List.of("A4|41", "AV45: Florbetapir|44", "DIAN|43", "THREED|42"), rows(AUSTIN,
			"SELECT PROJECT, PROJECT_ID FROM PROJECTS WHERE UR=? AND PROJECT IN (?, ?, ?, ?) ORDER BY PROJECT", "U300", "A4", "AV45: Florbetapir", "DIAN", "THREED"));
	}

	@Test void refusesBadArguments() throws Throwable {
		String out = sync(PW, PW, "AIBL");
		// Three arguments are refused with a usage hint, and an unknown project gets the same
		// hint; neither run writes a row.
		assertTrue(out.contains("*** Invalid number of arguments\n       Supply exactly 4 or 5 arguments"), out);
		out = sync(PW, PW, "NOPE", "U300");
		assertTrue(out.contains("*** Invalid project\n       Supply exactly 4 or 5 arguments"), out);
		assertEquals(List.of("0|0|0|0|0"), rows(AUSTIN, COUNTS));
	}
}

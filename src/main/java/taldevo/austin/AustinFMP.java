/*
 * Wraps a JDBC connection to a research database of subjects, projects and MRI/PET scans, opened
 * through FMPAccess, behind lookup, existence-check and insert/update methods. Each constructor
 * opens the connection once and stores it in con_, and every later call builds an SQL string and
 * runs it on that shared connection, so calls are only valid between construction and
 * closeConnection. Text values are put inside quoted literals with escape, numeric columns with
 * numeric, and dates and times with DATE '...' / TIME '...' literals. Single-value lookups go
 * through SQLUtil.getSingleValue, and several methods hand open ResultSets back to the caller.
 */
package taldevo.austin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.GregorianCalendar;

import taldevo.commons.DateUtil;
import taldevo.commons.FMPAccess;
import taldevo.commons.SQLUtil;

/**
 * Interface to neuro research austin database
 *
 *  RULES ON SQL COMMANDS		
 *			Need TO USE DATE '...' and TIME '...' in SQL statements 
 */

public class AustinFMP {
	private static final String internalIP = "192.168.68.146", externalIP = "203.0.113.146";
	private static final String DB_NAME = "neuroResearch", USER_NAME ="dbuser";
	/**
	 * Owns the connection; closeConnection goes through this object, not through con_.
	 */
	private FMPAccess fmp_ = null;
	/**
	 * Obtained from fmp_ at construction and shared by every query and update method.
	 */
	private Connection con_ = null;


	/**
	 * Uses the fixed database and user names and picks the host with getAustinIP, so only the
	 * encoded password varies.
	 */
	public AustinFMP(String encodedPassword) throws Throwable {
		String ip = getAustinIP();
		fmp_ = new FMPAccess(DB_NAME, USER_NAME, encodedPassword, ip);
		con_ = fmp_.getConnection();
	}
	
	/**
	 * Connects to an explicitly given host, bypassing getAustinIP.
	 */
	public AustinFMP (String dbName, String userName, String encodedPassword, String ip) throws Throwable
	{
		fmp_ = new FMPAccess(dbName, userName, encodedPassword, ip);
		con_ = fmp_.getConnection();
	}
	
	/**
	 * Same as the first constructor but with caller-chosen database and user names.
	 */
	public AustinFMP(String dbName, String userName, String encodedPassword) throws Throwable
	{
		String ip = getAustinIP();
		fmp_ = new FMPAccess(dbName, userName, encodedPassword, ip);
		con_ = fmp_.getConnection();
		
	}
	
	public void closeConnection() throws Throwable {
		fmp_.closeConnection();
	}

	/**
	 * Finds a subject's UR by first name, surname, date of birth and optional gender, building one
	 * of four WHERE shapes: with or without the DOB filter, each with or without the gender
	 * filter. The first name is matched as a case-insensitive substring, so "Al" also matches
	 * "Alan"; a % or _ inside it also acts as a wildcard, because escape only doubles quotes.
	 */
	public String getSubjectUR(String firstName, String lastName, Date dob, String gender) throws Throwable
	{
		String dob2 = null;
		String dobStr = null;
		dob2 = DateUtil.formatDate(dob, 1);
		dobStr = "DOB=" + SQLUtil.makeString(dob2, false);
		
		String genderStr = ""; 
		if (gender != null) genderStr = "LOWER(GENDER)=" + SQLUtil.makeString(gender, true);
		String firstStr = "LOWER(NAME) LIKE LOWER('%" + escape(firstName) + "%')";
		String lastStr = "LOWER(SURNAME)=" + SQLUtil.makeString(lastName, true);

		Statement s = con_.createStatement();
		String query = null;
		
		// When the formatted date equals this sentinel the DOB filter is left out entirely, so the
		// caller can search by name and gender alone.
		if (dob2.equals("01/01/2130")) // impossible future date
		{
			if (gender == null) query = "SELECT UR FROM DEMOGRAPHICS WHERE " + firstStr + " AND " + lastStr;
			else query = "SELECT UR FROM DEMOGRAPHICS WHERE " + genderStr + " AND " + firstStr + " AND " + lastStr;
		}
		else
		{
			if (gender == null) query = "SELECT UR FROM DEMOGRAPHICS WHERE " + dobStr + " AND " + firstStr + " AND " + lastStr;
			else query = "SELECT UR FROM DEMOGRAPHICS WHERE " + dobStr + " AND " + genderStr + " AND " + firstStr + " AND " + lastStr;
		}
		// Statement and ResultSet are closed here after reading the single value, so the caller
		// gets only the string.
		ResultSet rs = s.executeQuery(query);
		String ur = SQLUtil.getSingleValue(rs, "UR");
		rs.close();
		s.close();
		return ur;
		
	}
	
	/**
	 * Unlike the other lookups, a missing match throws instead of returning null.
	 */
	public String getSubjectURFromPIB_ID(String id) throws Throwable {
		String idStr = "PIB_ID='" + escape(id) + "'";

		Statement s = con_.createStatement();
		String query = "SELECT UR FROM DEMOGRAPHICS WHERE " + idStr;
		ResultSet rs = s.executeQuery(query);
		String ur = SQLUtil.getSingleValue(rs, "UR");
		if (ur == null) throw new Exception("Could not find UR number for PIB ID " + id);
		return ur;
	}

	/**
	 * The returned ResultSet and its Statement stay open; the caller owns the ResultSet.
	 */
	public ResultSet getDemographics (String UR) throws Throwable {
		Statement s = con_.createStatement();
		String urStr = makeURString(UR);
		ResultSet rs = s.executeQuery("SELECT * FROM DEMOGRAPHICS WHERE " +
			urStr);
		return rs;
	}

	/**
	 * Only MRI rows whose project is AIBL are returned, matched on the lowercased UR.
	 */
	public ResultSet getMR (String UR) throws Throwable {
		Statement s = con_.createStatement();
		String urStr = makeURString(UR);
		ResultSet rs = s.executeQuery("SELECT * FROM MRI WHERE " +
			urStr + " AND PROJECT='AIBL'");
		return rs;
	}

	/**
	 * The mode becomes the table name, so it is checked first against exactly "MRI" or "PET"
	 * (case-sensitive) before being concatenated.
	 */
	public ResultSet getAllAcquisitions(String mode) throws Throwable
	{	if (!mode.equals("MRI") && !mode.equals("PET")) throw new Exception("Mode string must be 'MRI' or 'PET");
		Statement s = con_.createStatement();
		String query = "SELECT * FROM " + mode + " WHERE PROJECT='AIBL'";
		return s.executeQuery(query);
	}
	
	public ResultSet getPET (String UR) throws Throwable {
		Statement s = con_.createStatement();
		String urStr = makeURString(UR);
		ResultSet rs = s.executeQuery("SELECT * FROM PET WHERE " +
			urStr + " AND PROJECT='AIBL'");
		return rs;
	}

	public String getPIBID(String UR) throws Throwable {
		Statement s = con_.createStatement();
		String urStr = makeURString(UR);
		ResultSet rs = s.executeQuery("SELECT PIB_ID FROM DEMOGRAPHICS WHERE " +
			urStr);
		return SQLUtil.getSingleValue(rs, "PIB_ID");
	}

	/**
	 * Reads the AIBL project ID for a UR from PROJECTS; getUR below is its reverse lookup.
	 */
	public String getAIBLID(String UR) throws Throwable {
		Statement s = con_.createStatement();
		String urStr = makeURString(UR);
		ResultSet rs = s.executeQuery("SELECT PROJECT_ID FROM " +
			"PROJECTS WHERE PROJECT='AIBL' AND " + urStr);
		return SQLUtil.getSingleValue(rs, "PROJECT_ID");
	}
	
	public String getUR(String aiblID) throws Throwable
	{
		Statement s = con_.createStatement();
		String idStr = SQLUtil.makeString(aiblID, false);
		ResultSet rs = s.executeQuery("SELECT UR FROM PROJECTS WHERE PROJECT='AIBL' AND PROJECT_ID=" + idStr);
		return SQLUtil.getSingleValue(rs, "UR");
	}

	public String getGender(String UR) throws Throwable
	{	String urStr = makeURString(UR);
		Statement s = con_.createStatement();
		String query = "SELECT GENDER FROM DEMOGRAPHICS WHERE " + urStr;
		ResultSet rs = s.executeQuery(query);
		return SQLUtil.getSingleValue(rs, "GENDER");
	}

	public String getDob(String UR) throws Throwable
	{	String urStr = makeURString(UR);
		Statement s = con_.createStatement();
		String query = "SELECT DOB FROM DEMOGRAPHICS WHERE " + urStr;
		ResultSet rs = s.executeQuery(query);
		return SQLUtil.getSingleValue(rs, "DOB");
	}

	/**
	 * check whether the acquisition exists. If not, return false or throw exception, as determined by
	 * the last parameter
	 */
	
	public boolean doesAcquisitionExist(
		String project,
		String projectID,		
		String ur,
		Date date,
		String scanType,		// 'MRI' or 'PET'
		String facility,
		String scanner,
		String radioTracer,
		boolean throwIt) 		// if true, throw, else return boolean
	  throws Throwable
	{
		// The check is case-sensitive here, while the PET branch below compares ignoring case;
		// only exact "MRI" or "PET" get past this line.
		if (!scanType.equals("MRI") && !scanType.equals("PET")) throw new Exception("Unrecognized scan type: select from 'MRI' or 'PET'");
		String date2 = DateUtil.formatDate(date, 1);
		String dateStr = "Scan_Date=" + SQLUtil.makeString(date2, false);
		String urStr = "UR=" + SQLUtil.makeString(ur, false);
		Statement s = con_.createStatement();
		// The scan type is used as the table name and the project is matched exactly, together
		// with UR and scan date.
		String query = "SELECT * FROM " + scanType + " WHERE PROJECT='" + escape(project) + "' AND " + urStr + " AND " + dateStr;
		ResultSet rs = s.executeQuery(query);
		String austinFacility = SQLUtil.getSingleValue(rs, "Facility");
		String austinScanner = SQLUtil.getSingleValue(rs, "Scanner");
		String austinProject = SQLUtil.getSingleValue(rs, "Project");
		// A null project column is taken to mean no matching row was found.
		if (austinProject == null)
		{
			if (throwIt) throw new Exception("Could not find : '" + project + "' '" + scanType + "' acquisition for project ID '"
				+ projectID + "' on '" + dateStr + "'");
			else return false;
		}
		if (austinFacility != null && facility != null && !austinFacility.equals(facility)) {
			if (throwIt) throw new Exception("Could not find (facility does not match): '" + project + "' '" + scanType + "' acquisition for project ID '"
					+ projectID + "' on '" + dateStr + "'");
			else return false;
		}
		if (austinScanner != null && scanner != null && !austinScanner.equals(scanner)) {
			if (throwIt) throw new Exception("Could not find (scanner does not match): '" + project + "' '" + scanType + "' acquisition for project ID '"
					+ projectID + "' on '" + dateStr + "'");
			else return false;
		}
		if (scanType.equalsIgnoreCase("PET"))
		{
			String austinRadioTracer = SQLUtil.getSingleValue(rs, "Radiotracer");
			if (austinRadioTracer != null && radioTracer != null && !austinRadioTracer.equals(radioTracer)) {
				if (throwIt) throw new Exception("Could not find (radio tracer does not match): '" + project + "' '" + scanType + "' acquisition for project ID '"
						+ projectID + "' on '" + dateStr + "'");
				else return false;
			}
			
		}
		return true;
	}
	
	/**
	 * Returns true only when the PROJECT value read back equals the given project exactly; no row
	 * gives false.
	 */
	public boolean doesProjectRecordExist(String UR, String project, String projectID) throws Throwable
	{
		String urStr = "UR=" + SQLUtil.makeString(UR, false);
		Statement s = con_.createStatement();
		String query = "SELECT PROJECT FROM PROJECTS WHERE " + urStr + " AND PROJECT='" + escape(project) + "' AND PROJECT_ID='" + escape(projectID) + "'";
		ResultSet rs = s.executeQuery(query);
		String t = SQLUtil.getSingleValue(rs, "PROJECT");
		if (t == null) return false;
		return t.equals(project);
	}
	
	/**
	 * Only AIBL-project scans are searched, and a missing time point throws rather than returning
	 * null.
	 */
	public String findTimePoint (String ur, Date date, String scanType) throws Throwable
	{
		if (!scanType.equals("MRI") && !scanType.equals("PET")) throw new Exception("Unrecognized scan type: select from 'MRI' or 'PET'");
		
		Statement s = con_.createStatement();
		String urStr = "UR=" + SQLUtil.makeString(ur, false);
		String date2 = DateUtil.formatDate(date, 1);
		String dateStr = "Scan_Date=" + SQLUtil.makeString(date2, false);
		String query = "SELECT TIME_POINT FROM " + scanType + " WHERE " + urStr + " AND " + dateStr + " AND PROJECT='AIBL'";
		ResultSet rs = s.executeQuery(query);
		String tp = SQLUtil.getSingleValue(rs, "TIME_POINT");
		if (tp == null) throw new Exception("Could not find AIBL time point for UR=" + ur + " for " + scanType + " scan at date " + date2);
		return tp;
	}
	
	/**
	 * Keeps only the first letter's case-folded meaning: "female" gives "F", "m" gives "M", and
	 * anything else, including an empty string, gives "". A null gender throws from toUpperCase.
	 */
	public static String canonicalizeGender(String gender) throws Throwable
	{
		String t = gender.toUpperCase();
		if (t.startsWith("F")) return "F";
		if (t.startsWith("M")) return "M";
		return "";
	}
	
	// create a record in the demographics table
	public int createDemographicsRecord (
			String UR,
			String urSource,
			String pibID,
			String fluteID,
			String av1ID,
			String AV1451ID,
			String thk5351ID,
			String AV45ID,
			String NAVID,
			String AV133ID,
			String FDOPAID,
			String lastName,
			String firstName,
			String gender,
			String DOB) 
	throws Throwable
	{
		// The column list and the values list grow together, one if-block per optional ID, so each
		// column stays at the same position as its value. DOB is written as a DATE literal and
		// must already be text the database accepts as a date.
		String insertClause = "INSERT INTO DEMOGRAPHICS (UR_Source, UR, Surname, Name, Gender, DOB";
		String valuesClause = "VALUES ('" + escape(urSource) + "', '" + escape(UR) + "', '" + escape(lastName) + "', '" + escape(firstName) + 
			"', '" + escape(gender) + "', DATE '" + escape(DOB) + "'";
		if (pibID != null)
		{
			insertClause += ", PiB_ID";
			// Each non-null ID is written unquoted as a number; a non-numeric ID makes numeric
			// throw before anything is sent.
			valuesClause += ", " + numeric(pibID);
		}
		if (fluteID != null)
		{
			insertClause += ", GE_ID";
			valuesClause += ", " + numeric(fluteID);
		}
		if (av1ID != null)
		{
			insertClause += ", AV1_ID";
			valuesClause += ", " + numeric(av1ID);
		}
		if (thk5351ID != null)
		{
			insertClause += ", THK5351_ID";
			valuesClause += ", " + numeric(thk5351ID);
		}
		if (AV45ID != null)
		{
			insertClause += ", AV45_ID";
			valuesClause += ", " + numeric(AV45ID);
		}
		if (AV1451ID != null)
		{
			insertClause += ", AV1451_ID";
			valuesClause += ", " + numeric(AV1451ID);
		}
		if (NAVID != null)
		{
			// The NAVID parameter is stored in the AZD_ID column, as fluteID is stored in GE_ID
			// above.
			insertClause += ", AZD_ID";
			valuesClause += ", " + numeric(NAVID);
		}
		if (AV133ID != null)
		{
			insertClause += ", AV133_ID";
			valuesClause += ", " + numeric(AV133ID);
		}
		if (FDOPAID != null)
		{
			insertClause += ", FDOPA_ID";
			valuesClause += ", " + numeric(FDOPAID);
		}
		insertClause += ")";
		valuesClause += ")";
		String t = insertClause + " " + valuesClause;
		Statement s = con_.createStatement();
		// Returns the row count reported by executeUpdate.
		int n = s.executeUpdate(t);
		s.close();
		return n;
		
	}

	// update a Demographics record
	public int updateDemographicsRecord (
			String UR,
			String urSource,
			String pibID,
			String fluteID,
			String AV1ID,
			String AV1451ID,
			String THK5351ID,
			String AV45ID,
			String NAVID,
			String AV133ID,
			String FDOPAID,
			String lastName,
			String firstName,
			String gender,
			String DOB) 
	throws Throwable
	{
		// Name, source, gender and DOB are always overwritten, even when null is passed; the ID
		// columns are changed only when their argument is non-null.
		String updateClause = "UPDATE DEMOGRAPHICS";
		String setClause = " SET ";
		setClause += SQLUtil.addSetClauseFragment("UR_Source", urSource, false) + ", ";
		setClause += SQLUtil.addSetClauseFragment("Surname", lastName, false) + ", ";
		setClause += SQLUtil.addSetClauseFragment("Name", firstName, false) + ", ";
		setClause += SQLUtil.addSetClauseFragment("Gender", gender, false) + ", ";
		setClause +=  "DOB=DATE '" + escape(DOB) + "'";
		if (pibID != null) setClause += ", " + SQLUtil.addSetClauseFragment("PiB_ID", pibID, true);
		if (fluteID != null) setClause += ", " + SQLUtil.addSetClauseFragment("GE_ID", fluteID, true);
		if (AV1ID != null) setClause += ", " + SQLUtil.addSetClauseFragment("AV1_ID", AV1ID, true);
		if (AV1451ID != null) setClause += ", " + SQLUtil.addSetClauseFragment("AV1451_ID", AV1451ID, true);
		if (AV45ID != null) setClause += ", " + SQLUtil.addSetClauseFragment("AV45_ID", AV45ID, true);
		if (AV133ID != null) setClause += ", " + SQLUtil.addSetClauseFragment("AV133_ID", AV133ID, true);
		if (THK5351ID != null) setClause += ", " + SQLUtil.addSetClauseFragment("THK5351_ID", THK5351ID, true);
		if (NAVID != null) setClause += ", " + SQLUtil.addSetClauseFragment("AZD_ID", NAVID, true);
		// Only the FDOPA value is passed through numeric before the fragment is built, so it is
		// checked and normalised, e.g. " 12.0 " becomes "12.0".
		if (FDOPAID != null) setClause += ", " + SQLUtil.addSetClauseFragment("FDOPA_ID", numeric(FDOPAID), true);
		// Every row with this exact UR is updated; the result is how many rows that was.
		String whereClause = " WHERE UR='" + escape(UR) + "'";
		String t = updateClause + setClause + whereClause;
		Statement s = con_.createStatement();
		int n = s.executeUpdate(t);
		s.close();
		return n;
	}
	
	// create a record in the Projects table
	public int createProjectsRecord (
			String UR,
			String project,
			String projectID,
			String dateOfEntry) 
	throws Throwable
	{
		String insertClause = "INSERT INTO PROJECTS (UR, Project, Project_ID";
		// The closing quote after the project ID is left off here and added by whichever branch
		// follows, e.g. UR "123", project "AIBL", ID "7" and no date give INSERT INTO PROJECTS
		// (UR, Project, Project_ID) VALUES ('123', 'AIBL', '7').
		String valuesClause = "VALUES ('" + escape(UR) + "', '" + escape(project) + "', '" + escape(projectID);
		if (dateOfEntry != null)
		{
			insertClause += ", Date_of_Entry)";
			valuesClause += "', DATE '" + escape(dateOfEntry) + "')";
		}
		else
		{
			insertClause += ")";
			valuesClause += "')";
		}
		String t = insertClause + " " + valuesClause;
		Statement s = con_.createStatement();
		int n = s.executeUpdate(t);
		s.close();
		return n;
		
	}
	
	
	// does the sub-project record exist (in the SubProjects table)
	public boolean doesSubProjectRecordExist(String UR, String project, String subProject, String subProjectID) throws Throwable
	{
		String urStr = "UR=" + SQLUtil.makeString(UR, false);
		Statement s = con_.createStatement();
		String query = "SELECT PROJECT FROM SUBPROJECTS WHERE " + urStr + " AND SUBPROJECT='" + escape(subProject) + 
			"' AND SUBPROJECT_ID='" + escape(subProjectID) + "'";
		ResultSet rs = s.executeQuery(query);
		String t = SQLUtil.getSingleValue(rs, "PROJECT");
		if (t == null) return false;
		return t.equals(project);
	}
	
	// create a record in the SubProjects table
	public int createSubProjectsRecord (
			String UR,
			String project,
			String subProject,
			String subProjectID,
			String dateOfEntry) 
	throws Throwable
	{
		String insertClause = "INSERT INTO SUBPROJECTS (UR, Project, SubProject, Subproject_ID";
		// As in createProjectsRecord, the quote closing the sub-project ID is supplied by the
		// branch below.
		String valuesClause = "VALUES ('" + escape(UR) + "', '" + escape(project) + "', '" + escape(subProject) + "', '" + escape(subProjectID);
		if (dateOfEntry != null)
		{
			insertClause += ", Date_of_Entry)";
			valuesClause += "', DATE '" + escape(dateOfEntry) + "')";
		}
		else
		{
			insertClause += ")";
			valuesClause += "')";
		}
		String t = insertClause + " " + valuesClause;
		Statement s = con_.createStatement();
		int n = s.executeUpdate(t);
		s.close();
		return n;
		
	}
	
	
	// create a record in the PET table
	public int createPETRecord (
			String UR,
			String project,
			String date,
			String scanTime,
			String timePoint,
			String facility,
			String scanner,
			String radioTracer,
			String missedScanReason,
			String injectedDose,
			String injectedDoseTime,
			String glucoseLevel,
			String glucoseTime,
			String height,
			String weight)
	throws Throwable
	{
		// These seven fields are required; the other optional fields are added only when non-null.
		if (UR == null) throw new Exception("UR is null");
		if (project == null) throw new Exception ("project is null");
		if (date == null) throw new Exception ("date is null");
		if (timePoint == null) throw new Exception("timePoint is null");
		if (facility == null) throw new Exception("facility is null");
		if (scanner == null) throw new Exception("scanner is null");
		if (radioTracer == null) throw new Exception("radioTracer is null");
		String insertClause = "INSERT INTO PET (UR, Project, Time_Point, Facility, Scanner, Scan_Date, Radiotracer";
		// Time point is an unquoted number, scan date a DATE literal; text fields are quoted after
		// escape.
		String valuesClause = "VALUES ('" + escape(UR) + "', '" + escape(project) + "', " + numeric(timePoint) + ", '" + escape(facility) + "', '" + 
			escape(scanner) + "',  DATE '" + escape(date) + "', '" + escape(radioTracer) + "'";
		if (scanTime != null)
		{
			insertClause += ", Emission_Starttime";
			valuesClause += ", TIME '" + escape(scanTime) + "'";
		}
		if (glucoseLevel != null)
		{
			insertClause += ", Blood_Glucose";
			valuesClause += ", " + numeric(glucoseLevel);
		}
		if (glucoseTime != null)
		{
			insertClause += ", Blood_Glucose_Time";
			valuesClause += ", TIME '" + escape(glucoseTime) + "'";
		}
		if (height != null)
		{
			insertClause += ", Height_at_Scan";
			valuesClause += ", " + numeric(height);
		}
		if (weight != null)
		{
			insertClause += ", Weight_at_Scan";
			valuesClause += ", " + numeric(weight);
		}
		// The closing parenthesis is added in one of these two branches. A missed-scan reason
		// records the scan as missed and writes no dose; without one, both injected dose and dose
		// time are required and written.
		if (missedScanReason != null)
		{
			insertClause += ", Missed_Scan)";
			valuesClause += ", '" + escape(missedScanReason) + "')";
		}
		else
		{
			if (injectedDose == null) throw new Exception("injected dose is null");
			if (injectedDoseTime == null) throw new Exception("injected dose time is null");
			insertClause += ", Injected_dose, Injected_Dose_Time)";
			valuesClause += ", " + numeric(injectedDose) + ", TIME '" + escape(injectedDoseTime) + "')";
		}
		String t = insertClause + " " + valuesClause;
		Statement s = con_.createStatement();
		int n = s.executeUpdate(t);
		s.close();
		return n;
		
	}
	
	
	// create a record in the MRI table
	public int createMRRecord
	(
			String UR,
			String project,
			String date,
			String timePoint,
			String facility,
			String scanner,
			String missedScanReason
	)
			throws Throwable
	{
		// Facility and scanner are optional for MRI, unlike for PET; the missed-scan reason is
		// added alongside rather than replacing any columns.
		if (UR == null) throw new Exception("UR is null");
		if (project == null) throw new Exception("project is null");
		if (date == null) throw new Exception("date is null");
		if (timePoint == null) throw new Exception("timePoint is null");
		
		String insertClause = "INSERT INTO MRI (UR, Project, Time_Point, Scan_Date";
		String valuesClause = "VALUES ('" + escape(UR) + "', '" + escape(project) + "', " + numeric(timePoint) + ",  DATE '" + escape(date) + "'";
		if (facility != null) 
		{
			insertClause = insertClause + ", Facility";
			valuesClause = valuesClause + ", '" + escape(facility) + "'";
		}
		if (scanner != null)
		{
			insertClause = insertClause + ", Scanner";
			valuesClause = valuesClause + ", '" + escape(scanner) + "'";
		}
		if (missedScanReason != null)
		{
			insertClause = insertClause + ", Missed_Scan";
			valuesClause = valuesClause + ", '" + escape(missedScanReason) + "'";
		}
		insertClause += ")";
		valuesClause += ")";

		String t = insertClause + " " + valuesClause;
		Statement s = con_.createStatement();
		int n = s.executeUpdate(t);
		s.close();
		return n;
	}

	/**
	 * Matches the UR column in lower case, using the same makeString flag as the gender and
	 * surname filters.
	 */
	private String makeURString(String urNumber) {
		return ("LOWER(UR)=" + SQLUtil.makeString(urNumber, true));
	}

	// doubles single quotes so the value can sit inside an SQL string literal
	private static String escape(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	// renders a value as a plain SQL numeric literal
	private static String numeric(String value) {
		return new BigDecimal(value.trim()).toPlainString();
	}


	/**
	 * Command-line smoke test: args[0] is the encoded password, and the run looks up one subject
	 * and prints its IDs and MR scan dates.
	 */
	public static void main (String[] args) throws Throwable
	{
		String epw = args[0];

		AustinFMP nra = new AustinFMP(epw);

		// The month argument is zero-based, so 7 is the eighth month.
		GregorianCalendar gc = new GregorianCalendar (1931, 7, 28);
		Date date = gc.getTime();
		String ur = nra.getSubjectUR("Alex", "Sample", date, "M");
		if (ur != null) {
			System.out.println("UR = " + ur);
		}
		else {
			System.out.println("Could not find subject");
			// Exits with status 1 when no subject matches, skipping the lookups below that need a
			// UR.
			System.exit(1);
		}
		
		System.out.println("Fetch Demographics for UR = " + ur);
		// The demographics ResultSet is fetched but not read.
		nra.getDemographics(ur);
		System.out.println("PIB ID = " + nra.getPIBID(ur));
		System.out.println("AIBL ID = " + nra.getAIBLID(ur));
		System.out.println("Fetch MR for UR = " + ur);
		ResultSet mr = nra.getMR(ur);
		SQLUtil.listResultSet(mr, "SCAN_DATE");
	}


	/**
	 * Without the property, the local host name decides the address: the two listed lab hosts get
	 * the internal one, every other host gets the external one.
	 */
	public static String getAustinIP() throws Throwable
	{
		// The system property austin.ip, when set, is used instead (it may carry ":port").
		String ip = System.getProperty("austin.ip");
		if (ip != null) return ip;
		String hostName = FMPAccess.getHostName();
		if (hostName.equals("lab-host-a.example") || hostName.equals("lab-host-b.example")) return internalIP;
		return externalIP;
	}
}

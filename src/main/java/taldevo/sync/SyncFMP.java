package taldevo.sync;

import java.sql.ResultSet;
import java.util.Date;
import java.util.Vector;

import taldevo.austin.AustinFMP;
import taldevo.commons.DateUtil;
import taldevo.mbc.MBCFMP;

/**
 *  Update a subject's records in the Austin FMP data base with new information from the MBC IU data base (copy 
 *  them across to the Austin FMP data base).
 *  
 *  An easy way to see the purpose of this code is to just run it in read-only mode, for a subject (Austin UR).
 *  The code will then print out the operations that would take place. Fix the errors, and re-run.
 */
public class SyncFMP {

	// Facility and scanner that do the MBC PET scans
	private static final String PET_FACILITY = "Melbourne University MBC (Melb)";
	private static final String PET_SCANNER = "Siemens MCT";
	
	private static final String MBC_IP = "203.0.113.10";
	private static final String MBC_DB_NAME = "parkville";
	private static final String MBC_USER_NAME = "mbc-sync";
	
	private static final String AUSTIN_IP = "203.0.113.20";
	private static final String AUSTIN_DB_NAME = "neuroResearch";    
	private static final String AUSTIN_USER_NAME = "mbc-sync";
	

	/**
	 * 
	 * @param args Supply 4 or 5 arguments : <MBC PW> <Austin PW> <project> <Austin UR> <read only>
	 * 
	 * @throws Throwable
	 */
	
	
	// -------------------------------------------------- main()
	public static void main(String[] args) throws Throwable {

		System.out.println("*** Copy MBC Imaging Unit records to the Austin Nuc Med FMP data base.");

		String project = null, austinUR = null;
		Boolean readOnly = false;
		String mbcpw = null, austinpw = null;

		
		// Parse args
		if (args.length == 5) {
			
			mbcpw = args[0];
			austinpw = args[1];
			project = args[2];
			austinUR = args[3];
			// The fifth argument only switches on read-only mode; its value is never inspected, so
			// any string works.
			readOnly = true;
			
		} else if (args.length == 4) {
			
			mbcpw = args[0];
			austinpw = args[1];
			project = args[2];
			austinUR = args[3];
			
		} else {
			
			System.out.println("*** Invalid number of arguments");
			help();
			return;
		}
		
		if (readOnly) {
			System.out.println("   The Austin FMP will be opened and read, but no records will be written to it");
		}
		
		// Set MBC and Austin project names
		String[] mbcProjects = null;
		String austinProject = null;
		// Each CLI project name maps to one Austin project name and the MBC project names whose
		// PET visits are fetched. The Austin name must also be handled in getProjectID(), or the
		// sync throws "Unhandled project" once the demographics step has run.
		if (project.equalsIgnoreCase("AIBL")) {
			
			austinProject = "AIBL";
			mbcProjects = new String[2];
			mbcProjects[0] = "PET(GE)Flute";                      // Here PET(GE) = PET(FLUTE)
			mbcProjects[1] = "(THK5351)GE";
			
		} else if (project.equalsIgnoreCase("WHAP")) {
			
			austinProject = "WHAP-AIBL";
			mbcProjects = new String[1];
			mbcProjects[0] = "PET(FBB)Whap";
			
		} else if (project.equalsIgnoreCase("TAURX")) {
			
			austinProject = "TauRx";
			mbcProjects = new String[2];
			mbcProjects[0] = "PET(FDG)TRx237015";
			mbcProjects[1] = "PET(FDG)TRx237005";
			
		} else if (project.equalsIgnoreCase("VETS")) {
			
			austinProject = "VETS-AIBL";
			mbcProjects = new String[3];
			mbcProjects[0] = "PET(FBB)VETS";
			mbcProjects[1] = "PET(FDG)VETS";
			mbcProjects[2] = "PET(AV1451)VETS";
			
		} else if (project.equalsIgnoreCase("A4")) {
			
			austinProject = "A4";
			mbcProjects = new String[3];
			mbcProjects[0] = "PET(AV45)A4";
			mbcProjects[1] = "PET(FDG)A4";
			mbcProjects[2] = "PET(1451)A4";
			
		} else if (project.equalsIgnoreCase("3D")) {
			
			austinProject = "THREED";
			mbcProjects = new String[1];
			mbcProjects[0] = "PET(NAV4694)3D";
			
		} else if (project.equalsIgnoreCase("EARLY")) {
			
			austinProject = "EARLY";
			mbcProjects = new String[3];
			mbcProjects[0] = "PET(AV45)EARLY";
			mbcProjects[1] = "PET(FDG)EARLY";
			mbcProjects[2] = "PET(1451)EARLY";
			
		} else if (project.equalsIgnoreCase("ISC")) {
			
			// The array has three slots but only the first is filled; the remaining two stay null
			// when passed to getPETVisits().
			austinProject = "ISChpNSC";       
			mbcProjects = new String[3];
			mbcProjects[0] = "PET(FDOPA)STM";
		
			
		} else if (project.equalsIgnoreCase("MK8931")) {
			
			austinProject = "MK_Flute";
			mbcProjects = new String[3];
			mbcProjects[0] = "PET(FLUTE)MK8931";
			mbcProjects[1] = "PET(1451)MK8931";
			mbcProjects[2] = "PET(FDG)MK8931";
			
		} else if (project.equalsIgnoreCase("AV133")) {
			
			austinProject = "AV133";
			mbcProjects = new String[1];
			mbcProjects[0] = "PET(AV133)AV133";
			
		} else if (project.equalsIgnoreCase("AV133_Second")) {
			
			austinProject = "AV133: Second Study";
			mbcProjects = new String[1];
			mbcProjects[0] = "PET(AV133)AV133_Second";
			
		} else if (project.equalsIgnoreCase("AV45_Florbetapir")) {
			
			austinProject = "AV45: Florbetapir";
			mbcProjects = new String[1];
			mbcProjects[0] = "PET(AV45)Florbetapir";
			
		} else if (project.equalsIgnoreCase("AV45_A22-Centiloid")) {
			
			austinProject = "AV45: A22-Centiloid";
			mbcProjects = new String[1];
			mbcProjects[0] = "PET(AV45)A22-Centiloid";
			
		} else if (project.equalsIgnoreCase("AV1451_Avid-Tau")) {
			
			austinProject = "AV1451: Avid Tau";
			mbcProjects = new String[1];
			mbcProjects[0] = "PET(AV1451)Avid_Tau";
					
		} else if (project.equalsIgnoreCase("ApoE")) {
			
			austinProject = "ApoE Therapeutics";
			mbcProjects = new String[6];
			mbcProjects[0] = "PET(AV45)ApoE";
			mbcProjects[1] = "PET(AV1451)ApoE";
			mbcProjects[2] = "PET(THK523)ApoE";
			mbcProjects[3] = "PET(GE)ApoE";
			mbcProjects[4] = "PET(NAV)ApoE";
			mbcProjects[5] = "PET(FDG)ApoE";
							
		} else if (project.equalsIgnoreCase("NAV4694")) {
			
			austinProject = "NAV4694: NAV-PiB Centiloid";
			mbcProjects = new String[1];
			mbcProjects[0] = "PET(NAV)NAV_Centiloid";
									
		} else if (project.equalsIgnoreCase("DIAN")) {
			
			austinProject = "DIAN";
			mbcProjects = new String[6];
			mbcProjects[0] = "PET(AV45)DIAN";
			mbcProjects[1] = "PET(AV1451)DIAN";
			mbcProjects[2] = "PET(THK523)DIAN";
			mbcProjects[3] = "PET(GE)DIAN";
			mbcProjects[4] = "PET(NAV)DIAN";
			mbcProjects[5] = "PET(FDG)DIAN";
												
		} else if (project.equalsIgnoreCase("DIAN-TU")) {
			
			austinProject = "DIAN-TU";
			mbcProjects = new String[6];
			mbcProjects[0] = "PET(AV45)DIAN-TU";
			mbcProjects[1] = "PET(AV1451)DIAN-TU";
			mbcProjects[2] = "PET(THK523)DIAN-TU";
			mbcProjects[3] = "PET(GE)DIAN-TU";
			mbcProjects[4] = "PET(NAV)DIAN-TU";
			mbcProjects[5] = "PET(FDG)DIAN-TU";
														
		} else if (project.equalsIgnoreCase("FTD")) {
			
			austinProject = "FTD";
			mbcProjects = new String[6];
			mbcProjects[0] = "PET(AV45)FTD";
			mbcProjects[1] = "PET(AV1451)FTD";
			mbcProjects[2] = "PET(THK523)FTD";
			mbcProjects[3] = "PET(GE)FTD";
			mbcProjects[4] = "PET(NAV)FTD";
			mbcProjects[5] = "PET(FDG)FTD";
				
		} else if (project.equalsIgnoreCase("150_MCI")) {
			
			austinProject = "150_MCI";
			mbcProjects = new String[6];
			mbcProjects[0] = "PET(AV45)150_MCI";
			mbcProjects[1] = "PET(AV1451)150_MCI";
			mbcProjects[2] = "PET(THK523)150_MCI";
			mbcProjects[3] = "PET(GE)150_MCI";
			// This entry ends in "150_MCID" while its siblings end in "150_MCI"; the string is
			// passed on to the MBC query unchanged.
			mbcProjects[4] = "PET(NAV)150_MCID";
			mbcProjects[5] = "PET(FDG)150_MCI";
			
		} else if (project.equalsIgnoreCase("Amaranth")) {
			
			austinProject = "Amaranth";
			mbcProjects = new String[6];
			mbcProjects[0] = "PET(AV45)Amaranth";
			mbcProjects[1] = "PET(AV1451)Amaranth";
			mbcProjects[2] = "PET(THK523)Amaranth";
			mbcProjects[3] = "PET(GE)Amaranth";
			mbcProjects[4] = "PET(NAV)Amaranth";
			mbcProjects[5] = "PET(FDG)Amaranth"; 
			
		} else if (project.equalsIgnoreCase("Misc_Compassionate")) {
			
			austinProject = "Misc: Compassionate";
			mbcProjects = new String[6];
			mbcProjects[0] = "PET(AV45)Misc_Compassionate";  
			mbcProjects[1] = "PET(AV1451)Misc_Compassionate";  
			mbcProjects[2] = "PET(THK523)Misc_Compassionate";  
			mbcProjects[3] = "PET(GE)Misc_Compassionate";
			mbcProjects[4] = "PET(NAV)Misc_Compassionate";
			mbcProjects[5] = "PET(FDG)Misc_Compassionate";
			
		} else if (project.equalsIgnoreCase("Misc_Other")) {
			
			austinProject = "Misc: Other";
			mbcProjects = new String[6];
			mbcProjects[0] = "PET(AV45)Misc_Other";        
			mbcProjects[1] = "PET(AV1451)Misc_Other";      
			mbcProjects[2] = "PET(THK523)Misc_Other";
			mbcProjects[3] = "PET(GE)Misc_Other";
			mbcProjects[4] = "PET(NAV)Misc_Other";
			mbcProjects[5] = "PET(FDG)Misc_Other";
						
		} else if (project.equalsIgnoreCase("Research_Donors")) {
			
			austinProject = "Research Donors";
			mbcProjects = new String[6];
			mbcProjects[0] = "PET(AV45)Research_Donors";       
			mbcProjects[1] = "PET(AV1451)Research_Donors";      
			mbcProjects[2] = "PET(THK523)Research_Donors";		
			mbcProjects[3] = "PET(GE)Research_Donors";
			mbcProjects[4] = "PET(NAV)Research_Donors";
			mbcProjects[5] = "PET(FDG)Research_Donors";
						
		 } else {
			 
			 System.out.println("*** Invalid project");
			 help();
			 return;
		 } 
		

		// Access the MBC data base and get all PET records 
		MBCFMP mbcFMP = new MBCFMP(MBC_DB_NAME, MBC_USER_NAME, mbcpw, System.getProperty("mbc.ip", MBC_IP));      
		String pid = mbcFMP.idFromAustinUR(austinUR);
		// The MBC connection is closed before these cursors are read below; the later code relies
		// on them staying usable (first(), beforeFirst(), next()) after closeConnection().
		ResultSet mbcPatient = mbcFMP.getPatient(pid);              // Cursor pointing to 1 MBC subject
		ResultSet mbcPETVisits = mbcFMP.getPETVisits(pid, mbcProjects, null);
		ResultSet mbcMRVisits = mbcFMP.getMRVisits(pid);
		mbcFMP.closeConnection();

		// Access the Austin's FMP Demographics table, get the record for the UR of the current MBC subject.
		// Extract bits from it and start sync'ing
		AustinFMP austinFMP = new AustinFMP(AUSTIN_DB_NAME, AUSTIN_USER_NAME, austinpw, System.getProperty("austin.ip", AUSTIN_IP));
		// t stays null unless a demographics row exists and its UR column is non-null; that
		// decides create versus update below.
		ResultSet austinDemog = austinFMP.getDemographics(austinUR);         // A demographics record for this Austin UR, or not  
		
	
		String t = null;
		// A null result or an empty one both count as "no demographics record", so the subject is
		// created rather than updated.
		if (austinDemog != null && austinDemog.first())
			t = austinDemog.getString("UR");
		
		
		System.out.println("");
		System.out.println("   Subject UR = " + austinUR);
		MBCFMP.printPatient(mbcPatient, project);
		if (t == null) {

			// No demographics record => brand new
			createOrUpdateAustinDemographicsRecord(austinFMP, mbcPatient, austinProject, readOnly, false);
		
		} else {
		
			// They exist in Austin FMP
			System.out.println("   Subject pre-exists in Austin FMP - updating");
			// The same routine serves create and update; the boolean picks which Austin call is
			// made.
			createOrUpdateAustinDemographicsRecord(austinFMP, mbcPatient, austinProject, readOnly, true);
		}
			
		// Add the project of this subject to the project table
		updateAustinProjectsRecords(austinFMP, mbcPatient, mbcPETVisits, austinProject, readOnly);

		// Write new PET scans to the PET table in the Austin FMP. This table
		// may hold multiple records for the same subject
		updateAustinPETRecords(austinFMP, mbcPatient, mbcPETVisits, austinProject, readOnly);
		// MR records are synced only when the CLI project is AIBL, matching the help text.
		if (project.equalsIgnoreCase("AIBL"))
			// Write new MRI scans to the MR table in the Austin FMP. This is
			// only for the AIBL project 
			updateAustinMRRecords(austinFMP, mbcPatient, mbcMRVisits, austinProject, readOnly);
		
		austinFMP.closeConnection();
		   
	}
	
	
	// -------------------------------------------------- createOrUpdateAustinDemographicsRecord()
	
	
	/**
	 * This writes the MBC FMP subject's demographics to the Austin's Demographics table, that is,
	 * the main subject table. The following fields are copied:
	 * UR
	 * UR Source (hard-wired)
	 * PIBID
	 * FluteID
	 * AV1ID      
	 * AV1451ID
	 * thk5351ID
	 * AV45ID
	 * NAVID
	 * AV133ID
	 * FDOPAID
	 * Last name
	 * First name
	 * Gender
	 * DOB
	 */
	private static void createOrUpdateAustinDemographicsRecord(final AustinFMP austinFMP, ResultSet mbcPatient, String austinProject, Boolean readOnly, Boolean update)  throws Throwable {
		
		if (readOnly) {
			if (!update)
				System.out.println("      Trial/Create Demographics record in Austin FMP");
			else
				System.out.println("      Trial/Update Demographics record in Austin FMP");
		} else {
			if (!update)
				System.out.println("      Create Demographics record in Austin FMP");
			else
				System.out.println("      Update Demographics record in Austin FMP");
		}
		
		// There is only one record in the ResultSet
		mbcPatient.first();
		String lastName = getStringThrowIfNull(mbcPatient, "Surname");
		String firstName = getStringThrowIfNull(mbcPatient, "First Name");
		String dob = getStringThrowIfNull(mbcPatient, "DOB");
		String gender = getStringThrowIfNull(mbcPatient, "SEX");
		String UR = getStringThrowIfNull(mbcPatient, "AUSTINUR");
		
		String pibID = null;
		String fluteID = null;
		// The PIB number is mandatory only for AIBL and the Flute ID only for MK_Flute; for other
		// projects a null is passed on as is.
		if (austinProject.equalsIgnoreCase("AIBL"))
			pibID = getStringThrowIfNull(mbcPatient, "DummyPIBNumber");
		else 
			pibID = mbcPatient.getString("DummyPIBNumber");
			
		if (austinProject.equalsIgnoreCase("MK_Flute"))
			fluteID = getStringThrowIfNull(mbcPatient, "FluteID");
		else 
			fluteID = mbcPatient.getString("FluteID");
		
		String av1ID = mbcPatient.getString("AV1ID");
		String thk5351ID = mbcPatient.getString("THK5351GE");
		String AV45ID = mbcPatient.getString("AV45ID");
		String AV1451ID = mbcPatient.getString("AV1451ID");
		String NAVID = mbcPatient.getString("NAVID");
		String AV133ID = mbcPatient.getString("AV133ID");
		String FDOPAID = mbcPatient.getString("FDOPAID");
		
		String urSource = "Austin Hospital";
		
		// Transformations of what we got from MBC
		String genderAustin = AustinFMP.canonicalizeGender(gender);
			
	
		// Create or update the record in the Austin data base
		if (!readOnly) {
			
			if (update) {
				
				// A result of 0 is taken to mean nothing was written and aborts the whole run;
				// later project, PET and MR steps are then skipped.
				if (austinFMP.updateDemographicsRecord(UR, urSource, pibID, fluteID, av1ID, AV1451ID, thk5351ID, AV45ID, NAVID, AV133ID, FDOPAID, lastName, firstName, genderAustin, dob) == 0) 
					throw new Exception("*** Demographics record failed to update");
			
			} else {
			
				if (austinFMP.createDemographicsRecord(UR, urSource, pibID, fluteID, av1ID, AV1451ID, thk5351ID, AV45ID, NAVID, AV133ID, FDOPAID, lastName, firstName, genderAustin, dob) == 0) 
					throw new Exception("*** Demographics record failed to create");
			}
		}
	}
	
	
	// -------------------------------------------------- createAustinPETRecord()
	
	
	/**
	 * This takes a cursor that iterates over the visits table from the MBC data base. It points at
	 * the current PET visit, which is used to create a new PET record in the Austin FMP data base.
	 * 
	 * The MBC radio tracer and missed scan reason are mapped to values from the Austin value lists.
	 */
	private static void createAustinPETRecord(AustinFMP austinFMP, ResultSet mbcPatient, ResultSet mbcVisits, String project, String UR, Boolean readOnly) throws Throwable {
		
		String date = mbcVisits.getString("Scan_Date");
		String injectedDose = mbcVisits.getString("injected_activity");
		String injectedDoseTime = mbcVisits.getString("Injection Time");
		String timePoint = mbcVisits.getString("Research_scan_timepoint");
		// mapRadioTracer() throws on a missing, unparsable or unknown Scan_Type, which aborts the
		// sync before the record is created.
		String radioTracerAustin = mapRadioTracer(mbcVisits.getString("Scan_Type"));
		String height = mbcVisits.getString("Height CM");
		String weight = mbcVisits.getString("Weight Kg");
		
		String missedScanReason = mbcVisits.getString("Missed_scan_Reason"); // A FM enum-like here; simple translate
		missedScanReason = mapMissedScanReason(missedScanReason);
		
		String scanTime = mbcVisits.getString("ScanTime");
		String glucoseLevel = mbcVisits.getString("Glucose_LEVEL");
		String glucoseTime = mbcVisits.getString("Glucosetime");
		
		
		if (readOnly) {
			System.out.println("         Trial/Create record for date " + date);
		} else {
			System.out.println("         Create record for date " + date);
			// Facility and scanner are the fixed PET constants, so every PET record is attributed
			// to the one site and scanner.
			if (austinFMP.createPETRecord(UR, project, date, scanTime, timePoint, PET_FACILITY, PET_SCANNER,
											radioTracerAustin, missedScanReason, injectedDose, injectedDoseTime, 
											glucoseLevel, glucoseTime, height, weight) == 0) 
											throw new Exception("*** Record failed to create");
		}
	}
	
	
	// -------------------------------------------------- createAustinMRRecord()
	
	
	/**
	 * This takes a cursor that iterates over the view of MR records for a subject from the MBC data base. It points
	 * at the current MR visit, which is used to create a new MR record in the Austin FMP data base
	 * 
	 * Set project in main().
	 * 
	 */
	private static void createAustinMRRecord(AustinFMP austinFMP, ResultSet mbcPatient, ResultSet mbcVisits, String project, String UR, Boolean readOnly) throws Throwable {
		
		String location = mbcVisits.getString("MRI_LOCATION");         // A FM enum
		// Visits marked as not having an MRI are dropped here with no record and no message.
		if (location != null && location.equalsIgnoreCase("NOTHAVINGMRI"))
			return;
		String date = mbcVisits.getString("MRI_DATE");
		String timePoint = mbcVisits.getString("MRI_Timepoint");
		String missedScanReason = mbcVisits.getString("MISSED_MRI_REASON");   // A FM enum
		missedScanReason = mapMissedScanReason(missedScanReason);
		
		String facility = mapMRFacility(location);
		
		String scanner = mbcVisits.getString("Scanner_MRI");                  // A FM enum
		// A null scanner falls back to one derived from the location; a scanner value not listed
		// in mapMRScanner() yields null instead.
		scanner = mapMRScanner(scanner, location);                            // Use location if not specified
			
		// Create the record in the Austin data base
		if (readOnly) {
			System.out.println("         Trial/Create record for date " + date);
		} else {
			System.out.println("         Create record for date " + date);
			if (austinFMP.createMRRecord(UR, project, date, timePoint, facility, scanner, missedScanReason) == 0) 
				throw new Exception("*** Record failed to create");
		}
	}

	
	
	// -------------------------------------------------- updateAustinProjectsRecords()
	
	
	/**
	 * Updates the Austin FMP Projects table, which is a multi-record table for the subject.
	 * For each project record, check first whether it already exists and only create it if not.
	 * 
	 * For AIBL, the GE: Flutemetamol project and, if the subject has one, the THK5351 project are added too.
	 * For A4, EARLY and THREED, the AIBL project is added if the subject has an AIBL number.
	 * 
	 * Sub-projects are written as records in the SubProjects table in the Austin FMP data base.
	 * The name of the project in the Austin data base does not have to correspond to the name of the project
	 * in the MBC data base.
	 */
	private static void updateAustinProjectsRecords(AustinFMP austinFMP, ResultSet mbcPatient, ResultSet mbcVisits, String austinProject, Boolean readOnly) throws Throwable {
		
		if (readOnly)
			System.out.println("   Trial/Update the Project table in Austin FMP");
		else
			System.out.println("   Update the Project table in Austin FMP");
		
		// For each project, if UR + austinProject (name) + projectID does not pre-exist, add it
		mbcPatient.first();
		String UR = getStringThrowIfNull(mbcPatient, "AUSTINUR");
		String projectID = getProjectID(mbcPatient, austinProject);
		// Scans the visit cursor, so the PET loop later rewinds it with beforeFirst(); with no PET
		// visits this throws and no project records are written.
		Date dateFirstScan = MBCFMP.getDateFirstVisit(mbcVisits);
		if (dateFirstScan == null)
			throw new Exception("*** Failed to find the date of the first MBC PET Visit");
		// The first scan date formatted with DateUtil style 3 is used as the start date for every
		// project and sub-project record created here.
		String date3 = DateUtil.formatDate(dateFirstScan, 3);
		
		// The existence check keys on UR, project name and project ID, so the same project with a
		// different ID gets a second record.
		if (!austinFMP.doesProjectRecordExist(UR, austinProject, projectID)) {
			if (readOnly) {	
				System.out.println("   Project record for project '" + austinProject + "' with Project ID '" +  projectID  + "' does not exist; trial/create");
			} else {	
				System.out.println("   Project record for project '" + austinProject + "' does not exist; create");
				if (austinFMP.createProjectsRecord(UR, austinProject, projectID, date3) == 0) 
					throw new Exception("*** Project record with project '" + austinProject + "' failed to create");	
			}
		} else {
			System.out.println("   Project record for project '" + austinProject + "' with Project ID '" +  projectID  + "' pre-exists");
		}
		
		// For AIBL, we also add the GE: Flutemetamol project
		if (austinProject.equals("AIBL")) {
			
			// The GE: Flutemetamol record reuses the AIBL project ID, not a separate Flute ID.
			if (!austinFMP.doesProjectRecordExist(UR, "GE: Flutemetamol", projectID)) {
				if (readOnly) {	
					System.out.println("   Project record for project 'GE: Flutemetamol'' with Project ID '" +  projectID  + "' does not exist; trial/create");
				} else {	
					System.out.println("   Project record for project 'GE: Flutemetamol'' with Project ID '" +  projectID  + "' does not exist; create");
					if (austinFMP.createProjectsRecord(UR, "GE: Flutemetamol", projectID, date3) == 0) 
						throw new Exception("*** Project record with project 'GE: Flutemetamol' (for AIBL) failed to create");
				}
			} else {
				System.out.println("   Project record for project 'GE: Flutemetamol' pre-exists");
			}
		}
		
		// And THK5351 if they have one
		if (austinProject.equals("AIBL")) {
			
			// The THK5351 project uses the THK5351GE value as its own ID, and is skipped when that
			// is null.
			String thkProjectID = mbcPatient.getString("THK5351GE");
			String austinProject2 = "THK5351";
			if (thkProjectID != null) {
				
				if (!austinFMP.doesProjectRecordExist(UR, austinProject2, thkProjectID)) {
					if (readOnly) {	
						System.out.println("   Project record for project '" + austinProject2 + "' with Project ID '" +  thkProjectID  + "' does not exist; trial/create");
					} else {	
						System.out.println("   Project record for project '" + austinProject2 + "' with Project ID '" +  thkProjectID  + "' does not exist; create");
						if (austinFMP.createProjectsRecord(UR, austinProject2, thkProjectID, date3) == 0) 
							throw new Exception("*** Project record with project '" + austinProject2 + "' (for AIBL) failed to create");
					}
				} else {
					System.out.println("   Project record for project '" + austinProject2 + "' pre-exists");
				}
			}
		}
		
		// If austinProject is A4 or EARLY or THREED and the MBC record has an AIBL number then add AIBL as well
		if (austinProject.equals("A4") || austinProject.equals("EARLY") || austinProject.equals("THREED")) {
			
			// Column name here is "AIBL NUMBER" while other reads use "AIBL Number"; both are
			// passed to getString() as written.
			String aiblProjectID = mbcPatient.getString("AIBL NUMBER");
			String austinProject2 = "AIBL";
			if (aiblProjectID != null) {
				
				if (!austinFMP.doesProjectRecordExist(UR, austinProject2, aiblProjectID)) {
					if (readOnly) {	
						System.out.println("   Project record for project '" + austinProject2 + "' with Project ID '" +  aiblProjectID  + "' does not exist; trial/create");
					} else {	
						System.out.println("   Project record for project '" + austinProject2 + "' with Project ID '" +  aiblProjectID  + "' does not exist; create");
						if (austinFMP.createProjectsRecord(UR, austinProject2, aiblProjectID, date3) == 0) 
							throw new Exception("*** Project record with project 'AIBL' (for " + austinProject + ") failed to create");
					}
				} else {
					System.out.println("   Project record for project '" + austinProject2 + "' pre-exists");
				}
			}
		}
		
		// Sub-projects. The top-level project is assumed to pre-exist; it is not added here
		String aiblID = mbcPatient.getString("AIBL Number");
		String fluteID = mbcPatient.getString("FluteID");
		String thk5351ID = mbcPatient.getString("THK5351GE");
		String AV45ID = mbcPatient.getString("AV45ID");
		String AV1451ID = mbcPatient.getString("AV1451ID");
		
		// Null means no sub-projects apply, which is always the case when the subject has no AIBL
		// number.
		Vector<String> subProjects = setSubProjects(austinProject, aiblID, fluteID, thk5351ID);
		if (subProjects != null) {
		
			// Iterate over sub-projects
			String project = "AIBL";          // Only this project has the concept of a sub-project
			for (String subProject : subProjects) {
				
				// Set sub-project ID
				String subProjectID = null;
				// The GE Flute sub-project takes the AIBL number as its ID, not the Flute ID.
				if (subProject.equals("AIBL : AV45 Florbetapir"))
					subProjectID = AV45ID;
				else if (subProject.equals("AIBL : AV1451 AVID Tau"))
					subProjectID = AV1451ID;
				else if (subProject.equals("AIBL : GE Flute"))
					subProjectID = aiblID;
				else if (subProject.equals("AIBL : THK5351"))
					subProjectID = thk5351ID;
				else if (subProject.equals("AIBL : 150 MCI")) 
					throw new Exception("150MCU sub project not implemented");
				else
					throw new Exception("Unknown subProject");
				
				if (!austinFMP.doesSubProjectRecordExist(UR, project, subProject, subProjectID)) {
					
					// Record does not yet exist
					if (readOnly) {	
						// The messages print aiblID even when subProjectID comes from a different
						// column.
						System.out.println("         Trial/Create SubProject record for sub-project '" + subProject + "' with subProject ID = '" + aiblID + "'");
					} else {	
						System.out.println("         Creating SubProject record for sub-project '" + subProject + "' with subProject ID = '" + aiblID + "'");
						if (austinFMP.createSubProjectsRecord(UR, project, subProject, subProjectID, date3) == 0)
							throw new Exception("*** SubProject record with sub-project '" + subProject + "' failed to create");
					}
				
				} else {
					System.out.println("         SubProject record for sub-project '" + subProject + "' with subProject ID = '" + aiblID + "' pre-exists");
				}	
			}	
		} 
	}
		
	
	// -------------------------------------------------- setSubProjects()
	
	
	/**
	 * 
	 * Takes a [top-level] project, and returns the corresponding sub-projects as strings with the spaces and :  characters, etc.
	 * 
	 * @param aiblID MBC subject AIBL number or null if it does not exist
	 * 
	 * @return a vector with the sub-projects or null if none
	 * 
	 * @throws Throwable
	 */
	public static Vector<String> setSubProjects(String austinProject, String aiblID, String fluteID, String thk5351ID) throws Throwable {
		
		// Only the AIBL project can yield two entries (Flute and THK5351); every other case yields
		// at most one.
		Vector<String> projects = new Vector<String>();
	
		if (aiblID != null) {
		
			if (austinProject.equals("AV45: Florbetapir")) {
				
				projects.add("AIBL : AV45 Florbetapir");
				
			} else if (austinProject.equals("AV1451: Avid Tau")) {
				
				projects.add("AIBL : AV1451 AVID Tau");
			
			} else if (austinProject.equals("AIBL")) {
		
				if (fluteID != null)
					projects.add("AIBL : GE Flute");
				if (thk5351ID != null)
					projects.add("AIBL : THK5351");
			}
			
			else if (austinProject.equals("150_MCI")) {
			
				projects.add("AIBL : 150 MCI");
			}
		}
		
		// Returns null rather than an empty vector; callers must null-check.
		if (projects.size() == 0)
			return null;
		else
			return projects;
	}
	
	
	// -------------------------------------------------- updateAustinPETRecords()
	
	
	/**
	 * For each PET acquisition in the MBC Visits table, check if a record exists in the Austin PET table
	 * and if not then create it.
	 * Visits without a date or with a future date are skipped.
	 */
	private static void updateAustinPETRecords(AustinFMP austinFMP, ResultSet mbcPatient, ResultSet mbcVisits, 
												String austinProject, Boolean readOnly) throws Throwable {
		
		if (readOnly)
			System.out.println("   Trial/Update the PET table in Austin FMP");
		else
			System.out.println("   Update the PET table in Austin FMP");
		
		mbcPatient.first();
		String UR = getStringThrowIfNull(mbcPatient, "AUSTINUR");
		// Throws for an Austin project not in getProjectID(), or when the subject lacks its ID.
		String projectID = getProjectID(mbcPatient, austinProject);
		
		// For each MBC PET visit, if the matching Austin PET data does not exist then write it.
		// Matching is on the date, facility, scanner and tracer.
		mbcVisits.beforeFirst();        // Start from the first visit
		while (mbcVisits.next()) {
		
			String date = mbcVisits.getString("Scan_Date");
			System.out.println("      Scan date = " + date);
			if (date == null) {
				System.out.println("         *** PET record has no date - skipping, assuming record yet to be completed");
				continue;
			}
			// Scan_Date must be in yyyy-MM-dd form, e.g. "2016-03-09"; the parsed Date is used for
			// the future check and the existence lookup.
			Date date2 = DateUtil.convertToDateFromPattern(date, "yyyy-MM-dd");
			// Future-dated visits are treated as bookings not yet scanned and are left for a later
			// run.
			if (DateUtil.futureDate(date2)) {
				System.out.println("         *** PET record is for a future date - skipping, assuming record yet to be completed");
				continue;
			}
			
			String radioTracer = mapRadioTracer(mbcVisits.getString("Scan_Type"));
			// A PET acquisition matches on project, project ID, UR, date, the fixed facility and
			// scanner, and the mapped tracer; two tracers on one day give two records.
			if (!austinFMP.doesAcquisitionExist(austinProject, projectID, UR, date2, "PET", PET_FACILITY, PET_SCANNER, radioTracer, false)) {
				createAustinPETRecord(austinFMP, mbcPatient, mbcVisits, austinProject, UR, readOnly);
			} else {
				System.out.println("         PET record pre-exists");
			}
		}
	}
	
	
	// -------------------------------------------------- updateAustinMRRecords()
	
	
	/**
	 * For each MR acquisition in the MBC MR records, check if a record exists in the Austin MR table
	 * and if not then create it.
	 * 
	 * See docs of updateAustinPETRecords().
	 */
	private static void updateAustinMRRecords(AustinFMP austinFMP, ResultSet mbcPatient, ResultSet mbcVisits, 
												String austinProject, Boolean readOnly) throws Throwable {
		
		if (readOnly)
			System.out.println("   Trial/Update the MR table in Austin FMP");
		else
			System.out.println("   Update the MR table in Austin FMP");
		
		mbcPatient.first();
		String UR = getStringThrowIfNull(mbcPatient, "AUSTINUR");
		// Called with the CLI project's Austin name, which for MR is always AIBL, so the AIBL
		// number is required.
		String projectID = getProjectID(mbcPatient, austinProject);
		
		// For each MR visit, if the matching Austin MR data does not exist then write it.
		// Matching is on the date, and the facility and scanner.
		mbcVisits.beforeFirst();        // Start from the first visit
		while (mbcVisits.next()) {
		
			String date = mbcVisits.getString("MRI_DATE");
			if (date == null) {
				System.out.println("         *** MR record has no date - skipping, assuming record yet to be completed");
				continue;
			}
			Date date2 = DateUtil.convertToDateFromPattern(date, "yyyy-MM-dd");
			if (DateUtil.futureDate(date2)) {
				System.out.println("         *** MR record is for a future date - skipping, assuming record yet to be completed");
				continue;
			}
			
			String location = mbcVisits.getString("MRI_LOCATION");
			String scanner = mbcVisits.getString("Scanner_MRI");
			String facility = mapMRFacility(location);
			scanner = mapMRScanner(scanner, location);								                               // Use location if not specified
			// MR matching passes no tracer; facility and scanner are derived exactly as in
			// createAustinMRRecord() so the check and the created record agree.
			if (!austinFMP.doesAcquisitionExist(austinProject, projectID, UR, date2, "MRI", facility, scanner, null, false)) { 
				createAustinMRRecord(austinFMP, mbcPatient, mbcVisits, austinProject, UR, readOnly);
			} else {
				System.out.println("         MR record for " + date + " pre-exists");
			}
		}
	}
	
	
	// -------------------------------------------------- getProjectID()
	
	
	/**
	 * Get the Austin Project ID from the MBC subject record for the specified Austin project.
	 * Throws if the project is not handled here or the ID is missing.
	 */
	private static String getProjectID(ResultSet mbcPatient, String project) throws Throwable {
		
		String projectID = null;
		
	    // Each Austin project name maps to one MBC subject column holding its project ID; the ID
	    // must be present or the run throws.
	    if (project.equals("AIBL")) 
			projectID = getStringThrowIfNull(mbcPatient, "AIBL Number");   	 
		else if (project.equals("WHAP-AIBL")) 
			projectID = getStringThrowIfNull(mbcPatient, "WHAPAIBLID");
		else if (project.equals("TauRx")) 
			projectID = getStringThrowIfNull(mbcPatient, "TRx237015ID");
		else if (project.equals("VETS-AIBL")) 
			projectID = getStringThrowIfNull(mbcPatient, "VETSAIBLID");
		else if (project.equals("MK_Flute")) 
			projectID = getStringThrowIfNull(mbcPatient, "MK8931ID");
		
		else if (project.equals("A4"))
			projectID = getStringThrowIfNull(mbcPatient, "A4ID");   
		else if (project.equals("EARLY")) 
			projectID = getStringThrowIfNull(mbcPatient, "EARLYID");
		else if (project.equals("THREED")) 
			projectID = getStringThrowIfNull(mbcPatient, "THREEDID");
		else if (project.equals("ISChpNSC")) 
			projectID = getStringThrowIfNull(mbcPatient, "ishpnscID");
		else if (project.equals("AV133")) 
			projectID = getStringThrowIfNull(mbcPatient, "AV133ID");
		else if (project.equals("AV133: Second Study")) 
			projectID = getStringThrowIfNull(mbcPatient, "AV133SecondStudyID");
		else if (project.equals("AV45: A22-Centiloid")) 
			projectID = getStringThrowIfNull(mbcPatient, "AV45A22CentiloidID");
		else if (project.equals("NAV4694: NAV-PiB Centiloid")) 
			projectID = getStringThrowIfNull(mbcPatient, "NAV4694NAVPiBCentiloidID");
		else if (project.equals("FTD")) {
			projectID = getStringThrowIfNull(mbcPatient, "FTDID");
		} else if (project.equals("150_MCI")) 
			projectID = getStringThrowIfNull(mbcPatient, "MCI150ID");
		else if (project.equals("Amaranth")) 
			projectID = getStringThrowIfNull(mbcPatient, "AmaranthID");
		else if (project.equals("Misc: Other")) 
			projectID = getStringThrowIfNull(mbcPatient, "MiscOtherID");
		else if (project.equals("AV45: Florbetapir"))
			projectID = getStringThrowIfNull(mbcPatient, "AV45ID");
		else if (project.equals("AV1451: Avid Tau"))
			projectID = getStringThrowIfNull(mbcPatient, "AV1451ID");
		else if (project.equals("ApoE Therapeutics"))
			projectID = getStringThrowIfNull(mbcPatient, "ApoETherapeuticsID");
		else if (project.equals("DIAN"))
			projectID = getStringThrowIfNull(mbcPatient, "DIANID");
		else if (project.equals("DIAN-TU"))
			projectID = getStringThrowIfNull(mbcPatient, "DIANTUID");
		else if (project.equals("Misc: Compassionate"))
			projectID = getStringThrowIfNull(mbcPatient, "MiscCompassionateID");
		else if (project.equals("Research Donors"))
			projectID = getStringThrowIfNull(mbcPatient, "ResearchDonorsID");
		
		else 
			throw new Exception("Unhandled project");
			
		return projectID;
	}
	
	
	// -------------------------------------------------- mapMRFacility()
	
	
	/**
	 * This maps the compressed MRI site names from MBC to the MRI site values in the Austin FMP :
	 *    The Royal Melbourne Hospital (Melb)
	 *    Austin Radiology (Melb)
	 *    Brain Research Institute (Melb)
	 *    Other
	 */
	private static String mapMRFacility(String location) {
		
		// Any unknown non-null location maps to "Other"; only a null location gives null.
		if  (location == null)
			return null;
		else if (location.equalsIgnoreCase("RMH")) 
			return "The Royal Melbourne Hospital (Melb)";
			
		else if (location.equalsIgnoreCase("AUSTIN")) 
			return "Austin Radiology (Melb)";
			
		else if (location.equalsIgnoreCase("BRI")) 
			return "Brain Research Institute (Melb)";
			
		else 
			return "Other";
	}
	
	
	// -------------------------------------------------- mapMRScannerFromLocation()
	
	
	/**
	 * This maps the compressed MRI site names from MBC to the scanner values in the Austin FMP
	 */
	private static String mapMRScannerFromLocation(String location) {
		
		if  (location == null)
			return null;
		else if (location.equalsIgnoreCase("RMH")) 
			return "Siemens TrioTim 3.0 T";
			
		else if (location.equalsIgnoreCase("AUSTIN")) 
			return "Siemens Avanto 1.5T";
			
		else if (location.equalsIgnoreCase("BRI")) 
			return "Siemens TrioTim 3.0 T";
			
		else 
			return "Other";
	}
	
	
	// -------------------------------------------------- mapMRScanner()
	
	
	/*
	 * Maps the MBC 'Scanner_MRI' field to the Austin scanner value; falls back to the location when
	 * the scanner is not given
	 */
	private static String mapMRScanner(String scanner, String location) {
		
		if (scanner == null)
			return mapMRScannerFromLocation(location);
		else
			return mapMRScanner(scanner);
	}

	
	/**
	 * Only two scanner names are recognised, matched case-insensitively and returned in fixed
	 * case; anything else becomes null with no fallback to location.
	 */
	private static String mapMRScanner(String scanner) {
			
		if  (scanner == null)
			return null;
		
		else if (scanner.equalsIgnoreCase("Siemens TrioTim 3.0 T")) 
			return "Siemens TrioTim 3.0 T";
		else if (scanner.equalsIgnoreCase("Siemens Avanto 1.5 T")) 
			return "Siemens Avanto 1.5 T";
			
		return null;
	}
	
	// -------------------------------------------------- mapRadioTracer()
	
	
	/**
	 * Map a radio tracer from the MBC FMP Scan_Type field to the Austin FMP tracer value list.
	 * The tracer is the text between the parentheses of the Scan_Type field.
	 */
	private static String mapRadioTracer(String mbcScanType) throws Throwable {
		
		if (mbcScanType == null)
			throw new Exception("MBC Scan_Type field is null in VISITS table - cannot work out radio tracer");
		
		// The tracer is the text between the first "(" and the first ")", e.g. "PET(FDG)A4" gives
		// "FDG", mapped to "FDG".
		int idx1 = mbcScanType.indexOf("(");
		int idx2 = mbcScanType.indexOf(")");
		// Rejects a missing bracket or ")" before "(", e.g. "PET)x(" throws.
		if (idx1 < 0 || idx2 < 0 || idx2 <= idx1)
			throw new Exception("Failed to parse MBC Scan_Type field : " + mbcScanType);
		String radioTracer = mbcScanType.substring(idx1+1, idx2);
		
		if (radioTracer.equals("FDG")) 
			return "FDG";
		else if (radioTracer.equals("AV45")) 
			return "Florbetapir";
		else if (radioTracer.equals("AV1451")) 
			return "AV1451";
		else if (radioTracer.equals("1451")) 
			return "AV1451";
		else if (radioTracer.equals("FBB")) 
			return "Florbetaben";
		else if (radioTracer.equals("GE")) 
			return "Flutemetamol";
		else if (radioTracer.equals("FLUTE")) 
			return "Flutemetamol";	
		else if (radioTracer.equals("THK5351")) 
			return "THK5351";
		else if (radioTracer.equals("NAV"))
			return "NAV4694";
		else if (radioTracer.equals("NAV4694"))
			return "NAV4694";
		else if (radioTracer.equals("THK523"))
			return "THK523";
		else if (radioTracer.equals("AV133"))
			return "AV133";
		else if (radioTracer.equals("none"))
			throw new Exception("No radio tracer supplied (value='none')");
		
		else if (radioTracer.equals("FDOPA"))
			return "FDOPA";
		else
			throw new Exception("Unrecognized radio tracer supplied: '" + mbcScanType + "'");
	}
	
	
	/**
	 * Maps the missed scan reason to the Austin entries, or 'Other (please specify in remarks...)' if the reason is not known to this lookup
	 */
	private static String mapMissedScanReason(String reason) {
		
		if (reason == null)
			return null;
		
		else if (reason.equalsIgnoreCase("Did_not_show_up")) 
			return "Didn't Show Up";
			
		else if (reason.equalsIgnoreCase("Failed_Synth")) 
			return "Failed Synthesis";
			
		else if (reason.equalsIgnoreCase("Failed_Metal_Check"))
			return "Failed Metal Check";

		else if (reason.equalsIgnoreCase("Too_late"))
			return "Too Late";
		
		else return "Other (please specify in remarks...)";		
	}
	
	
	// -------------------------------------------------- getStringThrowIfNull()
	

	private static String getStringThrowIfNull(ResultSet rs, String column) throws Throwable {
		
		// A missing required column aborts the whole sync through the exception, with the column
		// name in the message.
		String t = rs.getString(column);
		if (t == null) {
			throw new Exception("Element '" + column + "' is missing. This is required");
		}
		return t;
	}
	
	
	// ---------------------------------------------------- help()
	
	
	private static void help() {
		
		System.out.println("       Supply exactly 4 or 5 arguments : <MBC PW> <Austin PW> <project> <Austin UR> <read only>");
		System.out.println("          <project>   : specifies the project name in the Austin FMP data base.");
		// Project names are matched case-insensitively in main(), so the casing shown here does
		// not matter.
		System.out.println("                         Allowed values are 'AIBL', 'WHAP', 'TAURX', 'VETS', 'A4', 'EARLY', '3D', 'ISC', 'MK8931', 'AV133', 'AV133_Second', 'AV45_Florbetapir', 'AV45_A22-Centiloid', 'AV1451_Avid-Tau', 'ApoE', 'NAV4694', 'DIAN', 'DIAN-TU', 'FTD', '150_MCI','AMaranth','Misc_Compassionate', 'Misc_Other',  'Research_Donors'");
		
		System.out.println("          <UR>        : specifies the Austin UR of the subject");
		System.out.println("          <read only> : any character specifies to not write to the Austin FMP (but it still connects)");
		System.out.println("");
		System.out.println("       *** MR records are handled only for the AIBL project");
		System.out.println("");
	}

}

package taldevo.mbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import taldevo.commons.DateUtil;
import taldevo.commons.FMPAccess;
import taldevo.commons.SQLUtil;

/**
 * MBC wrapper for FileMaker DataBase access
 */
public class MBCFMP
{
  /**
   * Owns the connection. con_ is the same Connection, kept for direct use.
   */
  private FMPAccess      fmp_ = null;
  private Connection     con_ = null;


  /**
   * Constructor. The inputs required are passed via a file
   * with the format
   * 
   * <DBNAME>,<IP>,<User Name>,<EncodedPassword>
   * 
   * where the password is base64 encoded
   * 
   * @param resourceFile
   *          Contains configuration of the above form
   * @throws Throwable
   */
  public MBCFMP(String resourceFile) throws Throwable
  {
    fmp_ = new FMPAccess(resourceFile);
    con_ = fmp_.getConnection();
  }

  /**
   * Constructor.
   * 
   * @param dbName The name of the database to connect to
   * @param userName The user name
   * @param encodedPassword The base64 encoded password
   * @param ip The ip address
   * @throws Throwable
   */
  public MBCFMP(String dbName, String userName, String encodedPassword, String ip) throws Throwable
  {
    fmp_ = new FMPAccess(dbName, userName, encodedPassword, ip);
    con_ = fmp_.getConnection();
  }

  /**
   * Closing the connection also ends any statements and result sets obtained through this object.
   */
  public void closeConnection() throws Throwable
  {
    fmp_.closeConnection();
  }

  public Connection getConnection() 
  {
    return con_;
  }
  
  public FMPAccess getFMPAccess()
  {
    return fmp_;
  }

  /**
   * Query an id (as in Patients table) from AIBL number (as in Patients table)
   * 
   * @param aiblID
   *          The AIBL id
   * @return
   * @throws Throwable
   */
  public String idFromAIBLID(String aiblID)
      throws Throwable
  {
    // The column name holds a space, so it must be a double-quoted identifier: "AIBL Number"=?.
    String idStr = "\"" + "AIBL Number" + "\"" + "=?";
    String query = "SELECT IDENTIFIER FROM PATIENTS WHERE " + idStr;
    System.out.println("Query=" + query);
    PreparedStatement statement = con_.prepareStatement(query);
    statement.setString(1, aiblID);
    ResultSet rs = statement.executeQuery();
    if (rs == null)
      throw new Exception("Empty query result; could not find 'IDENTIFIER' for AIBL ID " + aiblID);
    // Both calls leave the cursor at the end. getSingleValue rewinds before reading, which is why
    // it still sees every row after this listing.
    SQLUtil.printColumnNames(rs);
    SQLUtil.listResultSet(rs, "IDENTIFIER");
    //
    String id = SQLUtil.getSingleValue(rs, "IDENTIFIER");
    rs.close();
    statement.close();
    // Null means no matching row or a null IDENTIFIER. Two or more matches throw inside
    // getSingleValue.
    if (id == null)
      throw new Exception("Could not find 'IDENTIFIER' for AIBL ID " + aiblID);
    //
    return id;
  }
  
  /**
   * Get primary identifier from Austin UR
   * 
   * @param austinUR The subject's image UR string
   * @return
   * @throws Throwable
   */
  public String idFromAustinUR(String austinUR)
  throws Throwable
  {
    // The UR goes in as a quoted literal with single quotes doubled, not as a parameter.
    String idStr = "AUSTINUR=" + "'" + SQLUtil.escapeQuotes(austinUR) + "'";
    Statement statement = con_.createStatement();
    String query = "SELECT " + "IDENTIFIER" + " FROM " + "PATIENTS" + " WHERE " + idStr;
    ResultSet rs = statement.executeQuery(query);
    if (rs == null)
      throw new Exception("Empty query result; could not find 'IDENTIFIER' for Austin UR " + austinUR);
    //
    String id = SQLUtil.getSingleValue(rs, "IDENTIFIER");
    rs.close();
    statement.close();
    if (id == null)
      throw new Exception("Could not find 'IDENTIFIER' for Austin UR " + austinUR);
    //
    return id;
  }

  /**
   * Get PET visits for a subject from the primary identifier
   * 
   * @param id
   *          The primary subject identifier as used by MBC data base
   * @param scanTypes
   *          MBC PET Scan types to search for.
   *          Set to null to get all
   * @param scanDate
   *          The date the scan was acquired. 
   *          If not null, restrict to this acquisition date only.
   * @return
   * @throws Throwable
   */
  public ResultSet getPETVisits(String id, String[] scanTypes, Date scanDate)
      throws Throwable
  {
    ResultSet rs = null;

    String query = "SELECT * FROM " + "VISITS" + " WHERE IDENTIFIER=?";
    if (scanTypes!=null)
    {
      // A non-null scanTypes must hold at least one element. An empty array throws
      // ArrayIndexOutOfBoundsException here.
      query += " AND " + "(Scan_Type=" + "'" + SQLUtil.escapeQuotes(scanTypes[0]) + "'";
      {
        int n = scanTypes.length;
        if (n > 1)
        {
          for (int i = 1; i < n; i++)
          {
            // Example: for {"PIB","AV45"} the text becomes " AND (Scan_Type='PIB'OR
            // Scan_Type='AV45')", with the closing quote directly before OR.
            query += "OR " + "Scan_Type=" + "'" + SQLUtil.escapeQuotes(scanTypes[i]) + "'";
          }
        }
      }
      // The parentheses keep the whole OR group under the IDENTIFIER condition.
      query += ")";
      }
    //
    if (scanDate!=null)
    {
      // Scan_Date is matched as dd/MM/yyyy text, e.g. '05/03/2010' for 5 March 2010. The time of
      // day plays no part.
      String date2 = DateUtil.formatDate(scanDate, 1);
      String dateStr = "Scan_Date=" + "'" +   date2 +   "'";
      query += " AND " + dateStr;
    }   

    // The only placeholder is the id. Scan types and date are already in the text.
    PreparedStatement statement = con_.prepareStatement(query);
    statement.setString(1, id);
    rs = statement.executeQuery();
    if (rs == null) throw new Exception("Failed to find any MBC visits for subject with primary identifier = '" + id + "'");
    return rs;
  }

  /**
   * Get MRI visits for a subject from the primary identifier
   * 
   * @param id
   * @return
   * @throws Throwable
   */
  public ResultSet getMRVisits(String id) throws Throwable
  {
    PreparedStatement statement = con_.prepareStatement("SELECT * FROM " + "MRIVISITS" 
         + " WHERE " + "IDENTIFIER" + "=?");
    statement.setString(1, id);
    ResultSet rs = null;
    rs = statement.executeQuery();
    if (rs == null) throw new Exception("Failed to find any visits for subject with primary identifier = '" + id + "'");
    return rs;
  }
  
  /**
   * Get PATIENTS results set
   * 
   * @param id
   * @return
   * @throws Throwable
   */
  public ResultSet getPatient(String id) throws Throwable
  {
    PreparedStatement statement = con_.prepareStatement("SELECT * FROM " + "PATIENTS" + " WHERE " + "IDENTIFIER" + "=?");
    statement.setString(1, id);
    ResultSet rs = null;
    rs = statement.executeQuery();
    if (rs == null) throw new Exception("Failed to find a PATIENTS table for subject with primary identifier = '" + id + "'");
    return rs;
  }
  
  /**
   * Print patient table details
   * 
   * @param rs
   * @throws Throwable
   */
  public static void printPatient(ResultSet rs, String project) 
  throws Throwable
  {
    // Only the first row is read. With no rows, first() returns false and the getString calls
    // throw.
    rs.first(); // only one result
    //
    String lastName = rs.getString("Surname");
    String firstName = rs.getString("First Name");  
    String dob = rs.getString("DOB");
    String id  = rs.getString("IDENTIFIER");
    
    // The optional IDs are printed only when not null. Labels containing spaces are passed as they
    // stand.
    String aiblID = rs.getString("AIBL Number");
    String whapAIBLID = rs.getString("WHAPAIBLID");
    String taurxID = rs.getString("TRx237015ID");
    String fluteID =rs.getString("FluteID");
    String thk5351ID =rs.getString("THK5351GE");
    String AV45ID =rs.getString("AV45ID");
    String AV1451ID =rs.getString("AV1451ID");
    String NAVID =rs.getString("NAVID");
    String AV133ID =rs.getString("AV133ID");
    String pibID = rs.getString("DummyPIBNumber");
    String sex = rs.getString("sex");
    
    System.out.println("      Name    = " + firstName + " " + lastName);
    System.out.println("      DOB     = " + dob);
    System.out.println("      Gender  = " + sex);
    System.out.println("      ID      = " + id);
    if (aiblID!=null)     System.out.println("      AIBL ID      = " + aiblID);
    if (whapAIBLID!=null) System.out.println("      WHAP-AIBL ID = " + whapAIBLID);
    if (taurxID!=null)    System.out.println("      TauRx ID     = " + taurxID);
    if (pibID!=null)      System.out.println("      PIB ID       = " + pibID);
    if (fluteID!=null)      System.out.println("      Flute  ID       = " + fluteID);
    if (thk5351ID!=null)      System.out.println("      thk5351 ID       = " + thk5351ID);
    if (AV45ID!=null)      System.out.println("      AV45 ID       = " + AV45ID); 
    if (AV1451ID!=null)      System.out.println("      AV1451 ID       = " + AV1451ID); 
    if (NAVID!=null)      System.out.println("      NAV ID       = " + NAVID);
    if (AV133ID!=null)      System.out.println("      AV133 ID       = " + AV133ID);
    
  }
  
  /**
   * Print visit table details
   * 
   * @param visits
   * @throws Throwable
   */
  public static void printVisits(ResultSet visits) 
  throws Throwable
  {
    System.out.println("   Visits");
    // This rewinds, so any earlier cursor position is lost. The cursor ends after the last row.
    visits.beforeFirst();
    while (visits.next()) 
    {
      printVisit (visits);
    }
  }
  
  /**
   * Print a visit
   * 
   * @param rs
   * @throws Throwable
   */
  private static void printVisit(ResultSet rs)
  throws Throwable
  {
    //
    String id = rs.getString("IDENTIFIER");  
    String scanType = rs.getString("Scan_Type");
    String date = rs.getString("Scan_Date"); 
    System.out.println("   ID/Type/Date=" + id + "/" + scanType + "/" + date);
    //
    String CTDoseLengthProductTotal = rs.getString("DLPmGycmCT2");
    String XRayModulationType = rs.getString("XRayModulationType");
    //
    String dlp =  rs.getString("DLPmGycmCT");
    String kVp = rs.getString("kVp");
    String XRayCurrent = rs.getString("ReferencemAs");
    //
    System.out.println("   Dose Parameters");
    System.out.println("      CTDoseLengthProductTotal = " + CTDoseLengthProductTotal);
    System.out.println("      XRayModulationType = " + XRayModulationType);
    System.out.println("      DLP = " + dlp);
    System.out.println("      kVp = " + kVp);
    System.out.println("      current = " + XRayCurrent);
  } 
  
  /**
   * Earliest scan date for a set of visits.
   * 
   * @param visits
   * @return
   * @throws Throwable
   */
  public static Date getDateFirstVisit (ResultSet visits) throws Throwable
  {
    Date date = null;
    // Each non-null Scan_Date must read as yyyy-MM-dd through getString; otherwise a
    // RuntimeException is thrown.
    visits.beforeFirst();
    int i = 0;
    while (visits.next()) 
    {
      // i is the 1-based row position, used only in the warning.
      i++;
      String sdate = visits.getString("Scan_Date"); 
      if (sdate!=null)
      {
        Date date2 = DateUtil.convertToDateFromPattern(sdate, "yyyy-MM-dd");
        if (date==null)
        {
          date = date2;
        } else {
          // Only a strictly earlier date replaces the current one, so ties keep the first row
          // found. No rows, or only null dates, return null.
          if (date2.compareTo(date) < 0) date = date2;
        }
      } else {
        System.out.println("   *** Warning: visit '" + i + "' has null Scan_Date");
      }
    }
    return date;
  }
  
  /**
   * Find a subject by the dob, gender, first name and surname
   * 
   * @param firstName
   *          The first name, case insensitive
   * @param lastName
   *          The surname, case insensitive
   * @param sex
   *          The gender, case insensitive
   * @param dob
   *          The date of birth
   * 
   */
  public String findPatient(String firstName, String lastName, String sex,
      Date dob) throws Throwable
  {
    // DOB is matched as dd/MM/yyyy text. Sex and both names are lower-cased on both sides, so
    // "Ann" matches "ANN".
    String dob2 = DateUtil.formatDate(dob, 1);
    String dobStr = "DOB=" + SQLUtil.makeString(dob2, false);
    String sexStr = "LOWER(sex)=" + SQLUtil.makeString(sex, true);
    String firstStr = "LOWER(\"FIRST NAME\")=" + SQLUtil.makeString(firstName, true);
    String lastStr = "LOWER(SURNAME)=" + SQLUtil.makeString(lastName, true);
    //
    Statement statement = con_.createStatement();
    ResultSet rs = null;
    String query = "SELECT IDENTIFIER FROM PATIENTS WHERE " + dobStr + " AND "
        + sexStr + " AND " + lastStr + " AND " + firstStr;
    // No match returns null and more than one match throws. Both depend on the result set allowing
    // beforeFirst.
    rs = statement.executeQuery(query);
    //
    String id = SQLUtil.getSingleValue(rs, "IDENTIFIER");
    rs.close();
    statement.close();
    return id;
  }
  
  /**
   * Create a new patient identifier. 
   * 
   * @param lastName
   *          The surname (case is preserved)
   * @param firstName
   *          The first name (case is preserved)
   * @param gender
   * @param dob
   *         The date of birth
   * @return The number of rows added
   * @throws Throwable
   */
  public int createPatient(String lastName, String firstName, String gender, 
                         Date dob) throws Throwable
  {
    // DOB is written as a DATE literal in yyyy-MM-dd, e.g. DATE '1962-08-25'. Names and sex keep
    // their case.
    String dob2 = DateUtil.formatDate(dob, 3);
    String dobStr = SQLUtil.makeString(dob2, false);
    String insertClause="INSERT INTO "+ "PATIENTS" + " (" + "Surname" + ", \"First Name\", " + "SEX" + ", " + "DOB";
    String valuesClause = "VALUES ('" + SQLUtil.escapeQuotes(lastName) +"', '" + SQLUtil.escapeQuotes(firstName) +"', '"
        + SQLUtil.escapeQuotes(gender) +"', " + "DATE"+ " " + dobStr;
    // The column list and the value list are built in parallel and closed together. A new column
    // needs an entry in both, in the same position.
    insertClause+=")";
    valuesClause+=")";
    String t=insertClause + " " + valuesClause;
    //
    Statement statement = con_.createStatement();
    int n = statement.executeUpdate(t);
    statement.close();
    return n;
  }

  /**
   * Overwrite scan time in either CTstarttime or ScanTime field
   *
   * @param id
   * @param date 
   *        The visit date
   * @param scanType
   *        The MBC scan type
   * @param scanTime
   *        The value to be written
   * @param isPET set true if scanType is PET (else CT)
   * @param verbose
   * @return
   * @throws Throwable
   */
  public int updateScanTime(String id, Date date, String scanType, String scanTime, 
                            Boolean isPET, Boolean verbose) throws Throwable
  {
    if (id==null) throw new Exception("The patient id cannot be null");
    if (date==null) throw new Exception("The Visit date cannot be null");
    //
    String scanTimeField;
    // isPET and verbose are Boolean. A null value throws NullPointerException when unboxed here.
    if (isPET)
    {
      scanTimeField = "ScanTime";
    } else {
      scanTimeField = "CTstarttime";
    }
    String updateClause = "UPDATE " + "VISITS";
    String setClause = " SET ";
    // scanTime must be text the database accepts as a TIME literal, e.g. '14:30:00'.
    setClause += scanTimeField + "=TIME " + "'" + SQLUtil.escapeQuotes(scanTime) + "'";
    //
    String whereClause = " WHERE " + "IDENTIFIER" + "=?" + " AND " + "Scan_Type" + "=" + "'" + SQLUtil.escapeQuotes(scanType) + "'";
    // Every VISITS row with this id, scan type and dd/MM/yyyy date is updated. The returned count
    // is 0 when none match.
    String date2 = DateUtil.formatDate(date, 1);
    String dateStr = "Scan_Date=" + "'" +   date2 +   "'";
    whereClause += " AND " + dateStr;
    //
    String t = updateClause + setClause + whereClause;
    if (verbose)
    {
      System.out.println("   MBCFMP:updateScanTime update clause :\n" + t);
    }
    PreparedStatement statement = con_.prepareStatement(t);
    statement.setString(1, id);
    int n = statement.executeUpdate();
    statement.close();
    return n;
  }
  
  /**
   * Overwrite DARIS_ID
   *
   * @param id
   * @param date 
   *        The visit date
   * @param scanType
   *        The MBC scan type
   * @param DaRISID
   * @param verbose
   * @return
   * @throws Throwable
   */
  public int updateDaRISID(String id, Date date, String scanType, 
                        String DaRISID, Boolean verbose) throws Throwable
  {
    if (id==null) throw new Exception("The patient id cannot be null");
    if (date==null) throw new Exception("The Visit date cannot be null");
    //
    String updateClause = "UPDATE " + "VISITS";
    String setClause = " SET ";
    // Rows are selected as in updateScanTime, by id, scan type and visit date.
    setClause += "DARIS_ID" + "=" + "'" + SQLUtil.escapeQuotes(DaRISID) + "'";
    //
    String whereClause = " WHERE " + "IDENTIFIER" + "=?" + " AND " + "Scan_Type" + "=" + "'" + SQLUtil.escapeQuotes(scanType) + "'";
    String date2 = DateUtil.formatDate(date, 1);
    String dateStr = "Scan_Date=" + "'" +   date2 +   "'";
    whereClause += " AND " + dateStr;
    //
    String t = updateClause + setClause + whereClause;
    if (verbose)
      System.out.println("      MBCFMP:updateDARISID update clause : \n" + t);
    //
    PreparedStatement statement = con_.prepareStatement(t);
    statement.setString(1, id);
    int n = statement.executeUpdate();
    statement.close();
    return n;
  }
  
  /**
   * Update the dose information
   *
   * @param id
   * @param date 
   *        The visit date
   * @param DLP2
   *        CTDoseLengthProductTotal
   * @param modulationType
   *        XRayModulationType
   * @param referenceDLP
   *        DLP
   * @param kVp
   *        kVp
   * @param current
   * @param verbose
   * @return
   * @throws Throwable
   */
  public int updateDose(String id, Date date, String DLP2, String modulationType,
                        String referenceDLP, String kVp, String current, 
                        Boolean verbose) throws Throwable
  {
    if (id==null) throw new Exception("The patient id cannot be null");
    if (date==null) throw new Exception("The Visit date cannot be null");
    //
    String updateClause = "UPDATE " + "VISITS";
    // All five values are required. The first null one throws before any SQL is run.
    String setClause = " SET ";
    //
    if (DLP2!=null)
    {
      setClause+="DLPmGycmCT2=?" + ", ";
    } else {
      throw new Exception("CTDoseLengthProductTotal is null");
    }
    //
    if (modulationType!=null)
    {
      // modulationType is inlined as an escaped literal, so it takes no placeholder. The other
      // four values and the id are bound below.
      setClause+=SQLUtil.addSetClauseFragment("XRayModulationType", modulationType, false) + ", ";
    } else {
      throw new Exception("XRayModulationType is null");
    }  
    //
    if (referenceDLP!=null)
    {
      setClause+="DLPmGycmCT=?" + ", ";
    } else {
      throw new Exception("DLP is null");
    }  
    //
    if (kVp!=null)
    {
      setClause+="kVp=?" + ", ";
    } else {
      throw new Exception("kVp is null");
    }  
    //
    if (current!=null)
    {
      setClause+="ReferencemAs=?";
    } else {
      throw new Exception("current is null");
    }  
    
    //
    String whereClause = " WHERE " + "IDENTIFIER" + "=?";
    String date2 = DateUtil.formatDate(date, 1);
    String dateStr = "Scan_Date=" + "'" +   date2 +   "'";
    whereClause += " AND " + dateStr;
    //
    String t = updateClause + setClause + whereClause;
    if (verbose)
      System.out.println("      MBCFMP:updateDose update clause : \n" + t);
    //
    PreparedStatement statement = con_.prepareStatement(t);
    // Indexes follow the order of the ? marks in the text: DLPmGycmCT2, DLPmGycmCT, kVp,
    // ReferencemAs, then IDENTIFIER. Adding or moving a placeholder shifts them. All values are
    // bound as strings.
    statement.setString(1, DLP2);
    statement.setString(2, referenceDLP);
    statement.setString(3, kVp);
    statement.setString(4, current);
    statement.setString(5, id);
    int n = statement.executeUpdate();
    statement.close();
    return n;
  }
}

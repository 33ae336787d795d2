package taldevo.commons;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLWarning;

/**
 * MBC wrapper for FileMaker DataBase access
 */
public class FMPAccess
{
  /**
   * Set only by open. A constructor that returns has a live connection here, because a failed open
   * throws out of the constructor.
   */
  private Connection     con_ = null;
  private String         DB_ = null;
  private String         user_ = null;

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
  public FMPAccess(String resourceFile) throws Throwable
  {
    open(resourceFile);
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
  public FMPAccess(String dbName, String userName, String encodedPassword, String ip) throws Throwable
  {
    open(dbName, userName, encodedPassword, ip);
  }

  public void closeConnection() throws Throwable
  {
    con_.close();
  }

  /**
   * Get hostname of calling machine
   * 
   * @return
   * @throws Throwable
   */
  public static String getHostName() throws Throwable
  {
    InetAddress addr = InetAddress.getLocalHost();
    return addr.getHostName();
  }

  /**
   * Get host IP address
   * 
   * @return
   * @throws Throwable
   */
  public static String getHostIP() throws Throwable
  {
    InetAddress addr = InetAddress.getLocalHost();
    return addr.getHostAddress();
  }

  public String getUserName()
  {
    return user_;
  }

  public String getDataBaseName()
  {
    return DB_;
  }

  public Connection getConnection()
  {
    return con_;
  }

  /**
   * Open a connection to MBC database
   * <p>
   * The file has the format
   * 
   * <DBNAME>,<IP>,<User Name>,<Password>
   *  
   * where the password is base64 encoded
   * 
   * @param path
   * @throws Throwable
   */
  @SuppressWarnings("resource")
  private void open(String path) throws Throwable
  {
    BufferedReader r = null;
    String line = null;
    try
    {
      // Only the first line is read. The reader is closed in finally even when reading fails. An
      // empty file leaves line null, and the split below then throws.
      r = new BufferedReader(new FileReader(path));
      line = r.readLine();
    } finally {
      if (r != null) r.close();
    }
    //
    String[] t = line.split(",");
    // split drops trailing empty fields, so "a,b,c," counts as 3 and is rejected. A comma inside
    // any field adds a field and is also rejected.
    if (t.length != 4) throw new Exception("Resource file must hold <DBNAME>,<IP>,<User Name>,<Password>");
    //
    String dbName = t[0].trim();
    String ip = t[1].trim();
    String userName = t[2].trim();
    String encodedPassword = t[3].trim();
    open (dbName, userName, encodedPassword, ip);
  }

  /**
   * Open the connection. The password is passed base64 encoded
   * and decoded here.
   * 
   * @param dbName The name of the database to connect to
   * @param userName The user name
   * @param encodedPassword The base64 encoded password
   * @param ip The ip address
   * @throws Throwable
   */
  private void open(String dbName, String userName, String encodedPassword, String ip) throws Throwable
  {
    System.out.println("   Accessing IP = '" + ip + "' and data base = '" + dbName + "' with user '" + userName + "'");
    
    DB_=dbName;
    user_=userName;
    
    // Loading the driver class lets DriverManager find a driver for the jdbc:filemaker URL below.
    // Without it, getConnection fails.
    Driver driver = (Driver) Class.forName("com.zendalix.jdbc.Driver")
        .newInstance();

    String password = Base64Coder.decodeString(encodedPassword);

    String url = "jdbc:filemaker://" + ip + "/" + dbName;
    con_ = DriverManager.getConnection(url, userName, password);

    SQLWarning warning = null;
    // Warnings are only printed. An error while reading them is printed too, and the open
    // connection is kept.
    try
    {
      warning = con_.getWarnings();
      while (warning != null)
      {
        System.out.println("Warning: " + warning);
        warning = warning.getNextWarning();
      }
    } catch (Exception e)
    {
      System.out.println(e);
    }
  }
}

/*
 * Turns serverName, an optional portNumber and databaseName into a driver URL, and opens each
 * connection through DriverManager with either the stored or the passed credentials. getReference
 * writes the same properties into the Reference that the subclass's createReference supplies, so a
 * JNDI object factory can rebuild the DataSource. A portNumber of 0 is left out of both the URL
 * and the Reference. The log writer and login timeout are only held; the connection code here does
 * not read them.
 */
package com.zendalix.jdbc2.optional;

import com.zendalix.jdbc.Driver;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

/**
 * A non-pooling DataSource that connects through the Driver's URL
 * jdbc:filemaker://serverName[:portNumber]/databaseName.
 */
public abstract class SimpleDataSource implements DataSource, Referenceable, Serializable
{
  private String serverName = "localhost";
  /**
   * 0 means no port. Server "db", port 5000 and database "sales" give URL_PREFIX +
   * "db:5000/sales", while port 0 gives URL_PREFIX + "db/sales".
   */
  private int portNumber = 0;
  private String databaseName;
  private String user;
  private String password;
  /**
   * Transient, so a deserialized DataSource has no log writer until one is set again.
   */
  private transient PrintWriter logWriter;
  private int loginTimeout = 0;

  /**
   * The Reference that getReference fills in with this DataSource's properties.
   */
  protected abstract Reference createReference();

  public abstract String getDescription();

  public Connection getConnection() throws SQLException
  {
    return getConnection(user, password);
  }

  public Connection getConnection(String user, String password) throws SQLException
  {
    // The trace shows the user name but writes the literal word password instead of its value.
    if (Driver.logInfo) Driver.info("Connection con = ds.getConnection(\"" + user + "\", password);");
    // Every call opens a new connection; nothing here pools or keeps it.
    return DriverManager.getConnection(getUrl(), user, password);
  }

  public String getUrl()
  {
    return Driver.URL_PREFIX + serverName + (portNumber == 0 ? "" : ":" + portNumber) + "/" + databaseName;
  }

  public Reference getReference() throws NamingException
  {
    Reference ref = createReference();
    ref.add(new StringRefAddr("serverName", serverName));
    // Left out when 0, which J3ObjectFactory reads back as the default 0.
    if (portNumber != 0)
      ref.add(new StringRefAddr("portNumber", Integer.toString(portNumber)));
    ref.add(new StringRefAddr("databaseName", databaseName));
    // A null user or password adds no entry, and the factory then restores it as null.
    if (user != null)
      ref.add(new StringRefAddr("user", user));
    if (password != null)
      ref.add(new StringRefAddr("password", password));
    return ref;
  }

  public String getServerName() {return serverName;}
  public void setServerName(String serverName) {this.serverName = serverName;}
  public int getPortNumber() {return portNumber;}
  public void setPortNumber(int portNumber) {this.portNumber = portNumber;}
  public String getDatabaseName() {return databaseName;}
  public void setDatabaseName(String databaseName) {this.databaseName = databaseName;}
  public String getUser() {return user;}
  public void setUser(String user) {this.user = user;}
  public String getPassword() {return password;}
  public void setPassword(String password) {this.password = password;}

  public PrintWriter getLogWriter() throws SQLException {return logWriter;}
  public void setLogWriter(PrintWriter out) throws SQLException {logWriter = out;}
  public int getLoginTimeout() throws SQLException {return loginTimeout;}
  public void setLoginTimeout(int seconds) throws SQLException {loginTimeout = seconds;}

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException
  {
    return false;
  }

  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    throw Driver.notImplemented();
  }
}

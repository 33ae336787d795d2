/*
 * Copies the string addresses of a matching Reference back onto the setters of a new
 * J3SimpleDataSource, the reverse of SimpleDataSource.getReference.
 */
package com.zendalix.jdbc3;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/*
 * Rebuilds a J3SimpleDataSource from the Reference that its getReference gives
 */
public class J3ObjectFactory implements ObjectFactory
{
  public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception
  {
    // Returns null for any other object or class name, which tells JNDI that this factory does not
    // handle it.
    if (!(obj instanceof Reference) || !J3SimpleDataSource.class.getName().equals(((Reference)obj).getClassName()))
      return null;
    Reference ref = (Reference)obj;
    J3SimpleDataSource ds = new J3SimpleDataSource();
    ds.setServerName(getProperty(ref, "serverName"));
    String port = getProperty(ref, "portNumber");
    // A missing portNumber keeps the default 0; a non-numeric one throws NumberFormatException to
    // the caller.
    if (port != null)
      ds.setPortNumber(Integer.parseInt(port));
    ds.setDatabaseName(getProperty(ref, "databaseName"));
    ds.setUser(getProperty(ref, "user"));
    ds.setPassword(getProperty(ref, "password"));
    return ds;
  }

  private static String getProperty(Reference ref, String name)
  {
    RefAddr addr = ref.get(name);
    return (addr == null) ? null : (String)addr.getContent();
  }
}

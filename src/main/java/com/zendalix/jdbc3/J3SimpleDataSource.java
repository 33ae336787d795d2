/*
 * Non-pooling data source whose JNDI reference names J3ObjectFactory as its factory and whose
 * description carries the driver version.
 */
package com.zendalix.jdbc3;

import com.zendalix.jdbc.Driver;
import com.zendalix.jdbc2.optional.SimpleDataSource;

import javax.naming.Reference;

public class J3SimpleDataSource extends SimpleDataSource
{

  public J3SimpleDataSource()
  {
  }

  protected Reference createReference()
  {
    // The null third argument gives the reference no factory location.
    return new Reference(getClass().getName(), J3ObjectFactory.class.getName(), null);
  }

  public String getDescription()
  {
    return "JDBC3 Non-Pooling DataSource from " + Driver.getVersion();
  }
}

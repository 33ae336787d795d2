/*
 * Extends the JDBC 2 result set with the later result set methods, nearly all of which reject the
 * call by throwing the driver's not-implemented exception. Both constructors hand their arguments
 * straight to the parent, so row storage, navigation and the ordinary getters come from there.
 * Nothing here reads or changes the rows. The thrown exception is therefore the only effect of
 * every URL, update, RowId, national-character, XML, holdability and isClosed call, and
 * isWrapperFor is the sole non-constructor method that returns normally.
 */
package com.zendalix.jdbc3;

import com.zendalix.jdbc.BaseStatement;
import com.zendalix.jdbc.Driver;
import com.zendalix.jdbc.Field;
import com.zendalix.jdbc2.CommonJ2ResultSet;

import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.util.Vector;

/**
 * Abstract, so instances come from a concrete subclass; none of the methods here keep state of
 * their own.
 */
public abstract class CommonJ3ResultSet extends CommonJ2ResultSet {
   public CommonJ3ResultSet(BaseStatement statement, Field[] fields, Vector rows, int resultType, int resultConcurrency, int resultFetchDirection, int resultFetchSize, int resultHoldability) throws SQLException {
      // Forwards the statement, column fields, rows, type, concurrency, fetch direction and fetch
      // size to the parent constructor, which may throw SQLException.
      super(statement, fields, rows, resultType, resultConcurrency, resultFetchDirection, resultFetchSize);
   }

   /**
    * Builds a result over a row vector already in memory, carrying a status message, update count,
    * inserted row's OID and binary cursor flag.
    */
   public CommonJ3ResultSet(BaseStatement statement, int commandID, Field[] fields, Vector rows, String status, int updateCount, long insertOID, boolean binaryCursor) {
      // Unlike the other constructor, this one declares no SQLException, which the language allows
      // only because the parent overload it calls throws no checked exception.
      super(statement, commandID, fields, rows, status, updateCount, insertOID, binaryCursor);
   }

   @Override
   public URL getURL(int columnIndex) throws SQLException {
      throw Driver.notImplemented();
   }

   @Override
   public URL getURL(String columnLabel) throws SQLException {
      throw Driver.notImplemented();
   }

   /**
    * No column index or label is checked before throwing, so an out-of-range column reports
    * not-implemented rather than a range error; the same holds for every update method below.
    */
   public void updateRef(int columnIndex, Ref ref) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateRef(String columnLabel, Ref ref) throws SQLException {
      throw Driver.notImplemented();
   }

   /**
    * Blob, Clob and Array updates, by index or by label, behave the same way.
    */
   public void updateBlob(int columnIndex, Blob blob) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateBlob(String columnLabel, Blob blob) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateClob(int columnIndex, Clob clob) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateClob(String columnLabel, Clob clob) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateArray(int columnIndex, Array array) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateArray(String columnLabel, Array array) throws SQLException {
      throw Driver.notImplemented();
   }

   /**
    * Row ids are unavailable both here and in the metadata, whose getRowIdLifetime reports
    * ROWID_UNSUPPORTED.
    */
   public RowId getRowId(int columnIndex) throws SQLException {
      throw Driver.notImplemented();
   }

   public RowId getRowId(String columnLabel) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateRowId(int columnIndex, RowId id) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateRowId(String columnLabel, RowId id) throws SQLException {
      throw Driver.notImplemented();
   }

   /**
    * Throws instead of returning a holdability, so the metadata's getResultSetHoldability, which
    * returns a constant, is the only place a value can be read.
    */
   public int getHoldability() throws SQLException {
      throw Driver.notImplemented();
   }

   /**
    * Throws whether the result set is open or closed, so a caller cannot use it to test state
    * before reading.
    */
   public boolean isClosed() throws SQLException {
      throw Driver.notImplemented();
   }

   /**
    * All national-character setters and getters, including getNString and getNCharacterStream,
    * throw, so callers must use the ordinary string and character stream methods instead.
    */
   public void updateNString(int columnIndex, String value) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateNString(String columnLabel, String value) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateNClob(int columnIndex, NClob clob) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateNClob(String columnLabel, NClob clob) throws SQLException {
      throw Driver.notImplemented();
   }

   public NClob getNClob(int columnIndex) throws SQLException {
      throw Driver.notImplemented();
   }

   public NClob getNClob(String columnLabel) throws SQLException {
      throw Driver.notImplemented();
   }

   /**
    * SQLXML reads and writes are rejected in the same way for both index and label.
    */
   public SQLXML getSQLXML(int columnIndex) throws SQLException {
      throw Driver.notImplemented();
   }

   public SQLXML getSQLXML(String columnLabel) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateSQLXML(int columnIndex, SQLXML xml) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateSQLXML(String columnLabel, SQLXML xml) throws SQLException {
      throw Driver.notImplemented();
   }

   public String getNString(int columnIndex) throws SQLException {
      throw Driver.notImplemented();
   }

   public String getNString(String columnLabel) throws SQLException {
      throw Driver.notImplemented();
   }

   public Reader getNCharacterStream(int columnIndex) throws SQLException {
      throw Driver.notImplemented();
   }

   public Reader getNCharacterStream(String columnLabel) throws SQLException {
      throw Driver.notImplemented();
   }

   /**
    * This and the following overloads take the stream length as a long. None of them reads from
    * the reader or stream, so the supplied object is left unconsumed and unclosed for the caller
    * to handle.
    */
   public void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateAsciiStream(int columnIndex, InputStream stream, long length) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateBinaryStream(int columnIndex, InputStream stream, long length) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateAsciiStream(String columnLabel, InputStream stream, long length) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateBinaryStream(String columnLabel, InputStream stream, long length) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
      throw Driver.notImplemented();
   }

   /**
    * Blob and Clob updates from a stream or reader with a length throw like the object-valued
    * forms above.
    */
   public void updateBlob(int columnIndex, InputStream stream, long length) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateBlob(String columnLabel, InputStream stream, long length) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
      throw Driver.notImplemented();
   }

   /**
    * The overloads without a length follow, again without touching the supplied reader or stream.
    */
   public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateAsciiStream(int columnIndex, InputStream stream) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateBinaryStream(int columnIndex, InputStream stream) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateCharacterStream(int columnIndex, Reader reader) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateAsciiStream(String columnLabel, InputStream stream) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateBinaryStream(String columnLabel, InputStream stream) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
      throw Driver.notImplemented();
   }

   /**
    * Blob, Clob and NClob updates without a length close out the list and fail in the same way.
    */
   public void updateBlob(int columnIndex, InputStream stream) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateBlob(String columnLabel, InputStream stream) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateClob(int columnIndex, Reader reader) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateClob(String columnLabel, Reader reader) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateNClob(int columnIndex, Reader reader) throws SQLException {
      throw Driver.notImplemented();
   }

   public void updateNClob(String columnLabel, Reader reader) throws SQLException {
      throw Driver.notImplemented();
   }

   /**
    * Returns false for any interface, including this class's own, and unwrap throws, matching the
    * metadata class.
    */
   public boolean isWrapperFor(Class<?> iface) throws SQLException {
      return false;
   }

   public <T> T unwrap(Class<T> iface) throws SQLException {
      throw Driver.notImplemented();
   }
}

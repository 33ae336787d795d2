/*
 * Runs each driver job end to end through DriverManager or J3SimpleDataSource against a
 * StandInListener. The @BeforeAll method starts that listener over a temporary directory holding
 * test.sql, and the @AfterAll method closes it. Tests that need other listener behaviour start
 * their own listener in try-with-resources. Tables ITEMS and BIG are shared, so several tests
 * first delete from ITEMS. The logging test restores the global log settings it changes.
 */
package com.zendalix.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import com.zendalix.jdbc3.J3ObjectFactory;
import com.zendalix.jdbc3.J3SimpleDataSource;
import com.zendalix.largeobject.BlobOutputStream;
import com.zendalix.largeobject.LargeObject;
import com.zendalix.util.FMblob;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.SequenceInputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.*;
import java.util.Arrays;
import java.util.Properties;

import javax.naming.Reference;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the driver, from DriverManager or the DataSource, against the stand-in listener. */
class DriverJobsTest
{
	/**
	 * Static so that the one directory is filled before the static start() method runs and is
	 * shared by every test.
	 */
	@TempDir
	static Path data;
	static StandInListener listener;

	@BeforeAll
	static void start() throws Exception
	{
		// Written before the listener starts. ITEMS has the nine columns that the column counts
		// below expect, and BIG holds the large-value test's text, binary and trailing column.
		Files.writeString(data.resolve("test.sql"),
			"CREATE TABLE ITEMS (ID INT AUTO_INCREMENT PRIMARY KEY, NAME VARCHAR(100), PRICE DECIMAL(10,2), QTY BIGINT,"
			+ " BORN DATE, AT_TIME TIME, STAMP TIMESTAMP, FLAG BOOLEAN, DATA VARBINARY(2000000));\n"
			+ "CREATE TABLE BIG (T CLOB, B BLOB, AFTER_COL VARCHAR(10));\n");
		// Port 0 and the later getPort calls mean no port is fixed. Connections send the "pw"
		// given here. Other tests change the last argument: 10 is refused as needing a newer
		// listener, and 9 reports no generated-key support.
		listener = StandInListener.start(0, data.toString(), "pw", 11);
	}

	@AfterAll
	static void stop()
	{
		listener.close();
	}

	static String url(StandInListener l, String db)
	{
		return "jdbc:filemaker://127.0.0.1:" + l.getPort() + "/" + db;
	}

	static Connection connect() throws SQLException
	{
		return DriverManager.getConnection(url(listener, "test"), "user", "pw");
	}

	/**
	 * Fills only ID, NAME and PRICE, so every other column of such a row is null, which the
	 * scrolling test reads back. Exactly one row must be inserted.
	 */
	static void insert(Connection con, int id, String name, double price) throws SQLException
	{
		PreparedStatement ps = con.prepareStatement("INSERT INTO ITEMS (ID, NAME, PRICE) VALUES (?, ?, ?)");
		ps.setInt(1, id);
		ps.setString(2, name);
		ps.setDouble(3, price);
		assertEquals(1, ps.executeUpdate());
		ps.close();
	}

	/**
	 * Fails the test unless e throws an SQLException, and returns that exception's message for the
	 * caller to check.
	 */
	static String message(Executable e)
	{
		return assertThrows(SQLException.class, e::run).getMessage();
	}

	interface Executable
	{
		void run() throws Exception;
	}

	@Test
	void connectsLogsInAndRefuses() throws Exception
	{
		Connection con = connect();
		DatabaseMetaData md = con.getMetaData();
		String version = md.getDatabaseProductVersion();
		assertTrue(version.length() > 0);
		String[] parts = version.split("\\.");
		// The version's first dot-separated part, stripped to its first run of digits, must equal
		// the major version. For example, "v12.3" gives "v12" and then 12, and "3" gives the minor
		// version 3.
		assertEquals(Integer.parseInt(parts[0].replaceAll("\\D*(\\d+).*", "$1")), md.getDatabaseMajorVersion());
		assertEquals(Integer.parseInt(parts[1].replaceAll("\\D*(\\d+).*", "$1")), md.getDatabaseMinorVersion());
		con.close();
		assertTrue(con.isClosed());
		// Either creating the statement or running it may throw; the message must say the
		// connection is closed.
		assertTrue(message(() -> con.createStatement().executeQuery("SELECT 1")).contains("Connection is closed"));

		// ServerName and ServerDataSource take the place of the URL's host and database
		Properties info = new Properties();
		info.setProperty("user", "user");
		info.setProperty("password", "pw");
		info.setProperty("ServerName", "127.0.0.1");
		info.setProperty("ServerDataSource", "test");
		// The URL's host never resolves and its database is not used, so this connects only
		// because the properties replace them.
		DriverManager.getConnection("jdbc:filemaker://unknown.invalid:" + listener.getPort() + "/other", info).close();

		ServerSocket free = new ServerSocket(0);
		int closedPort = free.getLocalPort();
		free.close();
		// With an empty user, the error is about the user ID rather than the closed port, so the
		// user check comes before any connection attempt.
		assertTrue(message(() -> DriverManager.getConnection("jdbc:filemaker://127.0.0.1:" + closedPort + "/test", "", "pw"))
			.contains("User ID must be specified"));
		assertTrue(message(() -> DriverManager.getConnection("jdbc:filemaker://127.0.0.1:" + closedPort + "/test", "user", "pw"))
			.contains("Connection refused"));
		String refused = message(() -> DriverManager.getConnection(url(listener, "nosuchdb"), "user", "pw"));
		assertTrue(refused.contains("nosuchdb"), refused);
		assertTrue(message(() -> DriverManager.getConnection(url(listener, "test"), "user", "wrong")).contains("Wrong password"));
		try (StandInListener old = StandInListener.start(0, data.toString(), null, 10))
		{
			assertTrue(message(() -> DriverManager.getConnection(url(old, "test"), "user", "pw"))
				.contains("Driver requires a more recent version of xDBC listener"));
		}
		// a listener that goes away ends the next request with a connection failure
		try (StandInListener gone = StandInListener.start(0, data.toString(), null, 11))
		{
			// The first update succeeds, so the 08S01 state asserted below comes from the closed
			// listener and not from the statement.
			PreparedStatement ps = DriverManager.getConnection(url(gone, "test"), "user", "pw").prepareStatement("DELETE FROM BIG");
			ps.executeUpdate();
			gone.close();
			assertEquals("08S01", assertThrows(SQLException.class, ps::executeUpdate).getSQLState());
		}
	}

	@Test
	void statementRunsQueriesUpdatesAndReportsErrors() throws Exception
	{
		try (Connection con = connect())
		{
			Statement s = con.createStatement();
			s.executeUpdate("CREATE TABLE S1 (A INT, B VARCHAR(10))");
			insertS1(con, 1, "one");
			insertS1(con, 2, "two");
			assertEquals(2, s.executeUpdate("UPDATE S1 SET B = UPPER(B)"));
			ResultSet rs = s.executeQuery("SELECT B FROM S1 ORDER BY A");
			assertTrue(rs.next());
			assertEquals("ONE", rs.getString(1));

			assertTrue(s.execute("SELECT A FROM S1"));
			assertNotNull(s.getResultSet());
			// While the current result is a ResultSet, the update count is -1. After
			// getMoreResults returns false it stays -1, which marks the end of results.
			assertEquals(-1, s.getUpdateCount());
			assertFalse(s.getMoreResults());
			assertEquals(-1, s.getUpdateCount());
			// A DELETE gives false, no ResultSet and the row count, here 1 for the row with A = 1.
			assertFalse(s.execute("DELETE FROM S1 WHERE A = 1"));
			assertNull(s.getResultSet());
			assertEquals(1, s.getUpdateCount());

			assertThrows(SQLException.class, () -> s.executeQuery("UPDATE S1 SET A = A"));
			assertThrows(SQLException.class, () -> s.executeUpdate("SELECT A FROM S1"));
			assertTrue(message(() -> s.executeQuery("SELECT * FROM NO_SUCH_TABLE")).contains("NO_SUCH_TABLE"));
			// the connection is still in step after the error
			assertTrue(s.executeQuery("SELECT A FROM S1").next());
		}
	}

	static void insertS1(Connection con, int a, String b) throws SQLException
	{
		PreparedStatement ps = con.prepareStatement("INSERT INTO S1 VALUES (?, ?)");
		ps.setInt(1, a);
		ps.setString(2, b);
		ps.executeUpdate();
	}

	@Test
	void resultSetScrollsAndReadsEveryType() throws Exception
	{
		try (Connection con = connect())
		{
			con.createStatement().executeUpdate("DELETE FROM ITEMS");
			// Row 1 sets all nine columns. Rows 2 and 3 come from insert and leave every column
			// after PRICE null.
			PreparedStatement ps = con.prepareStatement("INSERT INTO ITEMS (ID, NAME, PRICE, QTY, BORN, AT_TIME, STAMP, FLAG, DATA) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
			ps.setInt(1, 1);
			ps.setString(2, "alpha");
			ps.setBigDecimal(3, new BigDecimal("12.50"));
			ps.setLong(4, 9000000000L);
			ps.setDate(5, Date.valueOf("1931-08-28"));
			ps.setTime(6, Time.valueOf("10:11:12"));
			ps.setTimestamp(7, Timestamp.valueOf("2020-01-02 03:04:05.5"));
			ps.setBoolean(8, true);
			ps.setBytes(9, new byte[] { 1, 2, (byte) 255 });
			ps.executeUpdate();
			insert(con, 2, "beta", 2);
			insert(con, 3, "gamma", 3);

			ResultSet rs = con.createStatement().executeQuery("SELECT * FROM ITEMS ORDER BY ID");
			// With three rows, last lands on row 3.
			assertTrue(rs.last());
			assertEquals(3, rs.getRow());
			assertTrue(rs.first());
			// Labels are matched regardless of case: "name", "QTY" and "Price" all find their
			// columns.
			assertEquals("alpha", rs.getString("name"));
			assertEquals(1, rs.getInt(1));
			assertEquals(9000000000L, rs.getLong("QTY"));
			assertEquals(12.5, rs.getDouble("Price"));
			assertEquals(0, new BigDecimal("12.50").compareTo(rs.getBigDecimal("PRICE")));
			assertTrue(rs.getBoolean("FLAG"));
			assertEquals(Date.valueOf("1931-08-28"), rs.getDate("BORN"));
			assertEquals(Time.valueOf("10:11:12"), rs.getTime("AT_TIME"));
			assertEquals(Timestamp.valueOf("2020-01-02 03:04:05.5"), rs.getTimestamp("STAMP"));
			assertArrayEquals(new byte[] { 1, 2, (byte) 255 }, rs.getBytes("DATA"));
			assertArrayEquals(new byte[] { 1, 2, (byte) 255 }, rs.getBinaryStream("DATA").readAllBytes());
			assertEquals(Date.valueOf("1931-08-28"), rs.getObject("BORN"));
			assertEquals("alpha", rs.getObject(2));

			// Row 2 came from insert, so BORN and QTY are null. getDate gives null, getInt gives
			// 0, and wasNull tells these apart from real values.
			assertTrue(rs.absolute(2));
			assertNull(rs.getDate("BORN"));
			assertTrue(rs.wasNull());
			assertEquals(0, rs.getInt("QTY"));
			assertTrue(rs.wasNull());
			assertEquals("beta", rs.getString(2));
			assertFalse(rs.wasNull());
			assertTrue(rs.relative(1));
			assertEquals("gamma", rs.getString(2));
			assertTrue(rs.previous());
			assertEquals(2, rs.getRow());
			// A negative position counts from the end, so -3 of three rows is row 1.
			assertTrue(rs.absolute(-3));
			assertEquals(1, rs.getRow());
			rs.afterLast();
			assertTrue(rs.isAfterLast());
			assertTrue(rs.previous());
			assertTrue(rs.isLast());
			rs.beforeFirst();
			assertTrue(rs.isBeforeFirst());
			assertFalse(rs.previous());
			int n = 0;
			while (rs.next()) n++;
			assertEquals(3, n);
			assertFalse(rs.absolute(4));
			assertTrue(message(() -> rs.getString("NOPE")).contains("Column name not found"));

			ResultSetMetaData md = rs.getMetaData();
			assertEquals(9, md.getColumnCount());
			assertEquals("NAME", md.getColumnName(2));
			assertEquals(Types.VARCHAR, md.getColumnType(2));
			// PRICE is declared DECIMAL and comes back as DOUBLE; DATA is declared VARBINARY and
			// comes back as LONGVARBINARY. CommonJ2ResultSetMetaData maps these codes to Double
			// and byte[].
			assertEquals(Types.DOUBLE, md.getColumnType(3));
			assertEquals(Types.DATE, md.getColumnType(5));
			assertEquals(Types.LONGVARBINARY, md.getColumnType(9));

			rs.close();
			// Closing the result set leaves the connection usable, as the next query shows.
			assertTrue(message(() -> rs.next()).contains("Cursor has been closed"));
			assertTrue(con.createStatement().executeQuery("SELECT COUNT(*) FROM ITEMS").next());

			// a Calendar gives the zone that the value is stored in
			java.util.Calendar cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT+05:45"));
			PreparedStatement up = con.prepareStatement("UPDATE ITEMS SET STAMP = ? WHERE ID = ?");
			// The string's +05:45 offset matches the Calendar's zone, so the stored wall-clock
			// fields are the ones written in the string. Reading back without a Calendar must give
			// the same fields, microseconds included.
			up.setTimestamp(1, Timestamp.from(java.time.OffsetDateTime.parse("2020-01-02T03:04:05.123456+05:45").toInstant()), cal);
			up.setInt(2, 2);
			up.executeUpdate();
			ResultSet back = con.createStatement().executeQuery("SELECT STAMP FROM ITEMS ORDER BY ID");
			assertTrue(back.absolute(2));
			assertEquals(Timestamp.valueOf("2020-01-02 03:04:05.123456"), back.getTimestamp(1));
		}
	}

	@Test
	void preparedStatementBindsAndRunsAgain() throws Exception
	{
		preparedStatementJob(listener);
		// The same job must pass against a listener started with 9 as its last argument.
		try (StandInListener nine = StandInListener.start(0, data.toString(), null, 9))
		{
			preparedStatementJob(nine);
		}
	}

	static void preparedStatementJob(StandInListener l) throws Exception
	{
		try (Connection con = DriverManager.getConnection(url(l, "test"), "user", "pw"))
		{
			con.createStatement().executeUpdate("DELETE FROM ITEMS");
			// The quoted '?' is a literal, so there are four parameters: ID, PRICE, QTY and DATA.
			// NAME stores a question mark.
			PreparedStatement ps = con.prepareStatement("INSERT INTO ITEMS (ID, NAME, PRICE, QTY, DATA) VALUES (?, '?', ?, ?, ?)");
			assertEquals(4, ps.getParameterMetaData().getParameterCount());
			ps.setInt(1, 1);
			ps.setObject(2, new BigDecimal("1.25"));
			ps.setNull(3, Types.BIGINT);
			// i * 7 cast to byte gives a repeating pattern, so any shifted or lost chunk changes
			// the bytes compared later.
			byte[] big = new byte[1300000];
			for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 7);
			ps.setBinaryStream(4, new ByteArrayInputStream(big), big.length);
			assertEquals(1, ps.executeUpdate());
			ps.clearParameters();
			assertThrows(SQLException.class, ps::executeUpdate);
			ps.setInt(1, 2);
			ps.setObject(2, 2.5);
			ps.setLong(3, 7);
			ps.setBytes(4, new byte[] { 9 });
			assertEquals(1, ps.executeUpdate());
			// a stream that fails on its way sends nothing and says why
			ps.setInt(1, 3);
			// The sequence yields all of big and then throws. The length -1 gives no length, and
			// the message must end with the stream's own text.
			ps.setBinaryStream(4, new SequenceInputStream(new ByteArrayInputStream(big), new InputStream()
			{
				public int read() throws IOException { throw new IOException("stream broke"); }
			}), -1);
			assertTrue(message(ps::executeUpdate).endsWith("stream broke"));
			ps.close();

			PreparedStatement q = con.prepareStatement("SELECT NAME, PRICE, QTY, DATA FROM ITEMS WHERE ID = ?");
			q.setInt(1, 1);
			ResultSet rs = q.executeQuery();
			assertTrue(rs.next());
			assertEquals("?", rs.getString(1));
			assertEquals(1.25, rs.getDouble(2));
			assertNull(rs.getObject(3));
			assertArrayEquals(big, rs.getBytes(4));
			q.setInt(1, 2);
			rs = q.executeQuery();
			assertTrue(rs.next());
			assertEquals(7, rs.getInt(3));
			assertArrayEquals(new byte[] { 9 }, rs.getBytes(4));
			assertFalse(rs.next());
			q.setInt(1, 3);
			// No row 3 exists, which shows that the insert with the broken stream changed nothing.
			assertFalse(q.executeQuery().next());
			q.close();
		}
	}

	@Test
	void batchesRunAndStopAtAFailingEntry() throws Exception
	{
		try (Connection con = connect())
		{
			Statement s = con.createStatement();
			s.executeUpdate("CREATE TABLE B1 (A INT PRIMARY KEY)");
			s.addBatch("INSERT INTO B1 SELECT 1");
			s.addBatch("INSERT INTO B1 SELECT X FROM SYSTEM_RANGE(2, 3)");
			// The first entry inserts one row and the second inserts two (2 and 3), so the counts
			// are 1 and 2.
			assertArrayEquals(new int[] { 1, 2 }, s.executeBatch());
			PreparedStatement ps = con.prepareStatement("INSERT INTO B1 VALUES (?)");
			ps.setInt(1, 4);
			ps.addBatch();
			ps.setInt(1, 4);
			ps.addBatch();
			// Both entries insert key 4. The first succeeds, and the second breaks the primary
			// key.
			SQLException e = assertThrows(SQLException.class, ps::executeBatch);
			assertTrue(e.getMessage().contains("Batch entry stopped."));
			assertNotNull(e.getNextException());
			// Only the entries before the failing one have counts, so the array holds just the
			// first entry's 1.
			assertArrayEquals(new int[] { 1 }, assertInstanceOf(BatchUpdateException.class, e).getUpdateCounts());
			ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM B1");
			rs.next();
			// Rows 1 to 3 from the first batch, plus one row with key 4.
			assertEquals(4, rs.getInt(1));
			// after a failing batch the statement runs with its own parameter again
			ps.setInt(1, 1);
			ps.addBatch();
			ps.setInt(1, 5);
			// The batched 1 is already in the table, so the batch fails. The update then uses the
			// bound 5, which is new, and inserts one row.
			assertThrows(SQLException.class, ps::executeBatch);
			assertEquals(1, ps.executeUpdate());
		}
	}

	@Test
	void transactionsCommitAndRollBack() throws Exception
	{
		try (Connection con = connect())
		{
			con.createStatement().executeUpdate("CREATE TABLE T1 (A INT)");
			con.setAutoCommit(false);
			assertFalse(con.getAutoCommit());
			PreparedStatement ps = con.prepareStatement("INSERT INTO T1 VALUES (?)");
			ps.setInt(1, 1);
			ps.executeUpdate();
			// With auto-commit off, the rollback removes the row with 1 and the commit keeps the
			// row with 2, so only 2 is read back.
			con.rollback();
			ps.setInt(1, 2);
			ps.executeUpdate();
			con.commit();
			con.setAutoCommit(true);
			ResultSet rs = con.createStatement().executeQuery("SELECT A FROM T1");
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
			assertFalse(rs.next());
		}
	}

	@Test
	void databaseMetaDataComesFromTheListener() throws Exception
	{
		try (Connection con = connect())
		{
			DatabaseMetaData md = con.getMetaData();
			ResultSet rs = md.getTables(null, null, "ITEMS", null);
			assertTrue(rs.next());
			assertEquals("ITEMS", rs.getString("TABLE_NAME"));
			rs = md.getColumns(null, null, "ITEMS", null);
			int columns = 0;
			while (rs.next()) columns++;
			assertEquals(9, columns);
			rs = md.getColumns(null, null, "ITEMS", "PRICE");
			assertTrue(rs.next());
			assertEquals("PRICE", rs.getString("COLUMN_NAME"));
			rs = md.getPrimaryKeys(null, null, "ITEMS");
			assertTrue(rs.next());
			assertEquals("ID", rs.getString("COLUMN_NAME"));
			// ID is the only primary key column, so its KEY_SEQ is 1.
			assertEquals(1, rs.getInt("KEY_SEQ"));
			rs = md.getIndexInfo(null, null, "ITEMS", false, true);
			assertTrue(rs.next());
			assertEquals("ITEMS", rs.getString("TABLE_NAME"));
			assertFalse(rs.getBoolean("NON_UNIQUE"));
			rs = md.getColumnPrivileges(null, null, "ITEMS", null);
			// The result has the eight columns that JDBC defines for column privileges, even
			// though no row is read.
			assertEquals(8, rs.getMetaData().getColumnCount());
			assertTrue(md.supportsGetGeneratedKeys());
		}
		try (StandInListener nine = StandInListener.start(0, data.toString(), null, 9);
			Connection con = DriverManager.getConnection(url(nine, "test"), "user", "pw"))
		{
			assertFalse(con.getMetaData().supportsGetGeneratedKeys());
		}
	}

	@Test
	void generatedKeysGiveTheNewKey() throws Exception
	{
		try (Connection con = connect())
		{
			Statement s = con.createStatement();
			s.executeUpdate("CREATE TABLE K1 (ID INT AUTO_INCREMENT PRIMARY KEY, A INT)");
			s.executeUpdate("INSERT INTO K1 (A) SELECT 1");
			s.executeUpdate("INSERT INTO K1 (A) SELECT 2");
			// K1 is new, so the two inserts get keys 1 and 2. getGeneratedKeys reports the last
			// one, 2, without RETURN_GENERATED_KEYS being asked for.
			ResultSet keys = s.getGeneratedKeys();
			assertTrue(keys.next());
			assertEquals(2, keys.getLong(1));
			PreparedStatement ps = con.prepareStatement("INSERT INTO K1 (A) VALUES (?)", Statement.RETURN_GENERATED_KEYS);
			for (int a = 3; a <= 4; a++)
			{
				ps.setInt(1, a);
				ps.executeUpdate();
				keys = ps.getGeneratedKeys();
				assertTrue(keys.next());
				// Keys continue from 2, so on each pass the key equals a.
				assertEquals(a, keys.getLong(1));
			}
		}
	}

	@Test
	void fetchSizeMaxRowsAndMaxFieldSize() throws Exception
	{
		try (Connection con = connect())
		{
			Statement s = con.createStatement();
			s.setFetchSize(2);
			ResultSet rs = s.executeQuery("SELECT X, 'abcdef' FROM SYSTEM_RANGE(1, 7)");
			int n = 0;
			while (rs.next()) n++;
			assertEquals(7, n);
			s.setFetchSize(0);
			// Fetch size is reset to 0. Max rows 3 cuts the result to three rows, and max field
			// size 4 cuts 'abcdef' to "abcd".
			s.setMaxRows(3);
			s.setMaxFieldSize(4);
			rs = s.executeQuery("SELECT X, 'abcdef' FROM SYSTEM_RANGE(1, 7)");
			n = 0;
			while (rs.next()) n++;
			assertEquals(3, n);
			// These reads come after next returned false, and they must still give the values of
			// the third row.
			assertEquals("abcd", rs.getString(2));
			assertEquals("3", rs.getString(1));
		}
	}

	@Test
	void escapesAndFunctionCalls() throws Exception
	{
		try (Connection con = connect())
		{
			ResultSet rs = con.createStatement().executeQuery(
				"SELECT {fn lower('ABC')}, {d '2020-01-02'}, {t '10:11:12'}, {ts '2020-01-02 10:11:12'}, '{d}'");
			assertTrue(rs.next());
			// The fn, d, t and ts escapes are rewritten, while '{d}' inside quotes comes back
			// unchanged.
			assertEquals("abc", rs.getString(1));
			assertEquals(Date.valueOf("2020-01-02"), rs.getDate(2));
			assertEquals(Time.valueOf("10:11:12"), rs.getTime(3));
			assertEquals(Timestamp.valueOf("2020-01-02 10:11:12"), rs.getTimestamp(4));
			assertEquals("{d}", rs.getString(5));

			CallableStatement cs = con.prepareCall("{? = call lower(?)}");
			cs.registerOutParameter(1, Types.VARCHAR);
			cs.setString(2, "HeLLo");
			cs.execute();
			assertEquals("hello", cs.getString(1));
			// "hello" cannot be read as an int, and parameter 2 is input only, so both reads
			// throw.
			assertThrows(SQLException.class, () -> cs.getInt(1));
			assertThrows(SQLException.class, () -> cs.getString(2));
		}
	}

	@Test
	void dataSourceConnectsAndComesBackFromItsReference() throws Exception
	{
		J3SimpleDataSource ds = new J3SimpleDataSource();
		ds.setServerName("127.0.0.1");
		ds.setPortNumber(listener.getPort());
		ds.setDatabaseName("test");
		ds.setUser("user");
		ds.setPassword("pw");
		ds.getConnection().close();
		// getReference carries the server, port, database, user and password. J3ObjectFactory
		// rebuilds a DataSource from it, and that DataSource's no-argument getConnection uses the
		// restored user and password.
		Reference ref = ds.getReference();
		DataSource back = (DataSource) new J3ObjectFactory().getObjectInstance(ref, null, null, null);
		try (Connection con = back.getConnection())
		{
			assertTrue(con.createStatement().executeQuery("SELECT 1").next());
		}
	}

	@Test
	void valuesOver64KBReadBackWhole() throws Exception
	{
		char[] chars = new char[70000];
		Arrays.fill(chars, 'x');
		// The last character differs, so a value that is cut short or shifted by one fails the
		// comparison.
		chars[69999] = 'y';
		String text = new String(chars);
		// at this length the length of the column after it starts too near the end of a block to
		// hold any data there
		byte[] bytes = new byte[126460];
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
		try (Connection con = connect())
		{
			PreparedStatement ps = con.prepareStatement("INSERT INTO BIG VALUES (?, ?, ?)");
			ps.setString(1, text);
			ps.setBytes(2, bytes);
			ps.setString(3, "after");
			ps.executeUpdate();
			// AFTER_COL is read between and after the large values to check that each column after
			// one of them still lines up.
			ResultSet rs = con.createStatement().executeQuery("SELECT T, AFTER_COL, B, AFTER_COL FROM BIG");
			assertTrue(rs.next());
			assertEquals(text, rs.getString(1));
			assertEquals("after", rs.getString(2));
			assertArrayEquals(bytes, rs.getBytes(3));
			assertEquals("after", rs.getString(4));

			// the numbers of the second value come to the end of the first block's room for data
			con.createStatement().executeUpdate("DELETE FROM BIG");
			ps.setString(1, text.substring(0, 65490));
			ps.setBytes(2, new byte[] { 1, 2, 3 });
			assertEquals(1, ps.executeUpdate());
			rs = con.createStatement().executeQuery("SELECT T, B, AFTER_COL FROM BIG");
			assertTrue(rs.next());
			assertEquals(text.substring(0, 65490), rs.getString(1));
			assertArrayEquals(new byte[] { 1, 2, 3 }, rs.getBytes(2));
			assertEquals("after", rs.getString(3));
		}
	}

	@Test
	void blobHelpersAndBlobOutputStream() throws Exception
	{
		// In the escaped form, a doubled backslash is one backslash, and a backslash with three
		// octal digits is one byte: 377 gives 255, read as -1.
		assertArrayEquals(new byte[] { 'a', '\\', -1, 'b' }, FMblob.toBytes("a\\\\\\377b".getBytes()));
		// Each byte becomes two upper-case hex digits: 0 gives 00, -1 gives FF and 0x7A gives 7A.
		assertEquals("00FF7A", FMblob.toFMString(new byte[] { 0, -1, 0x7A }));

		ByteArrayOutputStream written = new ByteArrayOutputStream();
		boolean[] closed = new boolean[1];
		LargeObject lo = new LargeObject()
		{
			public void write(byte[] buf) { written.write(buf, 0, buf.length); }
			public void write(byte[] buf, int off, int len) { written.write(buf, off, len); }
			public void close() { closed[0] = true; }
		};
		// With 2 as the second argument, mixed single-byte and array writes must still reach the
		// large object in order by the time close returns, and close must close it too.
		BlobOutputStream out = new BlobOutputStream(lo, 2);
		out.write(1);
		out.write(2);
		out.write(3);
		out.write(new byte[] { 4, 5 }, 0, 2);
		out.write(6);
		out.close();
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, written.toByteArray());
		assertTrue(closed[0]);
	}

	@Test
	void logLevelOneTracesToTheDriverManagerLog() throws Exception
	{
		StringWriter log = new StringWriter();
		DriverManager.setLogWriter(new PrintWriter(log, true));
		try
		{
			Properties info = new Properties();
			info.setProperty("user", "user");
			info.setProperty("password", "pw");
			info.setProperty("loglevel", "1");
			DriverManager.getConnection(url(listener, "test"), info).close();
			assertTrue(log.toString().contains("dbc.openConnection(\"127.0.0.1\""), log.toString());
		}
		finally
		{
			// The log level and log writer are global, so both are reset to keep later tests from
			// tracing.
			Driver.setLogLevel(0);
			DriverManager.setLogWriter(null);
		}
	}
}

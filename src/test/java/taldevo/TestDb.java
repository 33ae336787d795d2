/*
 * Supports the taldevo tests with one shared StandInListener whose address is put into both the
 * austin.ip and mbc.ip system properties, so both programs reach the same listener. start() must
 * run before any other call and stop() after the last one. Each query helper opens its own
 * connection, binds text parameters in order, and either returns the update count or turns the
 * rows into '|'-joined text. out() captures what a body prints, and date() builds dates from month
 * numbers counted from 1.
 */
package taldevo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringJoiner;

import com.zendalix.jdbc.StandInListener;

/**
 * Test help: a stand-in listener that both programs' addresses point at, rows put in and read
 * back with parameters, and printed text captured.
 */
public final class TestDb {
	/**
	 * The Base64 form of the same "pw" text that connect() sends as its password, passed to the
	 * programs under test.
	 */
	public static final String PW = Base64.getEncoder().encodeToString("pw".getBytes(StandardCharsets.UTF_8));
	public static final String MBC = "parkville", AUSTIN = "neuroResearch";
	/**
	 * In each row the first entry names the database and the rest are its tables, which is why
	 * clear() starts at index 1.
	 */
	private static final String[][] TABLES = { { MBC, "PATIENTS", "VISITS", "MRIVISITS" },
		{ AUSTIN, "DEMOGRAPHICS", "PROJECTS", "SUBPROJECTS", "PET", "MRI" } };
	/**
	 * Set by start() and used by stop(), so stop() needs an earlier start().
	 */
	private static StandInListener listener;

	public interface Body { void run() throws Throwable; }

	private TestDb() {}

	/** Starts the listener and points austin.ip and mbc.ip at it. */
	public static void start() throws Exception {
		listener = StandInListener.start(0, "db", null, 11);
		// Both properties get the same address, so both databases are served by the one listener.
		String ip = "127.0.0.1:" + listener.getPort();
		System.setProperty("austin.ip", ip);
		System.setProperty("mbc.ip", ip);
	}

	public static void stop() throws Exception {
		System.clearProperty("austin.ip");
		System.clearProperty("mbc.ip");
		listener.close();
	}

	public static String ip() {
		// Both properties hold the same value after start(), and null before it or after stop().
		return System.getProperty("austin.ip");
	}

	/** Empties every table of both databases. */
	public static void clear() throws SQLException {
		for (String[] db : TABLES)
			for (int i = 1; i < db.length; i++) exec(db[0], "DELETE FROM " + db[i]);
	}

	public static Connection connect(String db) throws SQLException {
		return DriverManager.getConnection("jdbc:filemaker://" + ip() + "/" + db, "test", "pw");
	}

	/**
	 * Opens and closes its own connection on each call and returns the number of rows changed.
	 */
	public static int exec(String db, String sql, String... params) throws SQLException {
		try (Connection c = connect(db); PreparedStatement ps = c.prepareStatement(sql)) {
			bind(ps, params);
			return ps.executeUpdate();
		}
	}

	/** Each row as its columns' text joined by '|'. */
	public static List<String> rows(String db, String sql, String... params) throws SQLException {
		try (Connection c = connect(db); PreparedStatement ps = c.prepareStatement(sql)) {
			bind(ps, params);
			// The result set is closed along with its statement when the try block ends.
			ResultSet rs = ps.executeQuery();
			int n = rs.getMetaData().getColumnCount();
			List<String> out = new ArrayList<>();
			while (rs.next()) {
				StringJoiner j = new StringJoiner("|");
				// String.valueOf turns an SQL NULL into the text "null", so rows read as, for
				// example, "AIBL|89|null".
				for (int i = 1; i <= n; i++) j.add(String.valueOf(rs.getString(i)));
				out.add(j.toString());
			}
			return out;
		}
	}

	public static String value(String db, String sql, String... params) throws SQLException {
		List<String> r = rows(db, sql, params);
		// Gives the first row's joined text, or null when no row matches.
		return r.isEmpty() ? null : r.get(0);
	}

	private static void bind(PreparedStatement ps, String... params) throws SQLException {
		for (int i = 0; i < params.length; i++) {
			// Parameters count from 1 in JDBC, and a null is bound as a VARCHAR NULL, not as text.
			if (params[i] == null) ps.setNull(i + 1, Types.VARCHAR);
			else ps.setString(i + 1, params[i]);
		}
	}

	/** What the body prints on System.out. */
	public static String out(Body body) throws Throwable {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The finally block always restores the old stream, even when the body throws; in that
		// case the captured text is neither echoed nor returned.
		System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try {
			body.run();
		} finally {
			System.setOut(old);
		}
		String s = buf.toString(StandardCharsets.UTF_8);
		// Echoes the captured text to the old stream so it still shows up in the test log.
		old.print(s);
		return s;
	}

	public static Date date(int year, int month, int day) {
		// Calendar months count from 0, so date(1931, 8, 28) becomes GregorianCalendar(1931, 7,
		// 28), midnight 28 August 1931 in the local time zone.
		return new GregorianCalendar(year, month - 1, day).getTime();
	}
}

/*
 * Checks the driver's rules one at a time: how FMSQLException builds its message, how
 * CommonJ1ResultSet turns text into booleans, numbers, dates and times, how CommonJ1Statement
 * splits SQL at its markers and rewrites escape clauses, and how protocol messages read back after
 * a round trip through a socket. The time and statement checks need a live connection, so they run
 * against a StandInListener on the loopback address. overTheWire carries each message through an
 * echoing socket and rebuilds it block by block, so the same reading path as for server replies is
 * exercised.
 */
package com.zendalix.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import com.zendalix.jdbc1.CommonJ1ResultSet;
import com.zendalix.jdbc1.CommonJ1Statement;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that the driver's jobs rest on. */
class DriverRulesTest
{
	@Test
	void exceptionMessagesTakeTheDriverPrefix()
	{
		// The three-argument form puts "[FileMaker][FileMaker JDBC] " before plain text, while
		// text that already starts with "[FileMaker]" and plain text given to the two-argument
		// form come back unchanged; an empty message becomes "FileMaker error", and the
		// two-argument form's SQL state is HY000.
		assertEquals("[FileMaker][FileMaker JDBC] Something went wrong", new FMSQLException("Something went wrong", "HY000", 1).getMessage());
		assertEquals("[FileMaker] from the server", new FMSQLException("[FileMaker] from the server", 1).getMessage());
		assertEquals("short", new FMSQLException("short", 1).getMessage());
		assertEquals("FileMaker error", new FMSQLException("", "HY000", 1).getMessage());
		assertEquals("HY000", new FMSQLException("short", 1).getSQLState());
	}

	@Test
	void conversionsOfTextValues(@TempDir Path data) throws Exception
	{
		// Surrounding spaces and letter case are ignored, "t" and the number text "1.0" count as
		// true, while "yes" and null count as false.
		assertTrue(CommonJ1ResultSet.toBoolean(" TRUE "));
		assertTrue(CommonJ1ResultSet.toBoolean("t"));
		assertTrue(CommonJ1ResultSet.toBoolean("1.0"));
		assertFalse(CommonJ1ResultSet.toBoolean("yes"));
		assertFalse(CommonJ1ResultSet.toBoolean(null));
		// Spaces are trimmed, null gives 0, and text with a fraction such as "4.2" is refused with
		// SQL state 22003 (numeric value out of range).
		assertEquals(42, CommonJ1ResultSet.toInt(" 42 "));
		assertEquals(0, CommonJ1ResultSet.toInt(null));
		assertEquals("22003", assertThrows(SQLException.class, () -> CommonJ1ResultSet.toInt("4.2")).getSQLState());
		// A date with a time part keeps only the date, but each date part must be zero-padded, so
		// "2020-1-2" is refused.
		assertEquals(Date.valueOf("2020-01-02"), CommonJ1ResultSet.toDate("2020-01-02 10:11:12"));
		assertThrows(SQLException.class, () -> CommonJ1ResultSet.toDate("2020-1-2"));

		// The listener is given this temporary folder, which holds only an empty t.sql, and the
		// URL below names database t.
		Files.writeString(data.resolve("t.sql"), "");
		try (StandInListener l = StandInListener.start(0, data.toString(), null, 11);
			Connection con = DriverManager.getConnection("jdbc:filemaker://127.0.0.1:" + l.getPort() + "/t", "u", "p"))
		{
			// toTime and toTimestamp take a result set and a type name, so a real result set from
			// this connection is fetched first.
			BaseResultSet rs = (BaseResultSet) con.createStatement().executeQuery("SELECT 1");
			assertEquals(Time.valueOf("10:11:12"), CommonJ1ResultSet.toTime("10:11:12", rs, "time"));
			// The fraction is read as part of a second, not as a count of milliseconds: ".5" adds
			// 500 ms and ".05" adds 50 ms.
			assertEquals(Time.valueOf("10:11:12").getTime() + 500, CommonJ1ResultSet.toTime("10:11:12.5", rs, "time").getTime());
			assertEquals(Time.valueOf("10:11:12").getTime() + 50, CommonJ1ResultSet.toTime("10:11:12.05", rs, "time").getTime());
			// Full date-and-time text yields only its time of day.
			assertEquals("10:11:12", CommonJ1ResultSet.toTime("2020-01-02 10:11:12", rs, "time").toString());
			Timestamp ts = CommonJ1ResultSet.toTimestamp("2020-01-02 10:11:12.125", rs, "timestamp");
			assertEquals(Timestamp.valueOf("2020-01-02 10:11:12.125"), ts);
			// Date-only text becomes midnight of that day, and text that is no time at all gives
			// SQL state 22007 (invalid datetime format).
			assertEquals(Timestamp.valueOf("2020-01-02 00:00:00"), CommonJ1ResultSet.toTimestamp("2020-01-02", rs, "timestamp"));
			assertEquals("22007", assertThrows(SQLException.class, () -> CommonJ1ResultSet.toTimestamp("not a time at all", rs, "timestamp")).getSQLState());

			CommonJ1Statement s = (CommonJ1Statement) con.createStatement();
			// A ? inside single or double quotes is kept as text, so the two real markers give
			// three pieces, the last empty because the SQL ends with a marker.
			assertArrayEquals(new String[] { "SELECT * FROM T WHERE A = ", " AND B = '?' AND \"C?\" = ", "" },
				CommonJ1Statement.splitSQL("SELECT * FROM T WHERE A = ? AND B = '?' AND \"C?\" = ?"));
			// A doubled quote inside a literal keeps the literal open, so its ? is not a marker
			// and the text stays whole.
			assertArrayEquals(new String[] { "SELECT 'it''s ?'" }, CommonJ1Statement.splitSQL("SELECT 'it''s ?'"));
			// {d}, {t} and {ts} become DATE, TIME and TIMESTAMP literals, {fn} and {oj} lose their
			// wrapper, and braces inside a quoted string are left alone.
			assertEquals("SELECT DATE '2020-01-02', TIME '10:11:12', TIMESTAMP '2020-01-02 10:11:12', lower('A') FROM A LEFT JOIN B ON A.X = B.X WHERE C = '{d}'",
				s.replaceProcessing("SELECT {d '2020-01-02'}, {t '10:11:12'}, {ts '2020-01-02 10:11:12'}, {fn lower('A')} FROM {oj A LEFT JOIN B ON A.X = B.X} WHERE C = '{d}'"));
			assertEquals("CALL f(?)", s.replaceProcessing("{call f(?)}"));
			// An escape keyword the rewriter does not know is refused rather than passed on.
			assertThrows(SQLException.class, () -> s.replaceProcessing("{x 1}"));
			// With escape processing off, the text goes through untouched.
			s.setEscapeProcessing(false);
			assertEquals("{fn now()}", s.replaceProcessing("{fn now()}"));
		}
	}

	/** The message as its receiver reads it, once send() has written it to a peer that echoes it. */
	static <T extends ProtocolMessage> T overTheWire(ProtocolMessage sent, Function<byte[], T> reader) throws Exception
	{
		// Port 0 lets the system choose a free port, read back through getLocalPort.
		try (ServerSocket server = new ServerSocket(0))
		{
			// The client connects before accept() is called; the listen queue holds the connection
			// until accept takes it.
			FMStream stream = new FMStream("127.0.0.1", server.getLocalPort());
			Socket echo = server.accept();
			// Copies every byte back until the peer closes, so the stream reads exactly what
			// send() wrote; the IOException raised at close just ends the thread.
			new Thread(() -> {
				try { echo.getInputStream().transferTo(echo.getOutputStream()); } catch (IOException e) {}
			}).start();
			assertTrue(sent.send(stream));
			// The first block creates the message through the reader, and each further block is
			// appended until a block is marked as the end of the message, so messages spanning
			// many blocks come back whole.
			MessageBlockBytes block = MessageBlock.getBlock(stream);
			T got = reader.apply(block.blockBytes);
			while (!block.endOfMessage)
			{
				block = MessageBlock.getBlock(stream);
				got.append(0, block.blockBytes);
			}
			stream.close();
			// Closing the echo socket ends the copying thread.
			echo.close();
			return got;
		}
	}

	@Test
	void messagesReadBackAsTheyWereWritten() throws Exception
	{
		// text split between blocks inside a character comes back whole, numbers come back
		// unsigned, and a negative 64-bit one stays where it is
		String accents = "a" + "\u00e9".repeat(40000);
		ProtocolMessage sent = new ProtocolMessage((short) 'q');
		sent.addParameter(accents);
		// 200 does not fit a signed byte and 0xF0000000 does not fit a signed int, so they only
		// come back unchanged if they are read as unsigned.
		sent.addParameter8((short) 200);
		sent.addParameter32(0xF0000000L);
		sent.addParameter64(-5);
		sent.addParameter("after");
		ProtocolMessage got = overTheWire(sent, ProtocolMessage::new);
		assertTrue(accents.equals(got.getParameter()), "a character split between blocks comes back whole");
		assertEquals(200, got.getParameter8());
		assertEquals(0xF0000000L, got.getParameter32());
		assertEquals(-5, got.getParameter64());
		assertEquals("after", got.getParameter());

		// a request's maxLength, and a query's SQL, follow its parameters
		FMExecuteRequest execute = new FMExecuteRequest(7, 300, 1);
		execute.setParameterValue(0, (short) 1, (short) 0, 3, "abc");
		// Reading back command ID and maxLength only works if the reader first consumes the
		// parameter exactly as it was written.
		FMExecuteRequest e = overTheWire(execute, FMExecuteRequest::new);
		assertEquals(7, e.getCommandID());
		assertEquals(300, e.getMaxLength());
		FMQueryRequest query = new FMQueryRequest("SELECT ?", 300, 1);
		query.setParameterValue(0, (short) 1, (short) 0, 3, "abc");
		FMQueryRequest q = overTheWire(query, FMQueryRequest::new);
		assertEquals("SELECT ?", q.getSql());
		assertEquals(300, q.getMaxLength());
	}
}

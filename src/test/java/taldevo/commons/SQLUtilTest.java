/*
 * Checks SQLUtil's literal building and quote escaping with no database, then its result-set
 * readers against two rows inserted into the AUSTIN test database. getSingleValue must see at most
 * one row, getFirstValue goes back to the first row wherever the cursor stands, and the print
 * helpers are checked through captured output. The databases are started once and stopped in the
 * finally block.
 */
package taldevo.commons;

import static org.junit.jupiter.api.Assertions.*;
import static taldevo.TestDb.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import taldevo.TestDb;

class SQLUtilTest {
	/**
	 * Binds each parameter as a string, numbered from 1 in the order given.
	 */
	static ResultSet query(Connection c, String sql, String... params) throws Exception {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
		return ps.executeQuery();
	}

	@Test void rules() throws Throwable {
		// Single quotes are doubled and the value quoted; true also wraps the literal in LOWER.
		assertEquals("LOWER('O''Brien')", SQLUtil.makeString("O'Brien", true));
		assertEquals("'O''Brien'", SQLUtil.makeString("O'Brien", false));
		assertNull(SQLUtil.escapeQuotes(null));
		// With true the value is left unquoted, as a number would be.
		assertEquals("kVp=120", SQLUtil.addSetClauseFragment("kVp", "120", true));
		assertEquals("Name='O''Brien'", SQLUtil.addSetClauseFragment("Name", "O'Brien", false));
		assertNull(SQLUtil.getSingleValue(null, "UR"));
		assertNull(SQLUtil.getFirstValue(null, "UR"));

		TestDb.start();
		try (Connection c = connect(AUSTIN)) {
			TestDb.clear();
			String insert = "INSERT INTO PROJECTS (UR, PROJECT, PROJECT_ID) VALUES (?, ?, ?)";
			exec(AUSTIN, insert, "U1", "AIBL", "7");
			exec(AUSTIN, insert, "U2", "AIBL", "8");
			String q = "SELECT UR, PROJECT_ID FROM PROJECTS WHERE PROJECT=? AND UR LIKE ? ORDER BY UR";
			assertEquals("7", SQLUtil.getSingleValue(query(c, q, "AIBL", "U1"), "PROJECT_ID"));
			// A query with no matching rows gives null from both readers.
			assertNull(SQLUtil.getSingleValue(query(c, q, "A4", "%"), "UR"));
			assertNull(SQLUtil.getFirstValue(query(c, q, "A4", "%"), "UR"));
			assertEquals("Multiple values were found for column UR but only one was expected",
				assertThrows(Exception.class, () -> SQLUtil.getSingleValue(query(c, q, "AIBL", "%"), "UR")).getMessage());
			// Both rows are passed, yet getFirstValue still returns U1, and listResultSet
			// afterwards lists both rows, so each helper positions the cursor itself.
			ResultSet rs = query(c, q, "AIBL", "%");
			rs.next();
			rs.next();
			assertEquals("U1", SQLUtil.getFirstValue(rs, "UR"));
			String out = out(() -> {
				SQLUtil.printColumnNames(rs);
				SQLUtil.listResultSet(rs, "UR");
			});
			assertEquals("Column name = UR\nColumn name = PROJECT_ID\nUR\n=======\nU1\nU2\n", out);
		} finally {
			TestDb.stop();
		}
	}
}

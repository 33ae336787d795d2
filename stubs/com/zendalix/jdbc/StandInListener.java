/*
 * StandInListener: a stand-in for the database server's xDBC listener, which can't be had here.
 * It is test code, not part of the driver. It speaks the driver's block protocol on 127.0.0.1,
 * builds and reads the messages with the driver's own message classes, and lets H2 do the SQL:
 * each database named at login is an in-memory H2 database made from <data>/<name>.sql.
 * It never encrypts: the driver encrypts only when it talks to another machine.
 */
package com.zendalix.jdbc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInListener implements Closeable
{
	/** The version text of 'C' and 'G': major 12, minor 3 as the driver parses it. */
	public static final String VERSION = "xDBC listener stand-in 12.3";

	// error codes of the listener's own refusals (H2's errors keep H2's codes)
	public static final int ERR_NO_DATABASE = 1001;
	public static final int ERR_PASSWORD = 1002;
	public static final int ERR_REQUEST = 1003;

	/** A quoted date in the programs' local form 'dd/MM/yyyy'. */
	private static final Pattern LOCAL_DATE = Pattern.compile("'(\\d{1,2})/(\\d{1,2})/(\\d{4})'");

	private static final AtomicInteger instances = new AtomicInteger();

	private final ServerSocket server;
	private final File dataDir;
	private final String password;
	private final short protocol;
	/** Keeps this listener's H2 databases apart from those of other listeners in the JVM. */
	private final String prefix;
	private final Set<String> databases = new HashSet<>();
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	private volatile boolean closed;

	private StandInListener( int port, String dataDir, String password, int protocol ) throws IOException
	{
		this.dataDir = new File(dataDir);
		this.password = password;
		this.protocol = (short)protocol;
		this.prefix = "standin" + instances.incrementAndGet() + "_";
		this.server = new ServerSocket();
		this.server.setReuseAddress(true);
		this.server.bind(new InetSocketAddress("127.0.0.1", port));
	}

	/** port 0 takes a free port; password null accepts any password; protocol is the version
	 * announced in 'C' (11 normally, 9 and 10 for tests). Serves <dataDir>/<name>.sql databases.
	 * Listens on 127.0.0.1 in background threads and returns at once. */
	public static StandInListener start( int port, String dataDir, String password, int protocol ) throws IOException
	{
		StandInListener listener = new StandInListener(port, dataDir, password, protocol);
		Thread acceptor = new Thread(listener::acceptClients, "stand-in listener " + listener.getPort());
		acceptor.setDaemon(true);
		acceptor.start();
		return listener;
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	/** Stops accepting, closes the client sockets and drops this listener's databases. */
	public void close()
	{
		closed = true;
		closeQuietly(server);
		for (Socket socket : clients)
			closeQuietly(socket);
		synchronized (databases)
		{
			for (String name : databases)
				shutdown(name);
			databases.clear();
		}
	}

	/** --port N (default 2399), --data DIR (default db), --password PW, --protocol N (default 11). */
	public static void main( String[] args ) throws Exception
	{
		int port = 2399;
		String data = "db";
		String password = null;
		int protocol = 11;
		try
		{
			for (int i = 0; i < args.length; i++)
			{
				switch (args[i])
				{
					case "--port": port = Integer.parseInt(args[++i]); break;
					case "--data": data = args[++i]; break;
					case "--password": password = args[++i]; break;
					case "--protocol": protocol = Integer.parseInt(args[++i]); break;
					default: throw new IllegalArgumentException(args[i]);
				}
			}
		}
		catch (RuntimeException e)
		{
			System.err.println("usage: StandInListener [--port N] [--data DIR] [--password PW] [--protocol N]");
			System.exit(2);
		}
		StandInListener listener = start(port, data, password, protocol);
		System.out.println("Stand-in xDBC listener on 127.0.0.1:" + listener.getPort() + " (protocol " + protocol
				+ "), serving " + new File(data).getAbsolutePath() + File.separator + "<name>.sql");
		Thread.sleep(Long.MAX_VALUE);
	}

	private void acceptClients()
	{
		while (!closed)
		{
			Socket socket;
			try
			{
				socket = server.accept();
			}
			catch (IOException e)
			{
				if (!closed) e.printStackTrace();
				return;
			}
			clients.add(socket);
			Thread thread = new Thread(new Session(socket)::run, "stand-in client " + socket.getPort());
			thread.setDaemon(true);
			thread.start();
		}
	}

	private Connection connect( String name ) throws SQLException
	{
		String url = "jdbc:h2:mem:" + prefix + name + ";CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
		return org.h2.Driver.load().connect(url, new Properties());
	}

	/** A new H2 connection to the database, which is made from its script on first use. */
	private Connection openDatabase( String name, File script ) throws SQLException
	{
		synchronized (databases)
		{
			Connection conn = connect(name);
			if (!databases.contains(name))
			{
				try (Statement st = conn.createStatement())
				{
					st.execute("RUNSCRIPT FROM '" + script.getAbsolutePath().replace("'", "''") + "' CHARSET 'UTF-8'");
				}
				catch (SQLException e)
				{
					// drop the half-made database, so the next login starts again from the script
					closeQuietly(conn);
					shutdown(name);
					throw e;
				}
				databases.add(name);
			}
			return conn;
		}
	}

	private void shutdown( String name )
	{
		try (Connection conn = connect(name); Statement st = conn.createStatement())
		{
			st.execute("SHUTDOWN");
		}
		catch (SQLException e)
		{
		}
	}

	private static void closeQuietly( AutoCloseable resource )
	{
		try
		{
			if (resource != null) resource.close();
		}
		catch (Exception e)
		{
		}
	}

	/** Rewrites each quoted 'dd/MM/yyyy' date as ISO 'yyyy-MM-dd', the only form H2 takes. */
	static String isoDates( String sql )
	{
		Matcher m = LOCAL_DATE.matcher(sql);
		StringBuilder out = new StringBuilder();
		while (m.find())
		{
			int day = Integer.parseInt(m.group(1));
			int month = Integer.parseInt(m.group(2));
			String iso = day < 1 || day > 31 || month < 1 || month > 12 ? m.group()
					: String.format("'%s-%02d-%02d'", m.group(3), month, day);
			m.appendReplacement(out, Matcher.quoteReplacement(iso));
		}
		m.appendTail(out);
		return out.toString();
	}

	/** The wire's column type code (as in Field) for a java.sql.Types value. */
	static short typeCode( int sqlType )
	{
		switch (sqlType)
		{
			case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
			case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC:
				return Field.kDTNumber;
			case Types.DATE:
				return Field.kDTDate;
			case Types.TIME: case Types.TIME_WITH_TIMEZONE:
				return Field.kDTTime;
			case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
				return Field.kDTTimeStamp;
			case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
				return Field.kDTBinary;
			case Types.BOOLEAN: case Types.BIT:
				return Field.kDTBoolean;
			default:
				return Field.kDTText;
		}
	}

	/** Adds the later blocks of a received message to the message built from its first block. */
	private static <T extends ProtocolMessage> T whole( T message, List<byte[]> blocks )
	{
		for (int i = 1; i < blocks.size(); i++)
			message.append(0, blocks.get(i));
		return message;
	}

	private static String text( String s )
	{
		return s == null ? "" : s;
	}

	/** One client: its socket, its H2 connection, its prepared statements and open cursors. */
	private class Session
	{
		private final Socket socket;
		private DataInputStream in;
		private OutputStream out;
		private Connection conn;
		private String database;
		private final Map<Integer, PreparedStatement> prepared = new HashMap<>();
		private final Map<Integer, ResultSet> cursors = new HashMap<>();
		private int lastID = 0;

		Session( Socket socket )
		{
			this.socket = socket;
		}

		void run()
		{
			try
			{
				in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 65536));
				out = new BufferedOutputStream(socket.getOutputStream(), 65536);
				send(new FMConnectionResponse(protocol, VERSION, 0));
				out.flush();
				// a driver that refuses the protocol version just closes the socket here
				List<byte[]> login = readMessage();
				if (login == null) return;
				ProtocolMessage answer = login(login);
				send(answer);
				out.flush();
				if (answer instanceof FMErrorResponse) return;
				for (List<byte[]> request = readMessage(); request != null && answer(request); request = readMessage())
					out.flush();
			}
			catch (IOException e)
			{
				// the client went away
			}
			catch (RuntimeException e)
			{
				if (!closed) e.printStackTrace();
			}
			finally
			{
				closeQuietly(conn);
				closeQuietly(socket);
				clients.remove(socket);
			}
		}

		/** Reads the blocks of one message, or returns null at the end of the stream. */
		private List<byte[]> readMessage() throws IOException
		{
			List<byte[]> blocks = new ArrayList<>();
			while (true)
			{
				int low = in.read();
				if (low < 0 && blocks.isEmpty()) return null;
				int high = in.read();
				if (low < 0 || high < 0) throw new IOException("end of stream inside a block");
				int length = low | high << 8;
				if (length < 5) throw new IOException("bad block length " + length);
				// laid out as MessageBlock.getBlock does: length, sequence, type from offset 0
				byte[] bytes = new byte[length + 2];
				bytes[0] = (byte)low;
				bytes[1] = (byte)high;
				in.readFully(bytes, 2, length - 2);
				blocks.add(bytes);
				if ((bytes[4] & 0x80) != 0) return blocks;
			}
		}

		/** Writes every block of the message, the last one flagged as the end of the message. */
		private void send( ProtocolMessage message ) throws IOException
		{
			for (int i = 0; i < message.messageBlocks.size(); i++)
			{
				MessageBlock block = (MessageBlock)message.messageBlocks.get(i);
				block.endOfMessage = i == message.messageBlocks.size() - 1;
				block.computeBlockSize();
				out.write(block.blockBytes, 0, block.blockLength);
			}
		}

		private ProtocolMessage login( List<byte[]> blocks )
		{
			if ((blocks.get(0)[4] & 0x7f) != 'g')
				return new FMErrorResponse(ERR_REQUEST, "The stand-in listener expected a login request");
			FMLoginRequest request = whole(new FMLoginRequest(blocks.get(0)), blocks);
			String name = request.getDatabaseName();
			File script = new File(dataDir, name + ".sql");
			if (!name.matches("[A-Za-z0-9_][A-Za-z0-9_.-]*") || !script.isFile())
				return new FMErrorResponse(ERR_NO_DATABASE, "Database \"" + name
						+ "\" is not served by the stand-in listener (no file " + script.getPath() + ")");
			if (password != null && !password.equals(request.getPassword()))
				return new FMErrorResponse(ERR_PASSWORD, "Wrong password for user \"" + request.getUserID()
						+ "\" on database \"" + name + "\"");
			try
			{
				conn = openDatabase(name, script);
			}
			catch (SQLException e)
			{
				return new FMErrorResponse(e.getErrorCode(), e.getMessage());
			}
			database = name;
			return new FMLoginResponse(VERSION);
		}

		/** Answers one request; returns false when the client disconnects. */
		private boolean answer( List<byte[]> blocks ) throws IOException
		{
			byte[] first = blocks.get(0);
			int type = first[4] & 0x7f;
			try
			{
				switch (type)
				{
					case 'q':
						query(whole(new ProtocolMessage(first), blocks));
						break;
					case 'k':
						prepare(whole(new FMPrepareRequest(first), blocks).getSql());
						break;
					case 'e':
						execute(whole(new ProtocolMessage(first), blocks));
						break;
					case 'r':
						nextRows(whole(new FMNextRowsRequest(first), blocks));
						break;
					case 't':
						metaData(type, whole(new FMTablesRequest(first), blocks).getTableName(), null);
						break;
					case 'l':
						FMColumnsRequest columns = whole(new FMColumnsRequest(first), blocks);
						metaData(type, columns.getTableName(), columns.getColumnName());
						break;
					case 'p':
						metaData(type, whole(new FMPrimaryKeyRequest(first), blocks).getTableName(), null);
						break;
					case 'i':
						metaData(type, whole(new FMIndexRequest(first), blocks).getTableName(), null);
						break;
					case 'v':
						FMColumnPrivilegesRequest privileges = whole(new FMColumnPrivilegesRequest(first), blocks);
						metaData(type, privileges.getTableName(), privileges.getColumnName());
						break;
					case 'a':
						conn.setAutoCommit(whole(new FMAutoCommitRequest(first), blocks).getAutoCommit() != 0);
						send(new FMSuccessResponse(protocol, 0, 0, 0));
						break;
					case 'x':
						if (whole(new FMTransactionRequest(first), blocks).getIsRollBack() == 1) conn.rollback();
						else conn.commit();
						send(new FMSuccessResponse(protocol, 0, 0, 0));
						break;
					case 'c':
						FMCloseCursorRequest close = whole(new FMCloseCursorRequest(first), blocks);
						freeCursor(close.getCommandID());
						if (close.getCloseType() == 1) dropStatement(close.getCommandID());
						send(new FMSuccessResponse(protocol, close.getCommandID(), 0, 0));
						break;
					case 'f':
						int id = whole(new FMEndStatementRequest(first), blocks).getCommandID();
						freeCursor(id);
						dropStatement(id);
						send(new FMSuccessResponse(protocol, id, 0, 0));
						break;
					case 'd':
						return false;
					default:
						send(new FMErrorResponse(ERR_REQUEST, "The stand-in listener does not serve request type " + type));
				}
			}
			catch (SQLException e)
			{
				send(new FMErrorResponse(e.getErrorCode(), e.getMessage()));
			}
			catch (RuntimeException e)
			{
				// a request this listener could not read, or an answer the message classes could not build
				send(new FMErrorResponse(ERR_REQUEST, "The stand-in listener failed on request type " + type + ": " + e));
			}
			return true;
		}

		/** 'q': parameter count (the driver sends none), the SQL, maxLength. */
		private void query( ProtocolMessage request ) throws SQLException, IOException
		{
			request.getParameter16();
			String sql = isoDates(request.getParameter());
			Statement st = conn.createStatement();
			try
			{
				boolean isQuery;
				if (wantsKey(sql))
					isQuery = st.execute(sql, Statement.RETURN_GENERATED_KEYS);
				else
					isQuery = st.execute(sql);
				if (isQuery)
				{
					// the statement stays open with its cursor and is closed in freeCursor
					int id = newID();
					cursors.put(id, st.getResultSet());
					describe(id, st.getResultSet().getMetaData());
					return;
				}
				send(new FMSuccessResponse(protocol, 0, Math.max(0, st.getUpdateCount()), generatedKey(st)));
				st.close();
			}
			catch (SQLException e)
			{
				st.close();
				throw e;
			}
		}

		/** 'k': protocol 9 answers 'S' with the new ID, later ones describe a query's columns. */
		private void prepare( String sql ) throws SQLException, IOException
		{
			PreparedStatement ps = prepareStatement(isoDates(sql));
			int id = newID();
			prepared.put(id, ps);
			ResultSetMetaData md = protocol == MessageBlock.FILEMAKER_PROTOCOL_VERSION_11 ? null : ps.getMetaData();
			if (md != null) describe(id, md);
			else send(new FMSuccessResponse(protocol, id, 0, 0));
		}

		/** 'e': command ID, parameter count (of chunks), the parameters, maxLength. */
		private void execute( ProtocolMessage request ) throws SQLException, IOException
		{
			int id = request.getParameter16();
			int count = request.getParameter16();
			List<Object> binds = readBinds(request, count);
			PreparedStatement ps = prepared.get(id);
			if (ps == null)
			{
				send(new FMErrorResponse(ERR_REQUEST, "The stand-in listener has no prepared statement " + id));
				return;
			}
			freeCursor(id);
			ps.clearParameters();
			bind(ps, binds);
			if (!ps.execute())
				send(new FMSuccessResponse(protocol, id, Math.max(0, ps.getUpdateCount()), generatedKey(ps)));
			else
			{
				// the rows are fetched with 'r' under the statement's ID
				cursors.put(id, ps.getResultSet());
				if (protocol == MessageBlock.FILEMAKER_PROTOCOL_VERSION_11) describe(id, ps.getResultSet().getMetaData());
				else send(new FMSuccessResponse(protocol, id, 0, 0));
			}
		}

		/** 'r': up to rowsToFetch rows, then one 'S'; a lone 'S' once the cursor is done. */
		private void nextRows( FMNextRowsRequest request ) throws SQLException, IOException
		{
			int id = request.getCommandID();
			long wanted = request.getRowsToFetch();
			long sent = 0;
			ResultSet rs = cursors.get(id);
			if (rs != null)
			{
				ResultSetMetaData md = rs.getMetaData();
				int columns = md.getColumnCount();
				short[] types = new short[columns + 1];
				for (int c = 1; c <= columns; c++)
					types[c] = typeCode(md.getColumnType(c));
				while ((wanted <= 0 || sent < wanted) && rs.next())
				{
					FMRowResponse row = new FMRowResponse(id, rs.getRow());
					for (int c = 1; c <= columns; c++)
					{
						byte[] value = value(rs, c, types[c]);
						row.addParameter16(c);
						row.addParameter8(types[c]);
						row.addParameter64(value.length);
						row.addParameter(value);
					}
					// the column count sits at offset 15 of the first block, as FMRowResponse.send writes it
					((MessageBlock)row.messageBlocks.get(0)).setItemCount(15, columns);
					send(row);
					sent++;
				}
				// a cursor that gave fewer rows than asked is done; a full batch waits for the next 'r'
				if (wanted <= 0 || sent < wanted) freeCursor(id);
			}
			send(new FMSuccessResponse(protocol, id, sent, 0));
		}

		/** 't', 'l', 'p', 'i', 'v': H2's catalog for schema PUBLIC, answered as a query. */
		private void metaData( int type, String table, String column ) throws SQLException, IOException
		{
			table = table == null || table.isEmpty() ? "%" : table;
			column = column == null || column.isEmpty() ? "%" : column;
			// H2 matches catalog patterns case-sensitively; unquoted names are stored upper case
			ResultSet probe = catalog(type, table, column);
			boolean found = probe.next();
			probe.close();
			if (!found)
			{
				table = table.toUpperCase(Locale.ROOT);
				column = column.toUpperCase(Locale.ROOT);
			}
			ResultSet rs = catalog(type, table, column);
			int id = newID();
			cursors.put(id, rs);
			describe(id, rs.getMetaData());
		}

		private ResultSet catalog( int type, String table, String column ) throws SQLException
		{
			DatabaseMetaData md = conn.getMetaData();
			switch (type)
			{
				case 't': return md.getTables(null, "PUBLIC", table, null);
				case 'l': return md.getColumns(null, "PUBLIC", table, column);
				case 'p': return md.getPrimaryKeys(null, "PUBLIC", table);
				case 'i': return md.getIndexInfo(null, "PUBLIC", table, false, true);
				default: return md.getColumnPrivileges(null, "PUBLIC", table, column);
			}
		}

		/** 'U' with the column count, then one 'D' per column. */
		private void describe( int id, ResultSetMetaData md ) throws SQLException, IOException
		{
			int columns = md.getColumnCount();
			send(new FMColumnCountResponse(id, columns));
			for (int c = 1; c <= columns; c++)
				send(new FMColumnDescriptionResponse(id, database, text(md.getTableName(c)), text(md.getColumnLabel(c)),
						text(md.getColumnName(c)), typeCode(md.getColumnType(c)), 0, md.getPrecision(c), md.getScale(c)));
		}

		/** A column value as it travels: text in UTF-8, binary as its bytes, SQL NULL as no bytes. */
		private byte[] value( ResultSet rs, int column, short type ) throws SQLException
		{
			if (type == Field.kDTBinary)
			{
				byte[] bytes = rs.getBytes(column);
				return bytes == null ? new byte[0] : bytes;
			}
			if (type == Field.kDTBoolean)
			{
				// the driver reads code 7 as a number
				boolean b = rs.getBoolean(column);
				return rs.wasNull() ? new byte[0] : (b ? "1" : "0").getBytes(StandardCharsets.UTF_8);
			}
			String s = rs.getString(column);
			return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
		}

		/**
		 * Reads count parameters: ID 16, type 8, extended type 8 (1 is SQL NULL), length 64, value.
		 * A stream arrives as 1 MB chunks with the same ID, which are joined; the count counts chunks.
		 */
		private List<Object> readBinds( ProtocolMessage request, int count )
		{
			List<Object> binds = new ArrayList<>();
			int previousID = -1;
			for (int i = 0; i < count; i++)
			{
				int id = request.getParameter16();
				short type = request.getParameter8();
				boolean isNull = request.getParameter8() == 1;
				byte[] value = new byte[(int)request.getParameter64()];
				request.getParameter(value);
				int last = binds.size() - 1;
				if (id == previousID && type == Field.kDTBinary && binds.get(last) instanceof byte[])
				{
					byte[] before = (byte[])binds.get(last);
					byte[] joined = new byte[before.length + value.length];
					System.arraycopy(before, 0, joined, 0, before.length);
					System.arraycopy(value, 0, joined, before.length, value.length);
					binds.set(last, joined);
				}
				else
					binds.add(isNull ? null : bindValue(type, value));
				previousID = id;
			}
			return binds;
		}

		private Object bindValue( short type, byte[] value )
		{
			if (type == Field.kDTBinary) return value;
			String text = new String(value, StandardCharsets.UTF_8);
			if (type == Field.kDTNumber)
			{
				try
				{
					return new BigDecimal(text.trim());
				}
				catch (NumberFormatException e)
				{
					// H2 converts the text or reports why not
				}
			}
			return text;
		}

		private void bind( PreparedStatement ps, List<Object> binds ) throws SQLException
		{
			for (int i = 0; i < binds.size(); i++)
				ps.setObject(i + 1, binds.get(i));
		}

		/** From protocol 11 an INSERT's identity key is returned. */
		private boolean wantsKey( String sql )
		{
			return protocol >= MessageBlock.FILEMAKER_PROTOCOL_VERSION_12 && sql.trim().regionMatches(true, 0, "INSERT", 0, 6);
		}

		private PreparedStatement prepareStatement( String sql ) throws SQLException
		{
			return wantsKey(sql) ? conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : conn.prepareStatement(sql);
		}

		private long generatedKey( Statement st )
		{
			if (protocol < MessageBlock.FILEMAKER_PROTOCOL_VERSION_12) return 0;
			try (ResultSet keys = st.getGeneratedKeys())
			{
				return keys.next() ? keys.getLong(1) : 0;
			}
			catch (SQLException e)
			{
				return 0;
			}
		}

		/** A new 16-bit ID for a cursor or a prepared statement, never 0 and not in use. */
		private int newID()
		{
			do
				lastID = lastID % 65535 + 1;
			while (cursors.containsKey(lastID) || prepared.containsKey(lastID));
			return lastID;
		}

		/** Closes the cursor of this ID, and its statement unless that is a prepared one. */
		private void freeCursor( int id ) throws SQLException
		{
			ResultSet rs = cursors.remove(id);
			if (rs == null) return;
			Statement st = rs.getStatement();
			rs.close();
			if (st != null && !prepared.containsValue(st)) st.close();
		}

		private void dropStatement( int id ) throws SQLException
		{
			PreparedStatement ps = prepared.remove(id);
			if (ps != null) ps.close();
		}
	}
}

/*
 * Manages the JDBC connections to a repository database described by one URI: a main connection
 * used by getConnection, the statement helpers and createTables, and a separate index connection
 * handed out through a proxy that ignores close. Both are made by connect, which splits driver
 * class, password and user off the end of the URI, and are replaced when found closed or outside
 * auto-commit mode. Each getConnection records the access time, and a daemon observer thread
 * closes both connections once they have been idle longer than the timeout.
 */
package com.inet.report.repository.db;

import com.inet.report.BaseUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

public class DbConnection {

	/**
	 * Idle limit checked by ConnectionObserver; 600 seconds is 600000 ms without a getConnection
	 * call.
	 */
	private long idleTimeoutSeconds = 600;

	private final URI uri;
	private Connection mainConnection = null;
	private Connection proxyConnection = null;
	private Thread observerThread;
	/**
	 * Milliseconds of the last updateObserver call, read by the observer thread.
	 */
	private long lastAccessTime;
	private String databaseUrl;

	/**
	 * Starts at 1, so each instance gets a distinct number for log messages and the observer
	 * thread name.
	 */
	private static final AtomicInteger instanceCounter = new AtomicInteger(1);
	private final int instanceId;

	/**
	 * Real connection behind proxyConnection; the proxy compares its own target with this field to
	 * decide whether close is passed on.
	 */
	private Connection indexConnection;

	/**
	 *
	 * @param uri URI
	 */
	public DbConnection(URI uri) {
		this.uri = uri;
		this.instanceId = instanceCounter.getAndIncrement();
	}

	/**
	 *
	 * @return URI
	 */
	public URI getUri() {
		return uri;
	}

	/**
	 * Reuses the current proxy only while its connection is open and in auto-commit mode; a
	 * failing check also leads to a new connection.
	 */
	public Connection getProxyConnection() {
		if(proxyConnection != null) {
			try {
				if(proxyConnection.isClosed() || !proxyConnection.getAutoCommit()) {
					//Do nothing, create a new connection at the end.
				} else {
					return proxyConnection;
				}
			} catch(Throwable e) {
				//Do nothing, create a new connection
			}
		}
		// A new index connection replaces the field, so proxies handed out earlier no longer match
		// indexConnection and their close calls now reach their own connection.
		synchronized(this) {
			indexConnection = connect();
			final Connection target = indexConnection;
			proxyConnection = (Connection)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Connection.class}, new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					// close() is swallowed while this is the shared index connection, so that
					// callers cannot close it; a connection that has been replaced is closed here.
					if(method.getName().equals("close")) {
						synchronized(DbConnection.this) {
							if(target == indexConnection) {
								return null;
							}
						}
					}
					try {
						return method.invoke(target, args);
					} catch(InvocationTargetException e) {
						// Unwraps the reflective wrapper so callers see the original SQLException
						// or runtime exception.
						throw e.getCause();
					}
				}
			});
		}
		return proxyConnection;
	}

	/**
	 * Get the current connection to this repository.
	 *
	 * @return the database connection or <code>null</code>.
	 */
	public Connection getConnection() {
		if(mainConnection != null) {
			try {
				if(mainConnection.isClosed() || !mainConnection.getAutoCommit()) {
					//Do nothing, create a new connection at the end.
				} else {
					// Refreshes the access time and restarts the observer if it has ended.
					updateObserver();
					return mainConnection;
				}
			} catch(Throwable e) {
				// ignore
			}
			if(BaseUtils.isDebug()) {
				BaseUtils.debug("Previous connection to " + databaseUrl + " was closed. Creating new connection. #" + instanceId);
			}
		}
		// create new Connection
		synchronized(this) {
			mainConnection = connect();

			// Notify about new connection
			if(mainConnection != null) {
				if(BaseUtils.isDebug()) {
					BaseUtils.debug("Connection to repository database " + databaseUrl + " established. #" + instanceId);
				}
			}
		}
		// Runs even if connect returned null; in that case it stops any observer instead of
		// starting one.
		updateObserver();
		return mainConnection;
	}

	/**
	 * Prevents to get an idle connection instance
	 */
	private void updateObserver() {
		lastAccessTime = System.currentTimeMillis();
		// Without a main connection there is nothing to watch, so a running observer is
		// interrupted and dropped.
		if(mainConnection == null) {
			if(observerThread != null) {
				if(observerThread.isAlive()) {
					observerThread.interrupt();
				}
				observerThread = null;
			}
			return;
		}
		if(observerThread == null || !observerThread.isAlive()) {
			observerThread = new Thread(new ConnectionObserver(), "Repository Connection Observer #" + instanceId);
			observerThread.setDaemon(true);
			observerThread.start();
		}
	}

	/**
	 * Returns null instead of throwing when no connection can be made; failures are only logged.
	 */
	private Connection connect() {
		Connection con = null;
		// Extract uri values
		databaseUrl = "";
		String dbUser = "";
		String dbPass = "";
		String dbClass = "";
		String remaining = new String(uri.toString());
		// Splits the last three semicolon-separated parts off from the right: for
		// "jdbc:h2:/data/repo;sa;<encrypted>;org.h2.Driver" i=3 gives the driver class, i=2 the
		// decrypted password, i=1 the user "sa" and databaseUrl "jdbc:h2:/data/repo". With fewer
		// than three semicolons case 1 is never reached and databaseUrl stays empty.
		for(int i = 3; i > 0; i--) {
			int pos = remaining.lastIndexOf(";");
			if(pos != -1) {
				String element = remaining.substring(pos + 1);
				remaining = remaining.substring(0, pos);
				switch(i) {
				case 1:
					dbUser = element;
					databaseUrl = remaining;
					break;
				case 2:
					dbPass = BaseUtils.decrypt(element);
					break;
				case 3:
					dbClass = element;
					break;
				}
			}
		}
		Properties props = new Properties();
		// Empty user or password is left out of the properties rather than sent as an empty value.
		if(dbUser.length() > 0) {
			props.put("user", dbUser);
		}
		if(dbPass.length() > 0) {
			props.put("password", dbPass);
		}
		Driver driver = null;
		try {
			driver = DriverManager.getDriver(databaseUrl);
		} catch(SQLException e) {
			// driver not loaded
		}
		// Get connection.
		try {
			// The driver class from the URI is loaded only when no registered driver accepts the
			// URL, preferring the updateable class loader when one is set.
			if(driver == null && dbClass.length() > 0) {
				try {
					if(BaseUtils.getUpdateableClassLoader() != null) {
						driver = (Driver)Class.forName(dbClass, true, BaseUtils.getUpdateableClassLoader()).newInstance();
					} else {
						driver = (Driver)Class.forName(dbClass).newInstance();
					}
				} catch(Throwable e) {
					if(BaseUtils.isWarning()) {
						BaseUtils.warning(e.getClass().getName() + ": " + e.getMessage());
					}
					if(BaseUtils.isParanoid()) {
						BaseUtils.paranoid(e);
					}
				}
			}
			if(driver != null) {
				con = driver.connect(databaseUrl, props);
			} else {
				// The login timeout set here applies to DriverManager globally, not only to this
				// call.
				DriverManager.setLoginTimeout(3); // 3 sec.
				con = DriverManager.getConnection(databaseUrl, props);
			}
		} catch(SQLException e) {
			if(BaseUtils.isWarning()) {
				BaseUtils.warning(e.getClass().getName() + ": " + e.getMessage());
			}
			if(BaseUtils.isParanoid()) {
				BaseUtils.paranoid(e);
			}
		}
		return con;
	}

	private class ConnectionObserver implements Runnable {

		@Override
		public void run() {
			while(true) {
				// Polls once a second; after the idle limit it closes both connections and ends,
				// and an interrupt also ends it.
				if(System.currentTimeMillis() - (idleTimeoutSeconds * 1000) > lastAccessTime) {
					closeConnection();
					return;
				}
				try {
					Thread.sleep(1000);
				} catch(InterruptedException e) {
					return;
				}
			}

		}

	}

	/**
	 * Closes the main and the index connection.
	 */
	public void closeConnection() {
		// Closes the real index connection directly, not through the proxy, and clears
		// proxyConnection so the next getProxyConnection builds a new one.
		synchronized(this) {
			if(mainConnection != null) {
				try {
					mainConnection.close();
					if(BaseUtils.isDebug()) {
						BaseUtils.debug("Connection to repository database " + databaseUrl + " closed. #" + instanceId);
					}
				} catch(SQLException e) {
					// ignore
				}
			}
			mainConnection = null;

			if(indexConnection != null) {
				try {
					indexConnection.close();
					if(BaseUtils.isDebug()) {
						BaseUtils.debug("Connection to repository database index " + databaseUrl + " closed. #" + instanceId);
					}
				} catch(SQLException e) {
					// ignore
				}
			}
			indexConnection = null;
			proxyConnection = null;
		}
		// With mainConnection now null this stops the observer; called from the observer itself,
		// it interrupts its own thread, which then returns.
		updateObserver();
	}

	/**
	 * Ensures that the correct database tables exists in the database file.
	 */
	public void createTables() {
		Connection con = getConnection();
		if(con == null) {
			// Reached only when connect could not open the database.
			throw new IllegalStateException("Not connected to database " + databaseUrl + "!!!");
		}
		try {
			SqlTypeMapper mapper = new SqlTypeMapper(con);

			Statement statement = createStatement();
			String sql = "";
			try {
				// A query that matches no rows serves as an existence test; any SQLException is
				// taken to mean the table is missing and it is created.
				statement.execute("SELECT * FROM TBLFOLDER WHERE 1 = 0");
			} catch(SQLException e) {
				try {
					// The $...$ placeholders are replaced by SqlTypeMapper with column types
					// suited to the connected database.
					sql = mapper.replacePlaceholders("CREATE TABLE TBLFOLDER ( "
						+ "FOLDERID $INT$ NOT NULL PRIMARY KEY, "
						+ "PARENTID $INT$ NOT NULL, "
						+ "NAME $VARBINARY510$ NOT NULL)");
					if(BaseUtils.isDebug()) {
						BaseUtils.debug(sql);
					}
					statement.execute(sql);
				} catch(SQLException e1) {
					// A failed CREATE is printed and the remaining tables are still checked.
					BaseUtils.printStackTrace(e1);
				}
			}
			try {
				statement.execute("SELECT * FROM TBLRESOURCE WHERE 1 = 0");
			} catch(SQLException e) {
				try {
					sql = mapper.replacePlaceholders("CREATE TABLE TBLRESOURCE ( "
						+ "RESOURCEID $INT$ NOT NULL PRIMARY KEY, "
						+ "FOLDERID $INT$ NOT NULL, "
						+ "NAME $VARBINARY510$ NOT NULL, "
						+ "DATA $LONGVARBINARY$, "
						+ "FILESIZE $INT$ NOT NULL, "
						+ "CREATED $TIMESTAMP$ NOT NULL, "
						+ "LASTMODIFIED $TIMESTAMP$ NOT NULL)");
					if(BaseUtils.isDebug()) {
						BaseUtils.debug(sql);
					}
					statement.execute(sql);
				} catch(SQLException e1) {
					BaseUtils.printStackTrace(e1);
				}
			}
			try {
				statement.execute("SELECT * FROM TBLTAG WHERE 1 = 0");
			} catch(SQLException e) {
				try {
					sql = mapper.replacePlaceholders("CREATE TABLE TBLTAG ( "
						+ "RESOURCEID $INT$ NOT NULL, " + "TAG $VARBINARY510$ NOT NULL)");
					if(BaseUtils.isDebug()) {
						BaseUtils.debug(sql);
					}
					statement.execute(sql);
				} catch(SQLException e1) {
					BaseUtils.printStackTrace(e1);
				}
			}
			try {
				statement.execute("SELECT * FROM TBLPERMISSION WHERE 1 = 0");
			} catch(SQLException e) {
				try {
					sql = mapper.replacePlaceholders("CREATE TABLE TBLPERMISSION ( "
						+ "FOLDERID $INT$ NOT NULL, "
						+ "PERMISSIONDATA $LONGVARBINARY$ NOT NULL)");
					if(BaseUtils.isDebug()) {
						BaseUtils.debug(sql);
					}
					statement.execute(sql);
				} catch(SQLException e1) {
					BaseUtils.printStackTrace(e1);
				}
			}

			statement.close();
		} catch(SQLException e) {
			BaseUtils.printStackTrace(e);
		}
	}

	/**
	 * Create a statement to the current database connection.
	 *
	 * @return the statement, must be closed by the caller.
	 * @throws SQLException
	 *             if the statement cannot created.
	 */
	public Statement createStatement() throws SQLException {
		Connection con = getConnection();
		if(con != null) {
			Statement st = con.createStatement();
			try {
				// The JDBC query timeout is in seconds; drivers that reject it keep their default.
				st.setQueryTimeout(5000);
			} catch(SQLException e) {
				// ignore
			}
			return st;
		} else {
			throw new SQLException("Connection not established.");
		}
	}

	/**
	 * Create a statement to the current database connection.
	 *
	 * @return the statement, must be closed by the caller.
	 * @throws SQLException
	 *             if the statement cannot created.
	 */
	public PreparedStatement prepareStatement(String statement) throws SQLException {
		Connection con = getConnection();
		if(con != null) {
			PreparedStatement st = con.prepareStatement(statement);
			try {
				st.setQueryTimeout(5000);
			} catch(SQLException e) {
				// ignore
			}
			return st;
		} else {
			throw new SQLException("Connection not established.");
		}
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof DbConnection) {
			DbConnection db = (DbConnection)obj;
			// Two instances are equal when their URI strings match, whatever their connection
			// state; other objects fall back to identity.
			return getUri().toString().equals(db.getUri().toString());
		}
		return super.equals(obj);
	}

}

package prideria.foxgate.proxy.common;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import prideria.foxgate.shared.com.zaxxer.hikari.HikariConfig;
import prideria.foxgate.shared.com.zaxxer.hikari.HikariDataSource;
import prideria.foxgate.shared.yaml.configuration.ConfigurationSection;

public class DatabaseManager extends SharedFunctions {
	private Connection connection = null;

	protected String model = "sqlite";
	public HikariDataSource dataSource = null;

	private String table = "foxgate";

	/**
	 * Built from the field's initial value when the object is created, before getConnection reads
	 * database.table, so a configured table name does not change this name.
	 */
	protected String cacheTable = this.table + "_cache";
	protected String whitelistTable = this.table + "_whitelist";

	private final FilesManager fileManager = SharedFunctions.file;
	/**
	 * Runs the row writes one after another: each reads whether the IP has a row, then inserts or
	 * updates it, which two writes at once would both take as "no row yet".
	 */
	private final ExecutorService writes = Executors.newSingleThreadExecutor(r -> {
		final Thread thread = new Thread(r, "FoxGate database writes");
		thread.setDaemon(true);
		return thread;
	});
	private final Logger log = SharedFunctions.logger;

	public DatabaseManager() throws Exception {
		this.getConnection();
	}

	public Connection getConnection() throws Exception {
		String dbType = this.fileManager.getConfig().getString("database.type", "sqlite").toLowerCase();
		this.table = this.fileManager.getConfig().getString("database.table", "foxgate").toLowerCase();

		this.connection = null;
		this.dataSource = null;

		// Any unrecognised database.type falls back to SQLite.
		if (!dbType.equals("mysql") && !dbType.equals("mariadb")
				&& !dbType.equals("sqlite")
				&& !dbType.equals("postgresql")
				&& !dbType.equals("h2")
				&& !dbType.equals("jaybird"))
			dbType = "sqlite";

		ConfigurationSection co = null;

		switch (dbType) {
			// If the matching config section is missing, no pool or connection is created: both
			// stay null and model keeps its previous value.
			case "mysql", "mariadb" -> {
				co = this.fileManager.getConfig().getConfigurationSection("database.remote");

				if (co != null) {
					final String ho = co.getString("hostname", "localhost");
					final int p = co
							.getInt("port", (dbType.equals("mysql") ? 3306 : 3307));
					final String d = co.getString("database", "foxav_db");
					final String u = co.getString("username", "root");
					final String pa = co.getString("password", "password");

					final ConfigurationSection cP = co.getConfigurationSection("properties");
					final Properties properties = new Properties();

					if (cP != null)
						for (final String key : cP.getKeys(false)) {
							properties.setProperty(key, cP.getString(key));
						}

					final String jdbcUrl = "jdbc:" + dbType + "://" + ho + ":" + p + "/" + d;

					final HikariConfig h = new HikariConfig();
					if (dbType.equals("mariadb"))
						h.setDriverClassName("prideria.foxgate.shared.org.mariadb.jdbc.Driver");
					else
						h.setDriverClassName("prideria.foxgate.shared.com.mysql.cj.jdbc.Driver");
					h.setJdbcUrl(jdbcUrl);
					h.setUsername(u);
					h.setPassword(pa);
					h.setConnectionTestQuery("SELECT 1");

					final ConfigurationSection pS = co.getConfigurationSection("pool-settings");
					if (pS != null) {
						h.setMaximumPoolSize(pS.getInt("maximum-pool-size", 10));
						h.setMinimumIdle(pS.getInt("minimum-idle", 2));
						h.setMaxLifetime(pS.getLong("maximum-lifetime", 1500000L));
						h.setKeepaliveTime(pS.getLong("keepalive-time", 600000L));
						h.setConnectionTimeout(pS.getLong("connection-timeout", 5000L));
						h.setValidationTimeout(pS.getLong("validation-timeout", 3000L));
					}

					// Every key under database.remote.properties is handed to the driver as a data
					// source property.
					for (final String key : properties.stringPropertyNames()) {
						h.addDataSourceProperty(key, properties.getProperty(key));
					}

					this.dataSource = new HikariDataSource(h);
					this.connection = this.dataSource.getConnection();
					this.model = dbType;
				}
			}
			case "sqlite" -> {
				co = this.fileManager.getConfig().getConfigurationSection("database.sqlite");

				if (co != null) {
					// Path
					final Path d = this.fileManager.path.resolve("databases/sqlite");
					final Path p = d.resolve(co.getString("file", "FoxGate.db"));

					// Create directory if not exists
					if (Files.notExists(d))
						Files.createDirectories(d);

					// Create file if not exists
					if (Files.notExists(p))
						Files.createFile(p);

					// Hikari Config
					final HikariConfig h = new HikariConfig();
					// busy_timeout=5000 makes SQLite wait up to 5 s on a locked file instead of
					// failing at once, and WAL journaling lets reads run while a write is in
					// progress.
					h.setJdbcUrl("jdbc:sqlite:file:" + p.toAbsolutePath()
							+ "?busy_timeout=5000&mode=rw&journal_mode=WAL");
					h.setDriverClassName("org.sqlite.JDBC");
					h.setConnectionTestQuery("SELECT 1");

					// Hikari DataSource
					if (this.dataSource == null)
						this.dataSource = new HikariDataSource(h);
					// dataSource was reset to null at the start of this method, so a new pool is always
					// built at this point.
					this.connection = this.dataSource.getConnection();

					this.model = "sqlite";

					// Optimize
					try (Statement statement = this.connection.createStatement()) {
						statement.execute("PRAGMA optimize;");
					} catch (final Exception ignored) {
					}
				}
			}
			case "postgresql" -> {
				co = this.fileManager.getConfig().getConfigurationSection("database.postgresql");

				if (co != null) {
					final String ho = co.getString("hostname", "localhost");
					final int p = co.getInt("port", 5432);
					final String d = co.getString("database", "postgres");
					final String u = co.getString("username", "root");
					final String pa = co.getString("password", "password");

					final boolean uS = co.getBoolean("settings.ssl", false);
					final double cT = co.getDouble("settings.connectiontimeout", 3.0);
					final boolean uU = co.getBoolean("settings.useUnicode", true);
					final String cE = co.getString("settings.characterEncoding", "UTF-8");
					final boolean tKA = co.getBoolean("settings.tcpKeepAlive", true);
					final int sT = co.getInt("settings.socketTimeout", 30);
					final int pT = co.getInt("settings.prepareThreshold", 5);
					final String aN = co.getString("settings.applicationName", "FoxGate");
					final boolean bT = co.getBoolean("settings.binaryTransfer", true);

					final String jdbcUrl = "jdbc:postgresql://" + ho + ":" + p + "/" + d;

					// HikariCP Configuration
					final HikariConfig h = new HikariConfig();
					h.setDriverClassName("prideria.foxgate.shared.org.postgresql.Driver");
					h.setJdbcUrl(jdbcUrl);
					h.setUsername(u);
					h.setPassword(pa);
					h.setConnectionTestQuery("SELECT 1");

					// Postgresql properties
					h.addDataSourceProperty("ssl", uS);
					// The config value is in seconds and the driver expects milliseconds, so 3.0
					// becomes 3000.
					h.addDataSourceProperty("connectTimeout", (int) (cT * 1000));
					h.addDataSourceProperty("tcpKeepAlive", tKA);
					h.addDataSourceProperty("socketTimeout", sT);
					h.addDataSourceProperty("prepareThreshold", pT);
					h.addDataSourceProperty("applicationName", aN);
					h.addDataSourceProperty("binaryTransfer", bT);
					h.setPoolName("FoxGate-HikariCP");
					// charSet is only sent when settings.useUnicode is true, so characterEncoding
					// has no effect otherwise.
					if (uU)
						h.addDataSourceProperty("charSet", cE);

					// Hikari Properties
					final ConfigurationSection pS = co.getConfigurationSection("pool-settings");
					if (pS != null) {
						h.setMaximumPoolSize(pS.getInt("maximum-pool-size", 10));
						h.setMinimumIdle(pS.getInt("minimum-idle", 2));
						h.setIdleTimeout(pS.getLong("idle-timeout", 600000));
						h.setMaxLifetime(pS.getLong("maximum-lifetime", 1800000));
						h.setConnectionTimeout(pS.getLong("connection-timeout", 30000));
					}

					// Hikari DataSource
					this.dataSource = new HikariDataSource(h);

					// Establish connection
					this.connection = this.dataSource.getConnection();

					this.model = "postgresql";
				}
			}
			case "h2" -> {
				co = this.fileManager.getConfig().getConfigurationSection("database.h2");

				if (co != null) {
					// Warning
					logger.warning("");
					logger.warning("[H2] H2 database doesn't support reload with PlugMan/Reload!");
					logger.warning("[H2] Please restart the server to apply changes related with");
					logger.warning("[H2] reloading the plugin with third party using this database.");
					logger.warning("");

					// Path
					final Path d = this.fileManager.path.resolve("databases/h2");
					final Path p = d.resolve(co.getString("file", "h2db"));

					// Create directory if not exists
					if (Files.notExists(d))
						Files.createDirectories(d);

					// Create file if not exists
					if (Files.notExists(p))
						Files.createFile(p);

					// Hikari Config
					final HikariConfig h = new HikariConfig();
					// AUTO_SERVER=TRUE lets another process open the same H2 file while this one
					// holds it.
					h.setJdbcUrl("jdbc:h2:file:" + p.toAbsolutePath() + ";AUTO_SERVER=TRUE");
					h.setDriverClassName("prideria.foxgate.shared.org.h2.Driver");
					h.setConnectionTestQuery("SELECT 1");

					// Hikari Properties
					final ConfigurationSection pS = co.getConfigurationSection("pool-settings");
					if (pS != null) {
						// Pool suspension and the pool sizes are only applied when a pool-settings
						// section exists; otherwise Hikari's defaults apply.
						h.setAllowPoolSuspension(true);
						h.setMaximumPoolSize(pS.getInt("maximum-pool-size", 10));
						h.setMinimumIdle(pS.getInt("minimum-idle", 10));
						h.setMaxLifetime(pS.getLong("maximum-lifetime", 1800000L));
						h.setConnectionTimeout(pS.getLong("connection-timeout", 30000L));
					}

					// Hikari DataSource
					this.dataSource = new HikariDataSource(h);
					this.connection = this.dataSource.getConnection();

					this.model = "h2";
				}
			}
			case "jaybird" -> {
				// Jaybird/Firebird
				co = this.fileManager.getConfig().getConfigurationSection("database.jaybird");

				if (co != null) {
					final String ho = co.getString("hostname", "localhost");
					final int po = co.getInt("port", 3050);

					final Path d = this.fileManager.path.resolve("databases/jaybird");
					final Path p = d.resolve(co.getString("database", "FoxGate.fdb"));

					// Create directory if not exists
					if (Files.notExists(d))
						Files.createDirectories(d);

					// Create file if not exists
					if (Files.notExists(p))
						Files.createFile(p);

					// Hikari Config
					final HikariConfig h = new HikariConfig();
					h.setJdbcUrl("jdbc:firebirdsql://" + ho + ":" + po + "/" + p);
					h.setDriverClassName("prideria.foxgate.shared.org.firebirdsql.jdbc.FBDriver");
					h.setUsername(co.getString("username", "foxgate"));
					h.setPassword(co.getString("password", ""));
					h.setConnectionTestQuery("SELECT 1");

					// Hikari Properties
					final ConfigurationSection pS = co.getConfigurationSection("pool-settings");
					if (pS != null) {
						h.setMaximumPoolSize(pS.getInt("maximum-pool-size", 10));
						h.setMinimumIdle(pS.getInt("minimum-idle", 1));
						h.setMaxLifetime(pS.getLong("maximum-lifetime", 1800000L));
						h.setConnectionTimeout(pS.getLong("connection-timeout", 30000L));
					}

					h.addDataSourceProperty("encoding", "UTF8");

					this.dataSource = new HikariDataSource(h);
					this.connection = this.dataSource.getConnection();

					this.model = "firebird";
				}
			}
		}

		// Table creation
		this.createTableIfNotExists();

		// This returns null when the config section for the chosen type is missing.
		return this.connection;
	}

	/**
	 * Closing the pool also closes the connections it handed out. dataSource is cleared even if close
	 * throws, so connection() then falls back to the single connection.
	 */
	public void closeConnection() {
		if (this.dataSource != null) {
			try {
				this.dataSource.close();
				this.dataSource = null;
			} catch (final Exception ex) {
				this.dataSource = null;
			}
		} else {
			try {
				if (this.connection != null && !this.connection.isClosed()) {
					try {
						this.connection.close();
					} catch (final Exception ex) {
					}
				}
			} catch (final Exception ex) {
			}
		}
	}

	public List<String> getLists(final String i, String t) {
		// Only the two known column names can reach the query text, so the value passed in never
		// becomes part of the SQL. A null or unknown value reads detected_services.
		if (t == null || (!t.equalsIgnoreCase("detected") && !t.equalsIgnoreCase("undetected")))
			t = "detected";
		t = t.equalsIgnoreCase("detected") ? "detected_services" : "undetected_services";

		final String q = "SELECT " + t + " FROM "
				+ this.table + " WHERE ip_address = ? LIMIT 1";
		// Each call borrows a pooled connection, and try-with-resources hands it back to the pool.
		try (Connection c = this.connection()) {
			try (PreparedStatement s = c.prepareStatement(q)) {
				s.setString(1, i);

				try (ResultSet r = s.executeQuery()) {
					if (r.next()) {
						final String se = r.getString(1);
						try {
							// An empty column means an empty list. A null column (never written)
							// throws here and also yields an empty list.
							if (se.isEmpty())
								return Collections.emptyList();
							// Values are stored comma-joined by setLists, so "a,b" becomes ["a",
							// "b"]. The returned list has a fixed size.
							return Arrays.asList(se.split(","));
						} catch (final Exception ignored) {
							return Collections.emptyList();
						}
					}
				}
			}
		} catch (final Exception ex) {
			this.log.severe("Database returned a problem! Check the error or contact support.");
			this.log.severe("Error: " + ex.getMessage());
			ex.printStackTrace();
		}
		return Collections.emptyList();
	}

	public boolean isCached(String ip) {
		try (Connection connection = this.connection()) {
			final String query = "SELECT COUNT(*), MAX(expiration) AS expiration FROM " + this.table
					+ " WHERE ip_address = ? LIMIT 1";
			final PreparedStatement statement = connection.prepareStatement(query);

			statement.setString(1, ip);
			final ResultSet resultSet = statement.executeQuery();

			if (resultSet.next()) {
				try {
					final Timestamp expiration = resultSet.getTimestamp("expiration");
					// A null expiration marks a permanent entry (see addDatabase and getStatus).
					if (expiration == null)
						return resultSet.getInt(1) > 0;
					final Timestamp now = new Timestamp(System.currentTimeMillis());
					return expiration.after(now);
				} catch (final Exception ignored) {
				}

				final int count = resultSet.getInt(1);
				return count > 0;
			}
		} catch (final Exception ex) {
			this.log.severe("Database returned a problem! Check the error or contact support.");
			this.log.severe("Error: " + ex.getMessage());
			ex.printStackTrace();
		}
		// Returns false when there is no row or the query fails.
		return false;
	}

	public String getStatus(final String ip) {
		try (Connection connection = this.connection()) {
			final String query = "SELECT status, expiration FROM " + this.table
					+ " WHERE ip_address = ? LIMIT 1";
			try (PreparedStatement statement = connection.prepareStatement(query)) {
				statement.setString(1, ip);
				try (ResultSet resultSet = statement.executeQuery()) {
					if (resultSet.next()) {
						final String status = resultSet.getString("status");
						final Timestamp expiration = resultSet.getTimestamp("expiration");

						// A null expiration marks a permanent entry, so this returns, for example,
						// "deny (permanent)".
						if (expiration == null)
							return status + " (permanent)";
						return status;
					}
				}
			}
		} catch (final Exception ex) {
			this.log.severe("Database error while fetching status for IP: " + ip);
			this.log.severe("Error: " + ex.getMessage());
			ex.printStackTrace();
		}
		// Returns "na" both when the IP has no row and when the query fails.
		return "na";
	}

	/**
	 * Returns false when there is no row, so a missing IP is not treated as permanent.
	 */
	public boolean isPermanent(final String ip) {
		try (Connection connection = this.connection()) {
			final String query = "SELECT expiration FROM " + this.table + " WHERE ip_address = ? LIMIT 1";
			try (PreparedStatement statement = connection.prepareStatement(query)) {
				statement.setString(1, ip);
				try (ResultSet resultSet = statement.executeQuery()) {
					if (resultSet.next()) {
						final Timestamp expiration = resultSet.getTimestamp("expiration");
						return expiration == null;
					}
				}
			}
		} catch (final Exception e) {
			this.log.severe("Database error while checking if IP is permanent: " + ip);
			this.log.severe("Error: " + e.getMessage());
			e.printStackTrace();
		}
		return false;
	}

	public List<String> getCachedIPs() {
		final List<String> cachedIPs = new ArrayList<>();
		try (Connection connection = this.connection()) {
			final String query = "SELECT ip_address FROM " + this.table;
			try (PreparedStatement statement = connection.prepareStatement(query)) {
				try (ResultSet resultSet = statement.executeQuery()) {
					while (resultSet.next())
						cachedIPs.add(resultSet.getString("ip_address"));
				}
			}
		} catch (final Exception ex) {
			this.log.severe("Database returned a problem! Check the error or contact support.");
			this.log.severe("Error: " + ex.getMessage());
			ex.printStackTrace();
			// On error the partial list is discarded and an empty list is returned.
			return Collections.emptyList();
		}
		return cachedIPs;
	}

	public String getGeo(final String i, final String m) {
		String t = m.toLowerCase();

		// Only country and asn can be read here; any other value reads country.
		if (!t.equals("country") && !t.equals("asn"))
			t = "country";

		final String q = "SELECT " + t + " FROM "
				+ this.table + " WHERE ip_address = ?";

		try {
			// This uses the shared connection directly rather than borrowing one from the pool, so
			// it is not closed afterwards.
			try (PreparedStatement s = this.connection.prepareStatement(q)) {
				s.setString(1, i);
				final ResultSet r = s.executeQuery();
				if (r.next()) {
					return r.getString(t);
				}
			}
		} catch (final Exception ex) {
			this.log.severe("Database returned a problem! Check the error or contact support.");
			this.log.severe("Error: " + ex.getMessage());
			ex.printStackTrace();
			// The result is "N/A" on error, null when the IP has no row, and otherwise the stored
			// value, which may be the column default 'unknown'.
			return "N/A";
		}
		return null;
	}

	/**
	 * Returns a fresh pooled connection when a pool exists. If the pool is missing or fails, it
	 * returns the single shared connection instead.
	 */
	public Connection connection() {
		try {
			if (this.dataSource != null)
				return this.dataSource.getConnection();
			return this.connection;
		} catch (final Exception ex) {
			return this.connection;
		}
	}

	private void createTableIfNotExists() throws Exception {
		// Variables for table creation and management
		String inte = null;
		String date = null;
		String auto = null;

		try (Connection connection = this.connection(); Statement s = connection.createStatement()) {
			// The column types differ per engine because the auto-increment syntax differs;
			// PostgreSQL's SERIAL already implies generation.
			switch (this.model) {
				case "mysql":
				case "mariadb":
				case "h2":
					inte = "INT";
					date = "TIMESTAMP";
					auto = "AUTO_INCREMENT";
					break;
				case "sqlite":
					inte = "INTEGER";
					date = "DATETIME";
					auto = "AUTOINCREMENT";
					break;
				case "firebird":
					inte = "INTEGER";
					date = "TIMESTAMP";
					auto = "GENERATED BY DEFAULT AS IDENTITY";
					break;
				case "postgresql":
					inte = "SERIAL";
					date = "TIMESTAMP";
					auto = "";
					break;
			}

			// Table creation
			try {
				// Prefixing a space keeps the DDL valid when auto is empty, as it is for
				// PostgreSQL: "id SERIAL PRIMARY KEY".
				auto = auto.isEmpty() ? "" : " " + auto;
				// IF NOT EXISTS leaves an existing table untouched, so older tables are brought up
				// to date by the column checks below.
				s.executeUpdate("CREATE TABLE IF NOT EXISTS " + this.table + " (id " + inte + " PRIMARY KEY" + auto
						+ ", ip_address VARCHAR(255) NOT NULL, expiration " + date
						+ " NULL, status VARCHAR(10) DEFAULT 'na', detected_services TEXT, undetected_services TEXT, isp VARCHAR(50) DEFAULT 'unknown', asn VARCHAR(50) DEFAULT 'unknown', country VARCHAR(50) DEFAULT 'unknown')");
			} catch (final Exception ex) {
				this.log.severe("Database cannot be connected! Check the error or contact support.");
				this.log.severe("Error: " + ex.getMessage());
				ex.printStackTrace();
				// If creation fails, the column checks are skipped.
				return;
			}

			// Check statuses
			s.executeQuery("SELECT 1 FROM " + this.table + " LIMIT 1");

			// Check if columns exists
			this.addColumnIfNotExists("status", "VARCHAR(10) DEFAULT 'na'");
			// Each call adds the column only when it is missing, so columns that already exist
			// keep their current types and defaults.
			this.addColumnIfNotExists("detected_services", "TEXT DEFAULT ''");
			this.addColumnIfNotExists("undetected_services", "TEXT DEFAULT ''");

			this.addColumnIfNotExists("expiration", "TIMESTAMP NULL");

			this.addColumnIfNotExists("isp", "VARCHAR(50) DEFAULT 'unknown'");
			this.addColumnIfNotExists("asn", "VARCHAR(50) DEFAULT 'unknown'");
			this.addColumnIfNotExists("country", "VARCHAR(50) DEFAULT 'unknown'");
		} catch (final Throwable ex) {
			this.log.severe("Database cannot be connected! Check the error or contact support.");
			this.log.severe("Error: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	protected void createCacheTable() throws Exception {
		try (Connection connection = this.connection(); Statement s = connection.createStatement()) {
			// Table creation
			s.executeUpdate("CREATE TABLE IF NOT EXISTS " + this.cacheTable
					+ " (username VARCHAR(50) NOT NULL UNIQUE, ip VARCHAR(45) NOT NULL)");

			// Check status
			s.execute("SELECT 1 FROM " + this.cacheTable + " LIMIT 1");
		} catch (final Throwable ex) {
			this.log.severe("Database cannot be connected! Check the error or contact support.");
			this.log.severe("Error: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	protected void createWhitelistTable() throws Exception {
		String inte = null;
		String auto = null;

		switch (this.model) {
			case "mysql":
			case "mariadb":
				inte = "INT";
				auto = "AUTO_INCREMENT";
				break;
			case "sqlite":
				inte = "INTEGER";
				auto = "PRIMARY KEY AUTOINCREMENT";
				break;
			case "h2":
				inte = "INT";
				auto = "AUTO_INCREMENT";
				break;
			case "firebird":
				inte = "INTEGER";
				auto = "GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY";
				break;
			case "postgresql":
				inte = "SERIAL";
				auto = "";
				break;
		}

		String idc;

		// For SQLite and Firebird, auto already contains PRIMARY KEY, so the generic form would
		// repeat it. The generic form gives, for example, "id INT PRIMARY KEY AUTO_INCREMENT" for
		// mysql.
		if (this.model.equals("sqlite")) {
			idc = "id " + auto;
		} else if (this.model.equals("firebird")) {
			idc = "id " + auto;
		} else {
			idc = "id " + inte + " PRIMARY KEY" + (auto.isEmpty() ? "" : " " + auto);
		}

		try (Connection connection = this.connection(); Statement s = connection.createStatement()) {
			// Created before the probes below, which read the table.
			s.executeUpdate("CREATE TABLE IF NOT EXISTS " + this.whitelistTable + " (" + idc
					+ ", ip VARCHAR(45), name VARCHAR(50), reason TEXT NOT NULL, timestamp BIGINT NULL)");
			boolean hvID = false;

			switch (this.model) {
				case "mysql" -> {
					try (ResultSet rs = s.executeQuery("SHOW COLUMNS FROM " + this.whitelistTable + " WHERE Field = 'id'")) {
						if (rs.next()) {
							final String e = rs.getString("Extra");
							hvID = e != null && e.toLowerCase().contains("auto_increment");
						}
					}
				}
				case "mariadb" -> {
					try (ResultSet r = s.executeQuery("SHOW COLUMNS FROM " + this.whitelistTable + " WHERE Field = 'id'")) {
						if (r.next()) {
							final String e = r.getString("Extra");
							hvID = e != null && e.toLowerCase().contains("auto_increment");
						}
					}
				}
				case "sqlite" -> {
					try (ResultSet r = s.executeQuery("PRAGMA table_info(" + this.whitelistTable + ")")) {
						while (r.next()) {
							final String n = r.getString("name");
							final int p = r.getInt("pk");

							if ("id".equalsIgnoreCase(n) && p == 1) {
								hvID = true;
								break;
							}
						}
					}
				}
				case "postgresql" -> {
					try (ResultSet r = s.executeQuery(
							"SELECT column_default FROM information_schema.columns WHERE table_name = '"
									+ this.whitelistTable + "' AND column_name = 'id'")) {
						if (r.next()) {
							final String d = r.getString(1);
							hvID = d != null && d.toLowerCase().contains("nextval");
						}
					}
				}
				case "h2" -> {
					try (ResultSet r = s.executeQuery(
							"SELECT IS_AUTOINCREMENT FROM INFORMATION_SCHEMA.COLUMNS " +
									"WHERE TABLE_NAME = '" + this.whitelistTable.toUpperCase() + "' AND COLUMN_NAME = 'ID'")) {
						if (r.next())
							hvID = "YES".equalsIgnoreCase(r.getString(1));
					}
				}

				case "firebird" -> {
					// Check firebird
					try (ResultSet r = s.executeQuery(
							"SELECT rdb$identity_type FROM rdb$relation_fields " +
									"WHERE rdb$relation_name = UPPER('" + this.whitelistTable
									+ "') AND rdb$field_name = 'ID'")) {
						if (r.next())
							hvID = r.getInt(1) != 0;
					}
				}
			}

			// For old tables: rename to a timestamped backup (e.g.
			// foxgate_whitelist_backup_1700000000000), recreate the table, copy the rows without
			// id so new ids are generated, then drop the backup. A failure part-way leaves the
			// backup table in place.
			if (!hvID) {
				this.log.warning("Table '" + this.whitelistTable + "' is older. Recreating...");

				final String bT = this.whitelistTable + "_backup_"
						+ System.currentTimeMillis();
				s.executeUpdate("ALTER TABLE " + this.whitelistTable + " RENAME TO " + bT);

				s.executeUpdate("CREATE TABLE IF NOT EXISTS " + this.whitelistTable + " (" + idc
						+ ", ip VARCHAR(45), name VARCHAR(50), reason TEXT NOT NULL, timestamp BIGINT NULL)");

				s.execute("SELECT 1 FROM " + this.whitelistTable + " LIMIT 1");

				s.executeUpdate("INSERT INTO " + this.whitelistTable
						+ " (ip, name, reason, timestamp) SELECT ip, name, reason, timestamp FROM " + bT);

				s.executeUpdate("DROP TABLE " + bT);

				this.log.warning("Table '" + this.whitelistTable
						+ "' has been recreated and migrated all data.");
			} else {
				s.executeUpdate("CREATE TABLE IF NOT EXISTS " + this.whitelistTable + " (" + idc
						+ ", ip VARCHAR(45), name VARCHAR(50), reason TEXT NOT NULL, timestamp BIGINT NULL)");

				s.execute("SELECT 1 FROM " + this.whitelistTable + " LIMIT 1");
			}

			// PostgreSQL's ON CONFLICT (ip) / (name) in WhitelistManager needs a unique key on each.
			if (this.model.equals("postgresql"))
				for (final String c : new String[] { "ip", "name" })
					s.executeUpdate("CREATE UNIQUE INDEX IF NOT EXISTS " + this.whitelistTable + "_" + c + " ON "
							+ this.whitelistTable + " (" + c + ")");
		} catch (final Throwable ex) {
			this.log.severe("Database cannot be connected! Check the error or contact support.");
			this.log.severe("Error: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	public CompletableFuture<Void> addDatabase(final String ip) {
		// Default status is deny, with a fallback expiry of 36 hours.
		return this.addDatabase(ip, "deny", 36);
	}

	public CompletableFuture<Void> addDatabase(final String ip, final String status) {
		return this.addDatabase(ip, status, 36);
	}

	/**
	 * exp is the expiry in hours of an "isp" entry; for the others it is only used when the
	 * configured expiration is not a whole number. An unknown status is stored as deny.
	 */
	public CompletableFuture<Void> addDatabase(final String ip, final String status, final int exp) {
		return CompletableFuture.runAsync(() -> {
			try (Connection connection = this.connection()) {
				// Validate status
				String t = status.toLowerCase();
				if (!t.equals("allow") && !t.equals("deny")
						&& !t.equals("isp") && !t.equals("asn")
						&& !t.equals("country"))
					t = "deny";

				// Expiration
				final boolean bE = this.fileManager.getConfig().getBoolean("database.bypass.enable", true);
				String epConfig = this.fileManager.getConfig().getString("database.expiration_time", "36");

				// If the status is 'allow' and the bypass is enabled, use the bypass expiration
				// time.
				if (bE && t.equals("allow")) {
					// When the bypass is enabled, allow entries use the shorter bypass expiry, 2
					// hours by default.
					epConfig = this.fileManager.getConfig().getString("database.bypass.expiration_time", "2");
				}
				if (t.equals("isp"))
					epConfig = String.valueOf(exp);

				int ep = exp;
				boolean permanent = false;
				Timestamp eT = null;

				// Check if the expiration time is set to permanent.
				if (epConfig.equalsIgnoreCase("permanent")) {
					permanent = true;
				} else {
					try {
						ep = Integer.parseInt(epConfig);
						// For example, "36" gives an expiry 36 hours from now in local time.
						final LocalDateTime eP = LocalDateTime.now().plusHours(ep);
						eT = Timestamp.valueOf(eP);
					} catch (final Exception e) {
						// use default expiration.
						final LocalDateTime eP = LocalDateTime.now().plusHours(ep);
						eT = Timestamp.valueOf(eP);
					}
				}

				// If the bypass is not enabled and the status is 'allow', store no expiration,
				// which counts as permanent.
				if (!bE && t.equals("allow")) {
					permanent = false;
					eT = null;
				}

				// Query
				final String cQ = "SELECT COUNT(*) FROM " + this.table + " WHERE ip_address = ?";
				try (PreparedStatement ps = connection.prepareStatement(cQ)) {
					ps.setString(1, ip);
					final ResultSet rs = ps.executeQuery();
					// Read and closed before writing: SQLite refuses a write from a connection that
					// still holds an older read.
					final boolean found = rs.next() && rs.getInt(1) > 0;
					rs.close();

					// An existing row only gets its status and expiration changed; the lookup,
					// services and geo columns are kept.
					if (found) {
						final String update = "UPDATE " + this.table + " SET status = ?, expiration = ? WHERE ip_address = ?";
						try (PreparedStatement upd = connection.prepareStatement(update)) {
							upd.setString(1, t);

							if (permanent)
								upd.setNull(2, Types.TIMESTAMP);
							else if (eT != null)
								upd.setTimestamp(2, eT);
							else
								upd.setNull(2, Types.TIMESTAMP);

							upd.setString(3, ip);
							upd.executeUpdate();
						}
						return;
					}
				}

				// Insert
				final String in = "INSERT INTO " + this.table
						+ " (ip_address, expiration, status) VALUES (?, ?, ?)";
				try (PreparedStatement ins = connection.prepareStatement(in)) {
					ins.setString(1, ip);

					if (permanent)
						ins.setNull(2, Types.TIMESTAMP);
					else if (eT != null)
						ins.setTimestamp(2, eT);
					else
						ins.setNull(2, Types.TIMESTAMP);

					ins.setString(3, t);
					ins.executeUpdate();
				}
			} catch (final Exception ex) {
				this.log.severe("Database returned a problem! Check the error or contact support.");
				this.log.severe("Error: " + ex.getMessage());
				ex.printStackTrace();
				// The failure also reaches the future, for callers that wait on it.
				throw new CompletionException(ex);
			}
		}, this.writes);
	}

	public CompletableFuture<Void> setLists(final String ip, String ty, final List<String> services) {
		return CompletableFuture.runAsync(() -> {
			// Table
			String t = ty;
			if (t == null || (!t.equalsIgnoreCase("detected") && !t.equalsIgnoreCase("undetected")))
				t = "detected";

			final String c = t.equalsIgnoreCase("detected") ? "detected_services" : "undetected_services";
			// An empty list is stored as "", which getLists reads back as an empty list.
			final String s2 = String.join(",", services);

			try (Connection co = this.connection()) {
				// Query
				final String cQ = "SELECT COUNT(*) FROM " + this.table + " WHERE ip_address = ?";

				try (PreparedStatement cs = co.prepareStatement(cQ)) {
					cs.setString(1, ip);
					final ResultSet r = cs.executeQuery();
					// Read and closed before writing: SQLite refuses a write from a connection that
					// still holds an older read.
					final boolean found = r.next() && r.getInt(1) > 0;
					r.close();

					if (found) {
						// Update
						final String u = "UPDATE " + this.table + " SET " + c + " = ? WHERE ip_address = ?";
						try (PreparedStatement upd = co.prepareStatement(u)) {
							upd.setString(1, s2);
							upd.setString(2, ip);
							upd.executeUpdate();
						}
						return;
					}
				}

				// Insertion
				final String in = "INSERT INTO " + this.table + " (ip_address, " + c + ", status) VALUES (?, ?, 'na')";
				try (PreparedStatement ins = co.prepareStatement(in)) {
					ins.setString(1, ip);
					ins.setString(2, s2);
					ins.executeUpdate();
				}
			} catch (final Exception ex) {
				this.log.severe("Database returned a problem! Check the error or contact support.");
				this.log.severe("Error: " + ex.getMessage());
				ex.printStackTrace();
			}
		}, this.writes);
	}

	public CompletableFuture<Void> setGeo(final String i, final String m, final String value) {
		return CompletableFuture.runAsync(() -> {
			String t = m.toLowerCase();

			// isp, asn and country are writable; any other value writes country.
			if (!t.equals("country") && !t.equals("asn") && !t.equals("isp"))
				t = "country";

			try (Connection connection = this.connection()) {
				// Query
				final String cQ = "SELECT COUNT(*) FROM " + this.table + " WHERE ip_address = ?";

				try (PreparedStatement cs = connection.prepareStatement(cQ)) {
					cs.setString(1, i);
					final ResultSet r = cs.executeQuery();
					// Read and closed before writing: SQLite refuses a write from a connection that
					// still holds an older read.
					final boolean found = r.next() && r.getInt(1) > 0;
					r.close();

					if (found) {
						// Update
						final String u = "UPDATE " + this.table + " SET " + t + " = ? WHERE ip_address = ?";
						try (PreparedStatement upd = connection.prepareStatement(u)) {
							upd.setString(1, value);
							upd.setString(2, i);
							upd.executeUpdate();
						}
						return;
					}
				}

				// Insertion
				final String in = "INSERT INTO " + this.table + " (ip_address, " + t + ", status) VALUES (?, ?, 'na')";
				try (PreparedStatement ins = connection.prepareStatement(in)) {
					ins.setString(1, i);
					ins.setString(2, value);
					ins.executeUpdate();
				}
			} catch (final Exception ex) {
				this.log.severe("Database returned a problem! Check the error or contact support.");
				this.log.severe("Error: " + ex.getMessage());
				ex.printStackTrace();
			}
		}, this.writes);
	}

	public CompletableFuture<Void> removeDatabase(final String ip) {
		return CompletableFuture.runAsync(() -> {
			// Nothing is deleted when isCached reports no entry for the IP.
			if (!this.isCached(ip))
				return;

			try (Connection connection = this.connection()) {
				final String query = "DELETE FROM " + this.table
						+ " WHERE ip_address = ?";
				final PreparedStatement statement = connection.prepareStatement(query);

				statement.setString(1, ip);
				statement.executeUpdate();
			} catch (final Exception ex) {
				this.log.severe("Database returned a problem! Check the error or contact support.");
				this.log.severe("Error: " + ex.getMessage());
				ex.printStackTrace();
			}
		});
	}

	public CompletableFuture<Void> purge() {
		return CompletableFuture.runAsync(() -> {
			try (Connection connection = this.connection()) {
				// Removes every row from the main table only; the cache and whitelist tables are
				// not touched.
				final PreparedStatement s = connection.prepareStatement("DELETE FROM " + this.table);
				s.executeUpdate();
			} catch (final Exception ex) {
				this.log.severe("Database returned a problem! Check the error or contact support.");
				this.log.severe("Error: " + ex.getMessage());
				ex.printStackTrace();
			}
		});
	}

	public void addColumnIfNotExists(final String co, final String ty) {
		// Checks and adds columns on the main table.
		this.addColumnIfNotExists(co, ty, this.table);
	}

	public void addColumnIfNotExists(final String co, final String ty, final String ta) {
		try (Connection c = this.connection()) {
			final DatabaseMetaData meta = c.getMetaData();

			// The column is looked up through JDBC metadata and added only when the lookup finds
			// nothing. Any error, including a failing ALTER, is silently ignored.
			try (ResultSet rs = meta.getColumns(null, null, ta, co)) {
				if (!rs.next()) {
					final String sql = "ALTER TABLE " + ta + " ADD COLUMN " + co + " " + ty;

					try (Statement s = c.createStatement()) {
						s.executeUpdate(sql);

						this.log.info("Added missing column '" + co + "' to table '" + ta + "'");
					}
				}
			}
		} catch (final Throwable ignored) {
		}
	}
}

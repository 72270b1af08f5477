/*
 * Keeps the proxy's per-IP records in a SQL database chosen by config: SQLite, MySQL, MariaDB,
 * PostgreSQL, H2, or Firebird through Jaybird. The constructor calls getConnection. That method
 * builds a HikariCP pool for the chosen type, holds one connection from it, records the SQL
 * dialect in model, and creates or upgrades the main table. createCacheTable and
 * createWhitelistTable are separate protected steps, and they need model and the pool to be set
 * first. Reads borrow a connection through connection() and, on any error, log it and return a
 * fixed fallback value. addDatabase, setLists and setGeo return futures that share one
 * single-thread executor, so their read-then-write steps run one at a time.
 */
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
	/**
	 * Connection taken from the pool when getConnection runs, and kept open. connection() hands it
	 * out only when there is no pool or the pool fails to give one. getGeo uses it directly.
	 */
	private Connection connection = null;

	/**
	 * Dialect key read by both table-building switches. It is set only after a pool is built, so
	 * it keeps its previous value, at first sqlite, when the chosen config section is missing. The
	 * Jaybird branch stores firebird, not jaybird.
	 */
	protected String model = "sqlite";
	/**
	 * Pool from which connection() borrows. It is null before getConnection finishes a branch and
	 * after closeConnection.
	 */
	public HikariDataSource dataSource = null;

	/**
	 * Table name for the IP records. getConnection replaces it with the lower-cased database.table
	 * value from the config.
	 */
	private String table = "foxgate";

	/**
	 * Field initializers run before the constructor body, so these two names are built from the
	 * starting value foxgate (foxgate_cache, foxgate_whitelist). A different database.table read
	 * later in getConnection does not change them.
	 */
	protected String cacheTable = this.table + "_cache";
	protected String whitelistTable = this.table + "_whitelist";

	/**
	 * Shared config and file helper, read on every connect and on every addDatabase call for
	 * expiry settings.
	 */
	private final FilesManager fileManager = SharedFunctions.file;
	/**
	 * Runs the row writes one after another: each reads whether the IP has a row, then inserts or
	 * updates it, which two writes at once would both take as "no row yet".
	 */
	private final ExecutorService writes = Executors.newSingleThreadExecutor(r -> {
		// Single worker thread behind the writes executor. Its name shows up in thread dumps.
		final Thread thread = new Thread(r, "FoxGate database writes");
		// As a daemon, the thread does not keep the JVM alive at shutdown, even with writes still
		// queued.
		thread.setDaemon(true);
		return thread;
	});
	private final Logger log = SharedFunctions.logger;

	/**
	 * Connects and builds the main table at once, so a missing folder or an unreachable server
	 * makes construction throw.
	 */
	public DatabaseManager() throws Exception {
		this.getConnection();
	}

	/**
	 * Opens a pool and one held connection for the configured type, then creates or upgrades the
	 * main table. Both fields are cleared first. If the type's config section is missing, no
	 * branch opens anything, connection stays null, and the table step only logs an error. The
	 * return value is the held connection, which may be null.
	 */
	public Connection getConnection() throws Exception {
		// Lower-cased so that MySQL or SQLITE in the config still match the cases below.
		String dbType = this.fileManager.getConfig().getString("database.type", "sqlite").toLowerCase();
		this.table = this.fileManager.getConfig().getString("database.table", "foxgate").toLowerCase();

		// Cleared so that connection() cannot hand out a pool from an earlier call while the new
		// one is being built.
		this.connection = null;
		this.dataSource = null;

		// Any type outside the six known names falls back to SQLite. For example, oracle opens the
		// SQLite file instead.
		if (!dbType.equals("mysql") && !dbType.equals("mariadb")
				&& !dbType.equals("sqlite")
				&& !dbType.equals("postgresql")
				&& !dbType.equals("h2")
				&& !dbType.equals("jaybird"))
			dbType = "sqlite";

		ConfigurationSection section = null;

		switch (dbType) {
			case "mysql", "mariadb" -> {
				section = this.fileManager.getConfig().getConfigurationSection("database.remote");

				if (section != null) {
					final String hostname = section.getString("hostname", "localhost");
					// The default port depends on the flavour: 3306 for mysql and 3307 for
					// mariadb.
					final int port = section
							.getInt("port", (dbType.equals("mysql") ? 3306 : 3307));
					final String databaseName = section.getString("database", "foxav_db");
					final String username = section.getString("username", "root");
					final String password = section.getString("password", "password");

					final ConfigurationSection propertiesSection = section.getConfigurationSection("properties");
					final Properties properties = new Properties();

					// Only the top-level keys under properties are read. Each becomes a driver
					// property in the loop further down.
					if (propertiesSection != null)
						for (final String key : propertiesSection.getKeys(false)) {
							properties.setProperty(key, propertiesSection.getString(key));
						}

					final String jdbcUrl = "jdbc:" + dbType + "://" + hostname + ":" + port + "/" + databaseName;

					final HikariConfig config = new HikariConfig();
					// The driver class names point into the plugin's relocated shared package, so
					// the bundled copies are loaded.
					if (dbType.equals("mariadb"))
						config.setDriverClassName("prideria.foxgate.shared.org.mariadb.jdbc.Driver");
					else
						config.setDriverClassName("prideria.foxgate.shared.com.mysql.cj.jdbc.Driver");
					config.setJdbcUrl(jdbcUrl);
					config.setUsername(username);
					config.setPassword(password);
					config.setConnectionTestQuery("SELECT 1");

					final ConfigurationSection poolSettings = section.getConfigurationSection("pool-settings");
					// Without a pool-settings section none of these limits are set, and HikariCP
					// keeps its own defaults.
					if (poolSettings != null) {
						config.setMaximumPoolSize(poolSettings.getInt("maximum-pool-size", 10));
						config.setMinimumIdle(poolSettings.getInt("minimum-idle", 2));
						config.setMaxLifetime(poolSettings.getLong("maximum-lifetime", 1500000L));
						config.setKeepaliveTime(poolSettings.getLong("keepalive-time", 600000L));
						config.setConnectionTimeout(poolSettings.getLong("connection-timeout", 5000L));
						config.setValidationTimeout(poolSettings.getLong("validation-timeout", 3000L));
					}

					for (final String key : properties.stringPropertyNames()) {
						config.addDataSourceProperty(key, properties.getProperty(key));
					}

					this.dataSource = new HikariDataSource(config);
					// Taking one connection here makes the pool connect at once, so bad
					// credentials fail in the constructor.
					this.connection = this.dataSource.getConnection();
					this.model = dbType;
				}
			}
			case "sqlite" -> {
				section = this.fileManager.getConfig().getConfigurationSection("database.sqlite");

				if (section != null) {
					// Path
					final Path folder = this.fileManager.path.resolve("databases/sqlite");
					// The file sits under databases/sqlite in the plugin folder. Its name comes
					// from database.sqlite.file, FoxGate.db by default.
					final Path dbFile = folder.resolve(section.getString("file", "FoxGate.db"));

					// Create directory if not exists
					if (Files.notExists(folder))
						Files.createDirectories(folder);

					// Create file if not exists
					if (Files.notExists(dbFile))
						Files.createFile(dbFile);

					// Hikari Config
					final HikariConfig config = new HikariConfig();
					// mode=rw opens the file read-write and will not create it, which is why the
					// folder and file are made first. busy_timeout waits up to 5000 ms on a locked
					// database, and journal_mode=WAL sets the journal mode.
					config.setJdbcUrl("jdbc:sqlite:file:" + dbFile.toAbsolutePath()
							+ "?busy_timeout=5000&mode=rw&journal_mode=WAL");
					config.setDriverClassName("org.sqlite.JDBC");
					config.setConnectionTestQuery("SELECT 1");

					// Hikari DataSource
					if (this.dataSource == null)
						this.dataSource = new HikariDataSource(config);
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
				section = this.fileManager.getConfig().getConfigurationSection("database.postgresql");

				if (section != null) {
					final String hostname = section.getString("hostname", "localhost");
					final int port = section.getInt("port", 5432);
					final String databaseName = section.getString("database", "postgres");
					final String username = section.getString("username", "root");
					final String password = section.getString("password", "password");

					final boolean ssl = section.getBoolean("settings.ssl", false);
					// Given in seconds, so fractions are allowed. It is scaled to milliseconds
					// further down.
					final double connectTimeout = section.getDouble("settings.connectiontimeout", 3.0);
					final boolean useUnicode = section.getBoolean("settings.useUnicode", true);
					final String characterEncoding = section.getString("settings.characterEncoding", "UTF-8");
					final boolean tcpKeepAlive = section.getBoolean("settings.tcpKeepAlive", true);
					final int socketTimeout = section.getInt("settings.socketTimeout", 30);
					final int prepareThreshold = section.getInt("settings.prepareThreshold", 5);
					final String applicationName = section.getString("settings.applicationName", "FoxGate");
					final boolean binaryTransfer = section.getBoolean("settings.binaryTransfer", true);

					final String jdbcUrl = "jdbc:postgresql://" + hostname + ":" + port + "/" + databaseName;

					// HikariCP Configuration
					final HikariConfig config = new HikariConfig();
					config.setDriverClassName("prideria.foxgate.shared.org.postgresql.Driver");
					config.setJdbcUrl(jdbcUrl);
					config.setUsername(username);
					config.setPassword(password);
					config.setConnectionTestQuery("SELECT 1");

					// Postgresql properties
					config.addDataSourceProperty("ssl", ssl);
					// Multiplied by 1000 and truncated: 3.0 becomes 3000 and 2.5 becomes 2500.
					config.addDataSourceProperty("connectTimeout", (int) (connectTimeout * 1000));
					config.addDataSourceProperty("tcpKeepAlive", tcpKeepAlive);
					config.addDataSourceProperty("socketTimeout", socketTimeout);
					config.addDataSourceProperty("prepareThreshold", prepareThreshold);
					config.addDataSourceProperty("applicationName", applicationName);
					config.addDataSourceProperty("binaryTransfer", binaryTransfer);
					config.setPoolName("FoxGate-HikariCP");
					// The character encoding is passed only when useUnicode is on. Otherwise the
					// driver keeps its own.
					if (useUnicode)
						config.addDataSourceProperty("charSet", characterEncoding);

					// Hikari Properties
					final ConfigurationSection poolSettings = section.getConfigurationSection("pool-settings");
					if (poolSettings != null) {
						config.setMaximumPoolSize(poolSettings.getInt("maximum-pool-size", 10));
						config.setMinimumIdle(poolSettings.getInt("minimum-idle", 2));
						// Of all the branches, only PostgreSQL sets an idle timeout.
						config.setIdleTimeout(poolSettings.getLong("idle-timeout", 600000));
						config.setMaxLifetime(poolSettings.getLong("maximum-lifetime", 1800000));
						config.setConnectionTimeout(poolSettings.getLong("connection-timeout", 30000));
					}

					// Hikari DataSource
					this.dataSource = new HikariDataSource(config);

					// Establish connection
					this.connection = this.dataSource.getConnection();

					this.model = "postgresql";
				}
			}
			case "h2" -> {
				section = this.fileManager.getConfig().getConfigurationSection("database.h2");

				if (section != null) {
					// Warning
					logger.warning("");
					logger.warning("[H2] H2 database doesn't support reload with PlugMan/Reload!");
					logger.warning("[H2] Please restart the server to apply changes related with");
					logger.warning("[H2] reloading the plugin with third party using this database.");
					logger.warning("");

					// Path
					final Path folder = this.fileManager.path.resolve("databases/h2");
					final Path dbFile = folder.resolve(section.getString("file", "h2db"));

					// Create directory if not exists
					if (Files.notExists(folder))
						Files.createDirectories(folder);

					// Create file if not exists
					if (Files.notExists(dbFile))
						Files.createFile(dbFile);

					// Hikari Config
					final HikariConfig config = new HikariConfig();
					// AUTO_SERVER=TRUE is the H2 mode that lets a second process open the same
					// file by switching to a server connection.
					config.setJdbcUrl("jdbc:h2:file:" + dbFile.toAbsolutePath() + ";AUTO_SERVER=TRUE");
					config.setDriverClassName("prideria.foxgate.shared.org.h2.Driver");
					config.setConnectionTestQuery("SELECT 1");

					// Hikari Properties
					final ConfigurationSection poolSettings = section.getConfigurationSection("pool-settings");
					if (poolSettings != null) {
						// Pool suspension and these limits are applied only when pool-settings
						// exists. minimum-idle defaults to 10 here, the same as the pool size.
						config.setAllowPoolSuspension(true);
						config.setMaximumPoolSize(poolSettings.getInt("maximum-pool-size", 10));
						config.setMinimumIdle(poolSettings.getInt("minimum-idle", 10));
						config.setMaxLifetime(poolSettings.getLong("maximum-lifetime", 1800000L));
						config.setConnectionTimeout(poolSettings.getLong("connection-timeout", 30000L));
					}

					// Hikari DataSource
					this.dataSource = new HikariDataSource(config);
					this.connection = this.dataSource.getConnection();

					this.model = "h2";
				}
			}
			case "jaybird" -> {
				// Jaybird/Firebird
				section = this.fileManager.getConfig().getConfigurationSection("database.jaybird");

				if (section != null) {
					final String hostname = section.getString("hostname", "localhost");
					final int port = section.getInt("port", 3050);

					final Path folder = this.fileManager.path.resolve("databases/jaybird");
					final Path dbFile = folder.resolve(section.getString("database", "FoxGate.fdb"));

					// Create directory if not exists
					if (Files.notExists(folder))
						Files.createDirectories(folder);

					// Create file if not exists
					if (Files.notExists(dbFile))
						Files.createFile(dbFile);

					// Hikari Config
					final HikariConfig config = new HikariConfig();
					config.setJdbcUrl("jdbc:firebirdsql://" + hostname + ":" + port + "/" + dbFile);
					config.setDriverClassName("prideria.foxgate.shared.org.firebirdsql.jdbc.FBDriver");
					config.setUsername(section.getString("username", "foxgate"));
					config.setPassword(section.getString("password", ""));
					config.setConnectionTestQuery("SELECT 1");

					// Hikari Properties
					final ConfigurationSection poolSettings = section.getConfigurationSection("pool-settings");
					if (poolSettings != null) {
						config.setMaximumPoolSize(poolSettings.getInt("maximum-pool-size", 10));
						config.setMinimumIdle(poolSettings.getInt("minimum-idle", 1));
						config.setMaxLifetime(poolSettings.getLong("maximum-lifetime", 1800000L));
						config.setConnectionTimeout(poolSettings.getLong("connection-timeout", 30000L));
					}

					// Fixes the client connection character set to UTF8 for every Firebird
					// connection.
					config.addDataSourceProperty("encoding", "UTF8");

					this.dataSource = new HikariDataSource(config);
					this.connection = this.dataSource.getConnection();

					// Stored as firebird because the table-building switches key on that word.
					this.model = "firebird";
				}
			}
		}

		// Table creation
		this.createTableIfNotExists();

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
			// This branch runs only when there is no pool. The held connection is closed, and
			// every error is ignored.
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

	/**
	 * Returns the comma-separated service names stored for the IP, in stored order. Any type other
	 * than detected or undetected, null included, reads detected. No row, an empty or null value,
	 * or a database error each give an empty list. A found value comes back as a fixed-size list,
	 * so callers cannot add to it.
	 */
	public List<String> getLists(final String ip, String type) {
		if (type == null || (!type.equalsIgnoreCase("detected") && !type.equalsIgnoreCase("undetected")))
			type = "detected";
		// Only one of two fixed column names can reach the query text, so the concatenation cannot
		// insert anything else.
		type = type.equalsIgnoreCase("detected") ? "detected_services" : "undetected_services";

		final String query = "SELECT " + type + " FROM "
				+ this.table + " WHERE ip_address = ? LIMIT 1";
		try (Connection c = this.connection()) {
			try (PreparedStatement s = c.prepareStatement(query)) {
				s.setString(1, ip);

				try (ResultSet r = s.executeQuery()) {
					if (r.next()) {
						final String services = r.getString(1);
						try {
							if (services.isEmpty())
								return Collections.emptyList();
							// Split on commas only, with no trimming: "vpn,proxy" gives [vpn,
							// proxy], and "vpn, proxy" keeps the space in " proxy".
							return Arrays.asList(services.split(","));
						} catch (final Exception ignored) {
							// A null column value throws on isEmpty and ends up here as an empty
							// list.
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

	/**
	 * True when the IP has a row that is either permanent or not yet expired. Errors give false.
	 */
	public boolean isCached(String ip) {
		try (Connection connection = this.connection()) {
			// The aggregate always yields one row. With no match, COUNT is 0 and MAX is null,
			// which the null branch turns into false.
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
					// A timed entry counts only while its expiration is later than now. For
					// example, a row set to expire two hours ago returns false even though it
					// still exists.
					return expiration.after(now);
				} catch (final Exception ignored) {
				}

				// Reached only if reading the timestamp throws. Existence alone then decides the
				// answer.
				final int count = resultSet.getInt(1);
				return count > 0;
			}
		} catch (final Exception ex) {
			this.log.severe("Database returned a problem! Check the error or contact support.");
			this.log.severe("Error: " + ex.getMessage());
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the stored status, with " (permanent)" added when there is no expiration, for
	 * example "deny (permanent)". A missing row or an error gives "na". Expired rows still report
	 * their status, because the time is not checked.
	 */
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
		return "na";
	}

	/**
	 * True only when a row exists and its expiration is null. A missing row or an error gives
	 * false.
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

	/**
	 * Lists every IP in the main table, expired or not, in the order the database returns them. On
	 * error it returns an empty list rather than the rows read so far.
	 */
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
			return Collections.emptyList();
		}
		return cachedIPs;
	}

	/**
	 * Reads the country or asn value stored for the IP. Any other type, isp included, reads
	 * country. It returns null when the IP has no row and "N/A" on a database error.
	 */
	public String getGeo(final String ip, final String type) {
		String column = type.toLowerCase();

		if (!column.equals("country") && !column.equals("asn"))
			column = "country";

		final String query = "SELECT " + column + " FROM "
				+ this.table + " WHERE ip_address = ?";

		try {
			// Uses the held connection instead of borrowing from connection(), so only the
			// statement is closed here.
			try (PreparedStatement s = this.connection.prepareStatement(query)) {
				s.setString(1, ip);
				final ResultSet r = s.executeQuery();
				if (r.next()) {
					return r.getString(column);
				}
			}
		} catch (final Exception ex) {
			this.log.severe("Database returned a problem! Check the error or contact support.");
			this.log.severe("Error: " + ex.getMessage());
			ex.printStackTrace();
			return "N/A";
		}
		return null;
	}

	/**
	 * Callers close what this returns. A pooled connection goes back to the pool, while the held
	 * connection is used only when there is no pool or borrowing throws.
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

	/**
	 * Builds the main table for the current dialect, probes it, then adds any columns an older
	 * table lacks. The column types come from model. For example, sqlite gives "id INTEGER PRIMARY
	 * KEY AUTOINCREMENT" and postgresql gives "id SERIAL PRIMARY KEY".
	 */
	private void createTableIfNotExists() throws Exception {
		// Variables for table creation and management
		String intType = null;
		String date = null;
		String auto = null;

		try (Connection connection = this.connection(); Statement s = connection.createStatement()) {
			switch (this.model) {
				case "mysql":
				case "mariadb":
				case "h2":
					intType = "INT";
					date = "TIMESTAMP";
					auto = "AUTO_INCREMENT";
					break;
				case "sqlite":
					intType = "INTEGER";
					date = "DATETIME";
					auto = "AUTOINCREMENT";
					break;
				case "firebird":
					intType = "INTEGER";
					date = "TIMESTAMP";
					auto = "GENERATED BY DEFAULT AS IDENTITY";
					break;
				case "postgresql":
					intType = "SERIAL";
					date = "TIMESTAMP";
					// PostgreSQL gets its auto numbering from the SERIAL type, so no keyword
					// follows the key.
					auto = "";
					break;
			}

			// Table creation
			try {
				// The space is added only for a non-empty keyword, so the PostgreSQL id clause
				// gets no stray space.
				auto = auto.isEmpty() ? "" : " " + auto;
				s.executeUpdate("CREATE TABLE IF NOT EXISTS " + this.table + " (id " + intType + " PRIMARY KEY" + auto
						+ ", ip_address VARCHAR(255) NOT NULL, expiration " + date
						+ " NULL, status VARCHAR(10) DEFAULT 'na', detected_services TEXT, undetected_services TEXT, isp VARCHAR(50) DEFAULT 'unknown', asn VARCHAR(50) DEFAULT 'unknown', country VARCHAR(50) DEFAULT 'unknown')");
			} catch (final Exception ex) {
				// A failed create is logged and the column upgrade is skipped, because later steps
				// would fail against a missing table.
				this.log.severe("Database cannot be connected! Check the error or contact support.");
				this.log.severe("Error: " + ex.getMessage());
				ex.printStackTrace();
				return;
			}

			// Check statuses
			s.executeQuery("SELECT 1 FROM " + this.table + " LIMIT 1");

			// Check if columns exists
			this.addColumnIfNotExists("status", "VARCHAR(10) DEFAULT 'na'");
			this.addColumnIfNotExists("detected_services", "TEXT DEFAULT ''");
			this.addColumnIfNotExists("undetected_services", "TEXT DEFAULT ''");

			// TIMESTAMP is used for every dialect here, unlike the DATETIME type used when SQLite
			// creates the table.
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

	/**
	 * Creates the username-to-IP table. It allows one row per username, and the ip column is 45
	 * wide, the longest text form of an IPv6 address. Errors are logged, not thrown.
	 */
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

	/**
	 * Creates the whitelist table and, if its id column is not auto-numbered, rebuilds it and
	 * copies the rows over. For sqlite and firebird the id clause is built from auto alone, with
	 * no separate type. The other dialects give, for example, "id INT PRIMARY KEY AUTO_INCREMENT"
	 * for mysql and "id SERIAL PRIMARY KEY" for postgresql.
	 */
	protected void createWhitelistTable() throws Exception {
		String intType = null;
		String auto = null;

		switch (this.model) {
			case "mysql":
			case "mariadb":
				intType = "INT";
				auto = "AUTO_INCREMENT";
				break;
			case "sqlite":
				intType = "INTEGER";
				auto = "PRIMARY KEY AUTOINCREMENT";
				break;
			case "h2":
				intType = "INT";
				auto = "AUTO_INCREMENT";
				break;
			case "firebird":
				intType = "INTEGER";
				auto = "GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY";
				break;
			case "postgresql":
				intType = "SERIAL";
				auto = "";
				break;
		}

		String idColumn;

		if (this.model.equals("sqlite")) {
			idColumn = "id " + auto;
		} else if (this.model.equals("firebird")) {
			idColumn = "id " + auto;
		} else {
			idColumn = "id " + intType + " PRIMARY KEY" + (auto.isEmpty() ? "" : " " + auto);
		}

		try (Connection connection = this.connection(); Statement s = connection.createStatement()) {
			// Created before the probes below, which read the table.
			s.executeUpdate("CREATE TABLE IF NOT EXISTS " + this.whitelistTable + " (" + idColumn
					+ ", ip VARCHAR(45), name VARCHAR(50), reason TEXT NOT NULL, timestamp BIGINT NULL)");
			// Stays false when the id column is missing or the probe finds no row, and that
			// triggers the rebuild below.
			boolean hasAutoId = false;

			switch (this.model) {
				case "mysql" -> {
					try (ResultSet rs = s.executeQuery("SHOW COLUMNS FROM " + this.whitelistTable + " WHERE Field = 'id'")) {
						if (rs.next()) {
							final String extra = rs.getString("Extra");
							// SHOW COLUMNS reports auto numbering in the Extra column, for example
							// "auto_increment".
							hasAutoId = extra != null && extra.toLowerCase().contains("auto_increment");
						}
					}
				}
				case "mariadb" -> {
					try (ResultSet r = s.executeQuery("SHOW COLUMNS FROM " + this.whitelistTable + " WHERE Field = 'id'")) {
						if (r.next()) {
							final String extra = r.getString("Extra");
							hasAutoId = extra != null && extra.toLowerCase().contains("auto_increment");
						}
					}
				}
				case "sqlite" -> {
					try (ResultSet r = s.executeQuery("PRAGMA table_info(" + this.whitelistTable + ")")) {
						while (r.next()) {
							final String name = r.getString("name");
							final int pk = r.getInt("pk");

							// Being the first primary-key column is taken as enough. SQLite
							// reports pk 1 for that column.
							if ("id".equalsIgnoreCase(name) && pk == 1) {
								hasAutoId = true;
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
							final String columnDefault = r.getString(1);
							// A SERIAL column defaults to a nextval(...) sequence call, which is
							// what this looks for.
							hasAutoId = columnDefault != null && columnDefault.toLowerCase().contains("nextval");
						}
					}
				}
				case "h2" -> {
					try (ResultSet r = s.executeQuery(
							"SELECT IS_AUTOINCREMENT FROM INFORMATION_SCHEMA.COLUMNS " +
									"WHERE TABLE_NAME = '" + this.whitelistTable.toUpperCase() + "' AND COLUMN_NAME = 'ID'")) {
						if (r.next())
							hasAutoId = "YES".equalsIgnoreCase(r.getString(1));
					}
				}

				case "firebird" -> {
					// Check firebird
					try (ResultSet r = s.executeQuery(
							"SELECT rdb$identity_type FROM rdb$relation_fields " +
									"WHERE rdb$relation_name = UPPER('" + this.whitelistTable
									+ "') AND rdb$field_name = 'ID'")) {
						if (r.next())
							hasAutoId = r.getInt(1) != 0;
					}
				}
			}

			// Rename, recreate, copy, drop. Each step runs as its own statement, so if one fails
			// the rest are skipped, the outer catch logs it, and the tables stay as they are at
			// that point.
			if (!hasAutoId) {
				this.log.warning("Table '" + this.whitelistTable + "' is older. Recreating...");

				// The suffix is the current epoch milliseconds, so backups from separate runs get
				// different names.
				final String backupTable = this.whitelistTable + "_backup_"
						+ System.currentTimeMillis();
				s.executeUpdate("ALTER TABLE " + this.whitelistTable + " RENAME TO " + backupTable);

				s.executeUpdate("CREATE TABLE IF NOT EXISTS " + this.whitelistTable + " (" + idColumn
						+ ", ip VARCHAR(45), name VARCHAR(50), reason TEXT NOT NULL, timestamp BIGINT NULL)");

				s.execute("SELECT 1 FROM " + this.whitelistTable + " LIMIT 1");

				// id is left out of the copy, so the new table numbers every copied row itself.
				s.executeUpdate("INSERT INTO " + this.whitelistTable
						+ " (ip, name, reason, timestamp) SELECT ip, name, reason, timestamp FROM " + backupTable);

				s.executeUpdate("DROP TABLE " + backupTable);

				this.log.warning("Table '" + this.whitelistTable
						+ "' has been recreated and migrated all data.");
			} else {
				// The table already exists here, so this create does nothing, and the probe
				// confirms the table can be read.
				s.executeUpdate("CREATE TABLE IF NOT EXISTS " + this.whitelistTable + " (" + idColumn
						+ ", ip VARCHAR(45), name VARCHAR(50), reason TEXT NOT NULL, timestamp BIGINT NULL)");

				s.execute("SELECT 1 FROM " + this.whitelistTable + " LIMIT 1");
			}

			// PostgreSQL's ON CONFLICT (ip) / (name) in WhitelistManager needs a unique key on each.
			if (this.model.equals("postgresql"))
				for (final String column : new String[] { "ip", "name" })
					s.executeUpdate("CREATE UNIQUE INDEX IF NOT EXISTS " + this.whitelistTable + "_" + column + " ON "
							+ this.whitelistTable + " (" + column + ")");
		} catch (final Throwable ex) {
			this.log.severe("Database cannot be connected! Check the error or contact support.");
			this.log.severe("Error: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	public CompletableFuture<Void> addDatabase(final String ip) {
		// Defaults: status deny, and 36 hours as the fallback expiry.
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
				String newStatus = status.toLowerCase();
				// Lower-cased before the check, so Allow and ALLOW are stored as allow.
				if (!newStatus.equals("allow") && !newStatus.equals("deny")
						&& !newStatus.equals("isp") && !newStatus.equals("asn")
						&& !newStatus.equals("country"))
					newStatus = "deny";

				// Expiration
				final boolean bypassEnabled = this.fileManager.getConfig().getBoolean("database.bypass.enable", true);
				// Read on every call, so config changes apply to the next write without
				// reconnecting.
				String expirationConfig = this.fileManager.getConfig().getString("database.expiration_time", "36");

				// If the status is 'allow' and the bypass is enabled, use the bypass expiration
				// time.
				if (bypassEnabled && newStatus.equals("allow")) {
					expirationConfig = this.fileManager.getConfig().getString("database.bypass.expiration_time", "2");
				}
				// For isp, exp replaces the configured time, so isp entries never use
				// expiration_time or the bypass time.
				if (newStatus.equals("isp"))
					expirationConfig = String.valueOf(exp);

				// exp is the fallback when the config value is not a number. For example, "abc"
				// with exp 36 expires 36 hours from now, while "12" expires in 12.
				int hours = exp;
				boolean permanent = false;
				Timestamp expiration = null;

				// Check if the expiration time is set to permanent.
				if (expirationConfig.equalsIgnoreCase("permanent")) {
					permanent = true;
				} else {
					try {
						hours = Integer.parseInt(expirationConfig);
						final LocalDateTime expiresAt = LocalDateTime.now().plusHours(hours);
						// Local date-time through Timestamp.valueOf uses the same default time
						// zone as the check in isCached, so the two compare consistently.
						expiration = Timestamp.valueOf(expiresAt);
					} catch (final Exception e) {
						// use default expiration.
						final LocalDateTime expiresAt = LocalDateTime.now().plusHours(hours);
						expiration = Timestamp.valueOf(expiresAt);
					}
				}

				// If the bypass is not enabled and the status is 'allow', store no expiration,
				// which counts as permanent.
				if (!bypassEnabled && newStatus.equals("allow")) {
					permanent = false;
					expiration = null;
				}

				// Query
				final String countQuery = "SELECT COUNT(*) FROM " + this.table + " WHERE ip_address = ?";
				try (PreparedStatement ps = connection.prepareStatement(countQuery)) {
					ps.setString(1, ip);
					final ResultSet rs = ps.executeQuery();
					// Read and closed before writing: SQLite refuses a write from a connection that
					// still holds an older read.
					final boolean found = rs.next() && rs.getInt(1) > 0;
					rs.close();

					if (found) {
						// Only status and expiration change, so stored service lists and geo
						// fields survive a status change.
						final String update = "UPDATE " + this.table + " SET status = ?, expiration = ? WHERE ip_address = ?";
						try (PreparedStatement upd = connection.prepareStatement(update)) {
							upd.setString(1, newStatus);

							// Both the permanent case and a missing expiration store NULL, which
							// the readers treat as permanent.
							if (permanent)
								upd.setNull(2, Types.TIMESTAMP);
							else if (expiration != null)
								upd.setTimestamp(2, expiration);
							else
								upd.setNull(2, Types.TIMESTAMP);

							upd.setString(3, ip);
							upd.executeUpdate();
						}
						// Returning here skips the insert below, so one IP never gets a second row
						// from this path.
						return;
					}
				}

				// Insert
				final String insert = "INSERT INTO " + this.table
						+ " (ip_address, expiration, status) VALUES (?, ?, ?)";
				try (PreparedStatement ins = connection.prepareStatement(insert)) {
					ins.setString(1, ip);

					if (permanent)
						ins.setNull(2, Types.TIMESTAMP);
					else if (expiration != null)
						ins.setTimestamp(2, expiration);
					else
						ins.setNull(2, Types.TIMESTAMP);

					ins.setString(3, newStatus);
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

	/**
	 * Replaces one service list for the IP with the given names joined by commas, creating the row
	 * if needed. An empty list stores "", which getLists reads back as an empty list. Errors are
	 * logged, and the future still completes normally.
	 */
	public CompletableFuture<Void> setLists(final String ip, String type, final List<String> services) {
		return CompletableFuture.runAsync(() -> {
			// Table
			String listType = type;
			if (listType == null || (!listType.equalsIgnoreCase("detected") && !listType.equalsIgnoreCase("undetected")))
				listType = "detected";

			final String column = listType.equalsIgnoreCase("detected") ? "detected_services" : "undetected_services";
			// Names are joined as given, so a name that contains a comma splits into two when read
			// back.
			final String joined = String.join(",", services);

			try (Connection conn = this.connection()) {
				// Query
				final String countQuery = "SELECT COUNT(*) FROM " + this.table + " WHERE ip_address = ?";

				try (PreparedStatement countStatement = conn.prepareStatement(countQuery)) {
					countStatement.setString(1, ip);
					final ResultSet r = countStatement.executeQuery();
					// Read and closed before writing: SQLite refuses a write from a connection that
					// still holds an older read.
					final boolean found = r.next() && r.getInt(1) > 0;
					r.close();

					if (found) {
						// Update
						final String update = "UPDATE " + this.table + " SET " + column + " = ? WHERE ip_address = ?";
						try (PreparedStatement upd = conn.prepareStatement(update)) {
							upd.setString(1, joined);
							upd.setString(2, ip);
							upd.executeUpdate();
						}
						return;
					}
				}

				// Insertion
				final String insert = "INSERT INTO " + this.table + " (ip_address, " + column + ", status) VALUES (?, ?, 'na')";
				try (PreparedStatement ins = conn.prepareStatement(insert)) {
					ins.setString(1, ip);
					ins.setString(2, joined);
					ins.executeUpdate();
				}
			} catch (final Exception ex) {
				this.log.severe("Database returned a problem! Check the error or contact support.");
				this.log.severe("Error: " + ex.getMessage());
				ex.printStackTrace();
			}
		}, this.writes);
	}

	/**
	 * Stores one geo field, country, asn or isp, for the IP, creating the row if needed. Any other
	 * type writes country. The value is stored as given, and errors are logged without failing the
	 * future.
	 */
	public CompletableFuture<Void> setGeo(final String ip, final String type, final String value) {
		return CompletableFuture.runAsync(() -> {
			String column = type.toLowerCase();

			if (!column.equals("country") && !column.equals("asn") && !column.equals("isp"))
				column = "country";

			try (Connection connection = this.connection()) {
				// Query
				final String countQuery = "SELECT COUNT(*) FROM " + this.table + " WHERE ip_address = ?";

				try (PreparedStatement countStatement = connection.prepareStatement(countQuery)) {
					countStatement.setString(1, ip);
					final ResultSet r = countStatement.executeQuery();
					// Read and closed before writing: SQLite refuses a write from a connection that
					// still holds an older read.
					final boolean found = r.next() && r.getInt(1) > 0;
					r.close();

					if (found) {
						// Update
						final String update = "UPDATE " + this.table + " SET " + column + " = ? WHERE ip_address = ?";
						try (PreparedStatement upd = connection.prepareStatement(update)) {
							upd.setString(1, value);
							upd.setString(2, ip);
							upd.executeUpdate();
						}
						return;
					}
				}

				// Insertion
				final String insert = "INSERT INTO " + this.table + " (ip_address, " + column + ", status) VALUES (?, ?, 'na')";
				try (PreparedStatement ins = connection.prepareStatement(insert)) {
					ins.setString(1, ip);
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

	/**
	 * Deletes the IP's row, but only when isCached reports it present and unexpired. An expired
	 * row stays in the table. This task runs on CompletableFuture's default executor, not on
	 * writes, so it is not queued behind pending writes.
	 */
	public CompletableFuture<Void> removeDatabase(final String ip) {
		return CompletableFuture.runAsync(() -> {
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

	/**
	 * Deletes every row of the main table. The cache and whitelist tables are untouched. Like
	 * removeDatabase, it runs on the default executor rather than writes.
	 */
	public CompletableFuture<Void> purge() {
		return CompletableFuture.runAsync(() -> {
			try (Connection connection = this.connection()) {
				final PreparedStatement s = connection.prepareStatement("DELETE FROM " + this.table);
				s.executeUpdate();
			} catch (final Exception ex) {
				this.log.severe("Database returned a problem! Check the error or contact support.");
				this.log.severe("Error: " + ex.getMessage());
				ex.printStackTrace();
			}
		});
	}

	/**
	 * Applies the column check to the main table.
	 */
	public void addColumnIfNotExists(final String column, final String type) {
		this.addColumnIfNotExists(column, type, this.table);
	}

	/**
	 * Looks the column up through JDBC metadata and adds it with ALTER TABLE when no match is
	 * found. For example, ("isp", "VARCHAR(50) DEFAULT 'unknown'") runs "ALTER TABLE foxgate ADD
	 * COLUMN isp VARCHAR(50) DEFAULT 'unknown'". The table and column names are metadata patterns,
	 * so an underscore matches any one character. Every error, failed adds included, is swallowed
	 * without a log.
	 */
	public void addColumnIfNotExists(final String column, final String type, final String tableName) {
		try (Connection c = this.connection()) {
			final DatabaseMetaData meta = c.getMetaData();

			try (ResultSet rs = meta.getColumns(null, null, tableName, column)) {
				if (!rs.next()) {
					final String sql = "ALTER TABLE " + tableName + " ADD COLUMN " + column + " " + type;

					try (Statement s = c.createStatement()) {
						s.executeUpdate(sql);

						// Logged only after the ALTER succeeds, so each message marks a column
						// that was really added.
						this.log.info("Added missing column '" + column + "' to table '" + tableName + "'");
					}
				}
			}
		} catch (final Throwable ignored) {
		}
	}
}

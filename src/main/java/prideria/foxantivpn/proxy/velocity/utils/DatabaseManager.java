/*
 * Stores per-IP entries in a MySQL table vpn_cache with an expiry time and an allow, deny or na
 * status, taking connection settings from the plugin config. Each public query method opens its
 * own connection through getConnection, which also makes sure the table and its status column
 * exist, and closes it when the query ends. addDatabase and removeDatabase first call isCached, so
 * each of them opens two connections per call. SQL errors are logged and turned into false or na,
 * while ClassNotFoundException is declared and left to the caller.
 */
package prideria.foxantivpn.proxy.velocity.utils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Properties;

import org.slf4j.Logger;

import prideria.foxantivpn.proxy.velocity.FoxAntiVPNAPI;
import prideria.foxantivpn.shared.yaml.configuration.FileConfiguration;

/**
 * Class that manage the Velocity database request
 */

public class DatabaseManager {
	private FoxAntiVPNAPI api = FoxAntiVPNAPI.INSTANCE;

	/**
	 * Not reassigned after construction, so it keeps whichever config object FilesManager held
	 * when this manager was built, even after FilesManager.reload.
	 */
	private FileConfiguration config = api.getFiles().getConfig();

	/**
	 * Holds the connection most recently opened by getConnection; each call replaces it.
	 */
	private Connection connection;

	protected String model = "mysql";

	private Logger logger;

	/*
	 * @param logger    Slf4j Logger
	 */
	public DatabaseManager(Logger logger) {
		this.logger = logger;
	}

	public Connection getConnection() throws SQLException, ClassNotFoundException {
		// Every setting has a default, so missing keys still give a connection attempt, e.g. to
		// localhost:3306/foxav_db as root.
		String host = config.getString("database.mysql.host", "localhost");
		int port = config.getInt("database.mysql.port", 3306);
		String database = config.getString("database.mysql.database", "foxav_db");
		String username = config.getString("database.mysql.username", "root");
		String password = config.getString("database.mysql.password", "password");
		boolean useSSL = config.getBoolean("database.mysql.SSL", false);
		int maxPoolSize = config.getInt("database.mysql.maximumpoolsize", 4);
		double connectionTimeout = config.getDouble("database.mysql.connectiontimeout", 3);

		Properties connectionProperties = new Properties();
		connectionProperties.put("user", username);
		connectionProperties.put("password", password);
		connectionProperties.put("useSSL", String.valueOf(useSSL));
		connectionProperties.put("maxPoolSize", String.valueOf(maxPoolSize));
		// The timeout is configured in seconds and passed in whole milliseconds: 3 gives 3000 and
		// 2.5 gives 2500.
		connectionProperties.put("connectTimeout", String.valueOf((int) (connectionTimeout * 1000)));

		String jdbcUrl = "jdbc:mysql://" + host + ":" + port + "/" + database + "?autoReconnect=true";
		connection = DriverManager.getConnection(jdbcUrl, connectionProperties);
		model = "mysql";

		// Add the status column to an existing table, or create the table if the query fails
		boolean tableFound = false;
		try (Statement statement = connection.createStatement()) {
			// An exception in the probe leads to the CREATE TABLE IF NOT EXISTS below, which does
			// nothing when the table exists; a later one, such as a failed ALTER, is rethrown.
			statement.executeQuery("SELECT 1 FROM vpn_cache LIMIT 1");
			tableFound = true;

			DatabaseMetaData metaData = connection.getMetaData();
			// Null catalog and schema match a status column on any vpn_cache table the metadata
			// reports; when none is found the column is added with default na.
			ResultSet resultSet = metaData.getColumns(null, null, "vpn_cache", "status");
			if (!resultSet.next()) {
					try (Statement alterStatement = connection.createStatement()) {
						alterStatement.executeUpdate("ALTER TABLE vpn_cache ADD COLUMN status VARCHAR(10) DEFAULT 'na'");
					}
			}
		} catch (Exception e) {
			if (tableFound) {
				// The connection is closed before rethrowing so the caller never receives an open,
				// half-prepared connection; the original exception propagates unchanged.
				connection.close();
				throw e;
			}
			try (Statement statement = connection.createStatement()) {
				statement.executeUpdate("CREATE TABLE IF NOT EXISTS vpn_cache (" +
						"id INTEGER PRIMARY KEY AUTO_INCREMENT, " +
						"ip_address VARCHAR(255) NOT NULL, " +
						"expiration TIMESTAMP NOT NULL, " +
						"status VARCHAR(10) DEFAULT 'na')");
			} catch (SQLException e2) {
				connection.close();
				throw e2;
			}
		}

		// The returned connection is also stored in the connection field; the query methods below
		// close it through try-with-resources.
		return connection;
	}

	/*
	 * @param ip    String with the IP value
	 */
	public boolean removeDatabase(String ip) throws ClassNotFoundException {
    // The presence check runs on a separate connection before the delete.
    if (!isCached(ip)) { return false; }
    try (Connection connection = getConnection()) {
        // Deletes every row for this address, so duplicate rows all go and the result is true if
        // at least one row was removed.
        String query = "DELETE FROM vpn_cache WHERE ip_address = ?";
        PreparedStatement statement = connection.prepareStatement(query);
        statement.setString(1, ip);
        int rowsAffected = statement.executeUpdate();
        return rowsAffected > 0;
    } catch (SQLException e) {
      logger.error("Database cannot be connected! Check the error or contact support.");
	    logger.error("Error: " + e.getMessage(), e);
    }
		return false;
	}

	/*
	 * @param ip    String with the IP value
	 */
	public boolean addDatabase(String ip) throws ClassNotFoundException {
		// Defaults to deny, which uses the longer expiration setting.
		return this.addDatabase(ip, "deny");
	}

	/*
	 * @param ip    String with the IP value
	 */
	public boolean addDatabase(String ip, String status) throws ClassNotFoundException {
    if (isCached(ip)) { return false; }
    try (Connection connection = getConnection()) {
				// Case is ignored and any status besides allow or deny becomes deny, matching the
				// command handler.
				status = status.toLowerCase();
				if (!status.equals("allow") && !status.equals("deny")) {
					status = "deny";
				}
				// Deny entries last database.expiration_time hours (36 by default) and allow
				// entries database.bypass.expiration_time hours (2 by default); an allow added at
				// 12:00 with defaults expires at 14:00.
				int hours = config.getInt("database.expiration_time", 36);
				if (status.equals("allow")) {
					hours = config.getInt("database.bypass.expiration_time", 2);
				}
        // The expiry comes from the proxy's own clock and default time zone through LocalDateTime,
        // not from the database server.
        LocalDateTime expiresAt = LocalDateTime.now().plusHours(hours);
        Timestamp expiresTimestamp = Timestamp.valueOf(expiresAt);
        String query = "INSERT INTO vpn_cache (ip_address, expiration, status) VALUES (?, ?, ?)";
        PreparedStatement statement = connection.prepareStatement(query);
        statement.setString(1, ip);
        statement.setTimestamp(2, expiresTimestamp);
				statement.setString(3, status);
        statement.executeUpdate();
				// True is returned once executeUpdate completes without error, whatever row count
				// it reports.
				return true;
    } catch (SQLException e) {
	      logger.error("Database error: " + e.getMessage(), e);
    }
		return false;
	}

	/*
	 * @param ip    String with the IP value
	 */
	public boolean isCached(String ip) throws ClassNotFoundException {
    try (Connection connection = getConnection()) {
        // Counts matching rows, so duplicates still give true; the expiration column plays no part
        // in this check.
        String query = "SELECT COUNT(*) FROM vpn_cache WHERE ip_address = ?";
        PreparedStatement statement = connection.prepareStatement(query);
        statement.setString(1, ip);
        ResultSet resultSet = statement.executeQuery();
        if (resultSet.next()) {
            int count = resultSet.getInt(1);
            return count > 0;
        }
    } catch (SQLException e) {
      // A connection or query failure is logged and reported as not cached.
      logger.error("Database error: " + e.getMessage(), e);
    }
		return false;
	}

	/*
	 * @param ip    String with the IP value
	 */
	public String getStatus(String ip) throws ClassNotFoundException {
    try (Connection connection = getConnection()) {
        String query = "SELECT status FROM vpn_cache WHERE ip_address = ?";
        PreparedStatement statement = connection.prepareStatement(query);
        statement.setString(1, ip);
        ResultSet resultSet = statement.executeQuery();
        if (resultSet.next()) {
            // With several rows for one address, the status of the first row the database returns
            // is used.
            return resultSet.getString("status");
        }
    } catch (SQLException e) {
      logger.error("Database error: " + e.getMessage(), e);
    }
		// No matching row, or an SQL error, yields na, the same value as the column default.
		return "na";
	}

	/**
	 * Returns the connection last stored by getConnection without opening a new one.
	 */
	public Connection connection() {
		return this.connection;
	}
}

/*
 * Stores IP addresses in a MySQL table, vpn_cache, each with an expiry time and an allow/deny
 * status, and answers whether an IP is stored and with what status. removeDatabase and addDatabase
 * open their own connection through getConnection. isCached and getStatus get theirs through
 * api.getDabatase().getConnection(). Each method closes its connection with try-with-resources.
 * getConnection also makes sure the table and its status column exist before handing a connection
 * back. addDatabase and removeDatabase first call isCached, so each of them opens two connections.
 * SQL errors are logged or printed and turned into false or "na" rather than thrown.
 */
package prideria.foxantivpn.proxy.bungee.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Properties;

import prideria.foxantivpn.proxy.bungee.FoxAntiVPNAPI;
import prideria.foxantivpn.shared.yaml.configuration.FileConfiguration;

public class DatabaseManager {
    /**
     * Both are read once, when the instance is built; getConnection reads its settings from this
     * same config object on every call.
     */
    private FoxAntiVPNAPI api = FoxAntiVPNAPI.INSTANCE;
    private FileConfiguration config = api.getFiles().getConfig();

    /**
     * Holds the last Connection opened by getConnection; the query methods here work on their own
     * local connection, and this field is only handed out by connection().
     */
    private Connection connection;

    /**
     * Set to "mysql" again after every successful connect; nothing else in this class reads it.
     */
    protected String model = "mysql";

    // Connection
    public Connection getConnection() throws SQLException, ClassNotFoundException {
        Connection conn = null;
        String host = config.getString("database.mysql.host", "localhost");
        int port = config.getInt("database.mysql.port", 3306);
        String databaseName = config.getString("database.mysql.database", "foxav_db");
        String username = config.getString("database.mysql.username", "root");
        String password = config.getString("database.mysql.password", "password");
        boolean useSSL = config.getBoolean("database.mysql.SSL", false);
        int maxPoolSize = config.getInt("database.mysql.maximumpoolsize", 4);
        // The timeout is given in seconds in the config and sent in milliseconds below, so the
        // default 3.0 becomes connectTimeout=3000 and 2.5 becomes 2500.
        double connectionTimeout = config.getDouble("database.mysql.connectiontimeout", 3.0);

        Properties jdbcProperties = new Properties();
        jdbcProperties.put("user", username);
        jdbcProperties.put("password", password);
        jdbcProperties.put("useSSL", String.valueOf(useSSL));
        jdbcProperties.put("maxPoolSize", String.valueOf(maxPoolSize));
        jdbcProperties.put("connectTimeout", String.valueOf((int) (connectionTimeout * 1000)));

        // autoReconnect is requested in the URL, while the credentials and other settings travel
        // in the Properties.
        String jdbcUrl = "jdbc:mysql://" + host + ":" + port + "/" + databaseName
                + "?autoReconnect=true";
        // A new connection is opened on every call; the caller owns it and has to close it.
        conn = DriverManager.getConnection(jdbcUrl, jdbcProperties);
        connection = conn;
        model = "mysql";

        // Reading one row fails if the table does not exist, which sends control to the catch
        // block that creates it.
        String checkTableSQL = "SELECT 1 FROM vpn_cache LIMIT 1";
        boolean tableFound = false;
        try (Statement stmt = conn.createStatement()) {
            stmt.executeQuery(checkTableSQL);
            tableFound = true;
            // Tables created before the status column existed get it added here with default 'na',
            // so their older rows report 'na'.
            ResultSet rs = conn.getMetaData().getColumns(null, null, "vpn_cache", "status");
            if (!rs.next()) {
                String addColumnSQL = "ALTER TABLE vpn_cache ADD COLUMN status VARCHAR(10) DEFAULT 'na'";
                try (Statement stmt2 = conn.createStatement()) {
                    stmt2.executeUpdate(addColumnSQL);
                }
            }
        } catch (Exception e) {
            // A failure after the probe, such as a failed ALTER, closes the connection and is
            // rethrown. A failed probe leads to the create; IF NOT EXISTS makes it a no-op when the
            // table is already present.
            if (tableFound) {
                conn.close();
                throw e;
            }
            try (Statement stmt = conn.createStatement()) {
                String createTableSQL = "CREATE TABLE IF NOT EXISTS vpn_cache (" +
                        "id INTEGER PRIMARY KEY AUTO_INCREMENT, " +
                        "ip_address VARCHAR(255) NOT NULL, " +
                        "expiration TIMESTAMP NOT NULL, " +
                        "status VARCHAR(10) DEFAULT 'na'" +
                        ")";
                stmt.executeUpdate(createTableSQL);
            } catch (SQLException e2) {
                conn.close();
                throw e2;
            }
        }

        // On return the connection is open and the table is in place; if setup failed, the
        // connection was closed and the error rethrown instead.
        return conn;
    }

    // Remove
    public boolean removeDatabase(String ip) throws ClassNotFoundException {
        // An IP that is not stored returns false at once, without opening the connection for the
        // delete.
        if (!isCached(ip)) {
            return false;
        }
        boolean removed;

        try (Connection conn = getConnection()) {
            // Deletes every row for this IP, so duplicates are cleared together; the result is
            // true if at least one row went.
            String query = "DELETE FROM vpn_cache WHERE ip_address = ?";
            PreparedStatement preparedStatement = conn.prepareStatement(query);
            preparedStatement.setString(1, ip);

            int rowsAffected = preparedStatement.executeUpdate();
            removed = rowsAffected > 0;
        } catch (SQLException e) {
            api.getProxy().getLogger().severe(
                    "Database cannot be connected! Check the error or contact support.");
            api.getProxy().getLogger().severe("Error: " + e.getMessage());
            e.printStackTrace();
            // A connection or query failure is reported as false, the same result as an IP that
            // was not stored.
            return false;
        }

        return removed;
    }

    // Add
    public boolean addDatabase(String ip) throws ClassNotFoundException {
        // Without a status the IP is stored as deny, with the deny expiry time.
        return addDatabase(ip, "deny");
    }

    public boolean addDatabase(String ip, String status) throws ClassNotFoundException {
        // An IP already stored is left unchanged, including its status and expiry, and false is
        // returned.
        if (isCached(ip)) {
            return false;
        }

        try (Connection conn = getConnection()) {
            // status must be non-null. Case is ignored and any value other than allow becomes
            // deny, so "ALLOW" stores allow and "vpn" stores deny.
            String type = status.toLowerCase();

            if (!type.equals("allow") && !type.equals("deny")) {
                type = "deny";
            }

            // Hours until the entry expires: deny uses database.expiration_time (36 by default),
            // allow uses database.bypass.expiration_time (2 by default). With the defaults, an
            // allow entry stored at 10:00 expires at 12:00.
            int expireHours = config.getInt("database.expiration_time", 36);

            if (type.equals("allow")) {
                expireHours = config.getInt("database.bypass.expiration_time", 2);
            }

            // Uses the server's local clock and default time zone.
            LocalDateTime expirationTime = LocalDateTime.now().plusHours(expireHours);
            Timestamp expirationTimestamp = Timestamp.valueOf(expirationTime);

            String query = "INSERT INTO vpn_cache (ip_address, expiration, status) VALUES (?, ?, ?)";
            PreparedStatement preparedStatement = conn.prepareStatement(query);
            preparedStatement.setString(1, ip);
            preparedStatement.setTimestamp(2, expirationTimestamp);
            preparedStatement.setString(3, type);

            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }

        // True means the insert ran without an SQL error.
        return true;
    }

    // Is cached
    public boolean isCached(String ip) throws ClassNotFoundException {
        // Counts rows rather than fetching one, so any number of duplicate rows reads as cached.
        try (Connection conn = api.getDabatase().getConnection()) {
            String query = "SELECT COUNT(*) FROM vpn_cache WHERE ip_address = ?";
            PreparedStatement preparedStatement = conn.prepareStatement(query);
            preparedStatement.setString(1, ip);

            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                int count = resultSet.getInt(1);
                return count > 0;
            }
        } catch (SQLException e) {
            api.getProxy().getLogger().severe(
                    "Database cannot be connected! Check the error or contact support.");
            api.getProxy().getLogger().severe("Error: " + e.getMessage());
            e.printStackTrace();
        }
        // Also reached after an SQL error, so a failing database makes every IP look uncached.
        return false;
    }

    // Get status
    public String getStatus(String ip) throws ClassNotFoundException {
        try (Connection conn = api.getDabatase().getConnection()) {
            String query = "SELECT status FROM vpn_cache WHERE ip_address = ?";
            PreparedStatement preparedStatement = conn.prepareStatement(query);
            preparedStatement.setString(1, ip);

            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                // If there are several rows for the IP, the status of the first row the database
                // returns is used.
                return resultSet.getString(1);
            }
        } catch (SQLException e) {
            api.getProxy().getLogger().severe(
                    "Database cannot be connected! Check the error or contact support.");
            api.getProxy().getLogger().severe("Error: " + e.getMessage());
            e.printStackTrace();
        }
        // Default when the IP is not cached or the query failed
        return "na";
    }

    // Connection
    public Connection connection() {
        // Opens and checks nothing; before the first getConnection call this is null, and
        // afterwards it may refer to a connection that its caller has already closed.
        return connection;
    }
}

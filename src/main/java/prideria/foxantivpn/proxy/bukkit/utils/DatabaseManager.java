package prideria.foxantivpn.proxy.bukkit.utils;

import java.io.File;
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

import prideria.foxantivpn.proxy.bukkit.FoxAntiVPNAPI;
import prideria.foxantivpn.shared.yaml.configuration.ConfigurationSection;
import prideria.foxantivpn.shared.yaml.configuration.FileConfiguration;

/**
 * Each getConnection call opens a new connection and runs the table check on it. Callers close
 * what they get, so only the most recently opened connection is kept in the field.
 */
public class DatabaseManager {
    FoxAntiVPNAPI api = FoxAntiVPNAPI.INSTANCE;
    private FileConfiguration config = api.getFiles().getConfig();
    private Connection connection;
    protected String model = "sqlite";

    /**
     * Retrieves a database connection based on the configured database type.
     * 
     * <p>
     * This method checks the configuration for the database type and establishes a
     * connection
     * to either SQLite or MySQL. If the specified database type is invalid, it
     * defaults to SQLite.
     * </p>
     *
     * @return Connection the database connection.
     * @throws SQLException           If a database access error occurs.
     * @throws ClassNotFoundException If the database driver class cannot be found.
     */
    public Connection getConnection() throws SQLException, ClassNotFoundException {
        // Case does not matter here: "MySQL" and "mysql" both select MySQL.
        String databaseType = config.getString("database.type", "sqlite").toLowerCase();

        Connection conn = null;

        // Any type other than sqlite or mysql, including a typo, quietly falls back to SQLite.
        if (!databaseType.equals("sqlite") && !databaseType.equals("mysql")) {
            databaseType = "sqlite";
        }

        if (databaseType.equals("sqlite")) {
            Class.forName("org.sqlite.JDBC");
            // A relative file name resolves inside the plugin data folder, so the default is
            // <dataFolder>/database.db.
            File dbFile = new File(api.getPlugin().getDataFolder(), config.getString("database.sqlite.file", "database.db"));
            conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());

            // The field and model are set before ensureTable runs, because ensureTable picks its
            // CREATE dialect from model.
            this.connection = conn;
            this.model = "sqlite";
        } else if (databaseType.equals("mysql")) {
            ConfigurationSection mysqlConfig = config.getConfigurationSection("database.mysql");

            if (mysqlConfig != null) {
                String host = mysqlConfig.getString("host", "localhost");
                int port = mysqlConfig.getInt("port", 3306);
                String database = mysqlConfig.getString("database", "foxav_db");
                String username = mysqlConfig.getString("username", "root");
                String password = mysqlConfig.getString("password", "password");

                boolean useSSL = mysqlConfig.getBoolean("SSL", false);
                int maximumpoolsize = mysqlConfig.getInt("maximumpoolsize", 4);
                double connectiontimeout = mysqlConfig.getDouble("connectiontimeout", 3.0);

                Properties properties = new Properties();
                properties.put("user", username);
                properties.put("password", password);
                properties.put("useSSL", String.valueOf(useSSL));
                properties.put("maxPoolSize", String.valueOf(maximumpoolsize));
                // The config value is in seconds and the driver expects milliseconds: 3.0 becomes
                // 3000 and 2.5 becomes 2500. The cast drops any fraction below one millisecond.
                properties.put("connectTimeout", String.valueOf((int) (connectiontimeout * 1000)));

                // The host, port and database name are joined into the URL as written, so they
                // must not contain URL delimiters.
                String url = "jdbc:mysql://" + host + ":" + port + "/" + database + "?autoReconnect=true";

                conn = DriverManager.getConnection(url, properties);
                this.connection = conn;
                this.model = "mysql";
            }
        }

        // This runs on every call, so each fresh connection first probes for the table and the
        // status column. If that fails, the connection is closed before the error is rethrown.
        try {
            ensureTable(conn);
        } catch (SQLException e) {
            conn.close();
            throw e;
        }

        return conn;
    }

    /**
     * Ensures that the "vpn_cache" table exists in the database with the correct
     * schema.
     * 
     * <p>
     * This method checks if the table exists and if it has a "status" column. If
     * the column does
     * not exist, it adds it. If the table does not exist, it creates it with the
     * required schema.
     * </p>
     * 
     * @param conn The database connection to use for table creation.
     * @throws SQLException If a database access error occurs.
     */
    private void ensureTable(Connection conn) throws SQLException {

        // The probe query throws when vpn_cache is missing, and that sends control to the create
        // branch. An SQLException after the probe, such as a failed ALTER, is rethrown instead.
        // CREATE TABLE IF NOT EXISTS does nothing when the table already exists.
        boolean tableFound = false;
        try {
            String checkTableSQL = "SELECT 1 FROM vpn_cache LIMIT 1";

            try (Statement stmt = conn.createStatement()) {
                stmt.executeQuery(checkTableSQL);
                tableFound = true;

                DatabaseMetaData metaData = conn.getMetaData();
                // This adds the status column to tables created before it existed, with 'na' as
                // the default for old rows.
                ResultSet columns = metaData.getColumns(null, null, "vpn_cache", "status");

                if (!columns.next()) {
                    String addColumnSQL = "ALTER TABLE vpn_cache ADD COLUMN status VARCHAR(10) DEFAULT 'na'";
                    try (Statement stmtColumn = conn.createStatement()) {
                        stmtColumn.executeUpdate(addColumnSQL);
                    }
                }
            }

        } catch (SQLException e) {
            if (tableFound) {
                throw e;
            }
            // SQLite spells the key AUTOINCREMENT and MySQL spells it AUTO_INCREMENT, so the two
            // schemas cannot share one statement.
            if (model.equals("sqlite")) {
                String createTableSQLSQLite = "CREATE TABLE IF NOT EXISTS vpn_cache (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "ip_address VARCHAR(255) NOT NULL, " +
                        "expiration DATETIME NOT NULL, " +
                        "status VARCHAR(10) DEFAULT 'na'" +
                        ")";

                try (Statement stmt = conn.createStatement()) {
                    stmt.executeUpdate(createTableSQLSQLite);
                }
            } else {
                String createTableSQL = "CREATE TABLE IF NOT EXISTS vpn_cache (" +
                        "id INTEGER PRIMARY KEY AUTO_INCREMENT, " +
                        "ip_address VARCHAR(255) NOT NULL, " +
                        "expiration TIMESTAMP NOT NULL, " +
                        "status VARCHAR(10) DEFAULT 'na'" +
                        ")";

                try (Statement stmt = conn.createStatement()) {
                    stmt.executeUpdate(createTableSQL);
                }
            }

        }
    }

    /**
     * Removes an IP address from the database.
     * 
     * <p>
     * This method checks if the IP is cached and deletes it from the database if
     * it exists.
     * </p>
     * 
     * @param ipAddress The IP address to be removed from the database.
     * @return boolean True if the IP was successfully removed, false otherwise.
     * @throws ClassNotFoundException If the database driver class cannot be found.
     */
    public boolean removeDatabase(String ipAddress) throws ClassNotFoundException {
        // isCached opens and closes its own connection, so one removal uses two connections.
        if (!isCached(ipAddress)) {
            return false;
        }

        try (Connection conn = getConnection()) {
            String query = "DELETE FROM vpn_cache WHERE ip_address = ?";
            PreparedStatement statement = conn.prepareStatement(query);
            statement.setString(1, ipAddress);

            int rowsAffected = statement.executeUpdate();

            // The result is false when the row disappeared between the isCached check and this
            // delete.
            return rowsAffected > 0;
        } catch (SQLException e) {
            api.getPlugin().getLogger().severe(
                    "Database cannot be connected! Check the error or contact support.");
            api.getPlugin().getLogger().severe("Error: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Adds an IP address to the database with a default status of "deny".
     * 
     * <p>
     * This method is a wrapper around {@link #addDatabase(String, String)} that
     * defaults to denying the IP.
     * </p>
     * 
     * @param ipAddress The IP address to be added to the database.
     * @return boolean True if the IP was successfully added, false otherwise.
     * @throws ClassNotFoundException If the database driver class cannot be found.
     */
    public boolean addDatabase(String ipAddress) throws ClassNotFoundException {
        return addDatabase(ipAddress, "deny");
    }

    /**
     * Adds an IP address to the database with the specified status (allow or deny).
     * 
     * <p>
     * If the IP is already cached, it will not be added again. The expiration time
     * is
     * determined based on the status.
     * </p>
     * 
     * @param ipAddress The IP address to be added to the database.
     * @param status    The status of the IP address (allow or deny).
     * @return boolean True if the IP was successfully added, false otherwise.
     * @throws ClassNotFoundException If the database driver class cannot be found.
     */
    public boolean addDatabase(String ipAddress, String status) throws ClassNotFoundException {
        // An IP that is already stored is never inserted again. Its existing status and expiration
        // stay until the row is removed.
        if (isCached(ipAddress)) {
            return false;
        }

        try (Connection conn = getConnection()) {
            // Anything other than allow or deny, in any case, is stored as deny.
            status = status.toLowerCase();

            if (!status.equals("allow") && !status.equals("deny")) {
                status = "deny";
            }

            // Denied IPs default to 36 hours and allowed IPs default to 2. For example, an allow
            // added at 10:00 expires at 12:00 local time.
            int expirationHours = config.getInt("database.expiration_time", 36);

            if (status.equals("allow")) {
                expirationHours = config.getInt("database.bypass.expiration_time", 2);
            }

            LocalDateTime expirationTime = LocalDateTime.now().plusHours(expirationHours);
            // Timestamp.valueOf reads the LocalDateTime in the JVM default time zone.
            Timestamp expiration = Timestamp.valueOf(expirationTime);

            String query = "INSERT INTO vpn_cache (ip_address, expiration, status) VALUES (?, ?, ?)";
            PreparedStatement statement = conn.prepareStatement(query);
            statement.setString(1, ipAddress);
            statement.setTimestamp(2, expiration);
            statement.setString(3, status);

            statement.executeUpdate();

            // This returns true once executeUpdate returns, without checking the affected row
            // count.
            return true;
        } catch (SQLException e) {
            // SQL failures are only printed here, and the method returns false.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Checks if an IP address is cached in the database.
     * 
     * <p>
     * This method queries the database to see if the IP address exists in the
     * cache.
     * </p>
     * 
     * @param ipAddress The IP address to check in the cache.
     * @return boolean True if the IP is cached, false otherwise.
     * @throws ClassNotFoundException If the database driver class cannot be found.
     */
    public boolean isCached(String ipAddress) throws ClassNotFoundException {
        // The connection comes from api.getDabatase() and is closed by try-with-resources when the
        // method returns.
        try (Connection connection = api.getDabatase().getConnection()) {
            String query = "SELECT COUNT(*) FROM vpn_cache WHERE ip_address = ?";
            PreparedStatement statement = connection.prepareStatement(query);
            statement.setString(1, ipAddress);

            ResultSet resultSet = statement.executeQuery();

            if (resultSet.next()) {
                int count = resultSet.getInt(1);

                // Expiration is not checked, so an expired row still counts as cached.
                return count > 0;
            }
        } catch (SQLException e) {
            api.getPlugin().getLogger()
                    .severe("Database cannot be connected! Check the error or contact support.");
            api.getPlugin().getLogger().severe("Error: " + e.getMessage());
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Retrieves the status of an IP address from the database.
     * 
     * <p>
     * This method queries the database to get the status (allow or deny) of the
     * specified IP address.
     * </p>
     * 
     * @param ipAddress The IP address to retrieve the status for.
     * @return String The status of the IP address (allow, deny, or "na" if not
     *         found).
     * @throws ClassNotFoundException If the database driver class cannot be found.
     */
    public String getStatus(String ipAddress) throws ClassNotFoundException {
        try (Connection connection = api.getDabatase().getConnection()) {
            String query = "SELECT status FROM vpn_cache WHERE ip_address = ?";
            PreparedStatement statement = connection.prepareStatement(query);
            statement.setString(1, ipAddress);

            ResultSet resultSet = statement.executeQuery();

            if (resultSet.next()) {
                // Only the first matching row is read, with no ORDER BY, and expiration is
                // ignored.
                return resultSet.getString(1);
            }
        } catch (SQLException e) {
            api.getPlugin().getLogger()
                    .severe("Database cannot be connected! Check the error or contact support.");
            api.getPlugin().getLogger().severe("Error: " + e.getMessage());
            e.printStackTrace();
        }

        // "na" is returned both for a missing row and for a database error, and it matches the
        // column default too.
        return "na";
    }

    /**
     * Returns the current database connection.
     * 
     * <p>
     * This method provides access to the database connection instance.
     * </p>
     * 
     * @return Connection The current database connection.
     */
    public Connection connection() {
        // This is null before the first getConnection call. After a caller's try-with-resources it
        // may refer to a closed connection.
        return this.connection;
    }
}

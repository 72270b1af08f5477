/*
 * Keeps a table of per-IP entries, each with an allow or deny status, an expiry time and two
 * comma-joined service lists, in one of five SQL databases reached through a HikariCP pool.
 * getConnection must run first. It reads the database settings, closes any earlier pool, builds a
 * new one for the chosen type, keeps one borrowed connection in a field, and creates or extends
 * the table. The query methods each borrow their own connection through connection() and close it
 * with try-with-resources, which returns it to the pool. The table name and the database type are
 * state that getConnection sets and that every query and the table setup read.
 */
package prideria.foxgate.proxy.bungee;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import prideria.foxgate.shared.yaml.configuration.ConfigurationSection;

public class DatabaseManager {
    /**
     * Both field initializers run when the object is constructed, so the API instance and its
     * files must be reachable by then.
     */
    FoxGateAPI api = FoxGateAPI.INSTANCE;

    private final FilesManager file = api.getFiles();

    /**
     * Holds the connection that getConnection borrowed. The table setup uses it for metadata and
     * CREATE, and connection() hands it out only when no pool exists.
     */
    private Connection connection;
    /**
     * Each branch of getConnection sets this, and createTableIfNotExists reads it to choose column
     * types. Before the first successful getConnection it reads sqlite.
     */
    protected String model = "sqlite";
    private HikariDataSource dataSource;
    /**
     * Reloaded and lowercased on every getConnection, then concatenated unquoted into every SQL
     * string, so it must be a plain SQL identifier for the statements to parse.
     */
    private String table = "foxgate";

    /**
     * Rebuilds everything from the current config on each call, so it can be called again to apply
     * changed settings. It returns the connection it borrowed, and that same object also stays in
     * the connection field.
     */
    public Connection getConnection() throws SQLException, ClassNotFoundException {
        // Lowercased, so a setting such as MySQL selects the mysql branch.
        String dbType = file.getConfig().getString("database.type", "sqlite").toLowerCase();
        this.table = file.getConfig().getString("database.table", "foxgate").toLowerCase();

        // The previous pool is closed and both fields are cleared first, so each branch below
        // always builds a new pool and its dataSource == null check always passes here.
        closeConnection();
        this.connection = null;
        this.dataSource = null;

        List<String> validTypes = Arrays.asList("mysql", "mariadb", "sqlite", "postgresql", "h2");

        // An unknown type such as oracle falls back to sqlite rather than failing.
        if (!validTypes.contains(dbType)) {
            dbType = "sqlite";
        }

        ConfigurationSection section = null;

        // If the section for the chosen type is missing, no branch opens anything, connection
        // stays null and the check after the switch throws.
        switch (dbType) {
                // MySQL and MariaDB share one config section and differ only in driver class, URL
                // scheme and default port, which is 3306 for mysql and 3307 for mariadb.
                case "mysql", "mariadb" -> {
                section = file.getConfig().getConfigurationSection("database.remote");

                if (section != null) {
                    String hostname = section.getString("hostname", "localhost");
                    int port = section.getInt("port", dbType.equals("mysql") ? 3306 : 3307);
                    String database = section.getString("database", "foxav_db");
                    String username = section.getString("username", "root");
                    String password = section.getString("password", "password");
                    ConfigurationSection propertiesSection = section.getConfigurationSection("properties");
                    Properties properties = new Properties();

                    if (propertiesSection != null) {
                        for (String key : propertiesSection.getKeys(false)) {
                            properties.setProperty(key, propertiesSection.getString(key));
                        }
                    }

                    String jdbcUrl = "jdbc:" + dbType + "://" + hostname + ":" + port + "/" + database;

                    HikariConfig config = new HikariConfig();

                    if (dbType.equals("mariadb")) {
                        config.setDriverClassName("org.mariadb.jdbc.Driver");
                    } else {
                        config.setDriverClassName("com.mysql.cj.jdbc.Driver");
                    }

                    config.setJdbcUrl(jdbcUrl);
                    config.setUsername(username);
                    config.setPassword(password);
                    config.setConnectionTestQuery("SELECT 1");

                    // The defaults below apply only when a pool-settings section exists. Without
                    // one, HikariCP's own defaults are used for every pool value.
                    ConfigurationSection pool = section.getConfigurationSection("pool-settings");

                    if (pool != null) {
                        config.setMaximumPoolSize(pool.getInt("maximum-pool-size", 4));
                        config.setMinimumIdle(pool.getInt("minimum-idle", 4));
                        config.setMaxLifetime(pool.getLong("maximum-lifetime", 1500000));
                        config.setKeepaliveTime(pool.getLong("keepalive-time", 600000));
                        config.setConnectionTimeout(pool.getLong("connection-timeout", 5000));
                        config.setValidationTimeout(pool.getLong("validation-timeout", 3000));
                    }

                    // Every key under properties is passed as a driver property, with its value
                    // read as a string.
                    for (String key : properties.stringPropertyNames()) {
                        config.addDataSourceProperty(key, properties.getProperty(key));
                    }

                    if (dataSource == null) {
                        dataSource = new HikariDataSource(config);
                    }

                    // This connection occupies one pool slot while it stays open.
                    connection = dataSource.getConnection();
                    model = dbType;
                }
                }

                case "postgresql" -> {
                section = file.getConfig().getConfigurationSection("database.postgresql");
                
                if (section != null) {
                    String hostname = section.getString("hostname", "localhost");
                    int port = section.getInt("port", 5432);
                    String database = section.getString("database", "postgres");
                    String username = section.getString("username", "root");
                    String password = section.getString("password", "password");
                    // These settings are read from keys under settings inside the postgresql
                    // section.
                    boolean ssl = section.getBoolean("settings.ssl", false);
                    double connectTimeout = section.getDouble("settings.connectiontimeout", 3.0);
                    boolean unicode = section.getBoolean("settings.useUnicode", true);
                    String charEncoding = section.getString("settings.characterEncoding", "UTF-8");
                    boolean tcpKeepAlive = section.getBoolean("settings.tcpKeepAlive", true);
                    int socketTimeout = section.getInt("settings.socketTimeout", 30);
                    int prepareThreshold = section.getInt("settings.prepareThreshold", 5);
                    String appName = section.getString("settings.applicationName", "FoxGate");
                    boolean binaryTransfer = section.getBoolean("settings.binaryTransfer", true);

                    String jdbcUrl = "jdbc:postgresql://" + hostname + ":" + port + "/" + database;

                    HikariConfig config = new HikariConfig();

                    config.setDriverClassName("org.postgresql.Driver");
                    config.setJdbcUrl(jdbcUrl);
                    config.setUsername(username);
                    config.setPassword(password);
                    config.setConnectionTestQuery("SELECT 1");
                    config.addDataSourceProperty("ssl", ssl);
                    // The setting and the driver's connectTimeout are both in seconds. A fraction
                    // is rounded up, e.g. 2.5 becomes 3, so 0.5 does not become 0 (no limit).
                    config.addDataSourceProperty("connectTimeout", (int) Math.ceil(connectTimeout));
                    config.addDataSourceProperty("tcpKeepAlive", tcpKeepAlive);
                    config.addDataSourceProperty("socketTimeout", socketTimeout);
                    config.addDataSourceProperty("prepareThreshold", prepareThreshold);
                    config.addDataSourceProperty("applicationName", appName);
                    config.addDataSourceProperty("binaryTransfer", binaryTransfer);
                    
                    // The charSet property is sent only when useUnicode is true, so
                    // characterEncoding is ignored when useUnicode is false.
                    if (unicode) {
                        config.addDataSourceProperty("charSet", charEncoding);
                    }

                    ConfigurationSection pool = section.getConfigurationSection("pool-settings");

                    if (pool != null) {
                        config.setMaximumPoolSize(pool.getInt("maximum-pool-size", 10));
                        config.setMinimumIdle(pool.getInt("minimum-idle", 2));
                        config.setIdleTimeout(pool.getLong("idle-timeout", 600000));
                        config.setMaxLifetime(pool.getLong("maximum-lifetime", 1800000));
                        config.setConnectionTimeout(pool.getLong("connection-timeout", 30000));
                    }

                    if (dataSource == null) {
                        dataSource = new HikariDataSource(config);
                    }

                    connection = dataSource.getConnection();
                    model = "postgresql";
                }
                }

                case "sqlite" -> {
                section = file.getConfig().getConfigurationSection("database.sqlite");

                if (section != null) {
                    // The file path is relative to the plugin's data folder, so the default
                    // resolves to FoxGate.db inside that folder, given as an absolute path.
                    File dbFile = new File(api.getPlugin().getDataFolder(), section.getString("file", "FoxGate.db"));
                    HikariConfig config = new HikariConfig();

                    config.setJdbcUrl("jdbc:sqlite:" + dbFile.getAbsolutePath());
                    config.setDriverClassName("org.sqlite.JDBC");
                    config.setConnectionTestQuery("SELECT 1");
                    // SQLite waits up to 5000 ms for a lock instead of failing at once with a busy
                    // error. As a data source property, it applies to every pooled connection.
                    config.addDataSourceProperty("busy_timeout", "5000");

                    ConfigurationSection pool = section.getConfigurationSection("pool-settings");

                    if (pool != null) {
                        config.setMaximumPoolSize(pool.getInt("maximum-pool-size", 5));
                        config.setMinimumIdle(pool.getInt("minimum-idle", 1));
                        config.setMaxLifetime(pool.getLong("maximum-lifetime", 1800000));
                        config.setConnectionTimeout(pool.getLong("connection-timeout", 30000));
                    }

                    if (dataSource == null) {
                        dataSource = new HikariDataSource(config);
                    }

                    connection = dataSource.getConnection();
                    model = "sqlite";

                    try (Statement statement = connection.createStatement()) {
                        statement.execute("PRAGMA journal_mode=WAL;");
                        statement.execute("PRAGMA synchronous=NORMAL;");
                        statement.execute("PRAGMA optimize;");
                    } catch (Exception err) {}
                }
                }

                case "h2" -> {
                section = file.getConfig().getConfigurationSection("database.h2");

                if (section != null) {
                    HikariConfig config = new HikariConfig();
                    // H2 adds its own file suffix to this path when it creates the database.
                    File dbFileH2 = new File(api.getPlugin().getDataFolder(), section.getString("file", "h2.db"));

                    // The credentials are fixed rather than read from config, and no pool settings
                    // are read for H2.
                    config.setUsername("foxgate");
                    config.setPassword("");
                    config.setDriverClassName("org.h2.Driver");
                    // DB_CLOSE_DELAY=-1 keeps the database open while the JVM runs, MODE=MySQL
                    // makes H2 accept MySQL-style SQL, and AUTO_SERVER=TRUE lets another process
                    // open the same file.
                    config.setJdbcUrl("jdbc:h2:" + dbFileH2.getAbsolutePath() + ";DB_CLOSE_DELAY=-1;MODE=MySQL;COMPRESS=TRUE;AUTO_SERVER=TRUE");

                    if (dataSource == null) {
                        dataSource = new HikariDataSource(config);
                    }

                    connection = dataSource.getConnection();
                    model = "h2";
                }
                }
            }
        if (connection == null) {
            throw new SQLException("No config section for database type " + dbType);
        }

        // The branches set model before this call, and createTableIfNotExists relies on it to
        // choose column types when it creates the table.
        createTableIfNotExists();

        return connection;
    }

    /**
     * With a pool, closing the pool is the only step and the method returns early. The connection
     * field is neither closed separately nor cleared.
     */
    public void closeConnection() {
        if (dataSource != null) {
            try {
                dataSource.close();
                // The field is cleared even when close throws, so the next getConnection always
                // builds a fresh pool.
                dataSource = null;
            } catch (Exception e) {
                dataSource = null;
            }
            return;
        } else {
            // Without a pool, only the single shared connection is closed, and any error is
            // ignored.
            try {
                if (connection != null && !connection.isClosed()) {
                    try {
                        connection.close();
                    } catch (Exception e) {}
                }
            } catch (Exception e) {}
        }
    }

    // Adds missing columns to an existing table; creates the table when the probe query fails.
    private void createTableIfNotExists() throws SQLException {
        // LIMIT 1 keeps the probe cheap. The query fails only when the table cannot be read, which
        // routes control to the catch that creates the table.
        String checkTableQuery = "SELECT 1 FROM " + this.table + " LIMIT 1";

        // The probe runs on a freshly borrowed connection, while the column checks and ALTERs
        // below use the shared connection field.
        try (Connection conn = connection(); Statement statement = conn.createStatement()) {
            statement.executeQuery(checkTableQuery);
            // A missing status column is added with default na, so older rows read as na in
            // getStatus.
            ResultSet rs = connection.getMetaData().getColumns(null, null, this.table, "status");

            if (!rs.next()) {
                String alterSql = "ALTER TABLE " + this.table + " ADD COLUMN status VARCHAR(10) DEFAULT 'na'";

                try (Statement updateStatement = connection.createStatement()) {
                    updateStatement.executeUpdate(alterSql);
                }
            }

            rs = connection.getMetaData().getColumns(null, null, this.table, "detected_services");

            if (!rs.next()) {
                try (Statement updateStatement = connection.createStatement()) {
                    updateStatement.executeUpdate("ALTER TABLE " + this.table + " ADD COLUMN detected_services VARCHAR(1024) DEFAULT ''");
                }
            }

            rs = connection.getMetaData().getColumns(null, null, this.table, "undetected_services");

            if (!rs.next()) {
                try (Statement updateStatement = connection.createStatement()) {
                    updateStatement.executeUpdate("ALTER TABLE " + this.table + " ADD COLUMN undetected_services VARCHAR(1024) DEFAULT ''");
                }
            }
        } catch (SQLException e) {
            String primaryKeyType = null;
            String autoIncrement = null;
            String timestampType = null;

            // Only model picks the types here. An unexpected value leaves them null, and the words
            // null would end up in the CREATE statement. PostgreSQL has no AUTO_INCREMENT; its
            // SERIAL type generates the id by itself.
            if (this.model.equals("mysql") || this.model.equals("mariadb") || this.model.equals("postgresql")) {
                primaryKeyType = this.model.equals("postgresql") ? "SERIAL" : "INT";
                autoIncrement = this.model.equals("postgresql") ? "" : "AUTO_INCREMENT";
                timestampType = "TIMESTAMP";
            } else if (this.model.equals("sqlite")) {
                // For SQLite the definition becomes id INTEGER PRIMARY KEY AUTOINCREMENT.
                primaryKeyType = "INTEGER";
                autoIncrement = "AUTOINCREMENT";
                timestampType = "DATETIME";
            } else if (this.model.equals("h2")) {
                primaryKeyType = "INT";
                autoIncrement = "AUTO_INCREMENT";
                timestampType = "TIMESTAMP";
            }

            try (Statement createStatement = connection.createStatement()) {
                // ip_address has no unique constraint, so duplicate IPs are kept out only by the
                // isCached check in addDatabase.
                String createTableSql = "CREATE TABLE IF NOT EXISTS " + this.table + " (id " + primaryKeyType + " PRIMARY KEY " + autoIncrement + ", ip_address VARCHAR(255) NOT NULL, expiration " + timestampType + " NOT NULL, status VARCHAR(10) DEFAULT 'na', detected_services VARCHAR(1024) DEFAULT '', undetected_services VARCHAR(1024) DEFAULT '')";

                createStatement.executeUpdate(createTableSql);
            }
        }
    }

    /**
     * The existence check and the delete each borrow a separate connection, with no transaction
     * around them. Because isCached returns false on a database error, such an error also makes
     * this method return false without running the delete.
     */
    public boolean removeDatabase(String ip) throws ClassNotFoundException {
        if (!isCached(ip)) {
            return false;
        } else {
            try (Connection connection = this.connection()) {
                // Every row with this IP is deleted, and the method returns true if at least one
                // row was removed.
                String query = "DELETE FROM " + this.table + " WHERE ip_address = ?";
                PreparedStatement statement = connection.prepareStatement(query);
                statement.setString(1, ip);
                int rowsAffected = statement.executeUpdate();
                return rowsAffected > 0;
            } catch (SQLException err) {
                api.getPlugin().getLogger().severe("Database cannot be connected! Check the error or contact support.");
                api.getPlugin().getLogger().severe("Error: " + err.getMessage());
                err.printStackTrace();
                return false;
            }
        }
    }

    /**
     * The one-argument form always stores the entry as deny.
     */
    public boolean addDatabase(String ip) throws ClassNotFoundException {
        return this.addDatabase(ip, "deny");
    }

    public boolean addDatabase(String ip, String status) throws ClassNotFoundException {
        // An existing entry is never overwritten, even with a different status. To change a
        // status, remove the entry first and then add it again.
        if (this.isCached(ip)) {
            return false;
        } else {
            try (Connection connection = this.connection()) {
                // A null status throws a NullPointerException here, which the catch below turns
                // into a false result.
                status = status.toLowerCase();

                List<String> validStatuses = Arrays.asList("allow", "deny");

                if (!validStatuses.contains(status)) {
                    status = "deny";
                }

                // Deny entries expire after database.expiration_time hours, 36 by default. Allow
                // entries use database.bypass.expiration_time, 2 by default. For example, ALLOW
                // becomes allow and expires two hours from now.
                int hours = file.getConfig().getInt("database.expiration_time", 36);

                if (status.equals("allow")) {
                    hours = file.getConfig().getInt("database.bypass.expiration_time", 2);
                }

                LocalDateTime expiresAt = LocalDateTime.now().plusHours(hours);
                // Timestamp.valueOf reads the LocalDateTime in the JVM's default time zone.
                Timestamp timestamp = Timestamp.valueOf(expiresAt);
                // The two service columns are not set here, so they take their empty-string
                // defaults.
                String query = "INSERT INTO " + this.table + " (ip_address, expiration, status) VALUES (?, ?, ?)";

                try (PreparedStatement statement = connection.prepareStatement(query)) {
                    statement.setString(1, ip);
                    statement.setTimestamp(2, timestamp);
                    statement.setString(3, status);
                    int rowsAffected = statement.executeUpdate();
                    return rowsAffected > 0;
                }
            } catch (Exception err) {
                err.printStackTrace();
                return false;
            }
        }
    }

    public boolean setLists(String ip, String type, List<String> services) throws SQLException {
        // A null type or any value other than detected or undetected, compared without regard to
        // case, falls back to detected. For example, foo writes to detected_services.
        if (type == null || !type.equalsIgnoreCase("detected") && !type.equalsIgnoreCase("undetected")) {
            type = "detected";
        }

        // For example, [a, b] becomes a,b, and an empty list becomes an empty string, which
        // getLists reads back as an empty list. A null list throws from String.join before the
        // try, so that exception reaches the caller.
        String serviceString = String.join(",", services);
        String column = type.equalsIgnoreCase("detected") ? "detected_services" : "undetected_services";
        // Only one of the two fixed column names can be put into the SQL text, so the type
        // argument never reaches the query.
        String query = "UPDATE " + this.table + " SET " + column + " = ? WHERE ip_address = ?";

        try (Connection conn = this.connection()) {
            try (PreparedStatement statement = conn.prepareStatement(query)) {
                statement.setString(1, serviceString);
                statement.setString(2, ip);
                int rowsAffected = statement.executeUpdate();
                // Returns false when no row has this IP, because this method only updates existing
                // rows. addDatabase must create the entry first.
                return rowsAffected > 0;
            }
        } catch (Exception err) {
            api.getPlugin().getLogger().severe("Database error while updating service lists.");
            api.getPlugin().getLogger().severe("Error: " + err.getMessage());
            err.printStackTrace();
            return false;
        }
    }

    public List<String> getLists(String ip, String type) throws SQLException {
        if (type == null || !type.equalsIgnoreCase("detected") && !type.equalsIgnoreCase("undetected")) {
            type = "detected";
        }

        String column = type.equalsIgnoreCase("detected") ? "detected_services" : "undetected_services";
        // If the IP appears in several rows, LIMIT 1 reads just one of them.
        String query = "SELECT " + column + " FROM " + this.table + " WHERE ip_address = ? LIMIT 1";

        try (Connection conn = this.connection()) {
            try (PreparedStatement statement = conn.prepareStatement(query)) {
                statement.setString(1, ip);

                try (ResultSet rs = statement.executeQuery()) {
                    if (rs.next()) {
                        String serviceString = rs.getString(1);
                        // A SQL NULL here makes isEmpty throw, and the catch below then logs the
                        // error and returns an empty list.
                        if (!serviceString.isEmpty()) {
                            // The result is a fixed-size list. split drops trailing empty pieces,
                            // so a,b, gives [a, b].
                            return Arrays.asList(serviceString.split(","));
                        }
                    }
                }
            }

            return Collections.emptyList();
        } catch (Exception err) {
            api.getPlugin().getLogger().severe("Database error while fetching service lists.");
            api.getPlugin().getLogger().severe("Error: " + err.getMessage());
            err.printStackTrace();
            return Collections.emptyList();
        }
    }

    public boolean isCached(String ip) throws ClassNotFoundException {
        try (Connection connection = this.connection()) {
            // COUNT(*) always yields exactly one row, so LIMIT 1 does not change the count.
            String query = "SELECT COUNT(*) FROM " + this.table + " WHERE ip_address = ? LIMIT 1";
            PreparedStatement statement = connection.prepareStatement(query);
            statement.setString(1, ip);
            ResultSet resultSet = statement.executeQuery();

            if (resultSet.next()) {
                int count = resultSet.getInt(1);
                return count > 0;
            }
        } catch (Exception err) {
            api.getPlugin().getLogger().severe("Database cannot be connected! Check the error or contact support.");
            api.getPlugin().getLogger().severe("Error: " + err.getMessage());
            err.printStackTrace();
        }

        return false;
    }

    public String getStatus(String ip) throws ClassNotFoundException {
        try (Connection connection = this.connection()) {
            // The stored value is allow, deny, or na for rows that predate the status column.
            String query = "SELECT status FROM " + this.table + " WHERE ip_address = ? LIMIT 1";
            PreparedStatement statement = connection.prepareStatement(query);
            statement.setString(1, ip);

            ResultSet resultSet = statement.executeQuery();

            if (resultSet.next()) {
                return resultSet.getString(1);
            }
        } catch (Exception err) {}

        // na is returned both when no row matches and when any error occurs, because the catch
        // above is empty.
        return "na";
    }

    public List<String> getCachedIPs() throws ClassNotFoundException {
        List<String> cachedIPs = new ArrayList<>();

        try (Connection connection = this.connection()) {
            // Every row is read with no ORDER BY, so the order is whatever the database returns,
            // and an IP stored twice appears twice.
            String query = "SELECT ip_address FROM " + this.table;

            try (PreparedStatement statement = connection.prepareStatement(query)) {
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        cachedIPs.add(resultSet.getString("ip_address"));
                    }
                }
            }
        } catch (Exception err) {
            api.getPlugin().getLogger().severe("Database error while fetching cached IPs.");
            api.getPlugin().getLogger().severe("Error: " + err.getMessage());
            err.printStackTrace();
            // On error any partly filled list is discarded, and an immutable empty list is
            // returned. On success the caller gets a mutable ArrayList.
            return Collections.emptyList();
        }

        return cachedIPs;
    }

    /**
     * Deletes every row and returns how many were removed. A return of 0 can mean either an empty
     * table or a database error.
     */
    public int purgeAll() throws SQLException, ClassNotFoundException {
        try (Connection connection = this.connection()) {
            String query = "DELETE FROM " + this.table;

            try (PreparedStatement statement = connection.prepareStatement(query)) {
                return statement.executeUpdate();
            }
        } catch (Exception err) {
            api.getPlugin().getLogger().severe("Database error while fetching cached IPs.");
            api.getPlugin().getLogger().severe("Error: " + err.getMessage());
            err.printStackTrace();
            return 0;
        }
    }

    /**
     * With a pool, each call borrows a fresh connection that the caller hands back by closing it.
     * Without a pool the shared field is returned instead. If borrowing throws, that failure is
     * thrown to the caller rather than handing out the shared field for it to close.
     */
    public Connection connection() throws SQLException {
        try {
            if (dataSource != null) {
                return dataSource.getConnection();
            } else {
                return connection;
            }
        } catch (Exception e) {
            // Every failure, including an SQLException, is wrapped in a new SQLException that
            // carries the original as its cause.
            throw new SQLException(e);
        }
    }
}

package prideria.foxgate.proxy.velocity;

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
import java.util.logging.Logger;

import prideria.foxgate.shared.yaml.configuration.ConfigurationSection;

/**
 * Manages all database operations for the FoxGate plugin.
 * <p>
 * This class is responsible for:
 * <ul>
 * <li>Connecting to the database (SQLite, H2, PostgreSQL or remote MySQL/MariaDB) using HikariCP for connection pooling.</li>
 * <li>Automatically creating and updating database schemas (tables and columns).</li>
 * <li>Providing methods for CRUD (Create, Read, Update, Delete) operations on IP data.</li>
 * </ul>
 * </p>
 * 
 * @see FoxGateAPI
 */
public class DatabaseManager {
    FoxGateAPI api = FoxGateAPI.INSTANCE;
    private final FilesManager file = api.getFiles();
    private final Logger log = api.getLogger();
    private Connection connection;
    protected String model = "sqlite"; // By default.
    private HikariDataSource dataSource;

    private String table = "foxgate";

    /**
     * Establishes or retrieves a database connection.
     * <p>
     * Reads configuration to determine the database type (SQLite, H2, PostgreSQL, MySQL or MariaDB).
     * Configures the {@link HikariDataSource} with settings for each database type.
     * Ensures the necessary schema (tables and columns) exist before returning the connection.
     * </p>
     *
     * @return A {@link Connection} to the database.
     * @throws SQLException If the connection cannot be established.
     * @throws ClassNotFoundException If the JDBC driver is missing.
     */
    public Connection getConnection() throws SQLException, ClassNotFoundException {
        String dbType = file.getConfig().getString("database.type", "sqlite").toLowerCase();

        // --- Get the table name. ---
        table = file.getConfig().getString("database.table", "foxgate").toLowerCase();
        // The previous pool is closed and both fields are cleared on every call, so the
        // "dataSource == null" checks below always build a new pool.
        closeConnection();
        connection = null;
        dataSource = null;

        // Any unrecognised type falls back to SQLite, and the rest of the method reads the
        // "database.sqlite" section.
        if (!dbType.equals("mysql") && !dbType.equals("mariadb") && !dbType.equals("sqlite")
                && !dbType.equals("postgresql") && !dbType.equals("h2")) {
            dbType = "sqlite";
        }
        ConfigurationSection dbSection = null;

        // If the chosen section is missing, no branch assigns a connection, and the check after
        // the switch throws before ensureSchema runs.
        switch (dbType) {
            case "mysql":
            case "mariadb":
                dbSection = file.getConfig().getConfigurationSection("database.remote");
                if (dbSection != null) {
                    String host = dbSection.getString("hostname", "localhost");
                    // The default port depends on the type: 3306 for mysql, 3307 for mariadb.
                    int port = dbSection.getInt("port", dbType.equals("mysql") ? 3306 : 3307);
                    String databaseName = dbSection.getString("database", "foxav_db");
                    String username = dbSection.getString("username", "root");
                    String password = dbSection.getString("password", "password");

                    // --- Extra connection properties from the config ---
                    ConfigurationSection propsSection = dbSection.getConfigurationSection("properties");
                    Properties connectionProps = new Properties();
                    if (propsSection != null) {
                        for (String key : propsSection.getKeys(false)) {
                            connectionProps.setProperty(key, propsSection.getString(key));
                        }
                    }

                    String jdbcUrl = "jdbc:" + dbType + "://" + host + ":" + port + "/" + databaseName;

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

                    ConfigurationSection poolSettings = dbSection.getConfigurationSection("pool-settings");
                    if (poolSettings != null) {
                        config.setMaximumPoolSize(poolSettings.getInt("maximum-pool-size", 4));
                        config.setMinimumIdle(poolSettings.getInt("minimum-idle", 4));
                        config.setMaxLifetime(poolSettings.getLong("maximum-lifetime", 1500000));
                        config.setKeepaliveTime(poolSettings.getLong("keepalive-time", 600000));
                        config.setConnectionTimeout(poolSettings.getLong("connection-timeout", 5000));
                        config.setValidationTimeout(poolSettings.getLong("validation-timeout", 3000));
                    }

                    // Aplicar todas las propiedades adicionales
                    for (String key : connectionProps.stringPropertyNames()) {
                        config.addDataSourceProperty(key, connectionProps.getProperty(key));
                    }

                    if (this.dataSource == null) {
                        this.dataSource = new HikariDataSource(config);
                    }
                    this.connection = this.dataSource.getConnection();
                    this.model = dbType;
                }
                break;

            case "sqlite":
                dbSection = file.getConfig().getConfigurationSection("database.sqlite");
                if (dbSection != null) {
                    File dbFile = new File(api.getPath(), dbSection.getString("file", "FoxGate.db"));

                    HikariConfig config = new HikariConfig();
                    config.setJdbcUrl("jdbc:sqlite:" + dbFile.getAbsolutePath());
                    config.setDriverClassName("org.sqlite.JDBC");
                    config.setConnectionTestQuery("SELECT 1");
                    // Lets a connection wait up to 5000 ms on a locked SQLite file instead of
                    // failing at once, since several pooled connections can share one file.
                    config.addDataSourceProperty("busy_timeout", "5000");

                    ConfigurationSection poolSettings = dbSection.getConfigurationSection("pool-settings");
                    if (poolSettings != null) {
                        config.setMaximumPoolSize(poolSettings.getInt("maximum-pool-size", 5));
                        config.setMinimumIdle(poolSettings.getInt("minimum-idle", 1));
                        config.setMaxLifetime(poolSettings.getLong("maximum-lifetime", 1800000));
                        config.setConnectionTimeout(poolSettings.getLong("connection-timeout", 30000));
                    }

                    if (this.dataSource == null) {
                        this.dataSource = new HikariDataSource(config);
                    }
                    this.connection = this.dataSource.getConnection();
                    this.model = "sqlite";
                    // WAL mode allows readers while a writer is active; failures here are ignored
                    // so the connection is still returned.
                    try (Statement stmt = connection.createStatement()) {
                        stmt.execute("PRAGMA journal_mode=WAL;");
                        stmt.execute("PRAGMA synchronous=NORMAL;");
                        stmt.execute("PRAGMA optimize;"); // Optimiza índices y estadísticas
                    } catch (Exception ignore) {
                    }
                }
                break;

            case "postgresql":
                dbSection = file.getConfig().getConfigurationSection("database.postgresql");
                if (dbSection != null) {
                    String host = dbSection.getString("hostname", "localhost");
                    int port = dbSection.getInt("port", 5432);
                    String databaseName = dbSection.getString("database", "postgres");
                    String username = dbSection.getString("username", "root");
                    String password = dbSection.getString("password", "password");

                    // --- Opciones Generales ---
                    boolean ssl = dbSection.getBoolean("settings.ssl", false);
                    double connectiontimeout = dbSection.getDouble("settings.connectiontimeout", 3.0);
                    boolean useUnicode = dbSection.getBoolean("settings.useUnicode", true);
                    String charset = dbSection.getString("settings.characterEncoding", "UTF-8");

                    // --- OPCIONES AVANZADAS ---
                    boolean tcpKeepAlive = dbSection.getBoolean("settings.tcpKeepAlive", true);
                    int socketTimeout = dbSection.getInt("settings.socketTimeout", 30);
                    int prepareThreshold = dbSection.getInt("settings.prepareThreshold", 5);
                    String appName = dbSection.getString("settings.applicationName", "FoxGate");
                    boolean binaryTransfer = dbSection.getBoolean("settings.binaryTransfer", true);

                    String jdbcUrl = "jdbc:postgresql://" + host + ":" + port + "/" + databaseName;

                    HikariConfig config = new HikariConfig();
                    config.setDriverClassName("org.postgresql.Driver");
                    config.setJdbcUrl(jdbcUrl);
                    config.setUsername(username);
                    config.setPassword(password);
                    config.setConnectionTestQuery("SELECT 1");

                    // Aplicar Opciones
                    config.addDataSourceProperty("ssl", ssl);
                    // The config holds seconds as a decimal and the driver property is whole
                    // seconds, rounded up: 3.0 becomes 3, 2.5 becomes 3, and 0.5 does not become
                    // 0, which the driver reads as no limit.
                    config.addDataSourceProperty("connectTimeout", (int) Math.ceil(connectiontimeout));

                    // Propiedades avanzadas
                    config.addDataSourceProperty("tcpKeepAlive", tcpKeepAlive);
                    config.addDataSourceProperty("socketTimeout", socketTimeout);
                    config.addDataSourceProperty("prepareThreshold", prepareThreshold);
                    config.addDataSourceProperty("applicationName", appName);
                    config.addDataSourceProperty("binaryTransfer", binaryTransfer);

                    // The charset is only sent when useUnicode is true; otherwise the driver keeps
                    // its own default.
                    if (useUnicode) {
                        config.addDataSourceProperty("charSet", charset);
                    }

                    ConfigurationSection poolSettings = dbSection.getConfigurationSection("pool-settings");
                    if (poolSettings != null) {
                        config.setMaximumPoolSize(poolSettings.getInt("maximum-pool-size", 10));
                        config.setMinimumIdle(poolSettings.getInt("minimum-idle", 2));
                        config.setIdleTimeout(poolSettings.getLong("idle-timeout", 600000));
                        config.setMaxLifetime(poolSettings.getLong("maximum-lifetime", 1800000));
                        config.setConnectionTimeout(poolSettings.getLong("connection-timeout", 30000));
                    }

                    if (this.dataSource == null) {
                        this.dataSource = new HikariDataSource(config);
                    }
                    this.connection = this.dataSource.getConnection();
                    this.model = "postgresql";
                }
                break;

            case "h2":
                dbSection = file.getConfig().getConfigurationSection("database.h2");
                if (dbSection != null) {
                    HikariConfig config = new HikariConfig();

                    File h2File = new File(api.getPath(), dbSection.getString("file", "h2.db"));

                    // Valores por defecto para H2
                    config.setUsername("foxgate");
                    config.setPassword("");
                    config.setDriverClassName("org.h2.Driver");

                    // JDBC URL:
                    // MODE=MySQL: Compatibilidad de SQL.
                    // DB_CLOSE_DELAY=-1: Mantiene la DB abierta mientras la JVM esté viva.
                    // COMPRESS=TRUE: Reduce el tamaño en disco.
                    // AUTO_SERVER=TRUE: Permite conectar desde otras sesiones si fuera necesario.
                    config.setJdbcUrl("jdbc:h2:" + h2File.getAbsolutePath()
                            + ";DB_CLOSE_DELAY=-1;MODE=MySQL;COMPRESS=TRUE;AUTO_SERVER=TRUE");

                    if (this.dataSource == null) {
                        this.dataSource = new HikariDataSource(config);
                    }
                    this.connection = this.dataSource.getConnection();
                    this.model = "h2";
                }
                break;
        }
        if (connection == null) {
            throw new SQLException("No config section for database type " + dbType);
        }

        // Runs for every database type before the connection is returned, so callers always see
        // the table and its columns present, unless schema creation itself throws.
        ensureSchema();

        return connection;
    }

    /**
     * Closes the database connection pool and releases all resources.
     */
    public void closeConnection() {
        // When a pool exists only the pool is closed; the stored connection is closed only when no
        // pool was ever built. The field is cleared even if close throws.
        if (this.dataSource != null) {
            try {
                this.dataSource.close();
                this.dataSource = null;
            } catch (Exception e) {
                this.dataSource = null;
            }
        } else {
            try {
                if (this.connection != null && !this.connection.isClosed()) {
                    try {
                        this.connection.close();
                    } catch (Exception ignore) {
                    }
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Ensures that the required database schema exists.
     * <p>
     * This method checks for the existence of the main table and required columns.
     * If the table does not exist, it creates it with the appropriate schema for the database type.
     * It also handles "upgrading" the schema by adding new columns (like `status` or `detected_services`)
     * if they are missing from an existing table.
     * </p>
     *
     * @throws SQLException If a database error occurs.
     */
    private void ensureSchema() throws SQLException {
        String checkQuery = "SELECT 1 FROM " + table + " LIMIT 1";
        // The probe SELECT throws when the table is missing; that SQLException is what routes
        // control to the create branch below, so any failure here, not only a missing table, ends
        // in CREATE TABLE IF NOT EXISTS.
        try (Connection conn = connection(); Statement statement = conn.createStatement()) {
            statement.executeQuery(checkQuery);
            // Column lookup passes the lower-cased table name as given; on databases that store
            // identifiers in upper case the match can fail and the ALTER runs against a column
            // that already exists.
            ResultSet rs = connection.getMetaData().getColumns(null, null, table, "status");
            if (!rs.next()) {
                String addStatusColumnQuery = "ALTER TABLE " + table + " ADD COLUMN status VARCHAR(10) DEFAULT 'na'";
                try (Statement stmt = connection.createStatement()) {
                    stmt.executeUpdate(addStatusColumnQuery);
                }
            }
            rs = connection.getMetaData().getColumns(null, null, table, "detected_services");
            if (!rs.next()) {
                try (Statement stmt = connection.createStatement()) {
                    stmt.executeUpdate(
                            "ALTER TABLE " + table + " ADD COLUMN detected_services VARCHAR(1024) DEFAULT ''");
                }
            }

            rs = connection.getMetaData().getColumns(null, null, table, "undetected_services");
            if (!rs.next()) {
                try (Statement stmt = connection.createStatement()) {
                    stmt.executeUpdate("ALTER TABLE " + table
                            + " ADD COLUMN undetected_services VARCHAR(1024) DEFAULT ''");
                }
            }
        } catch (SQLException e) {
            String typeInt = null;
            String typeAuto = null;
            String typeDate = null;

            // Each model gets its own integer, auto-increment and date type names so one CREATE
            // statement template serves all of them; an unknown model leaves all three null and
            // the statement text contains "null". PostgreSQL has no AUTO_INCREMENT; its SERIAL
            // type generates the id by itself.
            if (model.equals("mysql") || model.equals("mariadb") || model.equals("postgresql")) {
                typeInt = model.equals("postgresql") ? "SERIAL" : "INT";
                typeAuto = model.equals("postgresql") ? "" : "AUTO_INCREMENT";
                typeDate = "TIMESTAMP";
            } else if (model.equals("sqlite")) {
                typeInt = "INTEGER";
                typeAuto = "AUTOINCREMENT";
                typeDate = "DATETIME";
            } else if (model.equals("h2")) {
                typeInt = "INT";
                typeAuto = "AUTO_INCREMENT";
                typeDate = "TIMESTAMP";
            }
            // Status and both service columns are created with the same defaults the upgrade path
            // adds, so new and upgraded tables end up with the same columns.
            String createTableQuery = "CREATE TABLE IF NOT EXISTS " + table + " (" +
                    "id " + typeInt + " PRIMARY KEY " + typeAuto + ", " +
                    "ip_address VARCHAR(255) NOT NULL, " +
                    "expiration " + typeDate + " NOT NULL, " +
                    "status VARCHAR(10) DEFAULT 'na', " +
                    "detected_services VARCHAR(1024) DEFAULT '', " +
                    "undetected_services VARCHAR(1024) DEFAULT ''" +
                    ")";
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate(createTableQuery);
            }
        }
    }

    /**
     * Removes a specific IP address entry from the database.
     *
     * @param ip The IP address to remove.
     * @return {@code true} if the row was successfully deleted.
     * @throws ClassNotFoundException If the JDBC driver is missing.
     */
    public boolean removeDatabase(String ip) throws ClassNotFoundException {
        // Returns false when the IP is absent; a failed lookup also returns false, so this never
        // deletes without a successful lookup first.
        if (!isCached(ip)) {
            return false;
        }
        // try-with-resources closes the connection, which returns a pooled connection to the pool;
        // on the fallback path it closes the shared stored connection.
        try (Connection connection = this.connection()) {
            String query = "DELETE FROM " + table + " WHERE ip_address = ?";
            PreparedStatement statement = connection.prepareStatement(query);
            statement.setString(1, ip);
            int rowsAffected = statement.executeUpdate();
            return rowsAffected > 0;
        } catch (SQLException e) {
            log.severe("Database cannot be connected! Check the error or contact support.");
            log.severe("Error: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Adds an IP address to the database with a default status of "deny".
     *
     * @param ip The IP address to add.
     * @return {@code true} if the entry was successfully added.
     * @throws ClassNotFoundException If the JDBC driver is missing.
     */
    public boolean addDatabase(String ip) throws ClassNotFoundException {
        return addDatabase(ip, "deny"); // Delegate to the main method
    }

    /**
     * Adds an IP address to the database with a specific status.
     * <p>
     * This overloaded method allows specifying the status ("allow" or "deny"; anything else becomes "deny").
     * It calculates the expiration time based on the status and plugin configuration.
     * </p>
     *
     * @param ip     The IP address to add.
     * @param status The status to assign ("allow", "deny").
     * @return {@code true} if the entry was successfully added.
     * @throws ClassNotFoundException If the JDBC driver is missing.
     */
    public boolean addDatabase(String ip, String status) throws ClassNotFoundException {
        // Prevents duplicate rows for one IP, since the table itself has no unique constraint on
        // ip_address. The check and insert are separate steps, so two concurrent calls can still
        // both insert.
        if (isCached(ip)) {
            return false;
        }

        try (Connection connection = this.connection()) {

            // status must not be null; toLowerCase throws and the catch below returns false.
            String validStatus = status.toLowerCase();
            if (!validStatus.equals("allow") && !validStatus.equals("deny")) {
                validStatus = "deny";
            }

            // Expiration is in hours from now: default 36 for "deny", 2 for "allow". With the
            // defaults, an entry added at 10:00 as "allow" expires at 12:00.
            int expirationHours = file.getConfig().getInt("database.expiration_time", 36);

            if (validStatus.equals("allow")) {
                expirationHours = file.getConfig().getInt("database.bypass.expiration_time", 2);
            }
            LocalDateTime expirationTime = LocalDateTime.now().plusHours(expirationHours);
            Timestamp sqlTimestamp = Timestamp.valueOf(expirationTime);

            String query = "INSERT INTO " + table + " (ip_address, expiration, status) VALUES (?, ?, ?)";

            try (PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setString(1, ip);
                statement.setTimestamp(2, sqlTimestamp);
                statement.setString(3, validStatus);

                int rowsAffected = statement.executeUpdate();
                return rowsAffected > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Updates the comma-separated list of detected or undetected services for an IP.
     *
     * @param ip   The IP address to update.
     * @param type The list type to update ("detected" or "undetected").
     * @param services The list of service names to save.
     * @return {@code true} if the list was updated successfully.
     * @throws SQLException If a database error occurs.
     */
    public boolean setLists(String ip, String type, List<String> services) throws SQLException {
        // A null or unknown type is treated as "detected".
        if (type == null || (!type.equalsIgnoreCase("detected") && !type.equalsIgnoreCase("undetected"))) {
            type = "detected";
        }
        // An empty list stores an empty string, which getLists reads back as an empty list. Names
        // containing a comma would split into several entries on read.
        String servicesString = String.join(",", services);
        // Only these two fixed column names are ever concatenated into the SQL, never the caller's
        // text.
        type = type.equalsIgnoreCase("detected") ? "detected_services" : "undetected_services";
        String sql = "UPDATE " + table + " SET " + type + " = ? WHERE ip_address = ?";

        try (Connection conn = connection(); PreparedStatement cstmt = conn.prepareStatement(sql)) {
            cstmt.setString(1, servicesString);
            cstmt.setString(2, ip);
            int rows = cstmt.executeUpdate();
            return rows > 0;

        } catch (Exception e) {
            log.severe("Database error while updating service lists.");
            log.severe("Error: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Retrieves the comma-separated list of detected or undetected services for an IP.
     *
     * @param ip   The IP address to query.
     * @param type The list type to retrieve ("detected" or "undetected").
     * @return A {@link List} of service names (Strings). Returns an empty list if no list is found or on error.
     * @throws SQLException If a database error occurs.
     */
    public List<String> getLists(String ip, String type) throws SQLException {
        if (type == null || (!type.equalsIgnoreCase("detected") && !type.equalsIgnoreCase("undetected"))) {
            type = "detected";
        }
        type = type.equalsIgnoreCase("detected") ? "detected_services" : "undetected_services";

        String sql = "SELECT " + type + " FROM " + table + " WHERE ip_address = ? LIMIT 1";

        try (Connection conn = connection(); PreparedStatement cstmt = conn.prepareStatement(sql)) {
            cstmt.setString(1, ip);
            try (ResultSet rs = cstmt.executeQuery()) {
                if (rs.next()) {
                    String services = rs.getString(1);
                    // A NULL column value makes isEmpty throw; the catch logs it and the empty
                    // list is returned.
                    if (!services.isEmpty()) {
                        // The returned list is fixed-size; callers cannot add or remove entries.
                        return Arrays.asList(services.split(","));
                    }
                }
            }
        } catch (Exception e) {
            log.severe("Database error while fetching service lists.");
            log.severe("Error: " + e.getMessage());
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    /**
     * Checks if an IP address is currently stored (cached) in the database.
     *
     * @param ip The IP address to check.
     * @return {@code true} if the IP is in the database.
     * @throws ClassNotFoundException If the JDBC driver is missing.
     */
    public boolean isCached(String ip) throws ClassNotFoundException {
        try (Connection connection = this.connection()) {
            // COUNT(*) always returns one row, so the result is true when any row matches,
            // including duplicates.
            String query = "SELECT COUNT(*) FROM " + table + " WHERE ip_address = ? LIMIT 1";
            PreparedStatement statement = connection.prepareStatement(query);
            statement.setString(1, ip);

            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                int count = resultSet.getInt(1);
                return count > 0;
            }
            return false;

        } catch (Exception e) {
            log.severe("Database cannot be connected! Check the error or contact support.");
            log.severe("Error: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Retrieves the current status ("allow", "deny", "na") for an IP address.
     *
     * @param ip The IP address to query.
     * @return The status string, or "na" if not found or on error.
     * @throws ClassNotFoundException If the JDBC driver is missing.
     */
    public String getStatus(String ip) throws ClassNotFoundException {
        try (Connection connection = this.connection()) {
            String query = "SELECT status FROM " + table + " WHERE ip_address = ? LIMIT 1";
            PreparedStatement statement = connection.prepareStatement(query);
            statement.setString(1, ip);

            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                // May return null if the stored status is NULL; otherwise whatever string is in
                // the row, usually "allow", "deny" or "na".
                return resultSet.getString(1);
            }
            return "na";

        } catch (Exception e) {
            // Errors are swallowed without logging, so a database failure looks the same as an IP
            // with no entry.
            return "na";
        }
    }

    /**
     * Retrieves a list of all cached IP addresses in the database.
     * <p>
     * This method uses a try-with-resources block internally.
     * </p>
     *
     * @return A {@link List} of IP addresses (Strings). Returns an empty list on error.
     * @throws ClassNotFoundException If the JDBC driver is missing.
     */
    public List<String> getCachedIPs() throws ClassNotFoundException {
        List<String> cachedIPs = new ArrayList<>();

        try (Connection connection = this.connection()) {
            String query = "SELECT ip_address FROM " + table;

            try (PreparedStatement statement = connection.prepareStatement(query)) {
                ResultSet resultSet = statement.executeQuery();

                while (resultSet.next()) {
                    cachedIPs.add(resultSet.getString("ip_address"));
                }
            }
        } catch (Exception e) {
            log.severe("Database error while fetching cached IPs.");
            log.severe("Error: " + e.getMessage());
            e.printStackTrace();
            // Returns an empty list rather than the IPs read before the failure.
            return Collections.emptyList();
        }

        return cachedIPs;
    }

    /**
     * Deletes all rows from the cache table.
     *
     * @return The number of rows deleted.
     * @throws SQLException If a database error occurs.
     * @throws ClassNotFoundException If the JDBC driver is missing.
     */
    public int purgeAll() throws SQLException, ClassNotFoundException {
        try (Connection con = this.connection()) {
            String sql = "DELETE FROM " + table;
            try (PreparedStatement cstmt = con.prepareStatement(sql)) {
                return cstmt.executeUpdate();
            }
        } catch (Exception e) {
            log.severe("Database error while fetching cached IPs.");
            log.severe("Error: " + e.getMessage());
            e.printStackTrace();
            // A failure returns 0, the same as an empty table.
            return 0;
        }
    }

    /**
     * Gets a connection from the HikariDataSource pool, falling back to the stored connection.
     *
     * @return A {@link Connection} from the pool.
     */
    public Connection connection() throws SQLException {
        // Every call hands out a new pooled connection when a pool exists; callers must close it
        // to return it to the pool.
        Connection connection = null;
        try {
            if (dataSource != null) {
                connection = dataSource.getConnection();
            } else {
                connection = this.connection;
            }
        } catch (Exception e) {
            // If the pool throws, the failure goes to the caller rather than handing out the
            // shared stored connection for the caller's try-with-resources to close.
            throw new SQLException(e);
        }
        return connection;
    }

}

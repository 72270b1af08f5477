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
    FoxGateAPI api = FoxGateAPI.INSTANCE;

    private final FilesManager file = api.getFiles();

    private Connection connection;
    protected String model = "sqlite";
    private HikariDataSource dS;
    private String table = "foxgate";

    /**
     * Reads the type and table from the config, builds a new pool for that type, and makes sure
     * the table and its columns exist before returning a connection borrowed from that pool.
     */
    public Connection getConnection() throws SQLException, ClassNotFoundException {
        String dbType = file.getConfig().getString("database.type", "sqlite").toLowerCase();
        this.table = file.getConfig().getString("database.table", "foxgate").toLowerCase();

        // The previous pool is closed and both fields are cleared first, so each branch below
        // always builds a new pool and its dS == null check always passes here.
        closeConnection();
        this.connection = null;
        this.dS = null;

        List<String> validTypes = Arrays.asList("mysql", "mariadb", "sqlite", "postgresql", "h2");

        // Any type not in this list, including a typo, falls back to SQLite instead of failing.
        if (!validTypes.contains(dbType)) {
            dbType = "sqlite";
        }

        ConfigurationSection co = null;

        // If the section for the chosen type is missing, no branch opens anything, connection
        // stays null and the check after the switch throws.
        switch (dbType) {
                case "mysql", "mariadb" -> {
                co = file.getConfig().getConfigurationSection("database.remote");

                if (co != null) {
                    String h = co.getString("hostname", "localhost");
                    // The default port depends on the type: 3306 for mysql and 3307 for mariadb.
                    int p = co.getInt("port", dbType.equals("mysql") ? 3306 : 3307);
                    String d = co.getString("database", "foxav_db");
                    String u = co.getString("username", "root");
                    String pa = co.getString("password", "password");
                    ConfigurationSection cP = co.getConfigurationSection("properties");
                    Properties properties = new Properties();

                    // Every key under properties is passed through as a string driver property, so
                    // values reach the driver exactly as they are written in the config.
                    if (cP != null) {
                        for (String key : cP.getKeys(false)) {
                            properties.setProperty(key, cP.getString(key));
                        }
                    }

                    String jdbcUrl = "jdbc:" + dbType + "://" + h + ":" + p + "/" + d;

                    HikariConfig c = new HikariConfig();

                    if (dbType.equals("mariadb")) {
                        c.setDriverClassName("org.mariadb.jdbc.Driver");
                    } else {
                        c.setDriverClassName("com.mysql.cj.jdbc.Driver");
                    }

                    c.setJdbcUrl(jdbcUrl);
                    c.setUsername(u);
                    c.setPassword(pa);
                    c.setConnectionTestQuery("SELECT 1");

                    ConfigurationSection pS = co.getConfigurationSection("pool-settings");

                    // Pool sizes and timeouts are applied only when a pool-settings section
                    // exists. Without it, HikariCP's own defaults apply, not the fallback numbers
                    // shown here.
                    if (pS != null) {
                        c.setMaximumPoolSize(pS.getInt("maximum-pool-size", 4));
                        c.setMinimumIdle(pS.getInt("minimum-idle", 4));
                        c.setMaxLifetime(pS.getLong("maximum-lifetime", 1500000));
                        c.setKeepaliveTime(pS.getLong("keepalive-time", 600000));
                        c.setConnectionTimeout(pS.getLong("connection-timeout", 5000));
                        c.setValidationTimeout(pS.getLong("validation-timeout", 3000));
                    }

                    for (String key : properties.stringPropertyNames()) {
                        c.addDataSourceProperty(key, properties.getProperty(key));
                    }

                    if (dS == null) {
                        dS = new HikariDataSource(c);
                    }

                    connection = dS.getConnection();
                    model = dbType;
                }
                }

                case "postgresql" -> {
                co = file.getConfig().getConfigurationSection("database.postgresql");
                
                if (co != null) {
                    String ho = co.getString("hostname", "localhost");
                    int p = co.getInt("port", 5432);
                    String d = co.getString("database", "postgres");
                    String u = co.getString("username", "root");
                    String pa = co.getString("password", "password");
                    boolean uS = co.getBoolean("settings.ssl", false);
                    double cT = co.getDouble("settings.connectiontimeout", 3.0);
                    boolean uU = co.getBoolean("settings.useUnicode", true);
                    String cE = co.getString("settings.characterEncoding", "UTF-8");
                    boolean tKA = co.getBoolean("settings.tcpKeepAlive", true);
                    int sT = co.getInt("settings.socketTimeout", 30);
                    int pT = co.getInt("settings.prepareThreshold", 5);
                    String aN = co.getString("settings.applicationName", "FoxGate");
                    boolean bT = co.getBoolean("settings.binaryTransfer", true);

                    String jdbcUrl = "jdbc:postgresql://" + ho + ":" + p + "/" + d;

                    HikariConfig h = new HikariConfig();

                    h.setDriverClassName("org.postgresql.Driver");
                    h.setJdbcUrl(jdbcUrl);
                    h.setUsername(u);
                    h.setPassword(pa);
                    h.setConnectionTestQuery("SELECT 1");
                    h.addDataSourceProperty("ssl", uS);
                    // The setting and the driver's connectTimeout are both in seconds. A fraction
                    // is rounded up, e.g. 2.5 becomes 3, so 0.5 does not become 0 (no limit).
                    h.addDataSourceProperty("connectTimeout", (int) Math.ceil(cT));
                    h.addDataSourceProperty("tcpKeepAlive", tKA);
                    h.addDataSourceProperty("socketTimeout", sT);
                    h.addDataSourceProperty("prepareThreshold", pT);
                    h.addDataSourceProperty("applicationName", aN);
                    h.addDataSourceProperty("binaryTransfer", bT);
                    
                    // The character set is sent only when useUnicode is true. Otherwise the driver
                    // uses its own default.
                    if (uU) {
                        h.addDataSourceProperty("charSet", cE);
                    }

                    ConfigurationSection pS = co.getConfigurationSection("pool-settings");

                    if (pS != null) {
                        h.setMaximumPoolSize(pS.getInt("maximum-pool-size", 10));
                        h.setMinimumIdle(pS.getInt("minimum-idle", 2));
                        h.setIdleTimeout(pS.getLong("idle-timeout", 600000));
                        h.setMaxLifetime(pS.getLong("maximum-lifetime", 1800000));
                        h.setConnectionTimeout(pS.getLong("connection-timeout", 30000));
                    }

                    if (dS == null) {
                        dS = new HikariDataSource(h);
                    }

                    connection = dS.getConnection();
                    model = "postgresql";
                }
                }

                case "sqlite" -> {
                co = file.getConfig().getConfigurationSection("database.sqlite");

                if (co != null) {
                    File dbFile = new File(api.getPlugin().getDataFolder(), co.getString("file", "FoxGate.db"));
                    HikariConfig h = new HikariConfig();

                    h.setJdbcUrl("jdbc:sqlite:" + dbFile.getAbsolutePath());
                    h.setDriverClassName("org.sqlite.JDBC");
                    h.setConnectionTestQuery("SELECT 1");
                    // Makes SQLite wait up to 5000 ms on a locked database instead of failing at
                    // once, which matters when several pooled connections write.
                    h.addDataSourceProperty("busy_timeout", "5000");

                    ConfigurationSection pS = co.getConfigurationSection("pool-settings");

                    if (pS != null) {
                        h.setMaximumPoolSize(pS.getInt("maximum-pool-size", 5));
                        h.setMinimumIdle(pS.getInt("minimum-idle", 1));
                        h.setMaxLifetime(pS.getLong("maximum-lifetime", 1800000));
                        h.setConnectionTimeout(pS.getLong("connection-timeout", 30000));
                    }

                    if (dS == null) {
                        dS = new HikariDataSource(h);
                    }

                    connection = dS.getConnection();
                    model = "sqlite";

                    try (Statement statement = connection.createStatement()) {
                        statement.execute("PRAGMA journal_mode=WAL;");
                        statement.execute("PRAGMA synchronous=NORMAL;");
                        statement.execute("PRAGMA optimize;");
                    } catch (Exception err) {}
                }
                }

                case "h2" -> {
                co = file.getConfig().getConfigurationSection("database.h2");

                if (co != null) {
                    HikariConfig h = new HikariConfig();
                    File dbFileH2 = new File(api.getPlugin().getDataFolder(), co.getString("file", "h2.db"));

                    h.setUsername("foxgate");
                    h.setPassword("");
                    h.setDriverClassName("org.h2.Driver");
                    // DB_CLOSE_DELAY=-1 keeps the database open while the JVM runs, MODE=MySQL
                    // makes H2 accept MySQL-style SQL, and AUTO_SERVER lets a second process open
                    // the same file.
                    h.setJdbcUrl("jdbc:h2:" + dbFileH2.getAbsolutePath() + ";DB_CLOSE_DELAY=-1;MODE=MySQL;COMPRESS=TRUE;AUTO_SERVER=TRUE");

                    if (dS == null) {
                        dS = new HikariDataSource(h);
                    }

                    connection = dS.getConnection();
                    model = "h2";
                }
                }
            }
        if (connection == null) {
            throw new SQLException("No config section for database type " + dbType);
        }

        // The branches set model before this call, and ctine relies on it to choose column types
        // when it creates the table.
        ctine();

        return connection;
    }

    /**
     * With a pool, closing it ends every pooled connection and the field is cleared even if close
     * throws. The single connection is closed only when there is no pool.
     */
    public void closeConnection() {
        if (dS != null) {
            try {
                dS.close();
                dS = null;
            } catch (Exception e) {
                dS = null;
            }
            return;
        } else {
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
    private void ctine() throws SQLException {
        // This probe fails when the table does not exist, and that failure is what sends control
        // to the create branch below.
        String cTEQ = "SELECT 1 FROM " + this.table + " LIMIT 1";

        try (Connection c1 = connection(); Statement statement = c1.createStatement()) {
            statement.executeQuery(cTEQ);
            // The column checks look up the lower-cased table name exactly as configured, so each
            // missing column is added with an ALTER TABLE.
            ResultSet r = connection.getMetaData().getColumns(null, null, this.table, "status");

            if (!r.next()) {
                String c = "ALTER TABLE " + this.table + " ADD COLUMN status VARCHAR(10) DEFAULT 'na'";

                try (Statement updateStatement = connection.createStatement()) {
                    updateStatement.executeUpdate(c);
                }
            }

            r = connection.getMetaData().getColumns(null, null, this.table, "detected_services");

            if (!r.next()) {
                try (Statement updateStatement = connection.createStatement()) {
                    updateStatement.executeUpdate("ALTER TABLE " + this.table + " ADD COLUMN detected_services VARCHAR(1024) DEFAULT ''");
                }
            }

            r = connection.getMetaData().getColumns(null, null, this.table, "undetected_services");

            if (!r.next()) {
                try (Statement updateStatement = connection.createStatement()) {
                    updateStatement.executeUpdate("ALTER TABLE " + this.table + " ADD COLUMN undetected_services VARCHAR(1024) DEFAULT ''");
                }
            }
        } catch (SQLException e) {
            String inte = null;
            String auto = null;
            String date = null;

            // Only model picks the types here. An unexpected value leaves them null, and the words
            // null would end up in the CREATE statement. PostgreSQL has no AUTO_INCREMENT; its
            // SERIAL type generates the id by itself.
            if (this.model.equals("mysql") || this.model.equals("mariadb") || this.model.equals("postgresql")) {
                inte = this.model.equals("postgresql") ? "SERIAL" : "INT";
                auto = this.model.equals("postgresql") ? "" : "AUTO_INCREMENT";
                date = "TIMESTAMP";
            } else if (this.model.equals("sqlite")) {
                inte = "INTEGER";
                auto = "AUTOINCREMENT";
                date = "DATETIME";
            } else if (this.model.equals("h2")) {
                inte = "INT";
                auto = "AUTO_INCREMENT";
                date = "TIMESTAMP";
            }

            try (Statement createStatement = connection.createStatement()) {
                // The new table already has all three later columns, so fresh installs never take
                // the ALTER path.
                String a = "CREATE TABLE IF NOT EXISTS " + this.table + " (id " + inte + " PRIMARY KEY " + auto + ", ip_address VARCHAR(255) NOT NULL, expiration " + date + " NOT NULL, status VARCHAR(10) DEFAULT 'na', detected_services VARCHAR(1024) DEFAULT '', undetected_services VARCHAR(1024) DEFAULT '')";

                createStatement.executeUpdate(a);
            }
        }
    }

    public boolean removeDatabase(String ip) throws ClassNotFoundException {
        // A missing IP returns false without opening a delete.
        if (!isCached(ip)) {
            return false;
        } else {
            try (Connection connection = this.connection()) {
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

    public boolean addDatabase(String ip) throws ClassNotFoundException {
        return this.addDatabase(ip, "deny");
    }

    public boolean addDatabase(String ip, String status) throws ClassNotFoundException {
        // Adding never overwrites: an IP that already has a row makes this return false.
        if (this.isCached(ip)) {
            return false;
        } else {
            try (Connection connection = this.connection()) {
                status = status.toLowerCase();

                List<String> vals = Arrays.asList("allow", "deny");

                // Any status other than allow or deny, compared case-insensitively, is stored as
                // deny.
                if (!vals.contains(status)) {
                    status = "deny";
                }

                // Expiration is set in hours from now: 36 by default, or 2 for allow. For example,
                // an allow entry added at 10:00 expires at 12:00.
                int ep = file.getConfig().getInt("database.expiration_time", 36);

                if (status.equals("allow")) {
                    ep = file.getConfig().getInt("database.bypass.expiration_time", 2);
                }

                int eH = ep;
                LocalDateTime eP = LocalDateTime.now().plusHours(eH);
                Timestamp eT = Timestamp.valueOf(eP);
                String query = "INSERT INTO " + this.table + " (ip_address, expiration, status) VALUES (?, ?, ?)";

                try (PreparedStatement statement = connection.prepareStatement(query)) {
                    statement.setString(1, ip);
                    statement.setTimestamp(2, eT);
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

    public boolean setLists(String i, String t, List<String> ser) throws SQLException {
        // A null or unknown list type is treated as detected.
        if (t == null || !t.equalsIgnoreCase("detected") && !t.equalsIgnoreCase("undetected")) {
            t = "detected";
        }

        // Services are stored comma-joined, e.g. [a, b] becomes "a,b", and an empty list stores
        // "". Names that contain commas split apart when read back.
        String sv = String.join(",", ser);
        String c = t.equalsIgnoreCase("detected") ? "detected_services" : "undetected_services";
        String q = "UPDATE " + this.table + " SET " + c + " = ? WHERE ip_address = ?";

        try (Connection c1 = this.connection()) {
            try (PreparedStatement s = c1.prepareStatement(q)) {
                s.setString(1, sv);
                s.setString(2, i);
                int r = s.executeUpdate();
                return r > 0;
            }
        } catch (Exception err) {
            api.getPlugin().getLogger().severe("Database error while updating service lists.");
            api.getPlugin().getLogger().severe("Error: " + err.getMessage());
            err.printStackTrace();
            return false;
        }
    }

    public List<String> getLists(String i, String t) throws SQLException {
        if (t == null || !t.equalsIgnoreCase("detected") && !t.equalsIgnoreCase("undetected")) {
            t = "detected";
        }

        String c = t.equalsIgnoreCase("detected") ? "detected_services" : "undetected_services";
        String q = "SELECT " + c + " FROM " + this.table + " WHERE ip_address = ? LIMIT 1";

        try (Connection c1 = this.connection()) {
            try (PreparedStatement s = c1.prepareStatement(q)) {
                s.setString(1, i);

                try (ResultSet r = s.executeQuery()) {
                    if (r.next()) {
                        String se = r.getString(1);
                        // An empty column yields the empty list. Otherwise the result is a
                        // fixed-size list that cannot be added to or removed from.
                        if (!se.isEmpty()) {
                            return Arrays.asList(se.split(","));
                        }
                    }
                }
            }

            // The same immutable empty list is returned when no row matches and on any error.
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
            // A count above zero means the IP is present. Errors are logged and reported as not
            // cached.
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
            String query = "SELECT status FROM " + this.table + " WHERE ip_address = ? LIMIT 1";
            PreparedStatement statement = connection.prepareStatement(query);
            statement.setString(1, ip);

            ResultSet resultSet = statement.executeQuery();

            if (resultSet.next()) {
                return resultSet.getString(1);
            }
        } catch (Exception err) {}

        // "na" matches the column default and is returned both when no row exists and on any
        // error, which is not logged.
        return "na";
    }

    public List<String> getCachedIPs() throws ClassNotFoundException {
        List<String> cachedIPs = new ArrayList<>();

        try (Connection connection = this.connection()) {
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
            return Collections.emptyList();
        }

        return cachedIPs;
    }

    /**
     * Returns the number of rows deleted, or 0 after logging an error.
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
            if (dS != null) {
                return dS.getConnection();
            } else {
                return connection;
            }
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }
}

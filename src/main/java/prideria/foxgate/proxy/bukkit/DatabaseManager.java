package prideria.foxgate.proxy.bukkit;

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
     * FoxGateAPI.INSTANCE and its files must already be set up when this class is constructed,
     * since both fields are read once at that time.
     */
    FoxGateAPI api = FoxGateAPI.INSTANCE;
	private final FilesManager file = api.getFiles();
    
    private Connection connection;
    /**
     * Stays sqlite until a connection succeeds; createTableIfNotExists picks its column types from
     * this value.
     */
    protected String model = "sqlite";
    private HikariDataSource dataSource;
    private String table = "foxgate";

    /**
     * Cette methode permet d'obtenir la connection avec la database.
     */
    public Connection getConnection() throws SQLException, ClassNotFoundException {

        // On prend le model de la connection.
        String type = file.getConfig().getString("database.type", "sqlite").toLowerCase();
        
        // The table name is put straight into the SQL text of every query, so it must be a plain
        // identifier. It is lowercased here and also used in that form for the column metadata
        // lookups.
        this.table = file.getConfig().getString("database.table", "foxgate").toLowerCase();
        
        ConfigurationSection section;
        String hostname;
        int port;
        String database;
        String username;
        String password;

        // The previous pool is closed, then both are cleared. If the chosen type's config section
        // is absent, nothing is opened and the check after the switch throws.
        closeConnection();
        this.connection = null;
        dataSource = null;
        
        // Any unrecognised database.type silently falls back to sqlite.
        if (!type.equals("mysql") && !type.equals("mariadb") && !type.equals("sqlite") && !type.equals("postgresql") && !type.equals("h2")) {
            type = "sqlite";
        }
        
        switch (type) {
            case "mysql":
            case "mariadb":
                section = file.getConfig().getConfigurationSection("database.remote");
                if (section != null) {
                    hostname = section.getString("hostname", "localhost");
                    // The default port depends on the type: 3306 for mysql, 3307 for mariadb.
                    port = section.getInt("port", type.equals("mysql") ? 3306 : 3307);
                    database = section.getString("database", "foxav_db");
                    username = section.getString("username", "root");
                    password = section.getString("password", "password");
                    
                    ConfigurationSection propertiesSection = section.getConfigurationSection("properties");
                    Properties props = new Properties();
                    if (propertiesSection != null) {
                        for (String key : propertiesSection.getKeys(false)) {
                            props.setProperty(key, propertiesSection.getString(key));
                        }
                    }

                    String url = "jdbc:" + type + "://" + hostname + ":" + port + "/" + database;

                    HikariConfig config = new HikariConfig();
                    
                    if (type.equals("mariadb")) {
                        config.setDriverClassName("org.mariadb.jdbc.Driver");
                    } else {
                        config.setDriverClassName("com.mysql.cj.jdbc.Driver");
                    }
                    
                    config.setJdbcUrl(url);
                    config.setUsername(username);
                    config.setPassword(password);
                    config.setConnectionTestQuery("SELECT 1");

                    ConfigurationSection pool = section.getConfigurationSection("pool-settings");
                    // Pool sizes and timeouts are only set when a pool-settings section exists;
                    // otherwise HikariCP's own defaults apply.
                    if (pool != null) {
                        config.setMaximumPoolSize(pool.getInt("maximum-pool-size", 4));
                        config.setMinimumIdle(pool.getInt("minimum-idle", 4));
                        config.setMaxLifetime(pool.getLong("maximum-lifetime", 1500000));
                        config.setKeepaliveTime(pool.getLong("keepalive-time", 600000));
                        config.setConnectionTimeout(pool.getLong("connection-timeout", 5000));
                        config.setValidationTimeout(pool.getLong("validation-timeout", 3000));
                    }

                    // Every entry under properties is passed to the driver unchanged, as a string.
                    for (String key : props.stringPropertyNames()) {
                        config.addDataSourceProperty(key, props.getProperty(key));
                    }

                    // Because dataSource was closed and set to null at the start of this method,
                    // this check always passes, so each call to getConnection builds a new pool
                    // from the current config.
                    if (dataSource == null) {
                        dataSource = new HikariDataSource(config);
                    }
                    this.connection = dataSource.getConnection();
                    this.model = type;
                }
                break;
            case "postgresql":
                section = file.getConfig().getConfigurationSection("database.postgresql");
                if (section != null) {
                    hostname = section.getString("hostname", "localhost");
                    port = section.getInt("port", 5432);
                    database = section.getString("database", "postgres");
                    username = section.getString("username", "root");
                    password = section.getString("password", "password");

                    boolean ssl = section.getBoolean("settings.ssl", false);
                    double connectTimeout = section.getDouble("settings.connectiontimeout", 3.0);
                    boolean unicode = section.getBoolean("settings.useUnicode", true);
                    String charEncoding = section.getString("settings.characterEncoding", "UTF-8");
                    boolean tcpKeepAlive = section.getBoolean("settings.tcpKeepAlive", true);
                    int socketTimeout = section.getInt("settings.socketTimeout", 30);
                    int prepareThreshold = section.getInt("settings.prepareThreshold", 5);
                    String appName = section.getString("settings.applicationName", "FoxGate");
                    boolean binaryTransfer = section.getBoolean("settings.binaryTransfer", true);

                    String url = "jdbc:postgresql://" + hostname + ":" + port + "/" + database;

                    HikariConfig config = new HikariConfig();
                    config.setDriverClassName("org.postgresql.Driver");
                    config.setJdbcUrl(url);
                    config.setUsername(username);
                    config.setPassword(password);
                    config.setConnectionTestQuery("SELECT 1");
                    config.addDataSourceProperty("ssl", ssl);
                    // The config value and the driver's connectTimeout are both in seconds. A
                    // fraction is rounded up, e.g. 2.5 becomes 3, so 0.5 does not become 0, which
                    // the driver reads as no limit.
                    config.addDataSourceProperty("connectTimeout", (int) Math.ceil(connectTimeout));
                    config.addDataSourceProperty("tcpKeepAlive", tcpKeepAlive);
                    config.addDataSourceProperty("socketTimeout", socketTimeout);
                    config.addDataSourceProperty("prepareThreshold", prepareThreshold);
                    config.addDataSourceProperty("applicationName", appName);
                    config.addDataSourceProperty("binaryTransfer", binaryTransfer);
                    
                    // charSet is only sent when useUnicode is true; otherwise the driver's own
                    // encoding is used.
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
                    this.connection = dataSource.getConnection();
                    this.model = "postgresql";
                }
                break;
            case "h2":
                section = file.getConfig().getConfigurationSection("database.h2");
                if (section != null) {
                    HikariConfig config = new HikariConfig();
                    File h2File = new File(api.getPlugin().getDataFolder(), section.getString("file", "h2.db"));
                    
                    config.setUsername("foxgate");
                    config.setPassword("");
                    config.setDriverClassName("org.h2.Driver");
                    // These are standard H2 options. DB_CLOSE_DELAY=-1 keeps the database open
                    // while the JVM runs. MODE=MySQL lets the AUTO_INCREMENT table definition
                    // work. AUTO_SERVER=TRUE lets more than one process open the same file.
                    config.setJdbcUrl("jdbc:h2:" + h2File.getAbsolutePath() + ";DB_CLOSE_DELAY=-1;MODE=MySQL;COMPRESS=TRUE;AUTO_SERVER=TRUE");
                    
                    if (dataSource == null) {
                        dataSource = new HikariDataSource(config);
                    }
                    this.connection = dataSource.getConnection();
                    this.model = "h2";
                }
                break;
            case "sqlite":
                section = file.getConfig().getConfigurationSection("database.sqlite");
                if (section != null) {
                    File dbFile = new File(api.getPlugin().getDataFolder(), section.getString("file", "FoxGate.db"));
                    
                    HikariConfig config = new HikariConfig();
                    config.setJdbcUrl("jdbc:sqlite:" + dbFile.getAbsolutePath());
                    config.setDriverClassName("org.sqlite.JDBC");
                    config.setConnectionTestQuery("SELECT 1");
                    // SQLite waits up to 5000 ms on a locked file instead of failing at once.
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
                    this.connection = dataSource.getConnection();
                    this.model = "sqlite";
                    
                    // WAL mode lets readers run alongside a writer and is stored in the file
                    // itself. The synchronous setting applies only to this one connection. Any
                    // failure here is ignored, so the connection is still returned.
                    try (Statement stmt = connection.createStatement()) {
                        stmt.execute("PRAGMA journal_mode=WAL;");
                        stmt.execute("PRAGMA synchronous=NORMAL;");
                        stmt.execute("PRAGMA optimize;");
                    } catch (Exception ignored) {}
                }
                break;
        }
        
        if (connection == null) {
            throw new SQLException("No config section for database type " + type);
        }

        // This runs after model has been set, so any table it creates uses the column types of the
        // backend just connected.
        createTableIfNotExists();
        
        return connection;
    }

    /**
     * Este metodo se encarga de cerrar la conexion a la table
     */
    public void closeConnection() {
        // Closing the pool also closes the connections it handed out. The field is cleared even if
        // close throws, so connection() then falls back to the stored connection.
        if (dataSource != null) {
            try {
                dataSource.close();
                dataSource = null;
            } catch (Exception ignored) {
                dataSource = null;
            }
        } else {
            // The stored connection is only closed directly when no pool exists.
            try {
                if (connection != null && !connection.isClosed()) {
                    try {
                        connection.close();
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Este metodo se encarga en verificar si la table de la database existe o no.
     */
    private void createTableIfNotExists() throws SQLException {
        
        // This probe only checks that the table exists. If it fails, the catch below creates the
        // table. If it succeeds, the column checks add any of the three later columns that an
        // older table lacks.
        String checkTableQuery = "SELECT 1 FROM " + table + " LIMIT 1";
        try (Connection conn = connection(); Statement statement = conn.createStatement()) {
            statement.executeQuery(checkTableQuery);
            
            ResultSet rs = connection.getMetaData().getColumns(null, null, this.table, "status");
            if (!rs.next()) {
                String alterSql = "ALTER TABLE " + this.table + " ADD COLUMN status VARCHAR(10) DEFAULT 'na'";
                try (Statement alterStmt = connection.createStatement()) {
                    alterStmt.executeUpdate(alterSql);
                }
            }
            
            rs = connection.getMetaData().getColumns(null, null, this.table, "detected_services");
            if (!rs.next()) {
                try (Statement alterStmt = connection.createStatement()) {
                    alterStmt.executeUpdate("ALTER TABLE " + this.table + " ADD COLUMN detected_services VARCHAR(1024) DEFAULT ''");
                }
            }

            rs = connection.getMetaData().getColumns(null, null, this.table, "undetected_services");
            if (!rs.next()) {
                try (Statement alterStmt = connection.createStatement()) {
                    alterStmt.executeUpdate("ALTER TABLE " + this.table + " ADD COLUMN undetected_services VARCHAR(1024) DEFAULT ''");
                }
            }

        } catch (SQLException e) {
            // Column types for the new table depend on the backend type recorded in model.
            String primaryKeyType = null;
            String autoIncrement = null;
            String timestampType = null;
            
            // PostgreSQL has no AUTO_INCREMENT; its SERIAL type generates the id by itself.
            if (model.equals("mysql") || model.equals("mariadb") || model.equals("postgresql")) {
                primaryKeyType = model.equals("postgresql") ? "SERIAL" : "INT";
                autoIncrement = model.equals("postgresql") ? "" : "AUTO_INCREMENT";
                timestampType = "TIMESTAMP";
            } else if (model.equals("sqlite")) {
                primaryKeyType = "INTEGER";
                autoIncrement = "AUTOINCREMENT";
                timestampType = "DATETIME";
            } else if (model.equals("h2")) {
                primaryKeyType = "INT";
                autoIncrement = "AUTO_INCREMENT";
                timestampType = "TIMESTAMP";
            }

            // This also runs when the probe succeeded but an ALTER failed. IF NOT EXISTS then
            // leaves the existing table as it is.
            try (Statement createStmt = connection.createStatement()) {
                createStmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + this.table + " ("
                    + "id " + primaryKeyType + " PRIMARY KEY " + autoIncrement + ", "
                    + "ip_address VARCHAR(255) NOT NULL, "
                    + "expiration " + timestampType + " NOT NULL, "
                    + "status VARCHAR(10) DEFAULT 'na', "
                    + "detected_services VARCHAR(1024) DEFAULT '', "
                    + "undetected_services VARCHAR(1024) DEFAULT ''"
                + ")");
            }
        }
    }

    /**
     * Elimina una ip de la database
     * @param address contiene la ip que se va a eliminar de la table
     */
    public boolean removeDatabase(String address) throws ClassNotFoundException {
        
        // Returns false without deleting when the address is absent or when the lookup fails.
        if (!isCached(address)) {
            return false;
        }

        try (Connection connection = connection()) {
            // Elimina la ip de la table.
            String query = "DELETE FROM " + table + " WHERE ip_address = ?";
            PreparedStatement statement = connection.prepareStatement(query);
            statement.setString(1, address);
            int rowsAffected = statement.executeUpdate();
            
            return rowsAffected > 0;
        } catch (SQLException e) {
            api.getPlugin().getLogger().severe("Database cannot be connected! Check the error or contact support.");
            api.getPlugin().getLogger().severe("Error: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Añade una ip a la database
     * @param address contiene la ip que se va añadir a la table
     */
    public boolean addDatabase(String address) throws ClassNotFoundException {
        return addDatabase(address, "deny");
    }

    public boolean addDatabase(String address, String status) throws ClassNotFoundException {
        // There is at most one row per address through this method: an address already present is
        // not inserted again and false is returned. Because isCached also returns false on a
        // database error, the insert is still tried in that case.
        if (isCached(address)) {
            return false;
        }

        try (Connection connection = connection()) {
            // Any status other than allow or deny is stored as deny, always in lowercase.
            if (!status.equalsIgnoreCase("allow") && !status.equalsIgnoreCase("deny")) {
                status = "deny";
            }
            
            // La duración es definida por el usuario.
            int hours = file.getConfig().getInt("database.expiration_time", 36);
            
            // Allowed addresses use the bypass expiry, 2 hours by default; denied ones use 36
            // hours. For example, an entry denied at 10:00 expires at 22:00 the next day.
            if (status.equalsIgnoreCase("allow")) {
                hours = file.getConfig().getInt("database.bypass.expiration_time", 2);
            }

            LocalDateTime now = LocalDateTime.now();
            LocalDateTime after = now.plusHours(hours);
            // The expiry is built from the server's local clock and time zone.
            Timestamp timestamp = Timestamp.valueOf(after);
            
            String query = "INSERT INTO " + table + " (ip_address, expiration, status) VALUES (?, ?, ?)";
            
            try (PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setString(1, address);
                statement.setTimestamp(2, timestamp);
                statement.setString(3, status.toLowerCase());
                int rowsAffected = statement.executeUpdate();
                return rowsAffected > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Actualiza la lista de servicios (detectada o indetectada) de una IP.
     *
     * @param address la IP que se va a modificar.
     * @param type el tipo de lista a actualizar ("detected" o "undetected").
     * @param services la lista actualizada de servicios.
     * @return true si se actualizó correctamente, false en caso contrario.
     */
    public boolean setLists(String address, String type, List<String> services) throws SQLException {
        // A null or unknown type falls back to the detected list. The column name is then always
        // one of two fixed names.
        if (type == null || (!type.equalsIgnoreCase("detected") && !type.equalsIgnoreCase("undetected"))) {
            type = "detected";
        }
        
        // Convierte la lista de servicios en una cadena separada por ","
        String serviceString = String.join(",", services);
        String column = type.equalsIgnoreCase("detected") ? "detected_services" : "undetected_services";
        
        // Define la query.
        String query = "UPDATE " + table + " SET " + column + " = ? WHERE ip_address = ?";
        
        try (Connection conn = connection(); PreparedStatement statement = conn.prepareStatement(query)) {
            statement.setString(1, serviceString);
            statement.setString(2, address);
            // Only an existing row is updated, so an address that was never added gives false.
            int rowsAffected = statement.executeUpdate();
            return rowsAffected > 0;
        } catch (Exception e) {
            // Si ocurre un error, se registra en la consola.
            api.getPlugin().getLogger().severe("Database error while updating service lists.");
            api.getPlugin().getLogger().severe("Error: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Obtiene la lista de servicios de una IP según su tipo.
     *
     * @param address la IP de la que se quieren obtener los servicios.
     * @param type el tipo de lista ("detected" o "undetected").
     * @return una lista con los servicios asociados a la IP.
     */
    public List<String> getLists(String address, String type) throws SQLException {
        if (type == null || (!type.equalsIgnoreCase("detected") && !type.equalsIgnoreCase("undetected"))) {
            type = "detected";
        }
        // Determina la columna correspondiente en la database.
        String column = type.equalsIgnoreCase("detected") ? "detected_services" : "undetected_services";
        
        // Define la query.
        String query = "SELECT " + column + " FROM " + table + " WHERE ip_address = ? LIMIT 1";
        
        try (Connection conn = connection(); PreparedStatement statement = conn.prepareStatement(query)) {
            statement.setString(1, address);
            // Ejecuta la query.
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    // Obtiene el valor de la columna, si es que existe el valor.
                    String serviceString = rs.getString(1);
                    if (!serviceString.isEmpty()) {
                        // Convierte la cadena en una lista.
                        return Arrays.asList(serviceString.split(","));
                    }
                }
            }
        } catch (Exception e) {
            // Si ocurre un error, se registra en la consola.
            api.getPlugin().getLogger().severe("Database error while fetching service lists.");
            api.getPlugin().getLogger().severe("Error: " + e.getMessage());
            e.printStackTrace();
        }
        
        // Devuelve una lista vacía si no hay datos.
        return Collections.emptyList();
    }

    /**
     * Verifica si una IP está almacenada en la base de datos.
     * 
     * @param address es la IP obtenida del cliente.
     */
    public boolean isCached(String address) throws ClassNotFoundException {
        try (Connection connection = connection()) {
            // Comprueba la database si se encuentra la ip.
            String query = "SELECT COUNT(*) FROM " + table + " WHERE ip_address = ? LIMIT 1";
            PreparedStatement statement = connection.prepareStatement(query);
            statement.setString(1, address);
            ResultSet resultSet = statement.executeQuery();
            
            if (!resultSet.next()) {
                return false;
            }
            
            int count = resultSet.getInt(1);
            return count > 0;
        } catch (Exception e) {
            // Se comunica cuando hay un error, debido a que no se a podido conectar.
            api.getPlugin().getLogger().severe("Database cannot be connected! Check the error or contact support.");
            api.getPlugin().getLogger().severe("Error: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Obtiene el estado (allow/deny) de una IP almacenada en la base de datos.
     * 
     * @param address la IP que se consulta.
     * @return el estado de la IP, o "na" si no existe.
     */
    public String getStatus(String address) throws ClassNotFoundException {
        try (Connection connection = connection()) {
            String query = "SELECT status FROM " + table + " WHERE ip_address = ? LIMIT 1";
            PreparedStatement statement = connection.prepareStatement(query);
            statement.setString(1, address);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getString(1);
            }
        } catch (Exception ignored) {
        }
        // na is returned both when the address has no row and when the query fails.
        return "na";
    }

    /**
     * Obtiene todas las IPs almacenadas en la base de datos.
     * 
     * @return una lista con todas las IPs cacheadas.
     */
    public List<String> getCachedIPs() throws ClassNotFoundException {
        List<String> cachedIPs = new ArrayList<>();
        try (Connection connection = connection()) {
            String query = "SELECT ip_address FROM " + table;
            try (PreparedStatement statement = connection.prepareStatement(query);
                 ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    cachedIPs.add(resultSet.getString("ip_address"));
                }
            }
        } catch (Exception e) {
            api.getPlugin().getLogger().severe("Database error while fetching cached IPs.");
            api.getPlugin().getLogger().severe("Error: " + e.getMessage());
            e.printStackTrace();
            // On error the caller gets an empty list, never a partly filled one.
            return Collections.emptyList();
        }
        return cachedIPs;
    }

    /**
     * Purga todas las IPs almacenadas en la base de datos, independientemente de que estén o no expiradas.
     * @return la cantidad de filas eliminadas.
     */
    public int purgeAll() throws SQLException, ClassNotFoundException {
        try (Connection connection = connection()) {
            String query = "DELETE FROM " + table;
            try (PreparedStatement statement = connection.prepareStatement(query)) {
                return statement.executeUpdate();
            }
        } catch (Exception e) {
            api.getPlugin().getLogger().severe("Database error while fetching cached IPs.");
            api.getPlugin().getLogger().severe("Error: " + e.getMessage());
            e.printStackTrace();
            // Returns 0 both on error and when the table was already empty.
            return 0;
        }
    }


    /**
     * Devuelve una nueva conexión desde el pool de HikariCP, o la conexión guardada si no hay pool.
     * Debe cerrarse correctamente después de usarse para liberar conexiones.
     */
    public Connection connection() throws SQLException {
        try {
            // With a pool, each call hands out a separate pooled connection, and the callers'
            // try-with-resources blocks return it to the pool. Without a pool, the one shared
            // field is returned, so a caller closing it closes the connection every later call
            // gets. If the pool cannot supply a connection, that failure is thrown to the caller
            // rather than handing out the shared field for it to close.
            return dataSource != null ? dataSource.getConnection() : connection;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }
}

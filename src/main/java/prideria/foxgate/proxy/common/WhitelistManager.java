/*
 * Keeps a whitelist of IPv4 addresses (octets may be "*" wildcards) and player names, stored
 * either in a database table or in a YAML file, depending on the useDB flag that load sets. load
 * reads the config and falls back to file mode for unsupported database models. It creates the
 * table and assigns this instance to the inherited whitelist field; the constructor blocks until
 * that finishes. Each operation runs its argument through isIP to choose between the "ips"/"names"
 * list and the "ip"/"name" column, then branches on useDB. isWhitelisted compares stored entries
 * with matchesEntry, and in database mode it deletes matched rows whose timestamp has passed.
 */
package prideria.foxgate.proxy.common;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Logger;

/**
 * Relies on SharedFunctions for the file manager, the static logger and the whitelist field that
 * load assigns.
 */
public class WhitelistManager extends SharedFunctions {

    /**
     * Every database call below goes through api.getDatabase(), which supplies the model, the
     * connection, the table name and the table creation.
     */
    private FoxGateAPI api = FoxGateAPI.INSTANCE;
    private final FilesManager files = file;
    private final Logger logger = SharedFunctions.logger;
    /**
     * Starts false and is only set inside load; every public operation branches on it, so flipping
     * it later switches storage without moving any existing entries.
     */
    public boolean useDB = false;

    protected WhitelistManager() {
        // Waits for load to return its inner future, then for that inner task to finish.
        this.loadAsync().join().join();
    }

    /**
     * supplyAsync around load produces a future of a future, which is why the constructor calls
     * join twice.
     */
    private CompletableFuture<CompletableFuture<Void>> loadAsync() {
        return CompletableFuture.supplyAsync(this::load);
    }

    protected CompletableFuture<Void> load() {
        return CompletableFuture.runAsync(() -> {
            try {

                // A missing key means file mode.
                useDB = files.getConfig().getBoolean("database.whitelist_database", false);
                String model = api.getDatabase().model;

                // Short-circuiting means the model is only compared when database mode was
                // requested; for example "SQLite" with whitelist_database true logs the tip and
                // falls back to the YAML file.
                if (useDB && (!model.equalsIgnoreCase("mysql") && !model.equalsIgnoreCase("mariadb") && !model.equalsIgnoreCase("postgresql"))) {
                    logger.warning("");
                    logger.warning("[TIP] You're trying to use Whitelist based in Database model.");
                    logger.warning("[TIP] We go to disable this feature and use file mode, change to");
                    logger.warning("[TIP] one supported database for using this option, like:");
                    logger.warning("[TIP] 'MariaDB', 'MySQL' or 'PostgreSQL'.");
                    logger.warning("");
                    useDB = false;
                }

                if (useDB) {

                    // The table name comes from database.table, lowercased with a suffix, so
                    // "FoxGate" becomes "foxgate_whitelist"; it is stored on the database object,
                    // and every query here reads it from there.
                    api.getDatabase().whitelistTable = files.getConfig().getString("database.table", "foxgate").toLowerCase()
                            + "_whitelist";
                    try (Connection conn = api.getDatabase().connection()) {
                        api.getDatabase().createWhitelistTable();
                    }
                }
            } catch (Exception e) {
                // Failures are only logged, so useDB can remain true even when table creation did
                // not succeed.
                logger.warning("[FILES] Failed to load database for whitelist: " + e.getMessage());
            } finally {
                // Runs on success and on failure, so the shared field always ends up pointing at
                // this instance.
                whitelist = this;
            }
        });
    }

    /**
     * In database mode this upserts a row with reason and expiration, where expiration is an
     * epoch-millisecond deadline that isWhitelisted compares to the current time. In file mode
     * only the entry itself is appended, with no duplicate check; reason and expiration are
     * dropped.
     */
    public CompletableFuture<Void> addEntry(String e, String reason, Long expiration) {
        return CompletableFuture.runAsync(() -> {

            boolean isIP = isIP(e);
            String listKey = isIP ? "ips" : "names";

            if (useDB) {
                try (Connection conn = api.getDatabase().connection();
                        Statement statement = conn.createStatement()) {

                    String ip = isIP ? e : null;
                    String name = isIP ? null : e;

                    String table = api.getDatabase().whitelistTable;
                    String query = null;

                    // The cases match lowercase model names exactly; MySQL and MariaDB rely on a
                    // unique key to turn a repeated ip or name into an update of its reason and
                    // timestamp.
                    switch (api.getDatabase().model) {

                        case "mysql", "mariadb" -> {
                            query = "INSERT INTO " + table +
                                    " (ip, name, reason, timestamp) VALUES (?, ?, ?, ?) " +
                                    "ON DUPLICATE KEY UPDATE " +
                                    "reason = VALUES(reason), " +
                                    "timestamp = VALUES(timestamp)";
                        }
                        // PostgreSQL needs an explicit conflict column, so there is one query per
                        // column, with the other column written as a literal NULL, which leaves
                        // three placeholders instead of four.
                        case "postgresql" -> {
                            if (ip != null) {

                                query = "INSERT INTO " + table +
                                        " (ip, name, reason, timestamp) VALUES (?, NULL, ?, ?) " +
                                        "ON CONFLICT (ip) DO UPDATE SET " +
                                        "reason = EXCLUDED.reason, " +
                                        "timestamp = EXCLUDED.timestamp";
                            } else {

                                query = "INSERT INTO " + table +
                                        " (ip, name, reason, timestamp) VALUES (NULL, ?, ?, ?) " +
                                        "ON CONFLICT (name) DO UPDATE SET " +
                                        "reason = EXCLUDED.reason, " +
                                        "timestamp = EXCLUDED.timestamp";
                            }
                        }
                    }

                    try (PreparedStatement ps = conn.prepareStatement(query)) {
                        int paramIndex = 1;

                        if (api.getDatabase().model.equals("postgresql")) {

                            if (isIP) {
                                ps.setString(paramIndex++, ip);
                            } else {
                                ps.setString(paramIndex++, name);
                            }
                        } else {

                            if (ip != null)
                                ps.setString(paramIndex++, ip);
                            else
                                ps.setNull(paramIndex++, Types.VARCHAR);

                            if (name != null)
                                ps.setString(paramIndex++, name);
                            else
                                ps.setNull(paramIndex++, Types.VARCHAR);
                        }

                        ps.setString(paramIndex++, reason);

                        if (expiration != null) {
                            ps.setLong(paramIndex++, expiration);
                        } else {
                            // A null expiration is stored as SQL NULL, which isWhitelisted treats
                            // as never expiring.
                            ps.setNull(paramIndex++, Types.BIGINT);
                        }

                        ps.executeUpdate();
                    }
                } catch (Exception ex) {
                    // Errors are logged, and the returned future still completes normally.
                    logger.warning("Failed to add to whitelist database: " + ex.getMessage());
                    ex.printStackTrace();
                }
            } else {
                // The current list is copied, appended to and written back under the same key
                // before the whole whitelist file is saved.
                List<String> list = new ArrayList<>(files.getWhitelist().getStringList(listKey));
                list.add(e);
                files.getWhitelist().set(listKey, list);
        
                try {
                    files.save(files.whitelistPath, files.whitelist);
                } catch (Exception ex) {
                    logger.warning("Failed to save whitelist YAML: " + ex.getMessage());
                }
            }
        });
    }

    public CompletableFuture<Void> removeEntry(String e) throws Exception {
        return CompletableFuture.runAsync(() -> {
            boolean isIP = isIP(e);
            String listKey = isIP ? "ips" : "names";

            if (useDB) {
                // This nested task is joined, so the returned future completes after the delete.
                CompletableFuture.runAsync(() -> {
                    // Only the table and column names are formatted into the SQL; the value is
                    // bound as a parameter.
                    String query = String.format(
                            "DELETE FROM %s WHERE %s = ?",
                            api.getDatabase().whitelistTable,
                            isIP ? "ip" : "name");
                    try (Connection conn = api.getDatabase().connection();
                            PreparedStatement statement = conn.prepareStatement(query)) {

                        statement.setString(1, e);
                        statement.executeUpdate();
                    } catch (Exception ex) {
                        logger.warning("Failed to remove from whitelist database:" + ex.getMessage());
                    }
                }).join();
            } else {
                List<String> list = new ArrayList<>(files.getWhitelist().getStringList(listKey));
                List<String> newList = new ArrayList<>(list);
                // List.remove drops only the first case-sensitive occurrence, so a value appended
                // twice by addEntry stays listed once.
                newList.remove(e);

                if (listKey.equals("ips")) {
                    // Saving also drops any "ips" entry that is not four dot-separated numbers
                    // or "*" octets, so wildcard entries such as "10.0.*.*" stay.
                    newList.removeIf(ip -> !ip.matches("(?:(?:\\d{1,3}|\\*)\\.){3}(?:\\d{1,3}|\\*)"));
                }

                // Either branch stores a list, so the key is written as an empty list rather than
                // removed.
                files.getWhitelist().set(listKey, newList.isEmpty() ? new ArrayList<>() : newList);

                try {
                    // The file is deleted and recreated before saving; any exception is ignored,
                    // and the returned future gives the caller no sign of it.
                    Files.deleteIfExists(files.whitelistPath);
                    Files.createFile(files.whitelistPath);
                    files.save(files.whitelistPath, files.whitelist);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Returns the reason only in database mode; file mode, a missing row and a query error all
     * yield null. The lookup is exact, so a wildcard row is only found by its literal pattern.
     */
    public String getReason(String e) {
        if (!useDB)
            return null;

        boolean isIP = isIP(e);
        String column = isIP ? "ip" : "name";

        String query = "SELECT reason FROM " + api.getDatabase().whitelistTable
                + " WHERE " + column + " = ?";

        try (Connection conn = api.getDatabase().connection();
                PreparedStatement stmt = conn.prepareStatement(query)) {

            stmt.setString(1, e);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("reason");
                }
            }

        } catch (Exception ex) {
            logger.warning("Failed to get reason from whitelist database: " + ex.getMessage());
        }

        return null;
    }

    /**
     * Returns the stored expiration in epoch milliseconds, or null in file mode, for no row, for a
     * NULL timestamp, or on error.
     */
    public Long getExpiration(String e) {
        if (!useDB)
            return null;

        boolean isIP = isIP(e);
        String column = isIP ? "ip" : "name";

        String query = "SELECT timestamp FROM " + api.getDatabase().whitelistTable
                + " WHERE " + column + " = ?";

        try (Connection conn = api.getDatabase().connection();
                PreparedStatement stmt = conn.prepareStatement(query)) {

            stmt.setString(1, e);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    long ts = rs.getLong("timestamp");
                    // getLong returns 0 for SQL NULL, and that value would read as already
                    // expired, so wasNull separates "never expires" from a real value.
                    if (rs.wasNull()) {
                        return null;
                    }
                    return ts;
                }
            }

        } catch (Exception ex) {
            logger.warning("Failed to get timestamp from whitelist database: " + ex.getMessage());
        }

        return null;
    }

    /**
     * Database mode scans every non-null value in the column because wildcard rows cannot be found
     * with SQL equality; the first matching row that has not expired returns true.
     */
    public boolean isWhitelisted(String e) {

        boolean isIP = isIP(e);
        String listKey = isIP ? "ips" : "names";
        String column = isIP ? "ip" : "name";

        if (useDB) {
            try (Connection conn = api.getDatabase().connection();
                    Statement stmt = conn.createStatement()) {

                String query = "SELECT " + column + ", timestamp FROM " + api.getDatabase().whitelistTable
                        + " WHERE " + column + " IS NOT NULL";

                try (ResultSet rs = stmt.executeQuery(query)) {
                    long now = System.currentTimeMillis();

                    while (rs.next()) {

                        String value = rs.getString(column);
                        if (value == null || value.isBlank()) {
                            continue;
                        }

                        if (matchesEntry(value, e)) {

                            // Expired entries are removed and skipped
                            long timestamp = rs.getLong("timestamp");
                            // An entry counts as expired at its exact stored millisecond; for
                            // example, timestamp 1000 checked at now 2000 is deleted and the scan
                            // moves on, so this check changes data.
                            if (!rs.wasNull() && timestamp <= now) {

                                try (PreparedStatement deletePs = conn.prepareStatement(
                                        "DELETE FROM " + api.getDatabase().whitelistTable
                                                + " WHERE " + column + " = ?")) {
                                    deletePs.setString(1, value);
                                    deletePs.executeUpdate();
                                }
                                continue;
                            }
                            return true;
                        }
                    }

                }

            } catch (Exception ex) {
                logger.warning("Failed to check if entry is whitelisted: " + ex.getMessage());
            }
            // A database error is reported as not whitelisted.
            return false;
        }

        // File entries carry no expiration, so any match counts.
        List<String> list = new ArrayList<>(files.getWhitelist().getStringList(listKey));
        for (String entry : list) {
            if (matchesEntry(entry, e)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Database mode deletes all rows and ignores any error; file mode deletes the file and lets
     * setup recreate it, wrapping failures so the future completes exceptionally.
     */
    protected CompletableFuture<Void> purge() {
        return CompletableFuture.runAsync(() -> {
            if (useDB) {
                try (Connection conn = api.getDatabase().connection();
                        Statement statement = conn.createStatement()) {

                    statement.executeUpdate("DELETE FROM " + api.getDatabase().whitelistTable);
                } catch (Throwable ignored) {
                }
            } else {
                try {
                    Files.deleteIfExists(files.whitelistPath);
                    files.setup("whitelist.yml");
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            }
        });
    }

    /**
     * The list type is chosen case-insensitively, and anything other than "ips" or "names" falls
     * back to IPs: "Names" gives names, "players" gives IPs.
     */
    public List<String> getWhitelist(String m) {

        String type = m.toLowerCase();
        if (!type.equals("ips") && !type.equals("names"))
            type = "ips";

        String column = type.equals("ips") ? "ip" : "name";

        if (useDB) {
            List<String> result = new ArrayList<>();

            String table = api.getDatabase().whitelistTable;
            String query = "SELECT " + column + " FROM " + table + " WHERE " + column + " IS NOT NULL";

            try (Connection conn = api.getDatabase().connection();
                    Statement stmt = conn.createStatement();
                    ResultSet rs = stmt.executeQuery(query)) {

                while (rs.next()) {
                    String value = rs.getString(column);
                    if (value != null && !value.isBlank()) {
                        result.add(value);
                    }
                }

            } catch (Exception e) {
                // Rows read before a failure are still returned.
                logger.warning("Failed to get whitelist (" + column + ") from database: " + e.getMessage());
                e.printStackTrace();
            }
            return result;
        }

        return new ArrayList<>(files.getWhitelist().getStringList(type));
    }

    // Matches an entry against an address; '*' in IP entries matches one octet
    private boolean matchesEntry(String entry, String address) {

        // An exact, case-sensitive match short-circuits all the other checks.
        if (entry.equals(address)) {
            return true;
        }

        if (isIP(entry) || entry.contains("*")) {
            String regex = entry.replace(".", "\\.").replace("*", "\\d{1,3}");
            return address.matches(regex);
        }

        // Names compare case-insensitively, so an entry "Steve" matches "steve".
        return entry.equalsIgnoreCase(address);
    }

    private boolean isIP(String v) {

        String ipRegex = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
        String wildcardRegex = "^((\\*|[01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}(\\*|[01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

        return v.matches(ipRegex) || v.matches(wildcardRegex);
    }
}

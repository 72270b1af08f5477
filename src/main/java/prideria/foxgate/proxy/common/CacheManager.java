/*
 * Keeps a username-to-IP map in memory and persists it either to a JSON file under the plugin
 * folder's cache directory or to a database table, chosen by the "database.cache_database"
 * setting. The constructor loads the stored map, then starts a single-thread scheduler that
 * flushes queued file-mode entries every 10 seconds. cacheIP updates the map and then either
 * upserts the row with dialect-specific SQL or queues it in pendingWrites for the next flush. load
 * sets useDB, cachePath and the table name, which saveCache, cacheIP and purge read, so it must
 * run before them; the constructor ensures this by joining on it. shutdown writes everything out
 * synchronously and stops the scheduler.
 */
package prideria.foxgate.proxy.common;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import prideria.foxgate.shared.com.google.gson.Gson;
import prideria.foxgate.shared.com.google.gson.reflect.TypeToken;

/**
 * Keeps a username-to-IP map in memory (inMemoryCache), backed by a JSON file or by a database table
 * depending on "database.cache_database".
 */
public class CacheManager extends SharedFunctions {
    /**
     * Supplies the database settings (model, cacheTable) and connections used by every
     * database-mode path.
     */
    private FoxGateAPI api = FoxGateAPI.INSTANCE;
    private final FilesManager files = file;
    private final Gson gson = new Gson();
    private final Logger log = logger;
    /**
     * Set only by load in file mode; in database mode they stay null and are never read.
     */
    private Path path = null, cachePath = null;
    /**
     * Written by load and read by saveCache, cacheIP and purge; the default of false means file
     * storage.
     */
    private boolean useDB = false;

    /**
     * File-mode entries waiting for the next scheduled flush; async cacheIP tasks write to it
     * while the scheduler thread reads and clears it, hence the concurrent map.
     */
    private final Map<String, String> pendingWrites = new ConcurrentHashMap<>();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Read by getIP and getName; written by the load callback, cacheIP, the flush task, purge and
     * shutdown.
     */
    public Map<String, String> inMemoryCache = new ConcurrentHashMap<>();

    protected CacheManager() {
        // Loading runs off the constructor thread and then replaces the whole in-memory map with
        // the loaded contents; the constructor waits for it, so no entry cached later is lost.
        loadAsync().thenAccept(cache -> {
            inMemoryCache.clear();
            inMemoryCache.putAll(cache);
        }).join();

        // Periodically flushes pending file-backed entries to disk
        scheduler.scheduleAtFixedRate(
                () -> {
                    // Each flush merges pending entries into inMemoryCache and rewrites the file with the
                    // full map, not just the new entries.
                    if (!pendingWrites.isEmpty()) {
                        inMemoryCache.putAll(pendingWrites);
                        saveCache(inMemoryCache);
                        // An entry added by cacheIP between the putAll and this clear leaves
                        // pendingWrites unflushed, but cacheIP has already put it into
                        // inMemoryCache, so the next rewrite or shutdown still writes it.
                        pendingWrites.clear();
                    }
                },
                10, 10, TimeUnit.SECONDS);

        // Assigns this instance to the inherited cache field only after loading has finished and
        // the flush task is scheduled.
        cache = this;
    }

    private CompletableFuture<Map<String, String>> loadAsync() {
        // With no executor given, load runs on the ForkJoinPool common pool.
        return CompletableFuture.supplyAsync(() -> load());
    }

    /**
     * Logs failures instead of throwing them: file errors give an empty map, and a database error
     * keeps whatever rows were read before it failed.
     */
    protected Map<String, String> load() {
        try {
            // Sets useDB as a side effect, so this call decides the storage mode for the rest of
            // the object's life.
            useDB = files.getConfig().getBoolean("database.cache_database", false);
            if (!useDB) {
                Path folder = files.path.resolve("cache");

                if (Files.notExists(folder)) {
                    try {
                        // A failure here is ignored; createFile below would then throw, and the
                        // outer catch returns an empty map.
                        Files.createDirectory(folder);
                    } catch (Exception ignored) {
                    }
                }

                path = folder;
                cachePath = path.resolve(".cache");

                if (Files.notExists(cachePath)) {
                    Files.createFile(cachePath);
                    // Writes "{}" asynchronously without waiting, so the empty map is returned
                    // before the file is filled.
                    saveCache(new HashMap<>());

                    return new HashMap<>();
                }

                try (Reader reader = Files.newBufferedReader(cachePath, StandardCharsets.UTF_8)) {
                    Type type = new TypeToken<Map<String, String>>() {
                    }.getType();
                    Map<String, String> loaded = gson.fromJson(reader, type);

                    // Gson returns null for an empty file, so an empty map is used instead.
                    return loaded != null ? loaded : new HashMap<>();
                }
            }

            // For example, a "database.table" of "FoxGate" gives "foxgate_cache"; if the key is
            // missing, the default also yields "foxgate_cache".
            api.getDatabase().cacheTable = files.getConfig().getString("database.table", "foxgate").toLowerCase()
                    + "_cache";

            Map<String, String> result = new HashMap<>();

            try (Connection conn = api.getDatabase().connection()) {
                api.getDatabase().createCacheTable();

                // The table name is joined into the SQL text because JDBC parameters can bind only
                // values, not identifiers.
                String sql = "SELECT username, ip FROM " + api.getDatabase().cacheTable;
                try (PreparedStatement ps = conn.prepareStatement(sql);
                        ResultSet rs = ps.executeQuery()) {

                    while (rs.next()) {
                        String username = rs.getString("username");
                        String ip = rs.getString("ip");
                        // Rows with a null username or ip are skipped rather than stored as null.
                        if (username != null && ip != null) {
                            result.put(username, ip);
                        }
                    }
                }
            } catch (Throwable e) {
                log.warning("Failed to get cache to database: " + e.getMessage());
            }

            return result;
        } catch (Exception e) {
            log.warning("[FILES] Failed to get cache content: " + e.getMessage());
            return new HashMap<>();
        }
    }

    /**
     * Returns at once; only shutdown joins on the result. Database mode upserts each entry and
     * never deletes rows missing from the map, while file mode rewrites the whole file.
     */
    protected CompletableFuture<Void> saveCache(Map<String, String> cache) {
        return CompletableFuture.runAsync(() -> {
            if (useDB) {
                String sql;
                // The match is exact and case-sensitive; a model such as "MySQL" falls to default,
                // and nothing is written.
                switch (api.getDatabase().model) {
                    case "mysql":
                    case "mariadb":
                        sql = "INSERT INTO " + api.getDatabase().cacheTable +
                                " (username, ip) VALUES (?, ?) ON DUPLICATE KEY UPDATE ip = VALUES(ip)";
                        break;
                    case "postgresql":
                        sql = "INSERT INTO " + api.getDatabase().cacheTable +
                                " (username, ip) VALUES (?, ?) ON CONFLICT (username) DO UPDATE SET ip = EXCLUDED.ip";
                        break;
                    case "sqlite":
                        sql = "INSERT INTO " + api.getDatabase().cacheTable +
                                " (username, ip) VALUES (?, ?) ON CONFLICT(username) DO UPDATE SET ip = excluded.ip";
                        break;
                    case "h2":
                        sql = "MERGE INTO " + api.getDatabase().cacheTable +
                                " (username, ip) KEY(username) VALUES (?, ?)";
                        break;
                    case "firebird":
                        sql = "UPDATE OR INSERT INTO " + api.getDatabase().cacheTable +
                                " (username, ip) VALUES (?, ?) MATCHING (username)";
                        break;
                    default:
                        return;
                }

                try (Connection conn = api.getDatabase().connection();
                        PreparedStatement ps = conn.prepareStatement(sql)) {

                    // Runs one statement per entry with no batching; the first failure jumps to
                    // the catch and skips the remaining entries.
                    for (Map.Entry<String, String> entry : cache.entrySet()) {
                        ps.setString(1, entry.getKey());
                        ps.setString(2, entry.getValue());
                        ps.executeUpdate();
                    }
                } catch (Throwable e) {
                    log.warning("Failed to save cache to database: " + e.getMessage());
                }

                return;
            }

            // Because CREATE is not given, the file must already exist (load creates it); if it is
            // missing, the write ends in the warning below.
            try (Writer writer = Files.newBufferedWriter(cachePath, StandardCharsets.UTF_8,
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                gson.toJson(cache, writer);
            } catch (Throwable e) {
                log.warning("[FILES] Failed to save cache content.");
            }
        });
    }

    protected CompletableFuture<Void> cacheIP(String username, String ip) {
        return CompletableFuture.runAsync(() -> {
            // The put happens inside the async task, so getIP called right after cacheIP returns
            // may not see the new value yet.
            inMemoryCache.put(username, ip);

            if (useDB) {
                String sql;
                switch (api.getDatabase().model) {
                    case "mysql":
                    case "mariadb":
                        sql = "INSERT INTO " + api.getDatabase().cacheTable +
                                " (username, ip) VALUES (?, ?) ON DUPLICATE KEY UPDATE ip = VALUES(ip)";
                        break;
                    case "postgresql":
                        sql = "INSERT INTO " + api.getDatabase().cacheTable +
                                " (username, ip) VALUES (?, ?) ON CONFLICT (username) DO UPDATE SET ip = EXCLUDED.ip";
                        break;
                    case "sqlite":
                        sql = "INSERT INTO " + api.getDatabase().cacheTable +
                                " (username, ip) VALUES (?, ?) ON CONFLICT(username) DO UPDATE SET ip = excluded.ip";
                        break;
                    case "h2":
                        sql = "MERGE INTO " + api.getDatabase().cacheTable +
                                " (username, ip) KEY(username) VALUES (?, ?)";
                        break;
                    case "firebird":
                        sql = "UPDATE OR INSERT INTO " + api.getDatabase().cacheTable +
                                " (username, ip) VALUES (?, ?) MATCHING (username)";
                        break;
                    default:
                        // An unknown model leaves the entry only in memory; it is neither written
                        // to the database nor queued.
                        return;
                }

                try (Connection conn = api.getDatabase().connection();
                        PreparedStatement ps = conn.prepareStatement(sql)) {

                    ps.setString(1, username);
                    ps.setString(2, ip);
                    ps.executeUpdate();
                } catch (Throwable e) {
                    log.warning("Failed to save cache to database: " + e.getMessage());
                }
                return;
            }

            // In file mode the entry reaches disk on the next scheduled flush, up to 10 seconds
            // later.
            pendingWrites.put(username, ip);
        });
    }

    public String getIP(String username) {
        // Returns null for a username that has never been cached.
        return inMemoryCache.get(username);
    }

    /**
     * A database or file error completes the future exceptionally before the in-memory clear is
     * reached.
     */
    protected CompletableFuture<Void> purge() {
        // Empties the backing store first and the map second.
        return CompletableFuture.runAsync(() -> {
            if (useDB) {
                try (Connection conn = api.getDatabase().connection();
                        Statement statement = conn.createStatement()) {

                    statement.executeUpdate("DELETE FROM " + api.getDatabase().cacheTable);

                } catch (Throwable e) {
                    throw new CompletionException(e);
                }
            } else {
                try {
                    if (Files.exists(cachePath)) {
                        Files.delete(cachePath);
                    }

                    // The file is recreated holding "{}" so that a later load parses it as an
                    // empty map.
                    Files.createFile(cachePath);

                    try (Writer writer = Files.newBufferedWriter(cachePath, StandardCharsets.UTF_8)) {
                        writer.write("{}");
                    }
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            }

            inMemoryCache.clear();
            // Pending entries are dropped too, so a later flush does not write purged entries
            // back.
            pendingWrites.clear();
        });
    }

    public List<String> getName() {
        return inMemoryCache.keySet()
                .stream()
                .filter(key -> !isIP(key))
                .collect(Collectors.toList());
    }

    private boolean isIP(String s) {
        String ipPattern = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

        Pattern pattern = Pattern.compile(ipPattern);
        Matcher matcher = pattern.matcher(s);

        return matcher.matches();
    }

    public void shutdown() {
        inMemoryCache.putAll(pendingWrites);
        // Unlike the scheduled flush, this waits for the write to finish before the scheduler is
        // stopped.
        saveCache(inMemoryCache).join();

        scheduler.shutdown();
        scheduler.shutdownNow();

        try {
            // Waits up to 60 seconds for the scheduler thread to end.
            if (!scheduler.awaitTermination(60, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (Exception e) {
            scheduler.shutdownNow();
            // Sets the calling thread's interrupt status again after the wait is cut short.
            Thread.currentThread().interrupt();
        }
    }
}

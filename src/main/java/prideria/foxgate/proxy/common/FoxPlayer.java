/*
 * Decides whether a joining player's IP is let in, using allow rules, an ISP blocker and a set of
 * configured VPN-detection web services. isBypassing counts joins per IP and checks permission,
 * ISP bypass, whitelists and earlier "allow" records. EventRun applies the ISP blocker; if that
 * does not match, verifyVPN queries every enabled service from loadCache in parallel over one
 * shared HTTP client and worker pool, and checkVPNStatus reads each answer. When enough services
 * flag the IP, or the ISP is blocked, EventRun runs the platform's actions, notifies staff and
 * stores the verdict; otherwise it stores "allow". getBlock later turns the stored status and the
 * join counter into a kick message, and the static settings shared by all instances are refreshed
 * by loadCache.
 */
package prideria.foxgate.proxy.common;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import prideria.foxgate.proxy.bukkit.Loader;
import prideria.foxgate.shared.com.google.gson.JsonElement;
import prideria.foxgate.shared.com.google.gson.JsonObject;
import prideria.foxgate.shared.com.google.gson.JsonParser;
import prideria.foxgate.shared.yaml.configuration.ConfigurationSection;

public class FoxPlayer extends SharedFunctions {
    /**
     * These are copied once at construction from the shared instance and the inherited static
     * fields, so later reassignment of those statics is not seen through these fields.
     */
    private final FoxGateAPI api = FoxGateAPI.INSTANCE;
    private final FilesManager fileManager = FoxPlayer.file;
    private final DatabaseManager db = FoxPlayer.database;
    /**
     * Worker pool used only by the HTTP client. It has 10 core threads and a queue of 1000, and
     * extra threads up to 30 start only once that queue is full; they end after 60 s idle. When
     * queue and threads are both full, CallerRunsPolicy runs the task on the submitting thread
     * instead of rejecting it.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(
        10,
        30,
        60L,
        TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(1000),
        new ThreadFactory() {
            // Starts at 1, so threads are named FG-Worker-1, FG-Worker-2 and so on.
            private final AtomicInteger counter = new AtomicInteger(1);
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setName("FG-Worker-" + counter.getAndIncrement());
                // Daemon threads do not keep the JVM alive on shutdown.
                thread.setDaemon(true);
                return thread;
            }
        },
        new ThreadPoolExecutor.CallerRunsPolicy()
    );
    /**
     * Per IP, the names of services that flagged it in the latest verifyVPN for that IP; each call
     * replaces the list. It is wrapped in synchronizedMap because checks for different players run
     * on different threads.
     */
    private final Map<String, List<String>> detectedServices = Collections.synchronizedMap(new WeakHashMap<>()); 
    /**
     * Same as detectedServices, but holds the services that did not flag the IP.
     */
    private final Map<String, List<String>> undetectedServices = Collections.synchronizedMap(new WeakHashMap<>()); 
    /**
     * Prefers HTTP/2 and falls back to HTTP/1.1 when a server does not offer it; NORMAL follows
     * redirects except from https to http. Async stages run on the executor above.
     */
    private final HttpClient client = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_2)
        .followRedirects(HttpClient.Redirect.NORMAL)
        .executor(executor)
        .build();
    /**
     * Accepts http, https or ftp in any case, a host of letters, digits, dots and hyphens, an
     * optional port of one to five digits, and any path. A host with an underscore or square
     * brackets fails, as does any leftover % placeholder in the host.
     */
    private static final Pattern URL = Pattern.compile("^(https?|ftp)://[a-zA-Z0-9.-]+(:[0-9]{1,5})?(/.*)?$", Pattern.CASE_INSENSITIVE);
    /**
     * Join counter per IP for the limiter. isBypassing increments it, getBlock only reads it, and only
     * shutdown() clears it.
     */
    public final ConcurrentHashMap<String, AtomicInteger> connectionCounts = new ConcurrentHashMap<>();
    /**
     * Maps service name to parsed settings and is shared by all instances. loadCache clears and
     * refills it, and verifyVPN iterates it without copying; ConcurrentHashMap allows that during
     * a refill, though a scan may then see a mix of old and new entries.
     */
    private static Map<String, CachedService> cachedServices = new ConcurrentHashMap<>();
    /**
     * This is the number of flagging services verifyVPN needs to return true. It stays at 3 until
     * loadCache reads antivpn.max_flags.
     */
    private static AtomicInteger maxFlags = new AtomicInteger(3);
    /**
     * The per-request HTTP timeout, in milliseconds.
     */
    private static int timeout = 1750;
    private static String userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11";
    /**
     * When true, error and block notices are also logged to the console with color codes stripped.
     */
    private static boolean sendConsole = true;

    /**
     * Each new instance reloads the static settings and services, so creating a second instance
     * also refreshes them for the first.
     */
    public FoxPlayer() {
        loadCache();
    }

    /**
     * Loads the whole cached
    */
    public static void loadCache() {
        // The map is cleared first, so a service that is disabled or removed from the config
        // disappears. If the services section is missing, the method returns with the map empty.
        cachedServices.clear();
        // These settings are read before the section check, so they update even when no services
        // are configured.
        maxFlags.set(file.getConfig().getInt("antivpn.max_flags", 3));
        timeout = file.getConfig().getInt("antivpn.timeout", 1750);
        userAgent = file.getConfig().getString("antivpn.userAgent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
        sendConsole = file.getConfig().getBoolean("configuration.console", true);
        ConfigurationSection servicesSection = file.getConfig().getConfigurationSection("antivpn.services");
    
        if (servicesSection == null) return;
    
        // getKeys(false) lists only direct children, so each key is one service name.
        for (String serviceName : servicesSection.getKeys(false)) {
            ConfigurationSection serviceSection = servicesSection.getConfigurationSection(serviceName);
            
            // A service counts only with enabled set to true; a missing enabled means off.
            if (serviceSection == null || !serviceSection.getBoolean("enabled", false)) {
                continue;
            }
            
            String key = serviceSection.getString("key", "");
            String model = serviceSection.getString("model", "JSON");
            // %KEY% is substituted now, while %IP% stays in the stored URL for verifyVPN to fill
            // on each check.
            String url = serviceSection.getString("url", "").replace("%KEY%", key);
            ConfigurationSection headers = serviceSection.getConfigurationSection("headers");
            ConfigurationSection valuesSection = serviceSection.getConfigurationSection("values");
            List<String> fields = valuesSection.getStringList("fields");
            // The type is either the word boolean, which selects boolean parsing in
            // checkVPNStatus, or any other string, which is used as a match value or substring.
            String type = valuesSection.getString("type", "boolean");
            List<String> expectedValues = valuesSection.getStringList("type");
        
            // A service whose url is empty after substitution is skipped silently. A non-empty but
            // malformed url is kept, and verifyVPN reports it on every check.
            if (!url.isEmpty()) {
                cachedServices.put(serviceName, new CachedService(
                    serviceName,
                    url,
                    key,
                    model,
                    headers,
                    fields,
                    type,
                    expectedValues
                ));
            }
        }
    }

    /**
     * Connect
     * @param link
     * @param ip
     * @param headerConfig
     * @return CompletableFuture<JsonObject>
    */
    protected CompletableFuture<JsonObject> connect(String link, String ip, ConfigurationSection headerConfig) {
        // Any failure yields a future completed with null rather than an exception, so callers
        // must handle a null object. Failures include an empty link, a link URI.create rejects, a
        // failed request, a timeout, or a body that is not a JSON object.
        try {
            if (link == null || link.isEmpty()) {
                return CompletableFuture.completedFuture(null);
            }
            
            // The timeout bounds the wait for the response. User-Agent is set before the
            // configured headers.
            var requestBuilder = HttpRequest.newBuilder()
                .uri(URI.create(link))
                .GET()
                .timeout(Duration.ofMillis(timeout))
                .header("User-Agent", userAgent);
    
            if (headerConfig != null) {
                // Each direct key of the headers section becomes a header with its string value. A
                // name the HTTP client restricts makes header() throw, which the catch turns into
                // a null result.
                for (String headerKey : headerConfig.getKeys(false)) {
                    String headerValue = headerConfig.getString(headerKey);
                    requestBuilder.header(headerKey, headerValue);
                }
            }
            
            HttpRequest request = requestBuilder.build();
            
            // The HTTP status is not checked, so an error page whose body is valid JSON is still
            // parsed. JsonParser throws on invalid text and getAsJsonObject throws on an array or
            // primitive; exceptionally maps both to null.
            return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(HttpResponse::body)
                .thenApply(body -> JsonParser.parseString(body).getAsJsonObject())
                .exceptionally(ex -> {
                    return null;
                });
        } catch (Exception ex) {
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Connect and get HTML text
     * @param link
     * @param ip
     * @param headerConfig
     * @return CompletableFuture<String>
    */
    protected CompletableFuture<String> connectAndGetHTML(String link, String ip, ConfigurationSection headerConfig) {
        // Sends the same request as connect but returns the raw body unparsed; failures give null.
        try {
            if (link == null || link.isEmpty()) {
                return CompletableFuture.completedFuture(null);
            }
            
            var requestBuilder = HttpRequest.newBuilder()
                .uri(URI.create(link))
                .GET()
                .timeout(Duration.ofMillis(timeout))
                .header("User-Agent", userAgent);
    
            if (headerConfig != null) {
                for (String headerKey : headerConfig.getKeys(false)) {
                    String headerValue = headerConfig.getString(headerKey);
                    requestBuilder.header(headerKey, headerValue);
                }
            }
            
            HttpRequest request = requestBuilder.build();
            
            // The body is returned whatever the status code.
            return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(HttpResponse::body)
                .exceptionally(ex -> null);
        } catch (Exception ex) {
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Check if an IP is VPN (default)
     * @param playerName
     * @param ip
     * @param uuid
     * @return boolean
    */
    public boolean verifyVPN(String playerName, String ip, String uuid) {
        // This overload turns off verbose output and passes checkAll as false.
        return verifyVPN(playerName, ip, uuid, false, false);
    }

    /**
     * Check if an IP is VPN custom
     * @param output
     * @param checkAll
     * @param playerName
     * @param ip
     * @param uuid
     * @return boolean
     */
    public boolean verifyVPN(String playerName, String ip, String uuid, boolean output, boolean checkAll) {
        AtomicInteger flagCount = new AtomicInteger(0);
        List<CompletableFuture<Boolean>> futures = new ArrayList<>();
        // These are synchronized sets because checkService adds to them from HTTP worker threads
        // at the same time. Their contents become this IP's lists in the two maps.
        Set<String> detected = Collections.synchronizedSet(new HashSet<>());
        Set<String> undetected = Collections.synchronizedSet(new HashSet<>());
        // Each service's request is started before any is awaited, so the checks run in parallel.
        for (CachedService service : cachedServices.values()) {
            String key = service.key;
            String model = service.model;
            // For example, a stored url ending in /check/%IP% becomes /check/ followed by the
            // player's address.
            String serviceUrl = service.url.replace("%IP%", ip).replace("%KEY%", key);

            if (DEBUG && DEBUG_SERVICES) {
                logger.info("[DEBUG] Scanning now in service '"+service.name+"'...");
            }
            
            // A URL that fails the pattern is reported, and only shown when output is true. That
            // service adds no flag and no entry to either set.
            if (!isValidURL(serviceUrl)) {
                reportError(uuid, playerName, ip, service.name, "Invalid URL.", output);
                continue;
            }

            // Only a model of exactly JSON, case sensitive, gets parsed JSON. Any other model
            // string takes the raw body path and is wrapped by parseHTMLResponse.
            CompletableFuture<Boolean> future = model.equals("JSON")
            ? connect(serviceUrl, ip, service.headers)
                .thenApply(jsonResponse -> {
                    return checkService(jsonResponse, service, ip, playerName,
                        uuid, output, detected,
                        undetected
                    );
                })
                .exceptionally(ex -> {
                    reportError(uuid, playerName, ip, service.name, "Service returned an error when connecting: "+ex.getMessage(), output);
                    return false;
                })
            : connectAndGetHTML(serviceUrl, ip, service.headers)
                .thenApply(responseHTML -> {
                    // The raw body, or null after a failed request, is wrapped under the single
                    // key foxgate_check for the HTML branch of checkVPNStatus.
                    JsonObject jsonResponse = parseHTMLResponse(responseHTML);
                    return checkService(jsonResponse, service, ip, playerName,
                        uuid, output, detected,
                        undetected
                    );
                })
                .exceptionally(ex -> {
                    reportError(uuid, playerName, ip, service.name, "Service returned an error when connecting: "+ex.getMessage(), output);
                    return false;
                });

            futures.add(future);

            if (!checkAll && flagCount.get() >= maxFlags.get()) {
                break;
            }
        }

        CompletableFuture<Void> allOf = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
            
        try {
            // Blocks the calling thread until the slowest service answers or times out; the catch
            // also swallows interruption.
            allOf.get();
        } catch (Exception ignored) {
        } finally {
            // This is in finally so the lists are stored even if waiting failed. They are copies,
            // so later adds to the sets are not seen, and each call replaces this IP's earlier
            // lists.
            detectedServices.put(ip, new ArrayList<>(detected));
            undetectedServices.put(ip, new ArrayList<>(undetected));
            // save receives the whole maps, so every IP currently held is written again, not just
            // this one.
            save(detectedServices, undetectedServices);
        }

        // Counts flagging services in list order and returns as soon as the count reaches
        // maxFlags. For example, with max_flags 3 and results true, false, true, true, it returns
        // true at the fourth future.
        for (CompletableFuture<Boolean> future : futures) {
            try {
                if (future.get() && flagCount.incrementAndGet() >= maxFlags.get()) {
                    return true;
                }
            } catch (Exception ignored) {
            }
        }

        for (CompletableFuture<Boolean> future : futures) {
            future.exceptionally(ex -> {
                synchronized (this) {
                    detectedServices.put(ip, new ArrayList<>(detected));
                    undetectedServices.put(ip, new ArrayList<>(undetected));
                }
                return false;
            });
        }

        // Reached after no early return. With max_flags at 0 or below, 0 >= maxFlags holds, so the
        // IP is reported as a VPN even when no service flagged it.
        if (flagCount.get() >= maxFlags.get()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null text is stored as JSON null, because Gson's addProperty does that for a null string.
     */
    public JsonObject parseHTMLResponse(String htmlResponse) {
        JsonObject jsonObject = new JsonObject();
        
        jsonObject.addProperty("foxgate_check", htmlResponse);
        
        return jsonObject;
    }
    
    /**
     * 
     * @param response
     * @param service
     * @param ip
     * @param player
     * @param uuid
     * @param output
     * @param detected
     * @param undetected
     * @return Check VPN status from service
    */
    private boolean checkService(
        JsonObject response, CachedService service, String ip,
        String player, String uuid, boolean output,
        Set<String> detected, Set<String> undetected
    ) {
        // Every service that answers without an exception lands in exactly one of the two sets.
        // The notice text comes from the language file with the given fallback, and {player},
        // {service} and {IP} are filled in.
        boolean isVpn = checkVPNStatus(service, response, ip);

        if (isVpn) {
            detected.add(service.name);
            if (output) {
                api.verboseNotify(
                    fileManager.getLang("message.verbose.malicious", uuid, "{prefix} <red>[VERBOSE] <aqua>{player} <gray>is marked a VPN in service: <green>{service} <dark_gray>({IP})")
                        .replace("{player}", player)
                        .replace("{service}", service.name)
                        .replace("{IP}", ip)
                );
            }
        } else {
            undetected.add(service.name);
            if (output) {
                api.verboseNotify(
                    fileManager.getLang("message.verbose.no_malicious", uuid, "{prefix} <green>[VERBOSE] <aqua>{player} <gray>is not a VPN in service: <green>{service} <dark_gray>({IP})")
                        .replace("{player}", player)
                        .replace("{service}", service.name)
                        .replace("{IP}", ip)
                );
            }
        }

        return isVpn;
    }

    private void reportError(
        String uuid, String player, String ip,
        String serviceName, String error,
        boolean output
    ) {
        // The default text has no {IP}, so that replacement only matters for a custom message.
        String message = fileManager.getLang("message.error", uuid, "{prefix} Error while verifying VPN in service <aqua>\"{service}\"</aqua> to <yellow>{player}</yellow>: {error}")
            .replace("{player}", player)
            .replace("{IP}", ip)
            .replace("{service}", serviceName)
            .replace("{error}", error);
        
        // Only an empty message is suppressed; one made only of spaces still passes. Nothing is
        // sent when output is false.
        if (output && (!message.isEmpty() || !message.isBlank())) {
            api.verboseNotify(message);
            if (sendConsole) {
                logger.info(ColorAPI.stripColor(message));
            }
        }
    }

    /**
     * Saves in the database the services that have detected or not the VPN.
     * @param detectedServices HashMap of detected services.
     * @param undetectedServices HashMap of undetected services.
     */
    public void save(Map<String, List<String>> detectedServices, Map<String, List<String>> undetectedServices) {
        // Both writes run on the common fork-join pool and the method returns at once, so the
        // caller never waits for the database. A failure for one IP is ignored and the loop moves
        // on to the next.
        CompletableFuture.runAsync(() -> {
            try {
                // A copy, taken under the map's lock, as other checks add to it meanwhile.
                for (var e : new ArrayList<>(detectedServices.entrySet())) {
                    String ip = e.getKey();
                    List<String> detectedList = e.getValue();
                    if (DEBUG && DEBUG_SERVICES) {
                        logger.info("[DEBUG] Saving services 'detected' (list="+detectedList+")");
                    }
                    try {
                        // Each IP's full list is passed under the category string detected.
                        db.setLists(ip, "detected", detectedList);
                    } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}
        });
    
        // The undetected lists are written by a second independent task, so the two categories may
        // be stored in either order.
        CompletableFuture.runAsync(() -> {
            try {
                for (var e : new ArrayList<>(undetectedServices.entrySet())) {
                    String ip = e.getKey();
                    List<String> undetectedList = e.getValue();
                    if (DEBUG && DEBUG_SERVICES) {
                        logger.info("[DEBUG] Saving services 'undetected' (list="+undetectedList+")");
                    }
                    try {
                        db.setLists(ip, "undetected", undetectedList);
                    } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}
        });
    }

    /**
     * Decides one service's verdict. For model JSON with no fields, the type string is searched in
     * the serialized response; with fields, each path is tried in order and the first match gives
     * true. For model HTML, type boolean parses the body and any other type is a substring search.
     * Any other model returns false.
     */
    protected boolean checkVPNStatus(CachedService service, JsonObject response, String ip) {
        // Returns a new list and leaves service.fields untouched.
        List<String> fieldNames = escapeDots(service.fields);
        boolean result = false;

        if (DEBUG && DEBUG_SERVICES) logger.info("[DEBUG] Service "+service.name+" (fields="+fieldNames+")");
        if (DEBUG && DEBUG_SERVICES) logger.info("[DEBUG] Service "+service.name+" - Response: "+response);
    
        if (service.model.equals("JSON")) {
            if (fieldNames.isEmpty()) {
                String expected = service.type;
                String content = response.toString();
                // This is a plain substring test on the JSON text. With type "true", a response
                // whose text contains true anywhere matches; with the default type, the literal
                // word boolean is searched.
                return content.contains(expected);
            } else {
                for (String field : fieldNames) {
                    JsonElement fieldValue = getNestedFieldValue(response, field, ip);
                    if (DEBUG && DEBUG_SERVICES) {
                        logger.info("[DEBUG] Service "+service.name+" (values="+field+") (fV="+fieldValue+").");
                    }
    
                    // A missing path, or a non-object along the way, gives null, and the next
                    // field is tried.
                    if (fieldValue == null) continue;
                    
                    String fieldType = service.type;
                    boolean fieldResult = false;
                    
                    // A number flags only when its int value is 1, so 1.9 truncates to 1 and flags
                    // while 2 does not. A string flags for yes, true, 1 or !0 in any case, and a
                    // JSON boolean flags when true. An object or array here throws, and verifyVPN
                    // reports it as an error.
                    if ("boolean".equalsIgnoreCase(fieldType)) {
                        if (fieldValue.getAsJsonPrimitive().isNumber()) {
                            fieldResult = fieldValue.getAsInt() == 1;
                        } else if (fieldValue.getAsJsonPrimitive().isString()) {
                            String stringValue = fieldValue.getAsString().toLowerCase();
                            fieldResult = "yes".equals(stringValue) 
                                || "true".equals(stringValue) 
                                || "1".equals(stringValue)
                                || "!0".equals(stringValue);
                        } else if (fieldValue.getAsBoolean()) {
                            fieldResult = true;
                        }
                    } else {
                        // Any other type compares against expectedValues, ignoring case. An array
                        // flags if any element equals one of them; a string flags if it equals one
                        // of them or equals the service name itself. Numbers and booleans never
                        // flag in this branch.
                        String serviceName = service.name;
                        List<String> expectedList = service.expectedValues;
                        
                        if (fieldValue.isJsonArray()) {
                            for (JsonElement element : fieldValue.getAsJsonArray()) {
                                if (expectedList.stream().anyMatch(expectedValue -> 
                                    expectedValue.equalsIgnoreCase(element.getAsString()))) {
                                    fieldResult = true;
                                }
                            }
                        } else if (fieldValue.isJsonPrimitive() && fieldValue.getAsJsonPrimitive().isString()) {
                            String fieldText = fieldValue.getAsString();
                            if (expectedList.stream().anyMatch(expectedValue -> 
                                expectedValue.equalsIgnoreCase(fieldText))) {
                                fieldResult = true;
                            } else if (serviceName.equalsIgnoreCase(fieldText)) {
                                fieldResult = true;
                            }
                        }
                    }
    
                    // The first matching field ends the scan, so later fields are not read.
                    if (fieldResult) {
                        result = true;
                        break;
                    }
                }            
            }
            if (DEBUG && DEBUG_SERVICES) logger.info("[DEBUG] Service "+service.name+" (final="+result+")");
            return result;
        } else if (service.model.equals("HTML")) {
            String expected = service.type;
            
            if (expected.equalsIgnoreCase("boolean")) {
                // The whole body must read as a boolean. Gson's getAsBoolean on a string uses
                // Boolean.parseBoolean, so only "true" in any case gives true, while "yes" or
                // "true" followed by a newline gives false.
                result = response.get("foxgate_check").getAsBoolean();
            } else {
                String content = response.get("foxgate_check").getAsString();
                // This is a case-sensitive substring search on the raw body.
                return content.contains(expected);
            }
        }
        
        if (DEBUG && DEBUG_SERVICES) logger.info("[DEBUG] Service "+service.name+" (final="+result+")");
        
        return result;
    }

    
    /**
     * Walks a dotted path one key at a time. It returns null if the response is null, a key is
     * missing, or an intermediate value is not an object; the last key's value is returned as is,
     * even when it is JSON null or an array. %IP% inside a key is replaced, so a response keyed by
     * the queried address is reachable with a path like %IP%.proxy.
     */
    private JsonElement getNestedFieldValue(JsonObject jsonObject, String fieldName, String ip) {
        if (jsonObject == null) {
            return null;
        }
        
        // Reverses escapeDots, so "a.b" becomes "a{.}b" and then "a.b" again, and is split into
        // ["a","b"].
        fieldName = fieldName.replace("{.}", ".");
        
        // split drops trailing empty strings, so "a.b." gives ["a","b"], but "a..b" gives an empty
        // middle key that must exist in the object.
        String[] fieldNames = fieldName.split("\\.");
        JsonObject currentObject = jsonObject;
        
        for (int i = 0; i < fieldNames.length; i++) {
            String name = fieldNames[i].replace("%IP%", ip);
            
            if (!currentObject.has(name)) {
                return null;
            }
    
            JsonElement jsonElement = currentObject.get(name);
            
            if (i == fieldNames.length - 1) {
                return jsonElement;
            } else {
                if (jsonElement.isJsonObject()) {
                    currentObject = jsonElement.getAsJsonObject();
                } else {
                    return null; 
                }
            }
        }
        
        // Reached only when the path splits into no keys, as for a field made only of dots.
        return null;
    }

    /**
     * Returns true when the player should skip the VPN check because of a permission, the ISP
     * bypass list, the name or IP whitelist, or an earlier "allow" entry in the database while
     * database.bypass is enabled. It increments the limiter counter on every call, so each join
     * counts once here. It also returns false when the limiter is exceeded, which looks the same
     * to the caller as "not bypassed".
     */
    public boolean isBypassing(String player, String ip, String uuid, String isp, String country, String asn, boolean output) {
        
        api.getCache().cacheIP(player, ip);
    
        // putIfAbsent and then get keep one counter per IP even under concurrent joins. This class
        // never decrements the counter.
        connectionCounts.putIfAbsent(ip, new AtomicInteger(0));
        int count = connectionCounts.get(ip).incrementAndGet();

        if (DEBUG && DEBUG_EVENTS) {
            logger.info(
                "[DEBUG] (Join) Limiter feature mark IP and increase count (i="+ip+") (c="+count+")"
            );
        }

        // The limiter is off by default, here and in getBlock.
        if (fileManager.getConfig().getBoolean("antivpn.limiter.enable", false) && count > fileManager.getConfig().getInt("antivpn.limiter.maxium", 3)) {
            // For example, with the limiter on and maxium 3, joins one to three continue and the
            // fourth (count 4) returns false here. This happens before any whitelist check, so
            // even whitelisted names are not bypassed.
            return false;
        }
    
        boolean nameWhitelisted = false;
        boolean ipWhitelisted = false;
        // Without a whitelist service both flags stay false. The same lookup is used for the name
        // and the IP.
        if (api.getWhitelist() != null) nameWhitelisted = api.getWhitelist().isWhitelisted(player);
        if (api.getWhitelist() != null) ipWhitelisted = api.getWhitelist().isWhitelisted(ip);
        boolean permissionBypass = api.getPermissions().hasPermission(player, "foxav.bypass");
        boolean verified = false;
        boolean countryBypass = false;
        boolean asnBypass = false;
        boolean ispBypass = false;

        if (api.getDatabase() != null) {
            try {
                // This needs database.bypass.enable (default on), a cached entry and a status
                // containing allow. Any database error leaves verified false.
                if (file.getConfig().getBoolean("database.bypass.enable", true) && api.getDatabase().isCached(ip) && api.getDatabase().getStatus(ip).contains("allow")) verified = true;
            } catch (Exception ignored) {}
        }

        // An ISP of n/a in any case skips the bypass lookup.
        if (!isp.equalsIgnoreCase("n/a")) ispBypass = api.getISP().isList(
            isp,
            file.getConfig().getConfigurationSection("antivpn.isp.bypass"),
            true, player, ip
        );

        String message = file.getLang("message.verbose.ignored", uuid, "{prefix} <yellow>[VERBOSE] <aqua>{player} <gray>has been ignored for whitelist in <green>{type} <dark_gray>({IP})")
            .replace("{player}", player)
            .replace("{IP}", ip);

        // Only the first matching reason is announced, in this order, but every reason still
        // counts in the test below.
        if (permissionBypass && output) {
            api.verboseNotify(message.replace("{type}", "Permission (Bypass)"));
        } else if (ispBypass && output) {
            api.verboseNotify(message.replace("{type}", "ISP (Bypass)"));
        } else if (nameWhitelisted && output) {
            api.verboseNotify(message.replace("{type}", "Name"));
        } else if (ipWhitelisted && output) {
            api.verboseNotify(message.replace("{type}", "IP"));
        } else if (verified && output) {
            api.verboseNotify(message.replace("{type}", "Verified (Bypass)"));
        } 
    
        if (nameWhitelisted || ipWhitelisted || countryBypass || asnBypass || permissionBypass || verified || ispBypass) {
            return true;
        }
        return false;
    }

    /**
     * Get kick reason from limiter or database
     * @param ip
     * @param uuid
     * @return CompletableFuture<String>
    */
    public CompletableFuture<String> getBlock(String ip, String uuid) {
        // Runs on the common pool. The limiter is checked first, then a cached status containing
        // isp, then one containing deny; "na" means no kick. The counter is read without
        // incrementing, so it shows the count isBypassing left.
        return CompletableFuture.supplyAsync(() -> {
            boolean isCached;
            String status;

            // Without a database only the limiter applies.
            isCached = api.getDatabase() != null && api.getDatabase().isCached(ip);
            status = api.getDatabase() != null ? api.getDatabase().getStatus(ip) : "na";
            // Creates a zero counter for an IP that isBypassing never saw, so the limiter cannot
            // fire for it.
            connectionCounts.putIfAbsent(ip, new AtomicInteger(0));
            int count = connectionCounts.get(ip).get();

            if (fileManager.getConfig().getBoolean("antivpn.limiter.enable", false) && count > fileManager.getConfig().getInt("antivpn.limiter.maxium", 3)) {
                CFLog4J.ips.put(ip, 0);
                if (DEBUG && DEBUG_EVENTS) {
                    logger.info(
                        "[DEBUG] (Disconnect) Limiter feature mark IP and limit reached! (i="+ip+") (c="+count+")"
                    );
                }

                return fileManager.getLang("antivpn.limiter.kick", uuid, "Disconnected: Limiter (FoxGate)");
            }
            // Statuses are matched by substring and isp is tested first, so a status containing
            // both gives the ISP message.
            if (isCached && status.contains("isp")) return fileManager.getLang("antivpn.isp.blocker.kick", uuid, "Disconnected: ISP (FoxGate)");
            if (isCached && status.contains("deny")) return fileManager.getLang("message.kick", uuid, "Disconnected: VPN (FoxGate)");
            return "na";
        });
    }

    /**
     * Make action check VPN from API
     * @param playerName
     * @param ip
     * @param uuid
     * @param isp
     * @param event
     * @return boolean
    */
    public boolean EventRun(String playerName, String ip, String uuid, String isp, Object event) {
        // Country and ASN default to N/A; they only fill the {COUNTRY} and {ASN} placeholders.
        return EventRun(playerName, ip, uuid, isp, "N/A", "N/A", event);
    }

    /**
     * Make action check VPN from API
     * @param playerName
     * @param ip
     * @param uuid
     * @param isp
     * @param country
     * @param asn
     * @param event
     * @return boolean
    */
    public boolean EventRun(String playerName, String ip, String uuid, String isp, String country, String asn, Object event) {
        // type stays empty for an allowed player. It becomes isp when the ISP blocker applies and
        // deny when verifyVPN flags the IP.
        String type = "";
        String section = "";
        String message = "";
        String kickmessage = "";
        boolean db = false;
        int dbTime = 2;

        // An ISP of n/a in any case skips the blocker. Otherwise a false from isList on the
        // blocker section selects the isp outcome and its database settings, and the VPN services
        // are then not queried.
        if (!isp.equalsIgnoreCase("n/a") && !api.getISP().isList(
            isp,
            file.getConfig().getConfigurationSection("antivpn.isp.blocker"),
            false, playerName, ip
        )) {
            type = "isp";
            section = "antivpn.isp.blocker";
            kickmessage = section+".kick";
            message = fileManager.getLang(section+".notify", uuid, "{prefix} <aqua>{player} <gray>has been removed for joining in blacklisted ISP <green>({IP})");
            db = fileManager.getConfig().getBoolean(section+".database.enable", true);
            dbTime = fileManager.getConfig().getInt(section+".database.time", 2);
        }

        boolean isVPN = false;

        // The VPN services are queried only when no ISP outcome was chosen. Output is on, so
        // per-service verdicts and errors are announced, and antivpn.continue (default true) is
        // passed as checkAll.
        if (type.isBlank() && type.isEmpty()) {
            isVPN = verifyVPN(playerName, ip, uuid, true, fileManager.getConfig().getBoolean("antivpn.continue", true));
        }

        if (isVPN) {
            type = "deny";
            section = "antivpn";
            kickmessage = "message.kick";
            message = fileManager.getLang("message.notify", uuid, "{prefix} <aqua>{player} <gray>has been detected using VPN and has been removed! <green>({IP})");
            // A VPN verdict is always stored, for database.expiration_time (default 36). An ISP
            // verdict is stored only if its own database.enable is set, for its own database.time.
            db = true;
            dbTime = fileManager.getConfig().getInt("database.expiration_time", 36);
        }

        if (DEBUG && DEBUG_EVENTS) {
            logger.info(
                "[DEBUG] Received event from API-Handler FoxGateCheck (n="+playerName+") (i="+ip+") (u="+uuid+") (vpn="+isVPN+")"
            );
        }
        
        // Placeholders are filled even when message is empty; for an allowed player msg stays
        // empty and is not used.
        String msg = message.replace("{player}", playerName)
            .replace("{IP}", ip)
            .replace("{ISP}", isp)
            .replace("{COUNTRY}", country)
            .replace("{ASN}", asn);

        // These are copied into effectively final locals because the async lambda below cannot
        // capture the reassigned ones.
        boolean finalDb = db;
        String finalType = type;
        int finalDbTime = dbTime;
        
        if (type.isEmpty() || type.isBlank()) {
            if (DEBUG && DEBUG_EVENTS) {
                logger.info(
                    "[DEBUG] Final event from API-Handler FoxGateCheck (n="+playerName+") (i="+ip+") (u="+uuid+") (status=allowed)"
                );
            }
            // Allowed IPs are recorded as "allow", which lets isBypassing bypass them on later joins.
            CompletableFuture.runAsync(() -> {
                // Without a database nothing is recorded, and later joins get no database bypass.
                if (api.getDatabase() != null) {
                    try {
                        api.getDatabase().addDatabase(ip, "allow");
                    } catch (Exception ignored) {}
                }
            });
            // false means the player is allowed; true means a block outcome was chosen and its
            // actions were run.
            return false;
        } else {
            // Each filter flag defaults to true. A type whose flag is on adds the IP to
            // CFLog4J.blockeds.
            ConfigurationSection consoleFilter = fileManager.getConfig().getConfigurationSection("configuration.consolefilter");  
            if (
                (consoleFilter.getBoolean("asn", true) && finalType.equalsIgnoreCase("asn")) ||
                (consoleFilter.getBoolean("country", true) && finalType.equalsIgnoreCase("country")) ||
                (consoleFilter.getBoolean("isp", true) && finalType.equalsIgnoreCase("isp")) ||
                (consoleFilter.getBoolean("vpn", true) && finalType.equalsIgnoreCase("deny"))
            ) {
                CFLog4J.blockeds.add(ip);
            }
            if (DEBUG && DEBUG_EVENTS) {
                logger.info(
                    "[DEBUG] Final event from API-Handler FoxGateCheck (n="+playerName+") (i="+ip+") (u="+uuid+") (vpn="+type+")"
                );
            }

            // The configured actions for the chosen section run on the calling thread through the
            // current platform's loader, with kickmessage as the language key. Any Throwable is
            // logged and the rest of the method still runs.
            try {
                switch (PlatformType.getPlatform()) {
                    case BACKEND -> Loader.INSTANCE
                        .makeActions(playerName, ip, uuid, isp, country, asn, fileManager.getConfig().getConfigurationSection(section), kickmessage, event);
                    case BUNGEECORD -> prideria.foxgate.proxy.bungee.Loader.INSTANCE
                        .makeActions(playerName, ip, uuid, isp, country, asn, fileManager.getConfig().getConfigurationSection(section), kickmessage, event);
                    case VELOCITY -> prideria.foxgate.proxy.velocity.Loader.INSTANCE
                        .makeActions(playerName, ip, uuid, isp, country, asn, fileManager.getConfig().getConfigurationSection(section), kickmessage, event);
                    case VIAPROXY -> prideria.foxgate.proxy.viaproxy.Loader.INSTANCE
                        .makeActions(playerName, ip, uuid, isp, country, asn, fileManager.getConfig().getConfigurationSection(section), kickmessage, event);
                    default -> {}
                }
            } catch (Throwable ex) {
                logger.severe("Problem while execute actions! Plugin will skip any action,");
                logger.severe("check your configuration related to this error.");
                logger.severe("Error: "+ex.getMessage());
                ex.printStackTrace();
            }
            
            // The notice and the database write run together on the common pool after the actions,
            // so true is returned without waiting. The notice goes to online players with
            // configuration.permission (default foxav.notifications) and, when sendConsole is on,
            // to the console without color.
            CompletableFuture.runAsync(() -> {
                if (!msg.isBlank() && !msg.isEmpty()) {
                    switch (PlatformType.getPlatform()) {
                        case BACKEND -> Loader.INSTANCE.sendAllOnline(
                            msg, 
                            fileManager.getConfig().getString("configuration.permission", "foxav.notifications")
                        );
                        case BUNGEECORD -> prideria.foxgate.proxy.bungee.Loader.INSTANCE.sendAllOnline(
                            msg, 
                            fileManager.getConfig().getString("configuration.permission", "foxav.notifications")
                        );
                        case VELOCITY -> prideria.foxgate.proxy.velocity.Loader.INSTANCE.sendAllOnline(
                            msg, 
                            fileManager.getConfig().getString("configuration.permission", "foxav.notifications")
                        );
                        default -> {}
                    }
                    if (sendConsole) logger.info(ColorAPI.stripColor(msg));
                }
                // The verdict is stored only when the chosen outcome enabled database storage.
                if (api.getDatabase() != null && finalDb) {
                    try {
                        api.getDatabase().addDatabase(ip, finalType, finalDbTime);
                    } catch (Exception ignored) {}
                }
            });
            
            return true;
        }
    }

    private List<String> escapeDots(List<String> fields) {
        List<String> converted = new ArrayList<>();
        for (String field : fields) {
            String escaped = field.replace(".", "{.}");
            converted.add(escaped);
        }
        return converted;
    }

    /**
     * Check if URL is valid
     * @param url
     * @return boolean
    */
    public boolean isValidURL(String url) {
        // matches() requires the whole string to fit the pattern, not just a prefix.
        return URL.matcher(url).matches();
    }
    /**
     * Close threads
    */
    public void shutdown() {
        // Clearing the limiter counters means joins are counted from zero afterwards.
        connectionCounts.clear();
        executor.shutdown();
        // The pool stops accepting tasks and running ones are interrupted. The wait below then
        // blocks up to 60 seconds for the worker threads to end.
        executor.shutdownNow();
    
        try {
            if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (Exception e) {
            executor.shutdownNow();
            // Restores the interrupt flag, since the wait swallowed the interruption.
            Thread.currentThread().interrupt();
        }
    }
}

package prideria.foxgate.proxy.velocity;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import prideria.foxgate.shared.json.JsonElement;
import prideria.foxgate.shared.json.JsonObject;
import prideria.foxgate.shared.json.JsonParser;
import prideria.foxgate.shared.yaml.configuration.ConfigurationSection;

/**
 * This class {@code FoxPlayer} manages player-related operations, including interactions with the plugin configuration and database.
 * It handles checking VPNs or proxy status through the configured services and can resolve country names from country codes.
 * It also manages player data and handles asynchronous requests for player information.
 */
public class FoxPlayer {
    /**
     * These fields are taken when the object is built, so FoxPlayer must be created after
     * FoxGateAPI has assigned files. Reloads still apply because reload replaces the configuration
     * inside the same FilesManager.
     */
    FoxGateAPI api = FoxGateAPI.INSTANCE;

    private FilesManager files = api.getFiles();
    /**
     * These 15 threads run the request tasks below, which block in join. The HttpClient has its
     * own executor, so responses do not wait for these threads.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(15);
    /**
     * Both maps are keyed by IP. detectedServices holds the service names that flagged the IP, and
     * undetectedServices the names that did not. A later check of the same IP replaces the earlier
     * lists. These are the maps save takes.
     */
    protected Map<String, List<String>> detectedServices = new HashMap<>();
    protected Map<String, List<String>> undetectedServices = new HashMap<>();
    private HttpClient client = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_2)
        .followRedirects(HttpClient.Redirect.NORMAL)
        .executor(Executors.newCachedThreadPool())
        .build();

    /**
     * Sends an asynchronous GET request to a check service and parses the response as JSON.
     *
     * @param link           The URL of the service.
     * @param ip             The IP address being checked.
     * @param key            The API key for the service.
     * @param headersSection The extra headers to be used in the request.
     *                       <p>
     *                       The request includes a User-Agent header and any additional headers
     *                       provided in the configuration. The response is parsed as a JSON object
     *                       and returned asynchronously.
     *                       </p>
     * @return A {@link CompletableFuture} that completes with a {@link JsonObject}
     *         containing the response from the service, or {@code null} on failure.
     */
    protected CompletableFuture<JsonObject> connect(String link, String ip, String key, ConfigurationSection headersSection) {
        // Every failure completes with null instead of an exception: a bad URL, a timeout, an
        // unreachable service, or a body that is not a JSON object. The HTTP status is not
        // checked, so any body that parses is used.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The timeout applies per request and defaults to 1750 ms. It is the only bound on
                // how long verifyVPN waits for a service.
                HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                        .uri(URI.create(link))
                        .GET()
                        .timeout(Duration.ofMillis(files.getConfig().getInt("antivpn.timeout", 1750)))
                        .header("User-Agent", files.getConfig().getString("antivpn.userAgent",
                                "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11"));

                // Headers from the service's headers section are added after the User-Agent.
                // header() adds values, so a configured User-Agent is sent in addition to the
                // default rather than replacing it.
                if (headersSection != null) {
                    for (String headerKey : headersSection.getKeys(false)) {
                        String headerValue = headersSection.getString(headerKey);
                        requestBuilder.header(headerKey, headerValue);
                    }
                }

                HttpRequest request = requestBuilder.build();
                CompletableFuture<HttpResponse<String>> futureResponse = client.sendAsync(request,
                        HttpResponse.BodyHandlers.ofString());

                // join blocks this pool thread until the response arrives, so each running check
                // holds one of the 15 threads.
                return futureResponse.thenApply(response -> JsonParser.parseString(response.body()).getAsJsonObject())
                        .exceptionally(ex -> null)
                        .join();
            } catch (Exception e) {
                return null;
            }
        }, executor);
    }

    protected CompletableFuture<String> connectAndGetHTML(String link, String ip, String key, ConfigurationSection headersSection) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                        .uri(URI.create(link))
                        .GET()
                        .timeout(Duration.ofMillis(files.getConfig().getInt("antivpn.timeout", 1750)))
                        .header("User-Agent", files.getConfig().getString("antivpn.userAgent",
                                "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11"));

                if (headersSection != null) {
                    for (String headerKey : headersSection.getKeys(false)) {
                        String headerValue = headersSection.getString(headerKey);
                        requestBuilder.header(headerKey, headerValue);
                    }
                }

                HttpRequest request = requestBuilder.build();
                CompletableFuture<HttpResponse<String>> futureResponse = client.sendAsync(request,
                        HttpResponse.BodyHandlers.ofString());

                // Same request as connect, but the raw body is returned for services whose model
                // is not JSON. Failures give null.
                return futureResponse.thenApply(HttpResponse::body)
                        .exceptionally(ex -> null)
                        .join();
            } catch (Exception e) {
                return null;
            }
        }, executor);
    }

    /**
     * The body is stored under a fixed key so the HTML model can be checked through the same
     * JsonObject path as JSON responses.
     */
    public JsonObject parseHTMLResponse(String htmlResponse) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("foxantivpn_check", htmlResponse);
        return jsonObject;
    }

    /**
     * Saves the detected and undetected service lists of each IP into the database.
     * 
     * <p>Errors while saving an entry are ignored.
     * 
     * @param detectedServices   The services that detected each IP.
     * @param undetectedServices The services that did not detect each IP.
     */
    public void save(Map<String, List<String>> detectedServices, Map<String, List<String>> undetectedServices) {
        // Each entry is written on its own, so one failing IP does not stop the others. Detected
        // lists are written before undetected ones.
        try {
            for (Map.Entry<String, List<String>> e : detectedServices.entrySet()) {
                String ip = e.getKey();
                List<String> detectedList = e.getValue();

                try {
                    api.getDatabase().setLists(ip, "detected", detectedList);
                } catch (Exception ignored) { }
            }
        } catch (Exception ignored) { }

        try {
            for (Map.Entry<String, List<String>> e : undetectedServices.entrySet()) {
                String ip = e.getKey();
                List<String> undetectedList = e.getValue();
        
                try {
                    api.getDatabase().setLists(ip, "undetected", undetectedList);
                } catch (Exception ignored) { }
            }
        } catch (Exception ignored) { }
    }

    /**
     * Verifies if a player is using a VPN based on their IP address.
     * This method checks each configured VPN service and returns `true` if the player is flagged as using a VPN.
     *
     * @param playerName The name of the player.
     * @param ip         The IP address of the player.
     * @param uuid       The UUID of the player.
     * @return `true` if the player is using a VPN, `false` otherwise.
     *         <p>
     *         This method waits for all enabled VPN checks to complete and returns true
     *         if at least the configured maximum number of flags ({@code antivpn.max_flags})
     *         is reached by the services.
     *         </p>
     * @see CompletableFuture#allOf(CompletableFuture[])
     */
    public boolean verifyVPN(String playerName, String ip, UUID uuid) {
        return verifyVPN(playerName, ip, uuid, false);
    }

    public boolean verifyVPN(String playerName, String ip, UUID uuid, boolean output) {
        // Flags needed to report a VPN, default 3. With only two enabled services and the default,
        // no IP can be flagged. A value of 0 or less reports every IP, even with no services.
        int maxFlags = files.getConfig().getInt("antivpn.max_flags", 3);
        int flagCount = 0;
        List<CompletableFuture<Boolean>> futures = new ArrayList<>();
        // Synchronized because checkService() adds to these sets from pool threads concurrently.
        Set<String> detectedSet = Collections.synchronizedSet(new HashSet<>());
        Set<String> undetectedSet = Collections.synchronizedSet(new HashSet<>());

        ConfigurationSection servicesSection = files.getConfig().getConfigurationSection("antivpn.services");
        if (servicesSection != null) {
            for (String serviceName : servicesSection.getKeys(false)) {
                ConfigurationSection serviceSection = servicesSection.getConfigurationSection(serviceName);
                // Services without a section, or with enabled missing or false, are skipped.
                if (serviceSection == null || !serviceSection.getBoolean("enabled", false)) continue;

                String key = serviceSection.getString("key", "");
                String model = serviceSection.getString("model", "JSON");
                // %IP% and %KEY% are replaced in the URL. The key defaults to an empty string, so
                // %KEY% becomes empty when none is set.
                String serviceUrl = serviceSection.getString("url", "").replace("%IP%", ip).replace("%KEY%", key);
                if (serviceUrl.isEmpty()) continue;
                CompletableFuture<Boolean> future = null;

                ConfigurationSection headers = serviceSection.getConfigurationSection("headers");
                // The comparison is case-sensitive. Anything other than exactly "JSON" takes the
                // body-text path, and checkVPNStatus evaluates that path only for exactly "HTML".
                if (model.equals("JSON")) {
                    future = connect(serviceUrl, ip, key, headers)
                            .thenApply(json -> checkService(json, serviceName, model, ip, playerName, uuid, output, detectedSet, undetectedSet));
                } else {
                    future = connectAndGetHTML(serviceUrl, ip, key, headers).thenApply(responseHTML -> {
                        JsonObject json = parseHTMLResponse(responseHTML);
                        return checkService(json, serviceName, model, ip, playerName, uuid, output, detectedSet, undetectedSet);
                    });
                }
                futures.add(future);
            }
        }

        // Results are stored only when every check completes normally. One check that throws
        // leaves both maps untouched for this IP.
        CompletableFuture<Void> allOf = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
        try {
            allOf.get();
            detectedServices.put(ip, new ArrayList<>(detectedSet));
            undetectedServices.put(ip, new ArrayList<>(undetectedSet));
        } catch (Exception ignored) {}

        // Checks are counted in configuration order, and counting stops once the threshold is
        // reached. A check that failed counts as not flagged.
        for (CompletableFuture<Boolean> future : futures) {
            try {
                if (future.get()) {
                    flagCount++;
                    if (flagCount >= maxFlags) return true;
                }
            } catch (Exception ignored) {}
        }

        return flagCount >= maxFlags;
    }

    /**
     * Records the service in exactly one of the two sets. When output is on, it also sends a
     * verbose line to every sender with verbose enabled. Runs on a pool thread.
     */
    private boolean checkService(JsonObject json, String serviceName, String model, String ip, String playerName, UUID uuid, boolean output, Set<String> detectedSet, Set<String> undetectedSet) {
        boolean isVpn = checkVPNStatus(serviceName, json, model, ip);
        if (isVpn) {
            detectedSet.add(serviceName);
            if (output) {
                // getLang has already replaced {prefix}; the other placeholders are filled here.
                api.verboseNotify(files.getLang("message.verbose.malicious", uuid,
                        "{prefix} <red>[VERBOSE] <aqua>{player} <gray>is marked a VPN in service: <green>{service} <dark_gray>({IP})")
                        .replace("{player}", playerName)
                        .replace("{service}", serviceName)
                        .replace("{IP}", ip));
            }
        } else {
            undetectedSet.add(serviceName);
            if (output) {
                api.verboseNotify(files.getLang("message.verbose.no_malicious", uuid,
                        "{prefix} <green>[VERBOSE] <aqua>{player} <gray>is not a VPN in service: <green>{service} <dark_gray>({IP})")
                        .replace("{player}", playerName)
                        .replace("{service}", serviceName)
                        .replace("{IP}", ip));
            }
        }
        return isVpn;
    }

    /**
     * Checks if the IP address is flagged as a VPN service based on the response from the API.
     * 
     * <p>For the JSON model, if no {@code values.fields} are configured the raw response is searched
     * for the {@code values.type} text; otherwise only the first configured field is read (nested
     * fields are separated by dots, e.g. "security.vpn"). With the type "boolean" the field counts
     * as a VPN when it is 1, "yes" or true; with any other type the field (a string or an array)
     * is matched against the {@code values.type} list.
     * 
     * <p>For the HTML model, the body is searched for the {@code values.type} text, or read as a
     * boolean when the type is "boolean".
     * 
     * @param serviceName The name of the configured service.
     * @param response    The JSON response from the API containing data about the IP.
     * @param model       The response model of the service, "JSON" or "HTML".
     * @param ip          The IP address to be checked.
     * @return true if the IP is identified as a VPN or proxy, false otherwise.
     * @see JsonObject The JSON object representing the API response.
     */
    protected boolean checkVPNStatus(String serviceName, JsonObject response, String model, String ip) {
        ConfigurationSection serviceSection = files.getConfig().getConfigurationSection("antivpn.services." + serviceName);
        List<String> fields = serviceSection.getStringList("values.fields");

        if (model.equals("JSON")) {
            // With no fields set, values.type is looked for as a case-sensitive substring of the
            // whole serialized response. A null response from a failed request counts as empty.
            if (fields.isEmpty()) {
                String expectedValue = serviceSection.getString("values.type");
                String text = response == null ? "" : response.toString();
                return text.contains(expectedValue);
            }

            // Only the first configured field is consulted. The loop returns on it or breaks when
            // it is missing, so a missing first field yields false without trying the rest.
            for (String fieldName : fields) {
                JsonElement fieldElement = getNestedFieldValue(response, fieldName, ip);
                if (fieldElement != null) {
                    String fieldType = serviceSection.getString("values.type", "boolean");

                    // For "boolean", the number 1 is true and other numbers are false. The strings
                    // "yes" and "no" are matched case-insensitively, and any other string is
                    // false. JSON true and false are used as is; JSON null, objects and arrays
                    // are false.
                    if ("boolean".equalsIgnoreCase(fieldType)) {
                        if (!fieldElement.isJsonPrimitive()) return false;
                        if (fieldElement.getAsJsonPrimitive().isNumber()) {
                            return fieldElement.getAsInt() == 1;
                        } else if (fieldElement.getAsJsonPrimitive().isString()) {
                            String lowered = fieldElement.getAsString().toLowerCase();
                            if ("yes".equals(lowered)) return true;
                            if ("no".equals(lowered)) return false;
                        } else {
                            return fieldElement.getAsBoolean();
                        }
                        return false;
                    } else {
                        // For any other type, values.type is read as a list. It is compared
                        // case-insensitively with a string field or with each element of an array
                        // field; numbers and booleans never match.
                        List<String> expectedValues = serviceSection.getStringList("values.type");
                        if (fieldElement.isJsonArray()) {
                            for (JsonElement arrayElement : fieldElement.getAsJsonArray()) {
                                if (expectedValues.stream().anyMatch(expected -> expected.equalsIgnoreCase(arrayElement.getAsString()))) {
                                    return true;
                                }
                            }
                        } else if (fieldElement.isJsonPrimitive() && fieldElement.getAsJsonPrimitive().isString()) {
                            String fieldValue = fieldElement.getAsString();
                            if (expectedValues.stream().anyMatch(expected -> expected.equalsIgnoreCase(fieldValue))) {
                                return true;
                            }
                        }
                        return false;
                    }
                }
                break;
            }
            return false;
        } else if (model.equals("HTML")) {
            String expectedValue = serviceSection.getString("values.type");
            // A values.type of "boolean" in any case reads the whole body as a boolean. Otherwise
            // values.type must appear in the body as a case-sensitive substring.
            if (!expectedValue.equalsIgnoreCase("boolean")) {
                String text = response.get("foxantivpn_check").getAsString();
                return text.contains(expectedValue);
            }
            return response.get("foxantivpn_check").getAsBoolean();
        } else {
            return false;
        }
    }

    private JsonElement getNestedFieldValue(JsonObject jsonObject, String fieldName, String ip) {
        if (jsonObject == null) {
            return null;
        }
        // A dotted path walks nested objects: "security.vpn" reads vpn inside security. Null comes
        // back when a step is missing or a non-final step is not an object, so keys that contain
        // dots cannot be reached.
        String[] fieldNames = fieldName.split("\\.");
        JsonObject currentObject = jsonObject;
        for (int i = 0; i < fieldNames.length; i++) {
            String name = fieldNames[i];
            if (currentObject.has(name)) {
                JsonElement jsonElement = currentObject.get(name);
                if (i == fieldNames.length - 1) {
                    return jsonElement;
                }
                if (jsonElement.isJsonObject()) {
                    currentObject = jsonElement.getAsJsonObject();
                } else {
                    break;
                }
            } else {
                break;
            }
        }
        return null;
    }

    /**
     * Shuts down the executor service gracefully.
     * This method is called during shutdown to ensure that all remaining tasks are finished
     * and that the thread pool is properly terminated. If the termination does not happen
     * within the specified time, the executor will forcefully shut down.
     */
    public void shutdown() {
        executor.shutdown();
        try {
            // Queued checks get up to 60 seconds to finish before the remaining tasks are
            // interrupted.
            if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (Exception e) {
            // Interruption during the wait also forces shutdown, and the interrupt flag is
            // restored for the caller.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Retrieves the country name based on the specified country code and type.
     * If the type is "name", this method returns the full country name corresponding to the country code.
     * For any other type, it returns the country code as is.
     *
     * @param countryCode The ISO country code (e.g., "US" for the United States).
     * @param type The type of information to return, either "name" to get the country name, or any other value to return the code.
     * @return The country name if the type is "name"; otherwise, the country code.
     */
    private String getCountry(String countryCode, String type) {
        if ("name".equalsIgnoreCase(type)) {
            // An empty language with only the country gives the name in the JVM's default locale.
            // Codes with no known name come back as the code itself.
            Locale locale = new Locale("", countryCode);
            return locale.getDisplayCountry();
        }
        return countryCode;
    }
}

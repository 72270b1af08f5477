package prideria.foxantivpn.proxy.bukkit.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import prideria.foxantivpn.proxy.bukkit.FoxAntiVPNAPI;
import prideria.foxantivpn.shared.json.JsonElement;
import prideria.foxantivpn.shared.json.JsonObject;
import prideria.foxantivpn.shared.json.JsonParser;
import prideria.foxantivpn.shared.yaml.configuration.ConfigurationSection;
import prideria.foxantivpn.shared.yaml.configuration.FileConfiguration;

/**
 * The FoxPlayer class handles asynchronous HTTP requests to various VPN
 * verification services.
 * It connects to different APIs to check whether a player is using a VPN or
 * proxy.
 * 
 * <p>
 * This class is a part of the FoxAntiVPN Bukkit plugin and interacts with
 * configured VPN detection services
 * to identify if a player is using a VPN or proxy connection.
 * </p>
 */
public class FoxPlayer {
    FoxAntiVPNAPI api = FoxAntiVPNAPI.INSTANCE;
    private FileConfiguration config = api.getFiles().getConfig();
    private FilesManager files = api.getFiles();
    /**
     * All checks share 15 threads. When more requests than that run at once, the extra ones wait
     * in the queue.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(15);

    /**
     * Connects asynchronously to a VPN verification URL (API) and retrieves the
     * response as JSON.
     * 
     * @param urlStr        The full VPN verification URL (API endpoint).
     * @param ip            The IP address of the player to be verified.
     * @param key           The API key required to access the VPN service.
     * @param customHeaders Custom headers for the HTTP request.
     * @return A `CompletableFuture` that will complete with the `JsonObject`
     *         containing the VPN check result, or `null` if an error occurs.
     */
    protected CompletableFuture<JsonObject> connect(String urlStr, String ip, String key,
            ConfigurationSection customHeaders) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                URL url = new URL(urlStr);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // The same millisecond value limits the connect phase and each read wait. The
                // default of 3000 means up to 3 s for each.
                connection.setConnectTimeout(config.getInt("antivpn.timeout", 3000));
                connection.setReadTimeout(config.getInt("antivpn.timeout", 3000));
                connection.setUseCaches(false);
                connection.setAllowUserInteraction(false);
                connection.setRequestProperty("User-Agent", config.getString("antivpn.userAgent",
                        "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11"));

                // Configured headers are set after User-Agent, so a "User-Agent" entry in the
                // headers overrides the default.
                if (customHeaders != null) {
                    for (String headerKey : customHeaders.getKeys(false)) {
                        String headerValue = customHeaders.getString(headerKey);
                        connection.setRequestProperty(headerKey, headerValue);
                    }
                }

                StringBuilder response = new StringBuilder();
                // HttpURLConnection throws on a 4xx or 5xx status, so error responses reach the
                // catch below and yield null.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    String inputLine;
                    while ((inputLine = reader.readLine()) != null) {
                        // Line breaks are dropped when the lines are joined. This keeps JSON
                        // valid, but the HTML text is merged into one line.
                        response.append(inputLine);
                    }
                } finally {
                    connection.disconnect();
                }
                // A body that is not a JSON object, such as an array or plain text, throws here
                // and also yields null.
                return JsonParser.parseString(response.toString()).getAsJsonObject();
            } catch (Exception e) {
                // A null result makes checkVPNStatus throw in thenApply. That future then
                // completes exceptionally and verifyVPN counts it as not flagged.
                return null;
            }
        }, executorService);
    }

    protected CompletableFuture<String> connectAndGetHTML(String urlStr, String ip, String key,
            ConfigurationSection customHeaders) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                URL url = new URL(urlStr);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(config.getInt("antivpn.timeout", 3000));
                connection.setReadTimeout(config.getInt("antivpn.timeout", 3000));
                connection.setUseCaches(false);
                connection.setAllowUserInteraction(false);
                connection.setRequestProperty("User-Agent", config.getString("antivpn.userAgent",
                        "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11"));

                if (customHeaders != null) {
                    for (String headerKey : customHeaders.getKeys(false)) {
                        String headerValue = customHeaders.getString(headerKey);
                        connection.setRequestProperty(headerKey, headerValue);
                    }
                }

                StringBuilder html = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        html.append(line);
                    }
                } finally {
                    connection.disconnect();
                }

                return html.toString();
            } catch (Exception e) {
                return null;
            }
        }, executorService);
    }

    /**
     * The raw body is wrapped under foxantivpn_check so that HTML services can go through the same
     * checkVPNStatus as JSON ones.
     */
    public JsonObject parseHTMLResponse(String htmlResponse) {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("foxantivpn_check", htmlResponse);

        return jsonObject;
    }

    /**
     * Verifies if a player is using a VPN by checking multiple VPN services
     * asynchronously.
     * 
     * <p>
     * This method makes asynchronous requests to every enabled VPN verification
     * service in the configuration. If the number of positive results reaches the
     * configured threshold, the player is considered to be using a VPN.
     * </p>
     * 
     * @param player  The player to be checked.
     * @param ip      The player's IP address, used in the service URL and messages.
     * @param uuid    The player's unique UUID.
     * @param address The IP address passed on to the response check.
     * @return `true` if enough services flagged the player; `false` otherwise.
     */
    public boolean verifyVPN(String player, String ip, UUID uuid, String address) {
        // With max_flags at 0 or below, the final comparison is true even when no service is
        // enabled.
        int maxFlags = config.getInt("antivpn.max_flags", 2);
        int flaggedCount = 0;

        List<CompletableFuture<Boolean>> futures = new ArrayList<>();

        for (String serviceName : config.getConfigurationSection("antivpn.services").getKeys(false)) {
            boolean isEnabled = config
                    .getBoolean("antivpn.services." + serviceName + ".enabled", false);

            if (isEnabled) {
                String key = config.getString("antivpn.services." + serviceName + ".key", "");
                String model = config.getString("antivpn.services." + serviceName + ".model", "JSON");
                String urlStr = config
                        .getString("antivpn.services." + serviceName + ".url");
                // %IP% and %KEY% are replaced literally. An unset key becomes an empty string in
                // the URL.
                if (urlStr != null) {
                    urlStr = urlStr
                            .replace("%IP%", ip)
                            .replace("%KEY%", key);
                }

                // Services with a missing or empty url are skipped and do not count toward the
                // threshold.
                if (urlStr != null && !urlStr.isEmpty()) {
                    ConfigurationSection serviceSection = config.getConfigurationSection("antivpn.services." + serviceName);

                    CompletableFuture<Boolean> future = null;

                    // This comparison is case-sensitive, and every other model takes the HTML
                    // path. checkVPNStatus only recognises "JSON" and "HTML", so a model such as
                    // "html" is never flagged.
                    if (model.equals("JSON")) {
                        future = connect(urlStr, ip, key, serviceSection.getConfigurationSection("headers"))
                                .thenApply(jsonResponse -> {
                                    boolean isVPN = checkVPNStatus(serviceName, jsonResponse, model, address);
                                    if (isVPN) {
                                        api.verboseNotify(
                                            files.getLang("message.verbose.malicious", uuid)
                                                    .replace("{player}", player)
                                                    .replace("{service}", serviceName)
                                                    .replace("{IP}", ip));
                                    } else {
                                        api.verboseNotify(
                                            files.getLang("message.verbose.no_malicious", uuid)
                                                    .replace("{player}", player)
                                                    .replace("{service}", serviceName)
                                                    .replace("{IP}", ip));
                                    }
                                    return isVPN;
                                });
                    } else {
                        future = connectAndGetHTML(urlStr, ip, key, serviceSection.getConfigurationSection("headers"))
                                .thenApply(htmlResponse -> {
                                    JsonObject jsonResponse = parseHTMLResponse(htmlResponse);
                                    boolean isVPN = checkVPNStatus(serviceName, jsonResponse, model, address);
                                    if (isVPN) {
                                        api.verboseNotify(
                                            files.getLang("message.verbose.malicious", uuid)
                                                    .replace("{player}", player)
                                                    .replace("{service}", serviceName)
                                                    .replace("{IP}", ip));
                                    } else {
                                        api.verboseNotify(
                                            files.getLang("message.verbose.no_malicious", uuid)
                                                    .replace("{player}", player)
                                                    .replace("{service}", serviceName)
                                                    .replace("{IP}", ip));
                                    }
                                    return isVPN;
                                });
                    }

                    futures.add(future);
                }
            }
        }

        CompletableFuture<Void> allFutures = CompletableFuture
                .allOf(futures.toArray(new CompletableFuture[0]));

        try {
            // This blocks the calling thread until every request finishes. The only limit on the
            // wait is the per-request timeout. Failures are ignored here because each future is
            // examined below.
            allFutures.get();
        } catch (Exception ignored) {
        }

        for (CompletableFuture<Boolean> future : futures) {
            try {
                // A future that completed exceptionally throws here and is counted as not flagged.
                boolean flagged = future.get();
                if (flagged) {
                    flaggedCount++;
                    // This returns as soon as the threshold is reached. The remaining results have
                    // already finished and sent their notifications.
                    if (flaggedCount >= maxFlags) {
                        return true;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // Reaching this line with a true result requires max_flags to be 0 or below.
        return flaggedCount >= maxFlags;
    }

    /**
     * Checks the VPN status of a player based on the response from a VPN service.
     * 
     * <p>
     * This method looks up the fields configured for the service in the response
     * and compares their values with the configured type to determine if the
     * player is using a VPN or proxy.
     * </p>
     * 
     * @param serviceName The name of the VPN service in the configuration.
     * @param response    The `JsonObject` containing the response from the VPN
     *                    service.
     * @param model       The model of the response (JSON or HTML).
     * @param ip          The IP address of the player being checked.
     * @return `true` if the player is identified as using a VPN or proxy; `false`
     *         otherwise.
     */
    protected boolean checkVPNStatus(String serviceName, JsonObject response, String model, String ip) {
        ConfigurationSection serviceConfig = config.getConfigurationSection("antivpn.services." + serviceName);

        List<String> fields = serviceConfig.getStringList("values.fields");

        if (model.equals("JSON")) {
            // Without fields, values.type is searched as a substring of the whole serialized
            // response, keys included. For example, "VPN" matches "isVPN":false.
            if (fields.isEmpty()) {
                String expectedValue = serviceConfig.getString("values.type");

                String responseText = response.toString();

                return responseText.contains(expectedValue);
            } else {
                // The first listed field that matches decides the result. Missing and JSON null
                // fields are skipped.
                for (String field : fields) {
                    JsonElement fieldValue = getNestedFieldValue(response, field, ip);

                    if (fieldValue != null && !fieldValue.isJsonNull()) {
                        // The type "boolean" reads the field as a flag. Any other type is the
                        // expected text, compared without case, so a type of "yes" matches "Yes".
                        String fieldType = serviceConfig.getString("values.type", "boolean");
                        if ("boolean".equalsIgnoreCase(fieldType)) {
                            if (fieldValue.getAsBoolean())
                                return true;
                        } else {
                            String expectedValue = serviceConfig.getString("values.type");
                            if (fieldValue.getAsString().equalsIgnoreCase(expectedValue)) {
                                return true;
                            }
                        }
                    }
                }
            }
        } else if (model.equals("HTML")) {
            // Unlike the JSON path, HTML text matching is case-sensitive.
            String text = serviceConfig.getString("values.type");
            if (!text.equalsIgnoreCase("boolean")) {
                String content = response.get("foxantivpn_check").getAsString();
                return content.contains(text);
            } else {
                // In boolean mode the whole body is read as a boolean.
                if (response.get("foxantivpn_check").getAsBoolean())
                    return true;
            }
        }

        return false;
    }

    /**
     * Fetches the value of a nested, dot-separated field in a `JsonObject`.
     * 
     * <p>
     * This method traverses the nested structure of the `JsonObject` to locate the
     * specified field.
     * If the field is found, it returns the value; otherwise, it returns `null`.
     * </p>
     * 
     * @param jsonObject The `JsonObject` containing the response.
     * @param field      The name of the field to fetch.
     * @param ip         The IP address of the player being checked.
     * @return The `JsonElement` representing the value of the field, or `null` if
     *         not found.
     */
    private JsonElement getNestedFieldValue(JsonObject jsonObject, String field, String ip) {
        // A path such as "security.vpn" reads response.security.vpn. Key names that contain dots
        // cannot be reached, and arrays are not traversed.
        String[] fields = field.split("\\.");
        JsonObject current = jsonObject;

        for (int i = 0; i < fields.length; i++) {
            String name = fields[i];

            if (!current.has(name))
                return null;

            JsonElement value = current.get(name);

            // The last segment may be any element type, including a JSON null or an array.
            if (i == fields.length - 1) {
                return value;
            }

            if (value.isJsonObject()) {
                current = value.getAsJsonObject();
            } else {
                return null;
            }
        }

        // This is reached only when the split yields no segments, for example when the field is
        // ".".
        return null;
    }

    /**
     * Shuts down the `ExecutorService` used to handle asynchronous requests.
     * 
     * <p>
     * This method waits up to 60 seconds for pending tasks and then forces the
     * thread pool to stop.
     * </p>
     */
    public void shutdown() {
        executorService.shutdown();
        try {
            // Pending requests get 60 s to finish before the remaining threads are interrupted.
            if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (Exception e) {
            executorService.shutdownNow();
            // The interrupt flag is restored so that callers up the stack still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }
}

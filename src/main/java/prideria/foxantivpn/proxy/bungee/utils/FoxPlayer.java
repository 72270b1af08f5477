/*
 * Queries every enabled service under "antivpn.services" over HTTP and decides that an address is
 * a VPN once at least "antivpn.max_flags" services flag it. verifyVPN builds each service URL and
 * starts one asynchronous request per service on a shared pool of 15 threads. Each request goes
 * through connect (JSON body) or connectAndGetHTML (raw text that parseHTMLResponse wraps). Each
 * reply is judged by checkVPNStatus, which uses getNestedFieldValue for dotted field paths, and
 * verifyVPN blocks until every request has finished. shutdown stops the pool, after which the pool
 * rejects new requests.
 */
package prideria.foxantivpn.proxy.bungee.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import prideria.foxantivpn.proxy.bungee.FoxAntiVPNAPI;
import prideria.foxantivpn.shared.json.JsonElement;
import prideria.foxantivpn.shared.json.JsonObject;
import prideria.foxantivpn.shared.json.JsonParser;
import prideria.foxantivpn.shared.yaml.configuration.ConfigurationSection;
import prideria.foxantivpn.shared.yaml.configuration.FileConfiguration;

public class FoxPlayer {
    FoxAntiVPNAPI api = FoxAntiVPNAPI.INSTANCE;
    /**
     * Both fields are read from the API singleton when this object is constructed, so the API's
     * files manager must already exist by then.
     */
    private FileConfiguration config = api.getFiles().getConfig();
    private FilesManager files = api.getFiles();
    /**
     * The request methods below both use this pool, so at most 15 service lookups run at once and
     * any further ones wait in its queue.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(15);

    /**
     * Sends a GET request and parses the whole body as a JSON object. The connect and read
     * timeouts both come from "antivpn.timeout", default 3000 ms. Any failure yields a future
     * completed with null rather than an exceptional one: a malformed URL, a timeout, an error
     * status that makes getInputStream throw, or a body that is not a JSON object.
     */
    protected CompletableFuture<JsonObject> connect(
        String link, String ip, String key,
        ConfigurationSection headersConfig
    ) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                URL url = new URL(link);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(config.getInt("antivpn.timeout", 3000));
                connection.setReadTimeout(config.getInt("antivpn.timeout", 3000));
                connection.setUseCaches(false);
                connection.setAllowUserInteraction(false);
                connection.setRequestProperty("User-Agent", config.getString("antivpn.userAgent",
                "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11"));
                // Each key of the service's "headers" section becomes a header name. These are set
                // after User-Agent, so a "User-Agent" entry there replaces the default one.
                if (headersConfig != null) {
                    for (String headerKey : headersConfig.getKeys(false)) {
                        String headerValue = headersConfig.getString(headerKey);
                        connection.setRequestProperty(headerKey, headerValue);
                    }
                }

                StringBuilder response = new StringBuilder();
                try (
                    BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream())
                    )
                ) {
                    String line;
                    // readLine drops line terminators, so the lines are joined with no separator;
                    // a body of "a", newline, "b" becomes "ab".
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                } finally {
                    // Runs in finally so the connection is released even when reading throws.
                    connection.disconnect();
                }
                return JsonParser.parseString(response.toString()).getAsJsonObject();
            } catch (Exception ignored) {
                return null;
            }
        }, executorService);
    }

    /**
     * Same request setup and failure handling as connect, but the body text is returned unparsed,
     * for services whose model is not JSON.
     */
    protected CompletableFuture<String> connectAndGetHTML(
        String link, String ip, String key,
        ConfigurationSection headersConfig
    ) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                URL url = new URL(link);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(config.getInt("antivpn.timeout", 3000));
                connection.setReadTimeout(config.getInt("antivpn.timeout", 3000));
                connection.setUseCaches(false);
                connection.setAllowUserInteraction(false);
                connection.setRequestProperty("User-Agent", config.getString("antivpn.userAgent",
                "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11"));
                if (headersConfig != null) {
                    for (String headerKey : headersConfig.getKeys(false)) {
                        String headerValue = headersConfig.getString(headerKey);
                        connection.setRequestProperty(headerKey, headerValue);
                    }
                }

                StringBuilder response = new StringBuilder();
                try (
                    BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream())
                    )
                ) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                } finally {
                    connection.disconnect();
                }
                return response.toString();
            } catch (Exception ignored) {
                return null;
            }
        }, executorService);
    }

    /**
     * Puts the raw body under the "foxantivpn_check" key, so checkVPNStatus can read HTML replies
     * through the same JsonObject parameter as JSON ones.
     */
    public JsonObject parseHTMLResponse(String htmlResponse) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("foxantivpn_check", htmlResponse);
        return jsonObject;
    }

    /**
     * Blocks the calling thread until every enabled service has answered or failed, each call
     * being bounded by the configured timeouts. For example, with max_flags 2 and three services
     * answering flagged, clean, flagged, the count reaches 2 on the third and the result is true.
     */
    public boolean verifyVPN(
        String player, String address, String uuid, String ip
    ) {
        int maxFlags = config.getInt("antivpn.max_flags", 2);
        int flaggedCount = 0;

        List<CompletableFuture<Boolean>> futures = new ArrayList<>();

        for (String serviceName : config.getConfigurationSection("antivpn.services").getKeys(false)) {
            // A service takes part only when its "enabled" value is explicitly true.
            if (config.getBoolean("antivpn.services." + serviceName + ".enabled", false)) {
                String key = config.getString("antivpn.services." + serviceName + ".key", "");
                // The model defaults to JSON. Any other value takes the text path below, but
                // checkVPNStatus only evaluates "JSON" and "HTML", so an unknown model never
                // flags.
                String model = config.getString("antivpn.services." + serviceName + ".model", "JSON");

                String link = config.getString("antivpn.services." + serviceName + ".url");
                // A service without a URL is skipped silently and does not count toward the
                // threshold.
                if (link == null || link.isEmpty()) continue;
                // The URL is built from address, not from the ip argument. The key defaults to an
                // empty string, so a service without a key just has %KEY% removed.
                link = link
                .replace("%IP%", address)
                .replace("%KEY%", key);

                ConfigurationSection serviceSection = config.getConfigurationSection(
                    "antivpn.services." + serviceName
                );
                CompletableFuture<Boolean> future = null;

                if (model.equals("JSON")) {
                    future = connect(link, address, key, serviceSection.getConfigurationSection("headers"))
                    .thenApply(jsonResponse -> {
                        boolean isVPN = checkVPNStatus(serviceName, jsonResponse, model, ip);
                        if (isVPN) {
                            // Runs on a pool thread once this service's reply is judged, sending
                            // one line per service to every sender who turned verbose on.
                            api.verboseNotify(files.getLang("message.verbose.malicious", uuid)
                                .replace("{player}", player)
                                .replace("{service}", serviceName)
                                .replace("{IP}", address));
                        } else {
                            api.verboseNotify(files.getLang("message.verbose.no_malicious", uuid)
                                .replace("{player}", player).replace("{service}", serviceName)
                                .replace("{IP}", address));
                        }
                        return isVPN;
                    });
                } else {
                    future = connectAndGetHTML(link, address, key, serviceSection.getConfigurationSection("headers"))
                    .thenApply(responseHTML -> {
                        JsonObject jsonResponse = parseHTMLResponse(responseHTML);
                        boolean isVPN = checkVPNStatus(serviceName, jsonResponse, model, ip);
                        if (isVPN) {
                            api.verboseNotify(files.getLang("message.verbose.malicious", uuid)
                            .replace("{player}", player)
                            .replace("{service}", serviceName)
                            .replace("{IP}", address));
                        } else {
                            api.verboseNotify(files.getLang("message.verbose.no_malicious", uuid)
                            .replace("{player}", player)
                            .replace("{service}", serviceName)
                            .replace("{IP}", address));
                        }
                        return isVPN;
                    });
                }

                futures.add(future);
            }
        }

        // Waits for all requests together. Its exception is ignored so that one failing service
        // does not stop the others from being counted below.
        CompletableFuture<Void> allOf = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
        try {
            allOf.get();
        } catch (Exception ignored) {}

        // Futures are read in configuration order. One that completed exceptionally is skipped and
        // so counts as not flagged, and the loop returns as soon as the threshold is met.
        for (CompletableFuture<Boolean> future : futures) {
            try {
                boolean isVPN = future.get();
                if (isVPN) {
                    flaggedCount++;
                    if (flaggedCount >= maxFlags) {
                        return true;
                    }
                }
            } catch (Exception ignored) {}
        }

        // Reached when the loop ends below the threshold, or when max_flags is 0 or less with
        // nothing flagged, where 0 >= 0 still returns true.
        if (flaggedCount >= maxFlags) return true;
        return false;
    }

    /**
     * "values.type" serves two purposes. In JSON mode with no "values.fields", it is a substring
     * searched for in the serialized response. With fields, the value "boolean" (the default)
     * means the field's value must be true; any other value must equal the field's text, ignoring
     * case. For example, with fields [security.vpn] and type "yes", a reply whose security.vpn is
     * "YES" returns true.
     */
    protected boolean checkVPNStatus(
        String serviceName,
        JsonObject response,
        String model,
        String ip
    ) {
        ConfigurationSection serviceConfig = config.getConfigurationSection(
            "antivpn.services." + serviceName
        );
        List<String> fields = serviceConfig.getStringList("values.fields");
        if (model.equals("JSON")) {
            if (fields.isEmpty()) {
                String expectedValue = serviceConfig.getString("values.type");
                String content = response.toString();
                if (content.contains(expectedValue)) return true;
            } else {
                // The first configured field that matches returns true. A missing field or a JSON
                // null one is skipped.
                for (String field : fields) {
                    JsonElement fieldValue = getNestedFieldValue(response, field, ip);
                    if (fieldValue != null && !fieldValue.isJsonNull()) {
                        String fieldType = serviceConfig.getString("values.type", "boolean");
                        if ("boolean".equalsIgnoreCase(fieldType)) {
                            if (fieldValue.getAsBoolean()) return true;
                        } else {
                            String expectedValue = serviceConfig.getString("values.type");
                            if (fieldValue.getAsString().equalsIgnoreCase(expectedValue)) return true;
                        }
                    }
                }
            }
        } else if (model.equals("HTML")) {
            // In HTML mode the type "boolean" (any case) reads the whole body as a boolean. Any
            // other type is searched for as a substring of the body.
            String expectedValue = serviceConfig.getString("values.type");
    
            if (!expectedValue.equalsIgnoreCase("boolean")) {
                String content = response.get("foxantivpn_check").getAsString();
                if (content.contains(expectedValue)) return true;
            } else {
                if (response.get("foxantivpn_check").getAsBoolean()) return true;
            }
        }

        return false;
    }

    /**
     * Walks a dotted path one object at a time. For "a.b.c" it enters a, then b, and returns
     * whatever is stored at c, which can be any JSON type, including null. A missing name, or a
     * non-object before the last step, yields null.
     */
    private JsonElement getNestedFieldValue(
        JsonObject jsonObject, String fieldName, String ip
    ) {
        String[] fieldNames = fieldName.split("\\.");
        JsonObject currentObject = jsonObject;
        for (int i = 0; i < fieldNames.length; i++) {
            String name = fieldNames[i];
            if (!currentObject.has(name)) return null;

            JsonElement jsonElement = currentObject.get(name);
            if (i == fieldNames.length - 1) return jsonElement;

            if (jsonElement.isJsonObject()) {
                currentObject = jsonElement.getAsJsonObject();
            } else {
                return null;
            }
        }
        // Reached only when the split yields no names, as for a path made of dots alone, such as
        // ".".
        return null;
    }

    /**
     * Stops accepting new lookups and gives running ones up to 60 seconds before interrupting
     * them. If this thread is interrupted while waiting, it forces the stop and restores its
     * interrupt flag.
     */
    public void shutdown() {
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (Exception e) {
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}

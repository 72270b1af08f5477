/*
 * Decides whether a player's IP address looks like a VPN by querying every enabled service under
 * antivpn.services over HTTP GET and counting how many flag it. verifyVPN builds each service URL
 * and fetches the body through connect (parsed as JSON) or connectAndGetHTML (raw text, wrapped by
 * parseHTMLResponse). It hands each body to checkVPNStatus, which reads configured fields through
 * getNestedFieldValue or does substring matching. All requests share one fixed pool of 15 threads,
 * which shutdown drains, so fetches must happen before shutdown is called.
 */
package prideria.foxantivpn.proxy.velocity.utils;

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

import prideria.foxantivpn.proxy.velocity.FoxAntiVPNAPI;
import prideria.foxantivpn.shared.json.JsonElement;
import prideria.foxantivpn.shared.json.JsonObject;
import prideria.foxantivpn.shared.json.JsonParser;
import prideria.foxantivpn.shared.yaml.configuration.ConfigurationSection;
import prideria.foxantivpn.shared.yaml.configuration.FileConfiguration;

public class FoxPlayer {

  /**
   * Field initializers run in order, so api must be set before config and files, which are read
   * from it once when the object is built.
   */
  FoxAntiVPNAPI api = FoxAntiVPNAPI.INSTANCE;

  private FileConfiguration config = api.getFiles().getConfig();
  private FilesManager files = api.getFiles();

  /**
   * Caps concurrent service requests at 15 across all verifyVPN calls on this instance; further
   * requests queue until a thread frees.
   */
  private ExecutorService executorService = Executors.newFixedThreadPool(15);

  /**
   * Method to connect to the service asynchronously and return a JsonObject.
   *
   * @param link The URL of the service.
   * @param ip The IP of the player.
   * @param key The API key for the service.
   * @param headersConfig The section of headers to be used in the connection.
   * @return A CompletableFuture containing the JsonObject response.
   */
  protected CompletableFuture<JsonObject> connect(String link, String ip, String key,
  ConfigurationSection headersConfig) {
    // Any failure, including a bad URL, a timeout, an HTTP error status (getInputStream throws for
    // 4xx/5xx) or a body that is not a JSON object, completes the future with null rather than
    // exceptionally.
    return CompletableFuture.supplyAsync(() -> {
      try {
        URL url = new URL(link);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        connection.setRequestMethod("GET");
        // The same antivpn.timeout value, in milliseconds and defaulting to 3000, bounds both
        // connecting and each read.
        connection.setConnectTimeout(config.getInt("antivpn.timeout", 3000));
        connection.setReadTimeout(config.getInt("antivpn.timeout", 3000));
        connection.setUseCaches(false);
        connection.setAllowUserInteraction(false);
        connection.setRequestProperty("User-Agent", config.getString("antivpn.userAgent",
        "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11"));

        // Configured headers are applied after the User-Agent, so a headers entry named User-Agent
        // replaces it.
        if (headersConfig != null) {
          for (String headerKey : headersConfig.getKeys(false)) {
            String headerValue = headersConfig.getString(headerKey);
            connection.setRequestProperty(headerKey, headerValue);
          }
        }

        StringBuilder response = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
          String line;
          // readLine strips line terminators, so the body is joined without newlines before
          // parsing.
          while ((line = reader.readLine()) != null) {
            response.append(line);
          }
        } finally {
          connection.disconnect();
        }
        return JsonParser.parseString(response.toString()).getAsJsonObject();
      } catch (Exception e) {
        return null;
      }
    }, executorService);
  }

  /**
   * Method to connect to the service asynchronously.
   *
   * @param link The URL of the service.
   * @param ip The IP of the player.
   * @param key The API key for the service.
   * @param headersConfig The section of headers to be used in the connection.
   * @return A CompletableFuture containing the raw response body.
   */
  protected CompletableFuture<String> connectAndGetHTML(String link, String ip, String key,
  ConfigurationSection headersConfig) {
    // Same request setup as connect, but the body is returned as text, or null on any failure, for
    // services whose model is not JSON.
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
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
          String line;
          while ((line = reader.readLine()) != null) {
            response.append(line);
          }
        } finally {
          connection.disconnect();
        }
        return response.toString();
      } catch (Exception e) {
        return null;
      }
    }, executorService);
  }

  /**
   * Wraps a raw body under the key foxantivpn_check so checkVPNStatus can read text and JSON
   * responses through one JsonObject parameter.
   */
  public JsonObject parseHTMLResponse(String htmlResponse) {
    JsonObject jsonObject = new JsonObject();
    jsonObject.addProperty("foxantivpn_check", htmlResponse);
    return jsonObject;
  }

  /**
   * Method to check if the player is a VPN asynchronously using multiple services.
   *
   * @param player The player.
   * @param address IP address.
   * @param uuid The player identifier used for the language lookup.
   * @param ip The IP passed to the response check.
   * @return If the player is a VPN based on the services' responses.
   */
  public boolean verifyVPN(String player, String address, String uuid, String ip) {
    // Worked example: with max_flags 2 and three enabled services where two flag the IP, the
    // counting loop returns true on the second flag; with only one flag it returns false.
    int maxFlags = config.getInt("antivpn.max_flags", 2);
    int flaggedCount = 0;

    List<CompletableFuture<Boolean>> futures = new ArrayList<>();
    ConfigurationSection servicesSection = config.getConfigurationSection("antivpn.services");

    // Services that are disabled or have a missing or empty url add no future, so they never count
    // toward max_flags.
    for (String serviceName : servicesSection.getKeys(false)) {
      boolean serviceEnabled = config.getBoolean("antivpn.services." + serviceName + ".enabled", false);
      if (serviceEnabled) {
        String key = config.getString("antivpn.services."+serviceName+".key", "");
        String model = config.getString("antivpn.services."+serviceName+".model", "JSON");
        String serviceUrl = config.getString("antivpn.services."+serviceName+".url");

        if (serviceUrl != null && !serviceUrl.isEmpty()) {
          // Placeholders are replaced literally: %IP% becomes the address and %KEY% the configured
          // key, which is an empty string if unset.
          serviceUrl = serviceUrl.replace("%IP%", address).replace("%KEY%", key);
          ConfigurationSection serviceSection = config.getConfigurationSection("antivpn.services."+serviceName);

          CompletableFuture<Boolean> future = null;
          // Model matching is case-sensitive; any value other than exactly JSON takes the raw-body
          // path.
          if(model.equals("JSON")){
            future = connect(
              serviceUrl, address, key,
              serviceSection.getConfigurationSection("headers")
            ).thenApply(jsonResponse -> {
                // Runs on the executor thread once the response arrives, so verbose notifications
                // go out in completion order, not config order.
                boolean isVPN = checkVPNStatus(serviceName, jsonResponse, model, ip);

                if (isVPN) {
                  api.verboseNotify(files
                    .getLang("message.verbose.malicious", uuid)
                    .replace("{player}", player)
                    .replace("{service}", serviceName)
                    .replace("{IP}", address)
                  );

                } else {
                  api.verboseNotify(files
                    .getLang("message.verbose.no_malicious", uuid)
                    .replace("{player}", player)
                    .replace("{service}", serviceName)
                    .replace("{IP}", address)
                  );
                }

                return isVPN;
            });
          } else {
            future = connectAndGetHTML(
              serviceUrl, address, key,
              serviceSection.getConfigurationSection("headers")
            ).thenApply(responseHTML -> {

                JsonObject jsonResponse = parseHTMLResponse(responseHTML);

                boolean isVPN = checkVPNStatus(serviceName, jsonResponse, model, ip);

                if (isVPN) {
                  api.verboseNotify(files
                    .getLang("message.verbose.malicious", uuid)
                    .replace("{player}", player)
                    .replace("{service}", serviceName)
                    .replace("{IP}", address)
                  );

                } else {
                  api.verboseNotify(files
                    .getLang("message.verbose.no_malicious", uuid)
                    .replace("{player}", player)
                    .replace("{service}", serviceName)
                    .replace("{IP}", address)
                  );
                }

                return isVPN;
            });
          }
          futures.add(future);
        }
      }
    }

    // Blocks the calling thread until every service request has finished or timed out; exceptions
    // from failed futures are ignored here and handled per future below.
    CompletableFuture<Void> allOf = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
    try {
      allOf.get();
    } catch (Exception e) {}

    /* check if the VPN responses go over the max_flags */
    for (CompletableFuture<Boolean> future : futures) {
      // A future that completed exceptionally, for instance when checkVPNStatus throws on a null
      // response, lands in the catch and counts as not flagged.
      try {
        if (future.get()) {
          flaggedCount++;
          if (flaggedCount >= maxFlags) {
            return true;
          }
        }
      } catch (Exception e) {}
    }

    // Only reached without an early return; it is true here when max_flags is zero or negative,
    // e.g. max_flags 0 with no flags still yields true.
    if (flaggedCount >= maxFlags) {
      return true;
    }

    return false;
  }

  /**
   * Checks if the service response indicates VPN usage.
   *
   * @param serviceName The name of the service.
   * @param response The response from the service.
   * @param model The model is used to select the response model
   * @return If the response indicates VPN usage.
   */
  protected boolean checkVPNStatus(String serviceName, JsonObject response, String model, String ip) {
    // values.fields lists dotted paths into the response, and values.type holds either boolean or
    // the text to match.
    ConfigurationSection serviceConfig =config.getConfigurationSection("antivpn.services."+serviceName);
    List<String> fields = serviceConfig.getStringList("values.fields");

    if (model.equals("JSON")) {
      // With no fields, the whole serialized JSON is searched for values.type as a case-sensitive
      // substring.
      if (fields.isEmpty()) {
        String expectedValue = serviceConfig.getString("values.type");
        String content = response.toString();
        return content.contains(expectedValue);
      } else {
        // Fields are checked in order and the first match returns true, so any single matching
        // field flags the IP; missing or JSON-null fields are skipped.
        for (String field : fields) {
          JsonElement fieldValue = getNestedFieldValue(response, field, ip);
          if (fieldValue != null && !fieldValue.isJsonNull()) {
            String fieldType = serviceConfig.getString("values.type", "boolean");
            if ("boolean".equalsIgnoreCase(fieldType)) {
              if (fieldValue.getAsBoolean()) {
                return true;
              }
            } else {
              String expectedValue = serviceConfig.getString("values.type");
              // Non-boolean types compare the field's string form case-insensitively, e.g. type
              // proxy matches a value of Proxy.
              if (fieldValue.getAsString().equalsIgnoreCase(expectedValue)) {
                return true;
              }
            }
          }
        }
        return false;
      }
    } else if (model.equals("HTML")) {
      String expectedValue = serviceConfig.getString("values.type");
      // For HTML, a type other than boolean is a case-sensitive substring test on the body;
      // boolean parses the body itself as a boolean.
      if (!expectedValue.equalsIgnoreCase("boolean")) {
        String content = response.get("foxantivpn_check").getAsString();
        return content.contains(expectedValue);
      } else {
        if (response.get("foxantivpn_check").getAsBoolean()) {
          return true;
        }
      }
    }

    // Reached for an HTML boolean body that is false and for any model other than JSON or HTML
    // fetched through connectAndGetHTML.
    return false;
  }

  private JsonElement getNestedFieldValue(JsonObject jsonObject, String fieldName, String ip) {
    // Walks a dotted path one key at a time, e.g. security.vpn returns response.security.vpn,
    // returning null if a key is missing or an intermediate value is not an object.
    String[] fieldNames = fieldName.split("\\.");
    JsonObject currentObject = jsonObject;

    for (int i = 0; i < fieldNames.length; i++) {
      String name = fieldNames[i];

      if (!currentObject.has(name)) {
        return null;
      }

      JsonElement jsonElement = currentObject.get(name);

      if (i == fieldNames.length - 1) {
        return jsonElement;
      }

      if (jsonElement.isJsonObject()) {
        currentObject = jsonElement.getAsJsonObject();
      } else {
        return null;
      }
    }

    // Reached only when splitting yields no names, as for a field made only of dots.
    return null;
  }

  /**
   * Shuts down the executor service and attempts to stop all running tasks.
   */
  public void shutdown() {
    // Stops accepting new requests first, then waits up to 60 seconds for in-flight ones before
    // forcing them to stop.
    executorService.shutdown();
    try {
      if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
        executorService.shutdownNow();
      }
    } catch (Exception e) {
      // On interruption, forces the stop and restores the thread's interrupt flag so callers can
      // still see it.
      executorService.shutdownNow();
      Thread.currentThread().interrupt();
    }
  }
}

/*
 * Asks a configurable set of HTTP lookup services whether an IP address is a VPN, and compares the
 * number of services that say yes against a flag threshold. verifyVPN reads each enabled entry
 * under antivpn.services and fills its URL template. It then starts either connect, which parses
 * the body as JSON, or connectAndGetHTML, whose raw body parseHTMLResponse wraps, on the shared
 * fixed pool. Each result flows through checkService, which calls checkVPNStatus to interpret it
 * by the service's values settings, records the service name in the detected or undetected set,
 * and optionally sends a verbose message. Once every request finishes, the per-IP name lists are
 * stored in detectedServices and undetectedServices, which save can later write to the database.
 */
package prideria.foxgate.proxy.bungee;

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

public class FoxPlayer {

  /**
   * Shared instance that supplies the files manager, the database and verbose notifications used
   * throughout the class.
   */
  FoxGateAPI api = FoxGateAPI.INSTANCE;

  //Configuration files
  private FilesManager files = api.getFiles();

  //Executor of the connectors and event
  private ExecutorService executor = Executors.newFixedThreadPool(15);

  //Detected hash
  protected Map<String, List<String>> detectedServices = new HashMap<>();

  //Undetected hash
  protected Map<String, List<String>> undetectedServices = new HashMap<>();

  //Http client connection, on its own executor since the checks block pool threads in join
  private HttpClient client = HttpClient.newBuilder()
     .version(HttpClient.Version.HTTP_2)
     .followRedirects(HttpClient.Redirect.NORMAL)
     .executor(Executors.newCachedThreadPool())
     .build();

  //This method sends a GET request to the service and parses the body as JSON
  protected CompletableFuture<JsonObject> connect(String link,
                                                  String ip,
                                                  String key,
                                                  ConfigurationSection headersConfig) {

    // Runs on the 15-thread pool, so each check holds one pool thread while join waits for the
    // response, which the HttpClient completes on its own executor. The timeout defaults to
    // 1750 ms.
    return CompletableFuture.supplyAsync(() -> {
      // Any exception while building or sending the request, such as URI.create rejecting a
      // malformed URL, becomes a null result instead of a failed future.
      try {
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
        .uri(URI.create(link))
        .GET()
        .timeout(Duration.ofMillis(files.getConfig().getInt("antivpn.timeout", 1750)))
        .header("User-Agent", files.getConfig().getString("antivpn.userAgent",
                "Mozilla/5.0 (Windows NT 6.1; WOW64) " +
                "AppleWebKit/537.11 (KHTML, like Gecko) " +
                "Chrome/23.0.1271.95 Safari/537.11"));

        // Only the direct children of the service's headers section are read, because getKeys is
        // called with false, and each child becomes a header with its string value.
        if (headersConfig != null) {
          for (String headerKey : headersConfig.getKeys(false)) {
            String headerValue = headersConfig.getString(headerKey);
            requestBuilder.header(headerKey, headerValue);
          }
        }

        HttpRequest request = requestBuilder.build();

        CompletableFuture<HttpResponse<String>> futureResponse = client.sendAsync(request,
            HttpResponse.BodyHandlers.ofString());

        // A failed or timed-out request, or a body that does not parse as a JSON object, is turned
        // into null by exceptionally, so checkVPNStatus receives null for every kind of failure.
        return futureResponse
            .thenApply(response -> JsonParser.parseString(response.body()).getAsJsonObject())
            .exceptionally(ex -> null)
            .join();
      } catch (Exception e) {
        return null;
      }
    }, executor);
  }

  /**
   * Builds the same request as connect but completes with the raw body text, and is used for
   * services whose model is not JSON; failures likewise give null.
   */
  protected CompletableFuture<String> connectAndGetHTML(String link,
                                                      String ip,
                                                      String key,
                                                      ConfigurationSection headersConfig) {

    return CompletableFuture.supplyAsync(() -> {
      try {
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
        .uri(URI.create(link))
        .GET()
        .timeout(Duration.ofMillis(files.getConfig().getInt("antivpn.timeout", 1750)))
        .header("User-Agent", files.getConfig().getString("antivpn.userAgent",
                "Mozilla/5.0 (Windows NT 6.1; WOW64) " +
                "AppleWebKit/537.11 (KHTML, like Gecko) " +
                "Chrome/23.0.1271.95 Safari/537.11"));

        if (headersConfig != null) {
          for (String headerKey : headersConfig.getKeys(false)) {
            String headerValue = headersConfig.getString(headerKey);
            requestBuilder.header(headerKey, headerValue);
          }
        }

        HttpRequest request = requestBuilder.build();

        CompletableFuture<HttpResponse<String>> futureResponse = client.sendAsync(request,
            HttpResponse.BodyHandlers.ofString());

        return futureResponse
            .thenApply(HttpResponse::body)
            .exceptionally(ex -> null)
            .join();
      } catch (Exception e) {
        return null;
      }
    }, executor);
  }

  /**
   * Lets raw-body services share the JSON path of checkVPNStatus by storing the text under
   * foxantivpn_check, e.g. a body of true becomes {"foxantivpn_check":"true"}.
   */
  public JsonObject parseHTMLResponse(String htmlResponse) {
    JsonObject jsonObject = new JsonObject();
    jsonObject.addProperty("foxantivpn_check", htmlResponse);

    return jsonObject;
  }

  //This method update the database with values of the detectedServices and undetectedServices
  public void save(Map<String,List<String>> detectedServices,
                   Map<String,List<String>> undetectedServices) {

    // A database failure for one IP is swallowed and the loop continues with the next IP, so one
    // bad row does not stop the rest from being written.
    try {
      for (Map.Entry<String, List<String>> e : detectedServices.entrySet()) {
        String ip = e.getKey();
        List<String> detectedList = e.getValue();

        try {
          api.getDatabase().setLists(ip, "detected", detectedList);
        } catch (Exception ignored) {}
      }
    } catch (Exception ignored) {}

    try {
      for (Map.Entry<String, List<String>> e : undetectedServices.entrySet()) {
        String ip = e.getKey();
        List<String> undetectedList = e.getValue();

        try {
          api.getDatabase().setLists(ip, "undetected", undetectedList);
        } catch (Exception ignored) {}
      }
    } catch (Exception ignored) {}
  }

  //This method verify that the player isn't a VPN in multiple sources
  public boolean verifyVPN(String playerName,
                           String ip,
                           UUID uuid) {

    return verifyVPN(playerName, ip, uuid, false);
  }

  //This method verify that the player isn't a VPN in multiple sources
  public boolean verifyVPN(String playerName,
                           String ip,
                           UUID uuid,
                           boolean output) {

    // Threshold of positive services, e.g. with the default of 3, five enabled services of which
    // three report a VPN make the method return true.
    int maxFlags = files.getConfig().getInt("antivpn.max_flags", 3);
    int flagCount = 0;

    List<CompletableFuture<Boolean>> futures = new ArrayList<>();

    // Synchronized because the checkService callbacks for different services run concurrently on
    // pool threads and add to these sets.
    Set<String> detectedSet = Collections.synchronizedSet(new HashSet<>());
    Set<String> undetectedSet = Collections.synchronizedSet(new HashSet<>());

    ConfigurationSection servicesSection = files.getConfig().getConfigurationSection("antivpn.services");
  
    if (servicesSection != null) {
      for (String serviceName : servicesSection.getKeys(false)) {
        ConfigurationSection serviceSection = servicesSection.getConfigurationSection(serviceName);
        // Services are opt-in, because enabled defaults to false, so an entry without that flag is
        // never queried.
        if (serviceSection == null || !serviceSection.getBoolean("enabled", false)) {
          continue;
        }

        String key = serviceSection.getString("key", "");
        String model = serviceSection.getString("model", "JSON");
        String serviceUrl = serviceSection.getString("url", "")
                                          .replace("%IP%", ip)
                                          .replace("%KEY%", key);
        // A service with no url gets no future, so it neither counts as a flag nor appears in
        // either list.
        if (serviceUrl.isEmpty()) {
          continue;
        }

        ConfigurationSection headers = serviceSection.getConfigurationSection("headers");

        CompletableFuture<Boolean> future = null;

        // The comparison is case-sensitive, so any model other than exactly JSON takes the
        // raw-body path; checkVPNStatus only interprets JSON and HTML and returns false for any
        // other model.
        if (model.equals("JSON")) {
          future = connect(serviceUrl, ip, key, headers)
            .thenApply(jsonResponse -> {
              return checkService(jsonResponse,
              serviceName,
              model,
              ip,
              playerName,
              uuid,
              output,
              detectedSet,
              undetectedSet);
            });
        } else {
          future = connectAndGetHTML(serviceUrl, ip, key, headers)
            .thenApply(responseHTML -> {
              JsonObject jsonResponse = parseHTMLResponse(responseHTML);

              return checkService(jsonResponse,
              serviceName,
              model,
              ip,
              playerName,
              uuid,
              output,
              detectedSet,
              undetectedSet);
            });
        }

        futures.add(future);
      }
    }

    // With no services configured the array is empty, so allOf completes at once and no flags are
    // counted.
    CompletableFuture<Void> allOf = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));

    try {
      // Blocks the calling thread until every check has finished. If any check completed
      // exceptionally, get throws and neither list is recorded for this IP.
      allOf.get();

      detectedServices.put(ip, new ArrayList<>(detectedSet));
      undetectedServices.put(ip, new ArrayList<>(undetectedSet));
    } catch (Exception ignored) {}

    // Futures are read in configuration order and the method returns as soon as the count reaches
    // maxFlags; a future that completed exceptionally counts as not flagged.
    for (CompletableFuture<Boolean> future : futures) {
      try {
        if (future.get()) {
          flagCount++;

          if (flagCount >= maxFlags) {
            return true;
          }
        }
      } catch (Exception ignored) {}
    }

    // Reached only when the loop did not return, which gives true only when maxFlags is zero or
    // negative, e.g. maxFlags 0 with no positive services.
    if (flagCount >= maxFlags) {
      return true;
    }

    return false;
  }

  private boolean checkService(JsonObject jsonResponse,
                      String serviceName,
                      String model,
                      String ip,
                      String playerName,
                      UUID uuid,
                      boolean output,
                      Set<String> detectedSet,
                      Set<String> undetectedSet) {

    // The result is returned unchanged, so the value of each future in verifyVPN is exactly this
    // verdict.
    boolean isVpn = checkVPNStatus(serviceName, jsonResponse, model, ip);

    if (isVpn) {
      detectedSet.add(serviceName);

      if (output) {
        // The language entry is looked up for the player's UUID with a built-in default, then the
        // player, service and IP placeholders are filled in.
        api.verboseNotify(files.getLang("message.verbose.malicious", uuid,
            "{prefix} <red>[VERBOSE] <aqua>{player} <gray>is marked a VPN " +
            "in service: <green>{service} <dark_gray>({IP})")
            .replace("{player}", playerName)
            .replace("{service}", serviceName)
            .replace("{IP}", ip));
      }
    } else {
      undetectedSet.add(serviceName);

      if (output) {
        api.verboseNotify(files.getLang("message.verbose.no_malicious", uuid,
            "{prefix} <green>[VERBOSE] <aqua>{player} <gray>is not a VPN " +
            "in service: <green>{service} <dark_gray>({IP})")
            .replace("{player}", playerName)
            .replace("{service}", serviceName)
            .replace("{IP}", ip));
      }
    }

    return isVpn;
  }

  //This method verify if the JSON contains the value to define the player like VPN
  protected boolean checkVPNStatus(String serviceName,
                                   JsonObject response,
                                   String model,
                                   String ip) {

    ConfigurationSection serviceConfig = files.getConfig().getConfigurationSection("antivpn.services." + serviceName);
    List<String> fields = serviceConfig.getStringList("values.fields");

    if (model.equals("JSON")) {
      // With no fields, values.type is searched as a substring of the whole serialized response. A
      // null response from a failed request is searched as empty text, so it does not flag.
      if (fields.isEmpty()) {
        // With no fields, values.type is read as a single string, e.g. "proxy":true matches a
        // response containing that text.
        String expectedValue = serviceConfig.getString("values.type");
        String content = response == null ? "" : response.toString();

        return content.contains(expectedValue);
      }

      //Only the first configured field is evaluated
      for (String fieldName : fields) {
        // The field name may be a dotted path into nested objects, resolved by
        // getNestedFieldValue.
        JsonElement fieldElement = getNestedFieldValue(response, fieldName, ip);

        if (fieldElement != null) {
          // A missing values.type means the field is interpreted as a yes/no value.
          String fieldType = serviceConfig.getString("values.type", "boolean");

          // A number counts as VPN only when it equals 1, a string only when it is "yes" in any
          // case, and other primitives by their boolean value. JSON null, an object or an array
          // never does.
          if ("boolean".equalsIgnoreCase(fieldType)) {
            if (!fieldElement.isJsonPrimitive()) {
              return false;
            } else if (fieldElement.getAsJsonPrimitive().isNumber()) {
              // Only exactly 1 flags, so 0 and 2 are both treated as not a VPN.
              return fieldElement.getAsInt() == 1;
            } else if (fieldElement.getAsJsonPrimitive().isString()) {
              // A string other than yes or no falls through to the final return false.
              String stringValue = fieldElement.getAsString().toLowerCase();

              if ("yes".equals(stringValue)) {
                return true;
              } else if ("no".equals(stringValue)) {
                return false;
              }
            } else {
              if (fieldElement.getAsBoolean()) {
                return true;
              }
            }

            return false;
          }

          // Outside boolean mode, values.type is read as a list of accepted strings compared
          // case-insensitively, e.g. a list of vpn and proxy matches a field value VPN.
          List<String> expectedValues = serviceConfig.getStringList("values.type");

          // For an array field, a single element matching any accepted string is enough to flag.
          if (fieldElement.isJsonArray()) {
            for (JsonElement arrayElement : fieldElement.getAsJsonArray()) {
              if (expectedValues.stream().anyMatch(expectedValueItem ->
                expectedValueItem.equalsIgnoreCase(arrayElement.getAsString()))) {
                return true;
              }
            }

            return false;
          }

          // Numbers and booleans never match in list mode; only string values are compared.
          if (fieldElement.isJsonPrimitive() && fieldElement.getAsJsonPrimitive().isString()) {
            String fieldValue = fieldElement.getAsString();

            if (expectedValues.stream().anyMatch(expectedValueItem ->
              expectedValueItem.equalsIgnoreCase(fieldValue))) {
              return true;
            }
          }

          return false;
        }

        // A path that does not resolve gives not-VPN at once, without consulting any later field.
        return false;
      }

      return false;
    } else if (model.equals("HTML")) {
      // For HTML, values.type of boolean means the whole body is read as a boolean; any other
      // value is searched as a substring of the body, e.g. type VPN matches a body containing "VPN
      // detected".
      String expectedValue = serviceConfig.getString("values.type");

      if (!expectedValue.equalsIgnoreCase("boolean")) {
        String content = response.get("foxantivpn_check").getAsString();

        return content.contains(expectedValue);
      } else if (response.get("foxantivpn_check").getAsBoolean()) {
        return true;
      } else {
        return false;
      }
    }

    return false;
  }

  /**
   * Walks a dotted path one key at a time, e.g. security.vpn on {"security":{"vpn":true}} returns
   * the true element. A missing key, or a non-object before the last segment, returns null.
   */
  private JsonElement getNestedFieldValue(JsonObject jsonObject, String fieldName, String ip) {
    if (jsonObject == null) {
      return null;
    }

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

    return null;
  }

  /**
   * Stops accepting new checks, then gives the running ones up to 60 seconds before forcing them
   * to stop; if the wait is interrupted it forces the stop and restores the thread's interrupt
   * flag.
   */
  public void shutdown() {
    executor.shutdown();

    try {
      if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
        executor.shutdownNow();
      }
    } catch (Exception e) {
      executor.shutdownNow();
      Thread.currentThread().interrupt();
    }
  }

  /**
   * With format name the code is turned into the country's display name in the JVM default locale,
   * e.g. DE becomes Germany under an English locale; any other format returns the code unchanged.
   */
  private String formatCountry(String countryCode, String format) {
    if ("name".equalsIgnoreCase(format)) {
      Locale locale = new Locale("", countryCode);
      return locale.getDisplayCountry();
    }

    return countryCode;
  }
}

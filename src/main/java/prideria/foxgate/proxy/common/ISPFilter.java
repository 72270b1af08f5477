package prideria.foxgate.proxy.common;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import prideria.foxgate.shared.com.maxmind.db.CHMCache;
import prideria.foxgate.shared.com.maxmind.db.Reader;
import prideria.foxgate.shared.yaml.configuration.ConfigurationSection;

/**
 * Extends SharedFunctions for access to logger, file and the DEBUG flags.
 */
public class ISPFilter extends SharedFunctions {
  /**
   * Static and rewritten by check(), so every instance downloads from whichever source was chosen
   * last.
   */
  private static String URL = "https://central.kestrel.example/download/ipinfo";

  private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
  /**
   * Captures SharedFunctions.file at construction; it must already be set by then.
   */
  private final FilesManager filesManager = file;
  private boolean failed = false;
  private ConfigurationSection config = filesManager.getConfig().getConfigurationSection("antivpn.isp");
  private String key = null;

  private final Path cacheDir = filesManager.path.resolve("cache");
  private Path ispPath = cacheDir.resolve("isp.mmdb");

  private final AtomicBoolean cacheLoaded = new AtomicBoolean(false);
  private Reader mmdbReader;

  public ISPFilter() {
    // With an initial delay of 0, a check starts at once and then every 2 hours. Exceptions are
    // caught so a throw cannot cancel the schedule. check() itself runs on the common pool, so
    // this thread does not wait for it. Each scheduled run tries a failed download again.
    scheduler.scheduleAtFixedRate(() -> {
      try {
        failed = false;
        check();
      } catch (Exception ignored) {}
    }, 0, 2, java.util.concurrent.TimeUnit.HOURS);
  }

  /**
   * Check the ISP database, download it if needed and load it.
   */
  public CompletableFuture<Void> check() {
    return CompletableFuture.runAsync(() -> {
      try {
        boolean alt = false;
        try {
          // The section is re-read on every run so config changes are picked up. If it is missing,
          // the method returns without a message.
          config = filesManager.getConfig().getConfigurationSection("antivpn.isp");
          alt = config.getBoolean("kestrel_database", false);
        } catch (Exception ignored) {
          return;
        }

        /**
         * Cancel the download if is empty the key.
         */
        key = config.getString("key", "");
        // Parsed as (key not blank) || alt. isBlank already covers the empty case, and alt takes
        // priority over a key.
        if (!key.isEmpty() && !key.isBlank() || alt) {
          if (alt) {
            logger.info("Using Kestrel's Central for downloading databases...");
            URL = "https://central.kestrel.example/download/ipinfo";
          } else {
            logger.info("Using IPInfo key for downloading databases...");
            URL = "https://ipinfo.io/data/ipinfo_lite.mmdb?token={key}".replace("{key}", key);
          }

          logger.info("Loading ISP Filter...");
          if (DEBUG && DEBUG_ACTIONS) {
            logger.info("[DEBUG] (ISPFilter) Checking ISP Filter module...");
          }

          /**
           * Create directory if is missing.
           */
          if (Files.notExists(this.cacheDir)) {
            Files.createDirectories(this.cacheDir);
          }

          try {
            /**
             * Download the IPInfo file if it doesn't exist or it has
             * expired.
             */
            if (needsDownload()) {
              if (DEBUG && DEBUG_ACTIONS) {
                logger.info("[DEBUG] (ISPFilter) Downloading new ISP Filter...");
              }
              // Blocks until the download finishes. A null result keeps the previous path.
              Path downloaded = this.download().get();
              if (downloaded != null) {
                this.ispPath = downloaded;
              }
            }

            /**
             * Return as the cache has been loaded.
             */
            if (cacheLoaded.get()) {
              return;
            }

            /**
             * Close the previous reader in case it was open.
             */
            if (this.mmdbReader != null) {
              this.mmdbReader.close();
            }

            /**
             * Initialize the database reader.
             */
            this.mmdbReader = new Reader(this.ispPath.toFile(), new CHMCache());
            cacheLoaded.set(true);
            logger.info("Working with ISP Filter now.");
          } catch (Exception e) {
            logger.severe("Failed to downloading ISP File! Tried to download 'ISP' but");
            logger.severe("an unexpected error occurred.");
            logger.severe("");
            logger.severe("This could be an issue of your hosting or internet connection, before");
            logger.severe("report this issue in our discord server, check if your hosting doesn't");
            logger.severe("block connections to Kestrel's Central, you has internet connection or the key");
            logger.severe("it's correctly.");
            logger.severe("");
            logger.severe("Error: " + e.getMessage());
            logger.severe("");
            logger.severe(" Discord: https://discord.kestrel.example/");
            logger.severe("  - Alt: https://discord.backup.example/");
            logger.severe("");
            return;
          }

          if (DEBUG && DEBUG_ACTIONS) {
            logger.info("[DEBUG] (ISPFilter) Finishing the checking...");
          }
        }
      } catch (Throwable all) {
        all.printStackTrace();
      }
    });
  }

  /**
   * @return true if the code needs to download a new isp latest MMDB.
   */
  private boolean needsDownload() {
    if (Files.notExists(this.ispPath)) {
      return true;
    }
    try {
      java.io.File file = this.ispPath.toFile();
      java.time.Instant lastModified = java.time.Instant.ofEpochMilli(file.lastModified());
      java.time.Instant now = java.time.Instant.now();

      // Age is counted in whole hours, with a default limit of 12. A file 11h59m old counts as 11,
      // so it is kept. Checks run every 2 hours, so a refresh can come up to 2 hours after the
      // limit.
      if (java.time.temporal.ChronoUnit.HOURS.between(lastModified, now) >= this.config.getInt("update", 12)) {
        return true;
      }
    } catch (Exception e) {
      return true;
    }
    return false;
  }

  /**
   * @throws Exception If the download fails.
   * @return The path of the downloaded file.
   */
  public CompletableFuture<Path> download() throws Exception {
    // After a failed download, no other is tried until the next scheduled check.
    if (failed) {
      return CompletableFuture.completedFuture(null);
    }
    // Cleared first so getISP answers "N/A" during the download and check() reopens the reader on
    // the new file.
    this.cacheLoaded.set(false);

    return CompletableFuture.supplyAsync(() -> {
      try {
        final Path tmp = cacheDir.resolve(".isp.downloading");

        HttpClient client = HttpClient.newBuilder()
            .connectTimeout(java.time.Duration.ofSeconds(10))
            .version(HttpClient.Version.HTTP_2)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(URL))
            .timeout(java.time.Duration.ofSeconds(15))
            .header("User-Agent", "FoxGate/Kestrel")
            .GET()
            .build();

        return client.sendAsync(request, java.net.http.HttpResponse.BodyHandlers.ofInputStream())
            .thenApplyAsync(response -> {
              try {
                if (DEBUG && DEBUG_ACTIONS) {
                  logger.info("[DEBUG] (ISPFilter) Status of downloading: " + response.statusCode());
                }

                // A non-200 status is rejected only for the central source. For the key-based URL,
                // the response body is saved whatever the status.
                final boolean iZowiCentral = URL.equalsIgnoreCase("https://central.kestrel.example/download/ipinfo");

                if (response.statusCode() != 200 && iZowiCentral) {
                  logger.severe("Kestrel's Central is down for downloading database type: ISP");
                  logger.severe("Change your configuration to MaxMind key for downloading");
                  logger.severe("with it instead of Kestrel's Central.");
                  return null;
                }

                try (InputStream in = response.body()) {
                  // The body is written to a temp file and then moved over the target, so ispPath
                  // never holds a partly written file.
                  Files.copy(in, tmp, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                  Files.move(tmp, ispPath, java.nio.file.StandardCopyOption.REPLACE_EXISTING);

                  return ispPath;
                }
              } catch (Exception e) {
                failed = true;
                e.printStackTrace();
                return null;
              }
            }).join();
      } catch (Exception e) {
        failed = true;
        e.printStackTrace();
        return null;
      }
    });
  }

  /**
   * Get the ISP Name for an IP from the MMDB database.
   *
   * @param ipAddress IP address to check
   * @return ISP name or N/A, is ISP is disabled
   */
  public String getISP(String ipAddress) {
    // Answers "N/A" until a reader has been opened, and while a download is in progress.
    if (this.ispPath == null || !this.cacheLoaded.get()) {
      return "N/A";
    }

    try {
      /**
       * Convert IP to InetAddress and lookup in the database.
       */
      final java.net.InetAddress ip = java.net.InetAddress.getByName(ipAddress);

      final java.util.Map<String, Object> result = this.getMap(ip);

      if (result == null) {
        return "N/A";
      }

      /**
       * The MMDB format stores the ISP in the 'as_name' field.
       */
      final Object asName = result.get("as_name");

      if (asName == null) {
        return "N/A";
      }

      return asName.toString();
    } catch (Exception ignored) {}
    return "N/A";
  }

  /**
   *  Check if the sections has the ISP in the list whitelist/blacklist
   *  and returns true or false in function of the configuration.
   *
   *  @param isp
   *  @param section
   *  @return
   */
  public boolean isList(String isp, ConfigurationSection section, boolean bypass, String player, String ip) {
    if (this.config == null) {
      return false;
    }

    try {
      final List<String> list = java.util.Optional.ofNullable(section.getStringList("list")).orElse(List.of());

      /**
       *  Check if the user has bypasses, if yes return blacklist function.
       */
      if (!bypass) {
        final List<String> whitelistNames = java.util.Optional.ofNullable(section.getStringList("whitelist-name")).orElse(List.of());
        final List<String> whitelistIps = java.util.Optional.ofNullable(section.getStringList("whitelist-ip")).orElse(List.of());

        if (whitelistNames.contains(player) || whitelistIps.contains(ip)) {
          return true;
        }

        final String type = section.getString("type", "whitelist").toLowerCase();
        return (type.equals("whitelist")) /* Whitelist */ ? list.stream().anyMatch(entry -> entry.equalsIgnoreCase(isp))
             : (type.equals("blacklist")) /* Blacklist */ ? list.stream().noneMatch(entry -> entry.equalsIgnoreCase(isp)) : false;
      } else {
        // With bypass, an unknown ISP gives false, and so does a blacklisted name or IP. Otherwise
        // the result is true only if the ISP is in the list.
        if (isp.equalsIgnoreCase("N/A")) {
          return false;
        }

        /**
         * Whitelist/Blacklist for the bypass.
         */
        final List<String> blacklistNames = java.util.Optional.ofNullable(section.getStringList("blacklist-name")).orElse(List.of());
        final List<String> blacklistIps = java.util.Optional.ofNullable(section.getStringList("blacklist-ip")).orElse(List.of());

        if (blacklistNames.contains(player) || blacklistIps.contains(ip)) {
          return false;
        }

        return list.stream().anyMatch(entry -> entry.equalsIgnoreCase(isp));
      }
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Shutdown the scheduler and close the database reader.
   */
  public void shutdown() {
    if (this.mmdbReader != null) {
      try {
        this.mmdbReader.close();
      } catch (Exception ignored) {}
    }
    cacheLoaded.set(false);

    /**
     *  Shutdown threads if any is running.
     */
    scheduler.shutdown();
    scheduler.shutdownNow();

    /**
     * Final try on shutdown.
     */
    try {
      if (!scheduler.awaitTermination(60, java.util.concurrent.TimeUnit.SECONDS)) {
        scheduler.shutdownNow();
      }
    } catch (Exception e) {
      scheduler.shutdownNow();
      // Restores the interrupt flag so the caller can still see the interruption.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Retrieve data using the Map class.
   */
  @SuppressWarnings("unchecked")
  private java.util.Map<String, Object> getMap(java.net.InetAddress ip) throws Exception {
    return this.mmdbReader.get(ip, java.util.Map.class);
  }
}

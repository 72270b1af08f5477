/*
 * Holds static state shared across the proxy code: the logger, version strings, manager instances,
 * data path and debug flags, all assigned from outside. header prints a startup banner through
 * logCentered, so logger must be set before it is called. checkForUpdates reads its switch from
 * the config that the file manager provides, so file must be assigned first. It then fetches a
 * version string in the background and logs whether that string matches ver.
 */
package prideria.foxgate.proxy.common;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

public class SharedFunctions {
    public static Logger logger;
    /**
     * Both version strings stay "N/A" until assigned; header prints them and the update check
     * compares against ver as it is at call time.
     */
    public static String ver = "N/A";
    public static String platformVersion = "N/A";
    public static FilesManager file = null;
    public static DatabaseManager database = null;
    public static CacheManager cache = null;
    public static WhitelistManager whitelist = null;
    public static Path path = null;
    public static Object classloader = null;
    // Debug messages
    public static boolean DEBUG = false;
    public static boolean DEBUG_EVENTS = false;
    public static boolean DEBUG_SERVICES = false;
    public static boolean DEBUG_ACTIONS = false;
    /**
     * Show the plugin Header
     */
    public static void header() {
        logCentered("");
        logCentered("______           _____         _        ");
        logCentered("|  ___|         |  __ \\       | |       ");
        logCentered("| |_  ___ __  __| |  \\/  __ _ | |_  ___ ");
        logCentered("|  _|/ _ \\\\ \\/ /| | __  / _` || __|/ _ \\");
        logCentered("| | | (_) |>  < | |_\\ \\| (_| || |_|  __/");
        logCentered("\\_|  \\___//_/\\_\\ \\____/ \\__,_| \\__|\\___|");
        logCentered("");
        logCentered("Platform: " + PlatformType.getPlatform() + " - Version: " + ver);
        logCentered("(" + platformVersion + ")");
        logCentered("");
        logCentered("(Running in Premium Edition)");
        logCentered("Give your review and use our discord support server for any help!");
        logCentered("\u2665 ~ SampleMaker42 (Sam) love's you");
        logCentered("");
    }

    /**
     * Auxiliar method to log centered messages in the header
     * @param message The message that is centered
     */
    private static void logCentered(String message) {
        // Padding is half of what a 53-character line leaves over, rounded down: a 40-character
        // message gets (53-40)/2 = 6 spaces. A message of 52 or more characters gives a padding of
        // zero or less, so the loop appends nothing and the message prints unindented.
        int lineWidth = 53;
        int messageWidth = message.length();

        // Calculate spaces
        int padding = (lineWidth - messageWidth) / 2;

        StringBuilder paddedMessage = new StringBuilder();
        for (int i = 0; i < padding; i++) {
            paddedMessage.append(" ");
        }
        paddedMessage.append(message);

        logger.info(paddedMessage.toString());
    }

    /**
     * Check for updates
     */
    public static void checkForUpdates() {
        // A missing configuration.update key counts as true, so the check runs unless the option
        // is explicitly false.
        if (!file.getConfig().getBoolean("configuration.update", true)) {
            return;
        }

        String updateUrl = "https://updates.example/foxgate/premium_version";
        // Redirects are not followed, so a redirecting server's 3xx status reaches the callback
        // and is logged as a failed check.
        HttpClient client = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_2)
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(updateUrl))
            .timeout(Duration.ofSeconds(3)) // Set the timeout to 3 seconds
            .GET()
            .build();

        // sendAsync returns at once, so the method does not block on the network; the callbacks
        // below run later, after the response or failure arrives.
        CompletableFuture<HttpResponse<String>> future = client.sendAsync(request, HttpResponse.BodyHandlers.ofString());

        future.thenAccept(response -> {
                if (response.statusCode() == 200) {
                    String latestVersion = response.body().trim();
                    String currentVersion = ver;

                    // The trimmed body and ver are compared as plain strings, so any difference,
                    // including a remote string that names an older release, produces the
                    // new-version warning.
                    if (!latestVersion.equals(currentVersion)) {
                        logger.warning("[UPDATER] A new version of this plugin has been found.");
                        logger.warning("[UPDATER] Your version is: " + currentVersion);
                        logger.warning("[UPDATER] Latest version is: " + latestVersion);
                        logger.warning("[UPDATER] Download it at https://downloads.example/foxgate/");
                    } else {
                        logger.info("[UPDATER] You are using the latest version.");
                    }
                } else {
                    logger.warning(
                        "[UPDATER] Failed to check for updates! HTTP status code: "
                        + response.statusCode()
                    );
                }
            })
            .exceptionally(ex -> {
                logger.warning("[UPDATER] An error occurred while checking for updates.");
                return null;
            });
    }
}

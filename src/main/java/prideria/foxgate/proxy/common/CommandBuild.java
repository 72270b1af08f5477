/*
 * Handles the subcommands of the plugin's admin command: reload, debug, verbose, clearcache, add,
 * remove, db, status, check and whitelist, plus a clickable help menu. commandBuilder looks at the
 * first argument, runs one branch on the common async pool and returns early; an unknown word
 * falls through to the help menu. Branches that take a target first turn a player name into an
 * address with api.getAddress, then check it with ipValid before touching the database, whitelist
 * or ISP services from the shared FoxGateAPI instance. Each reply is a language entry looked up by
 * key with inline fallback text and placeholder replacement. Whitelist additions read a trailing
 * time word through parseExpiry, and formatTimeLeft turns that expiry back into readable text.
 */
package prideria.foxgate.proxy.common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import prideria.foxgate.shared.net.kyori.adventure.text.Component;
import prideria.foxgate.shared.net.kyori.adventure.text.event.ClickEvent;
import prideria.foxgate.shared.net.kyori.adventure.text.event.HoverEvent;

/**
 * loadCache and verifyVPN are called below without a receiver and are not declared here, so they
 * are inherited from FoxPlayer.
 */
public class CommandBuild extends FoxPlayer {
    /**
     * Read once when the object is built, so FoxGateAPI.INSTANCE must already be set by then;
     * otherwise the field initializer below that calls api.getFiles() throws.
     */
    private final FoxGateAPI api = FoxGateAPI.INSTANCE;
    // Plugin version
    private final String version = SharedFunctions.ver;
    // Files
    private final FilesManager file = api.getFiles();

    /**
     * Each branch ends in a return, so only one action runs per call. The future completes when
     * that branch finishes. An exception not caught inside a branch, such as an array index error,
     * completes the future exceptionally. args must not be null.
     */
    public CompletableFuture<Void> commandBuilder(Object player, String[] args) {
        return CompletableFuture.runAsync(() -> {
            // "help" is matched case-insensitively, so "HELP" also shows the menu.
            if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
                fullHelp(player);
                return;
            }

            if (args[0].equalsIgnoreCase("reload")) {
                // Both YAML files are reloaded before the cache and ISP steps, so those steps see
                // the new settings.
                file.reload("config.yml");
                file.reload("whitelist.yml");
                // Reload keeps going if the services, the debug reload or the ISP check fail. The
                // config files are already reloaded by this point.
                try {loadCache();} catch (Exception ignored) {}
                try {file.reloadDebug();} catch (Exception ignored) {}
                try {api.getISP().check();} catch (Exception ignored) {}
                // Sent even if one of the three guarded steps above failed.
                api.sendMessage(player, file.getComponent("message.reload.message", player, "{prefix} <green>The configuration file has been reloaded."));
                return;
            }

            // API debug
            if (args[0].equalsIgnoreCase("debug")) {
                // DEBUG is a static flag, so toggling it here changes debug output for every
                // caller, not just this sender.
                if (!SharedFunctions.DEBUG) {
                    SharedFunctions.DEBUG = true;
                    api.sendMessage(player, file.getComponent("message.debug.enable", player, "{prefix} <green>You enabled the debug mode. Check the console."));
                } else {
                    SharedFunctions.DEBUG = false;
                    api.sendMessage(player, file.getComponent("message.debug.disable", player, "{prefix} <red>You disabled the debug mode."));
                }
                return;
            }

            // API verbose
            if (args[0].equalsIgnoreCase("verbose")) {
                // The message is chosen from the state before the toggle. If verbose is currently
                // off, the sender sees "enabled" and the toggle below then turns it on.
                if (!api.getVerbose(player)) {
                    api.sendMessage(player, file.getComponent("message.verbose.enable", player, "{prefix} <green>You enabled the verbose mode."));
                } else {
                    api.sendMessage(player, file.getComponent("message.verbose.disable", player, "{prefix} <red>You disabled the verbose mode."));
                }
                api.toggleVerbose(player);
                return;
            }

            // API cache clear
            if (args[0].equalsIgnoreCase("clearcache")) {
                api.sendMessage(player, file.getComponent("message.clearcache.purging", player, "{prefix} <white>We are <yellow>purging</yellow> the cache file..."));

                SharedFunctions.logger.info("Purging the information of the cache file...");
                try {
                    // join() blocks this async task until the purge finishes. A failed purge
                    // surfaces as an exception here and leads to the problem message, not the
                    // success message.
                    api.getCache().purge().join();
                    SharedFunctions.logger.info("Purged all datas from the cache file!");

                    api.sendMessage(player, file.getComponent("message.clearcache.purging_correctly", player, "{prefix} <green>The cache file has been purged/reseted."));
                } catch (Exception ignored) {
                    api.sendMessage(player, file.getComponent("message.clearcache.purging_problem", player, "{prefix} <red>Error while trying to purge the cache file. Check the console."));
                    ignored.printStackTrace();
                }
                return;
            }

            // API add ip/username to the database
            if (args[0].equalsIgnoreCase("add")) {
                // With no target, the invalid-target message is sent with "N/A" in place of {IP}.
                if (args.length < 2) {
                    String text = file.getLang("message.add-remove.invalidip", player, "{prefix} {IP}<red> is not a valid IP/Username!").replace("{IP}", "N/A");
                    api.sendMessage(player, ColorAPI.component(text));
                    return;
                }

                // Get the IP/username and the status
                String ip = args[1];
                // A null result means the argument is not resolved as a name, so the typed text is
                // kept and checked as an address below.
                String address = api.getAddress(ip);
                if (address != null) ip = address;
                
                // Check if the IP is a IP
                if (!ipValid(ip)) {
                    String text = file.getLang("message.add-remove.invalidip", player, "{prefix} {IP}<red> is not a valid IP/Username!").replace("{IP}", "N/A");
                    api.sendMessage(player, ColorAPI.component(text));
                    return;
                }

                // Check if the status is in allow or deny, and check --force parameters
                String status = "deny"; boolean force = false;
                // An unknown status falls back to "deny".
                if (args.length >= 3) {
                    status = args[2].toLowerCase();
                    if (!status.equals("allow") && !status.equals("deny")) {
                        status = "deny";
                    }
                    try {
                        // The check is exact and case-sensitive. Without a fourth argument the
                        // lookup throws and --force stays off.
                        if (args[3].equals("--force")) {
                            force = true;
                        }
                    } catch (Exception ignored){}
                }

                // Check if the IP is in the database
                if (!force) {
                    // Without --force, an address that already has an entry is refused. A database
                    // error only reaches the console, and the sender gets no reply.
                    try {
                        if (api.getDatabase().isCached(ip)) {
                            String text = file.getLang("message.add-remove.already", player, "{prefix} {IP}<red> is already added/removed from the database!").replace("{IP}", ip);
                            api.sendMessage(player, ColorAPI.component(text));
                            return;
                        }
                    } catch (Exception ignored) {
                        SharedFunctions.logger.severe("Database returned a problem! Check the error or contact support.");
                        SharedFunctions.logger.severe("Error: " + ignored.getMessage());
                        ignored.printStackTrace();
                        return;
                    }
                } else {
                    // With --force, any existing entry is deleted first so the write below starts
                    // from an empty slot.
                    try {
                        if (api.getDatabase().isCached(ip)) {
                            // Awaited, so the delete cannot land after the new entry.
                            api.getDatabase().removeDatabase(ip).join();
                        }
                    } catch (Exception ignored) {
                        SharedFunctions.logger.severe("Database returned a problem! Check the error or contact support.");
                        SharedFunctions.logger.severe("Error: " + ignored.getMessage());
                        ignored.printStackTrace();
                        return;
                    }
                }
                
                // The success message is sent once the write is done. If addDatabase fails, only
                // the console shows the error.
                try {
                    // join() makes the success message below depend on the write having finished
                    // without error.
                    api.getDatabase().addDatabase(ip, status).join();
                } catch (Exception ignored) {
                    SharedFunctions.logger.severe("Database returned a problem! Check the error or contact support.");
                    SharedFunctions.logger.severe("Error: " + ignored.getMessage());
                    ignored.printStackTrace();
                    return;
                }

                String text = file.getLang("message.add-remove.add", player, "{prefix} {IP}<green> has been added to the dabatase!").replace("{IP}", ip);
                api.sendMessage(player, ColorAPI.component(text));

                return;
            }

            // Mirrors the add branch for target resolution and validation, but refuses targets
            // that have no entry.
            if (args[0].equalsIgnoreCase("remove")) {
                if (args.length < 2) {
                    String text = file.getLang("message.add-remove.invalidip", player, "{prefix} {IP}<red> is not a valid IP/Username!").replace("{IP}", "N/A");
                    api.sendMessage(player, ColorAPI.component(text));
                    return;
                }

                // Get the IP/username
                String ip = args[1];
                String address = api.getAddress(ip);
                if (address != null) ip = address;

                // Check if the IP is a IP
                if (!ipValid(ip)) {
                    String text = file.getLang("message.add-remove.invalidip", player, "{prefix} {IP}<red> is not a valid IP/Username!").replace("{IP}", ip);
                    api.sendMessage(player, ColorAPI.component(text));
                    return;
                }

                // Check if the IP is in the database
                try {
                    // The same "already added/removed" language entry is reused for a target with
                    // no entry.
                    if (!api.getDatabase().isCached(ip)) {
                        String text = file.getLang("message.add-remove.already", player, "{prefix} {IP}<red> is already added/removed from the database!").replace("{IP}", ip);
                        api.sendMessage(player, ColorAPI.component(text));
                        return;
                    }
                } catch (Exception e) {
                    SharedFunctions.logger.severe("Database returned a problem! Check the error or contact support.");
                    SharedFunctions.logger.severe("Error: " + e.getMessage());
                    e.printStackTrace();
                    return;
                }
                
                // The success text is built from the resolved address, not the typed name.
                String text = file.getLang("message.add-remove.remove", player, "{prefix} {IP}<green> has been removed from the database!").replace("{IP}", ip);
                api.sendMessage(player, ColorAPI.component(text));

                try {
                    // Errors thrown by this call are logged only; the sender has already received
                    // the removal message.
                    api.getDatabase().removeDatabase(ip);
                } catch (Exception e) {
                    SharedFunctions.logger.severe("Database returned a problem! Check the error or contact support.");
                    SharedFunctions.logger.severe("Error: " + e.getMessage());
                    e.printStackTrace();
                }

                return;
            }

            // API db
            if (args[0].equalsIgnoreCase("db")) {
                // db needs a second word. Without one, the usage text is shown.
                if (args.length < 2) {
                    api.sendMessage(player, file.getComponent("message.db.invalid_usage", player, "{prefix} Use the command <aqua>/foxgate db <purge/reconnect><reset>."));
                    return;
                }

                // reconnect first closes the old connection, then opens a new one.
                if (args[1].equalsIgnoreCase("reconnect")) {
                    api.sendMessage(player, file.getComponent("message.db.reconnecting", player, "{prefix} <yellow>Trying to reconnecting the database..."));

                    SharedFunctions.logger.info("Disconnecting from the database now...");
                    // Close failures are ignored so a reconnect still goes ahead when no
                    // connection was open.
                    try {api.getDatabase().closeConnection();} catch (Exception ignored) {}
                    
                    SharedFunctions.logger.info("Trying to connect to the database...");
                    try {
                        // Success is judged only by getConnection returning without throwing.
                        api.getDatabase().getConnection();
                        SharedFunctions.logger.info("Connected to the database, working with it now.");

                        api.sendMessage(player, file.getComponent("message.db.reconnect_correctly", player, "{prefix} <green>The database was reconnected."));
                    } catch (Exception ignored) {
                        api.sendMessage(player, file.getComponent("message.db.reconnect_problem", player, "{prefix} <red>Error while trying to reconnect the database. Check the console."));
                        SharedFunctions.logger.severe("Database cannot be connected! Check the error or contact to support.");
                        SharedFunctions.logger.severe("Error: " + ignored.getMessage());
                        ignored.printStackTrace();
                    }
                    return;
                }
                
                // Any second word other than reconnect or purge ends in the usage text in the else
                // branch below.
                if (args[1].equalsIgnoreCase("purge")) {
                    api.sendMessage(player, file.getComponent("message.db.purging", player, "{prefix} <yellow>Trying to purging the database..."));

                    SharedFunctions.logger.info("Purging the information of database...");
                    try {
                        // Success is reported once purge() returns without throwing.
                        api.getDatabase().purge();
                        SharedFunctions.logger.info("Purged all datas from the database!");

                        api.sendMessage(player, file.getComponent("message.db.purging_correctly", player, "{prefix} <green>The database has been purged/reseted."));
                    } catch (Exception ignored) {
                        api.sendMessage(player, file.getComponent("message.db.purging_problem", player, "{prefix} <red>Error while trying to purge the database. Check the console."));
                        SharedFunctions.logger.severe("Database returned a problem! Check the error or contact support.");
                        SharedFunctions.logger.severe("Error: " + ignored.getMessage());
                        ignored.printStackTrace();
                    }

                    return;
                } else {
                    // Unknown db subcommands, such as "db reset", end here.
                    api.sendMessage(player, file.getComponent("message.db.invalid_usage", player, "{prefix} Use the command <aqua>/foxgate db <purge/reconnect><reset>."));
                    return;
                }
            }

            // API status address from the database
            if (args[0].equalsIgnoreCase("status")) {
                // status needs a target. Without one, "N/A" fills the {IP} placeholder.
                if (args.length < 2) {
                    String text = file.getLang("message.status.invalidip", player, "{prefix} {IP}<red> is not a valid IP!").replace("{IP}", "N/A");
                    api.sendMessage(player, ColorAPI.component(text));
                    return;
                }

                // Get the IP/username
                String ip = args[1];
                // A player name becomes that player's address, so "status Steve" reports on
                // Steve's connection address.
                String address = api.getAddress(ip);
                if (address != null) ip = address;
                
                // Check if the IP is a IP
                if (!ipValid(ip)) {
                    String text = file.getLang("message.status.invalidip", player, "{prefix} {IP}<red> is not a valid IP!").replace("{IP}", ip);
                    api.sendMessage(player, ColorAPI.component(text));
                    return;
                }

                // Read the saved information from the database
                try {
                    // Each list holds the names of the services that flagged, or did not flag,
                    // this address.
                    List<String> detected = api.getDatabase().getLists(ip, "detected");
                    List<String> undetected = api.getDatabase().getLists(ip, "undetected");
                    
                    // Empty lists show this "none" text instead of a blank.
                    String none = file.getLang("message.status.none", player, "<red>None.");
                    String detectedColor = file.getLang("message.status.detected", player, "<red>");
                    String undetectedColor = file.getLang("message.status.undetected", player, "<green>");

                    // These plain joins feed the {DETECTED} and {UNDETECTED} placeholders, which a
                    // custom language template may use.
                    String detectedText = detected.isEmpty() ? none : String.join(", ", detected);
                    String undetectedText = undetected.isEmpty() ? none : String.join(", ", undetected);

                    // Sort alphabetically
                    Collections.sort(detected);
                    Collections.sort(undetected);

                    // Count
                    int detectedCount = detected.size(), undetectedCount = undetected.size();
                    // The threshold only fills {MAX} in the message. With 2 detecting services and
                    // the default of 3, the status line shows "(2/3)".
                    int max = file.getConfig().getInt("antivpn.max_flags", 3);

                    // Coloring
                    List<String> coloured = new ArrayList<>();
                    // Undetected services come first, then detected ones, each prefixed with its
                    // colour tag. Joining with "<reset>, " stops one colour from spreading into
                    // the next name. For example undetected [a] and detected [b] give
                    // "<green>a<reset>, <red>b".
                    coloured.addAll(undetected.stream().map(service -> undetectedColor + service).collect(Collectors.toList()));
                    coloured.addAll(detected.stream().map(service -> detectedColor + service).collect(Collectors.toList()));
                    String list = coloured.isEmpty() ? none : String.join("<reset>, ", coloured);

                    // This stays the status unless the address has a stored entry.
                    String status = file.getLang("message.status.no_cached", player, "<red>Not cached in database.");
                    
                    // To cached information first
                    if (api.getDatabase().isCached(ip)) {
                        // Bypass mode
                        boolean bypassEnabled = file.getConfig().getBoolean("database.bypass.enable", true);

                        // Set the status
                        if (api.getDatabase().getStatus(ip).contains("allow")) {
                            // With bypass turned off, an allowed entry shows as only scanned
                            // instead of verified.
                            if (!bypassEnabled) {
                                status = file.getLang("message.status.saved", player, "<yellow>Scanned.");
                            } else {
                                status = file.getLang("message.status.allow", player, "<green>Verified.");  
                            }
                        } else if (api.getDatabase().getStatus(ip).contains("deny")) {
                            // The checks use contains, so any stored status that holds the word
                            // counts, not only an exact match.
                            status = file.getLang("message.status.deny", player, "<red>Blocked.");
                        }

                        // Check if is from the blocked provider
                        if (api.getDatabase().getStatus(ip).contains("isp")) {
                            // This check runs last, so an ISP block label replaces any allow or
                            // deny label set above.
                            status = file.getLang("antivpn.isp.status", player, "<gold>Blocked by their ISP.");
                        }

                    }

                    // Fetch the ISP and save it in the database
                    String isp = api.getISP().getISP(ip);
                    // The lookup and write run on every status call, whether or not the address
                    // has a stored entry.
                    api.getDatabase().setGeo(ip, "isp", isp);

                    // Send message
                    String message = file.getLang("message.status.info", player, " \n <green>Viewing status of <aqua>{IP}\n <dark_gray>▪ <white>ISP: <light_purple>{ISP}</light_purple>\n <dark_gray>▪ <white>Status: {STATUS} <yellow>({COUNT_DETECTED}/{MAX})</yellow>\n    <white>Undetected: <green>{COUNT_UNDETECTED} <dark_gray>❙ <white>Detected: <red>{COUNT_DETECTED} \n <dark_gray>▪ <white>Services: {LIST}\n <dark_gray>▪ <white>ASN: <yellow>{GEO_ASN} \n <dark_gray>▪ <white>Country: <aqua>{GEO_COUNTRY} \n ")
                        .replace("{IP}", ip)
                        .replace("{DETECTED}", detectedText)
                        .replace("{UNDETECTED}", undetectedText)
                        .replace("{LIST}", list)
                        .replace("{COUNT_DETECTED}", String.valueOf(detectedCount))
                        .replace("{COUNT_UNDETECTED}", String.valueOf(undetectedCount))
                        .replace("{MAX}", String.valueOf(max))
                        .replace("{STATUS}", status)
                        .replace("{ISP}", isp);
                    
                    // Any database or ISP error in this block goes to the catch below. The sender
                    // then gets no reply, and the details go to the console.
                    api.sendMessage(player, ColorAPI.component(message));

                    return;
                } catch (Exception e) {
                    SharedFunctions.logger.severe("Database returned a problem! Check the error or contact support.");
                    SharedFunctions.logger.severe("Error: " + e.getMessage());
                    e.printStackTrace();
                    return;
                }
            }

            // API check address and save it in the database
            if (args[0].equalsIgnoreCase("check")) {
                // check follows the same target rules as status: no argument shows "N/A", and a
                // name is resolved to its address.
                if (args.length < 2) {
                    String text = file.getLang("message.check.invalidip", player, "{prefix} {IP}<red> is not a valid IP!").replace("{IP}", "N/A");
                    api.sendMessage(player, ColorAPI.component(text));
                    return;
                }

                // Get IP/username and check if is IP
                String ip = args[1];
                String address = api.getAddress(ip);
                if (address != null) ip = address;
                
                // Check if the IP is a IP
                if (!ipValid(ip)) {
                    String text = file.getLang("message.check.invalidip", player, "{prefix} {IP}<red> is not a valid IP!").replace("{IP}", ip);
                    api.sendMessage(player, ColorAPI.component(text));
                    return;
                }

                // Check if the IP is in the database
                try {
                    if (api.getDatabase().isCached(ip)) {
                        // A stored entry blocks a fresh check unless its status contains "na" in
                        // any case. Such an entry is checked again and written anew below.
                        if (!api.getDatabase().getStatus(ip).toLowerCase().contains("na")) {
                            String text = file.getLang("message.check.cached", player, "{prefix} {IP}<yellow> is already cached in the database. You can <white><underlined><click:run_command:\"/foxgate status {IP}\">click here to view information saved in the database</click></underlined></white>.").replace("{IP}", ip);
                            api.sendMessage(player, ColorAPI.component(text));
                            return;
                        }
                    }
                } catch (Exception e) {
                    SharedFunctions.logger.severe("Database cannot be connected! Check the error or contact to support.");
                    SharedFunctions.logger.severe("Error: " + e.getMessage());
                    e.printStackTrace();
                    return;
                }
                
                // Sent before the lookup because verifyVPN below runs inside this async task and
                // may take time.
                String text = file.getLang("message.check.checking", player, "{prefix} <yellow>Checking <white>{IP}<yellow>...").replace("{IP}", ip);
                api.sendMessage(player, ColorAPI.component(text));

                // Check IP in FoxGate with the username
                boolean isVPN = verifyVPN("Checker", ip, null, false, true);

                // Save IP in the database
                try {
                    // A positive result is stored as "deny" and a negative one as "allow", the
                    // same values the add branch accepts.
                    String vpn = isVPN ? "deny" : "allow";
                    // A failed write goes to the catch below, not to the "checked" message.
                    if (api.getDatabase() != null) {
                        // join() waits for the write, so the checked message is only sent after it
                        // succeeds.
                        api.getDatabase().addDatabase(ip, vpn).join();
                    }
                    
                    text = file.getLang("message.check.checked", player, "{prefix} {IP}<green> was successfully checked, view the information obtained in the database with the command <gray>(/foxgate status)</gray> or <white><underlined><click:run_command:\"/foxgate status {IP}\">click here</click></underlined></white>.").replace("{IP}", ip);
                    api.sendMessage(player, ColorAPI.component(text));
                } catch (Exception e) {
                    SharedFunctions.logger.severe("Database returned a problem! Check the error or contact support.");
                    SharedFunctions.logger.severe("Error: " + e.getMessage());
                    e.printStackTrace();
                    return;
                }

                return;
            }

            // API whitelist
            if (args[0].equalsIgnoreCase("whitelist")) {
                // whitelist needs an action word at args[1].
                if (args.length < 2) {
                    String text = file.getLang("message.whitelist.invalid_usage", player, "{prefix} Use the command <aqua>/fg whitelist <add/remove/info/purge> [name/ip] [reason] [time]<reset>.");
                    api.sendMessage(player, ColorAPI.component(text));
                    return;
                }
                
                // Lowercased so the switch below matches "ADD" or "Purge".
                String action = args[1].toLowerCase();
                // Get the real args length
                int requiredArgs = 0;
                // The counts include "whitelist" itself. add, remove and info need a target at
                // args[2], so "whitelist add Steve" has length 3. purge needs nothing more.
                switch (action) {
                    case "add" -> {
                        requiredArgs = 3;
                    } case "remove" -> {
                        requiredArgs = 3;
                    } case "purge" -> {
                        requiredArgs = 2;
                    } case "info" -> {
                        requiredArgs = 3;
                    } default -> {
                        String text = file.getLang("message.whitelist.invalid_usage", player, "{prefix} Use the command <dark_gray>'</dark_gray>/fg whitelist <green><add/remove/info/purge></green> <yellow>[name/ip]</yellow> <aqua>[reason]</aqua> <light_purple>[time]</light_purple><dark_gray>'</dark_gray><reset>.");
                        api.sendMessage(player, ColorAPI.component(text));
                        return;
                    }
                }

                // Check Args
                if (args.length < requiredArgs) {
                    String text = file.getLang("message.whitelist.invalid_usage", player, "{prefix} Use the command <dark_gray>'</dark_gray>/fg whitelist <green><add/remove/info/purge></green> <yellow>[name/ip]</yellow> <aqua>[reason]</aqua> <light_purple>[time]</light_purple><dark_gray>'</dark_gray><reset>.");
                    api.sendMessage(player, ColorAPI.component(text));
                    return;
                }

                // Purge action
                if (action.equalsIgnoreCase("purge")) {
                    api.sendMessage(player, file.getComponent("message.whitelist.purging", player, "{prefix} <yellow>Trying to purging the whitelist..."));

                    SharedFunctions.logger.info("Purging the information of whitelist...");
                    try {
                        // Success is reported once purge() returns without throwing.
                        api.getWhitelist().purge();
                        SharedFunctions.logger.info("Purged all datas from the whitelist!");

                        api.sendMessage(player, file.getComponent("message.whitelist.purging_correctly", player, "{prefix} <green>The whitelist has been purged/reseted."));
                    } catch (Exception ignored) {
                        api.sendMessage(player, file.getComponent("message.whitelist.purging_problem", player, "{prefix} <red>Error while trying to purge the whitelist. Check the console."));
                        SharedFunctions.logger.severe("Whitelist returned a problem! Check the error or contact support.");
                        SharedFunctions.logger.severe("Error: " + ignored.getMessage());
                        ignored.printStackTrace();
                    }

                    return;
                }
                
                // IP or Username option
                if (action.equalsIgnoreCase("add") || action.equalsIgnoreCase("remove") || action.equalsIgnoreCase("info")) {
                    // By this point add, remove and info have passed the three-argument check.
                    String ip = (args.length >= 3) ? args[2] : null;
                    // The target's shape picks the label: dotted IPv4 text, wildcards included,
                    // counts as an IP, and anything else as a name.
                    boolean isIP = ipValid(ip);
                    String typeKey = (isIP ? "type_ip" : "type_name");
                    String typeName = file.getLang("message.whitelist." + typeKey, player, (isIP ? "IP" : "Name"));
                    try {
                        // Add to the whitelist
                        if (action.equalsIgnoreCase("add")) {

                            // Check if is already added
                            if (api.getWhitelist().isWhitelisted(ip)) {
                                String text = file.getLang("message.whitelist.already", player, "{prefix} {IP}<red> is already whitelisted/unwhitelisted in the configuration!").replace("{IP}", ip).replace("{type}", typeName);
                                api.sendMessage(player, ColorAPI.component(text));
                                return;
                            }

                            // "N/A" is the stored reason when none is given; the info action later
                            // swaps it for localized text.
                            String reason = "N/A";
                            Long expiration = null; // Default permanent

                            // Capture everything after the IP that may contain spaces
                            StringJoiner joiner = new StringJoiner(" ");
                            for (int i = 3; i < args.length; i++) { joiner.add(args[i]); }
                            String rest = joiner.toString().trim();

                            // Process the last argument as the time
                            if (!rest.isEmpty()) {
                                String[] parts = rest.split(" ");
                                // Only the last word can be a time. Lowercasing lets "2D" or
                                // "PERMANENT" match.
                                String last = parts[parts.length - 1].toLowerCase();
                                
                                try {
                                    // The word is cut from the end of rest, so "trusted permanent"
                                    // leaves the reason "trusted".
                                    if (last.equals("permanent")) {
                                        expiration = null; // Permanent
                                        reason = rest.substring(0, rest.length() - last.length()).trim();
                                    }
                                    // A last word that is no time goes to the catch below
                                    else if (!last.matches("-?\\d+[dhms]?")) {
                                        // Thrown so the outer catch treats the whole rest as the
                                        // reason.
                                        throw new IllegalArgumentException("Not a time: " + last);
                                    }
                                    // A plain number is the expiry in epoch milliseconds, else a duration
                                     else {
                                        try {
                                            // A bare number like "1700000000000" is used as an
                                            // absolute time in milliseconds, while "2d" is added
                                            // to the current time by parseExpiry. In the earlier
                                            // example, expiration becomes now plus 172800000 and
                                            // the reason becomes "friend of staff".
                                            expiration = last.matches("-?\\d+") ? Long.parseLong(last) : parseExpiry(last);
                                            // If parsing succeeds, it's a time spec; remove from reason
                                            if (expiration <= System.currentTimeMillis()) {
                                                // Times that are not in the future are refused. "0s"
                                                // is refused because parseExpiry returns its "now"
                                                // before this later clock read. "-1h" also fails,
                                                // since the pattern accepts a leading minus.
                                                String msg = file.getLang("message.whitelist.invalid_time", player, "{prefix} <red>The time format is invalid. Use epoch or formats like <white>1d</white>, <white>3h</white>, <white>15m</white>, <white>30s</white> or <white>permanent</white>.").replace("{IP}", ip).replace("{time}", last);
                                                api.sendMessage(player, ColorAPI.component(msg));
                                                return;
                                            }
                                            // The time word is cut from the end of rest, leaving
                                            // only the words before it.
                                            reason = rest.substring(0, rest.length() - last.length()).trim();
                                        } catch (Exception e) {
                                            // Reached when Long.parseLong overflows, for example
                                            // on a twenty-digit bare number. The nested catch
                                            // answers with the time error and returns before the
                                            // outer catch can treat the word as reason text.
                                            String msg = file.getLang("message.whitelist.invalid_time", player, "{prefix} <red>The time format is invalid. Use epoch or formats like <white>1d</white>, <white>3h</white>, <white>15m</white>, <white>30s</white> or <white>permanent</white>.").replace("{IP}", ip).replace("{time}", last);
                                            api.sendMessage(player, ColorAPI.component(msg));
                                            return;
                                        }
                                    }
                                    // Ensure reason isn't empty
                                    if (reason.isEmpty()) reason = "N/A";
                                } catch (Exception ignored) {
                                    // Not a time spec or invalid: treat whole rest as reason
                                    reason = rest;
                                    // For "whitelist add Steve good friend", "friend" is not a
                                    // time, so the reason is "good friend" and the entry never
                                    // expires.
                                    expiration = null; // Default permanent
                                }
                            }

                            // A null expiration stores a permanent entry.
                            api.getWhitelist().addEntry(ip, reason, expiration);
                            // formatTimeLeft receives the absolute expiry time. expiration is null for a permanent
                            // entry.
                            String text = file.getLang("message.whitelist.whitelisted", player, "{prefix} {IP}<green> was whitelisted in the configuration with type <white>{type}</white> for <white>{time}</white>. You can <white><underlined><click:run_command:\"/foxgate whitelist remove {IP}\">click here for remove again</click></underlined></white>.").replace("{IP}", ip).replace("{type}", typeName).replace("{time}", formatTimeLeft(expiration));
                            // For a duration like "2d", {time} shows the time left, such as "1d
                            // 23h 59m 59s" once a second has passed, and "permanent" when
                            // expiration is null.
                            api.sendMessage(player, ColorAPI.component(text));
                        
                        // Remove to the whitelist
                        } else if (action.equalsIgnoreCase("remove")) {
                            // Check if is already removed
                            if (!api.getWhitelist().isWhitelisted(ip)) {
                                String text = file.getLang("message.whitelist.already", player, "{prefix} {IP}<red> is already whitelisted/unwhitelisted in the configuration!").replace("{IP}", ip).replace("{type}", typeName);
                                api.sendMessage(player, ColorAPI.component(text));
                                return;
                            }

                            // Only reached when the target has an entry, checked just above.
                            api.getWhitelist().removeEntry(ip);
                            String text = file.getLang("message.whitelist.unwhitelisted", player, "{prefix} {IP}<green> was unwhitelisted in the configuration with type <white>{type}</white>. You can <white><underlined><click:run_command:\"/foxgate whitelist add {IP}\">click here for add again</click></underlined></white>.").replace("{IP}", ip).replace("{type}", typeName);
                            api.sendMessage(player, ColorAPI.component(text));
                        // Checking in whitelist
                        } else if (action.equalsIgnoreCase("info")) {
                            // Targets with no entry get the "not saved" message with their type
                            // label.
                            if (!api.getWhitelist().isWhitelisted(ip)) {
                                String text = file.getLang("message.whitelist.nowhitelist", player, "{prefix} {IP}<red> isn't saved in the whitelist in type <white>{type}</white>.").replace("{IP}", ip).replace("{type}", typeName);
                                api.sendMessage(player, ColorAPI.component(text));
                                return;
                            }
                            // Check and obtain the messages
                            String reason = api.getWhitelist().getReason(ip);

                            // A missing reason or the "N/A" stored by add, in any case, is
                            // replaced with the localized no-reason text.
                            if (reason == null || reason.equalsIgnoreCase("N/A")) {
                                reason = file.getLang("message.whitelist.noreason", player, "No reason.");
                            }
                            
                            // A null expiry is the permanent case, the same value add stores for
                            // it.
                            Long expiration = api.getWhitelist().getExpiration(ip); String expirationText;
                            if (expiration == null) {
                                // Get the message of permanent
                                expirationText = file.getLang("message.whitelist.permanent", player, "Permanent");
                            } else {
                                // Format the date
                                Date date = new Date(expiration); // Convert milliseconds to Date
                                String format = file.getLang("message.whitelist.format", player, "yyyy-MM-dd HH:mm:ss");
                                // The pattern comes from the language file and formats in the
                                // JVM's default time zone. An invalid pattern makes
                                // SimpleDateFormat throw IllegalArgumentException, which reaches
                                // the problem message in the catch below.
                                expirationText = new SimpleDateFormat(format).format(date);
                            }

                            // Send the message
                            String lookupIp = ip;
                            // The ISP is looked up and stored by address, so a name entry is resolved first.
                            if (!ipValid(lookupIp)) {
                                String address = api.getAddress(lookupIp);
                                if (address != null) lookupIp = address;
                            }
                            String isp = api.getISP().getISP(lookupIp);
                            // The ISP is stored under the resolved address, while the message
                            // below still shows the target as typed.
                            api.getDatabase().setGeo(lookupIp, "isp", isp);
                            // {ISP} is replaced even though the default template does not contain
                            // it, so a custom template can use it.
                            String message = file.getLang("message.whitelist.info", player, " \n <green>Whitelist information of <aqua>{IP}\n <dark_gray>▪ <white>Type: <gold>{TYPE}</gold> \n <dark_gray>▪ <white>Reason: <yellow>{REASON}</yellow>\n <dark_gray>▪ <white>Expire: <light_purple>{EXPIRATION}</light_purple>\n <dark_gray>▪ <white>ASN: <yellow>{GEO_ASN} \n <dark_gray>▪ <white>Country: <aqua>{GEO_COUNTRY} \n ")
                                .replace("{IP}", ip)
                                .replace("{TYPE}", typeName)
                                .replace("{REASON}", reason)
                                .replace("{EXPIRATION}", expirationText)
                                .replace("{ISP}", isp);

                            api.sendMessage(player, ColorAPI.component(message));
                            return;
                        }
                    } catch (Exception e) {
                        // Any failure in add, remove or info, from the whitelist, ISP or database,
                        // ends here with one shared error message.
                        String text = file.getLang("message.whitelist.problem", player, "{prefix} <red>Error while trying to add/remove to the whitelist. Check the console.").replace("{IP}", ip).replace("{type}", typeName);
                        api.sendMessage(player, ColorAPI.component(text));

                        SharedFunctions.logger.severe("Error in the configuration when trying to whitelist/unwhitelist a user/IP.");
                        SharedFunctions.logger.severe("Error: " + e.getMessage());
                        e.printStackTrace();
                    }

                }

                return;
            }

            // Reached when the first argument matches no branch, for example "/foxgate foo".
            fullHelp(player);
        });
    }

    /**
     * Sends four lines, a blank line before and after the title, and completes when all four are
     * sent.
     */
    public CompletableFuture<Void> header(Object player) {
        return CompletableFuture.runAsync(() -> {
            api.sendMessage(player, ColorAPI.component(""));
            api.sendMessage(player, ColorAPI.component("     <gold><bold>FoxGate</bold></gold> by <green><bold>ExampleDev</bold></green>"));
            api.sendMessage(player, ColorAPI.component("           <gray>(Free Edition)</gray>"));
            api.sendMessage(player, ColorAPI.component(""));
        });
    }

    /**
     * The header is joined first so its lines come before the command list.
     */
    public CompletableFuture<Void> fullHelp(Object player) {
        return CompletableFuture.runAsync(() -> {
            header(player).join();
            // Normal commands plugin
            String[] commands = {
                    "<gray>/foxgate</gray> <white>add <green><name/ip></green> <yellow>[allow/deny]</yellow> <aqua>[--force]</aqua>",
                    "<gray>/foxgate</gray> <white>check <green><ip></green>",
                    "<gray>/foxgate</gray> <white>clearcache",
                    "<gray>/foxgate</gray> <white>db <green><purge/reconnect></green>",
                    "<gray>/foxgate</gray> <white>debug",
                    "<gray>/foxgate</gray> <white>reload",
                    "<gray>/foxgate</gray> <white>remove <green><name/ip></green>",
                    "<gray>/foxgate</gray> <white>status <green><name/ip></green>",
                    "<gray>/foxgate</gray> <white>verbose",
                    "<gray>/foxgate</gray> <white>whitelist <green><add/remove/info/purge></green> <yellow>[name/ip]</yellow> <aqua>[reason]</aqua> <light_purple>[time]</light_purple>"
            };
            // Helps for commands
            String[] hoverTexts = {
                    file.getLang("message.help.add", player, "Add an IP to the database."),
                    file.getLang("message.help.check", player, "Check an external IP and save in database."),
                    file.getLang("message.help.clearcache", player, "Clear the cache file with username saves."),
                    file.getLang("message.help.db", player, "Purge or reconnect the database."),
                    file.getLang("message.help.debug", player, "Debug actions made by FoxGate in the console."),
                    file.getLang("message.help.reload", player, "Reload configuration file to apply changes."),
                    file.getLang("message.help.remove", player, "Remove a IP from the database."),
                    file.getLang("message.help.status", player, "View information from a cached IP in the database."),
                    file.getLang("message.help.verbose", player, "Enable/disable verbose mode."),
                    file.getLang("message.help.whitelist", player, "Edit configuration via command whitelist user/IP.")
            };

            // The two arrays are parallel: hoverTexts[i] describes commands[i]. If their lengths
            // ever differ, the whole list is skipped rather than pairing the wrong texts.
            if (commands.length == hoverTexts.length) {
                for (int i = 0; i < commands.length; i++) {
                    // Takes the first two words of the entry. For "<gray>/foxgate</gray>
                    // <white>add ..." this gives "<gray>/foxgate</gray> <white>add", which
                    // stripColor turns into "/foxgate add". A click puts that text in the chat box
                    // without running it.
                    String command = commands[i].split(" ")[0] + " " + commands[i].split(" ")[1];
                    Component line = ColorAPI.component(" <dark_gray>▪ " + commands[i])
                        .hoverEvent(HoverEvent.showText(ColorAPI.component("<gray>" + hoverTexts[i]))) 
                        .clickEvent(ClickEvent.suggestCommand(ColorAPI.stripColor(command)));
                    api.sendMessage(player, line);
                }
            }
            api.sendMessage(player, ColorAPI.component(""));
            // The version is read from SharedFunctions.ver when this object is built.
            api.sendMessage(player, ColorAPI.component("                <dark_gray>[v"+version+"]</dark_gray>"));
            api.sendMessage(player, ColorAPI.component(" <blue><click:open_url:'https://downloads.example/builtbybit'><bold>BuiltByBit</bold></click></blue> <dark_gray>▪</dark_gray> <green><click:open_url:'https://downloads.example/polymart'><bold>Polymart</bold></click></green> <dark_gray>▪</dark_gray> <yellow><click:open_url:'https://downloads.example/spigotmc'><bold>SpigotMC</bold></click></yellow>"));
            api.sendMessage(player, ColorAPI.component(""));
        });
    }

    private boolean ipValid(String ip) {
        String plainPattern = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

        String wildcardPattern = "^((\\*|[01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}"
            + "(\\*|[01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
        
        // The wildcard pattern also matches every plain address, so plainPattern only matters as a fast
        // first check.
        if (ip.matches(plainPattern) || ip.matches(wildcardPattern)) {return true;}
        return false;
    };
    
    /**
     * Adds each space-separated part to the current time by its suffix: d for days, h for hours, m
     * for minutes, s for seconds. Parts with no known suffix are skipped, and the first part that
     * fails to parse stops the loop and keeps the sum so far. For "1d 3h" the result is now plus
     * 86400000 plus 10800000. A null or empty input returns the current time.
     */
    public long parseExpiry(String duration) {
        long time = System.currentTimeMillis();
        if (duration == null || duration.isEmpty()) return time;
        String[] parts = duration.split(" ");
        for (String part : parts) {
            try {
                if (part.endsWith("d")) {
                    // replace removes every "d" in the part, so "1dd" is read as 1 day.
                    long d = Long.parseLong(part.replace("d", ""));
                    time += d * 86400000;
                } else if (part.endsWith("h")) {
                    long h = Long.parseLong(part.replace("h", ""));
                    time += h * 3600000;
                } else if (part.endsWith("m")) {
                    long m = Long.parseLong(part.replace("m", ""));
                    time += m * 60000;
                } else if (part.endsWith("s")) {
                    long s = Long.parseLong(part.replace("s", ""));
                    time += s * 1000;
                }
            } catch (Exception ignored) {
                break;
            }
        }
        return time;
    }

    /**
     * Turns an absolute expiry in milliseconds into the time still left, skipping zero units. For
     * example, 90061000 ms left gives s=90061, m=1501, h=25, d=1, which prints "1d 1h 1m 1s",
     * while exactly two hours prints "2h". A null or already passed expiry gives "permanent". Less
     * than one second left gives an empty string.
     */
    public String formatTimeLeft(Long expiry) {
        if (expiry == null) {
            return "permanent";
        }
        long remaining = expiry - System.currentTimeMillis();
        if (remaining <= 0) {
            return "permanent";
        }
        
        // Each unit is a whole-number division of the one before, and the modulo steps below keep
        // only what is left over after the larger units.
        long s = remaining / 1000;
        long m = s / 60;
        long h = m / 60;
        long d = h / 24;
        
        StringBuilder text = new StringBuilder();
        if (d > 0) {
            text.append(d).append("d ");
        }
        if (h % 24 > 0) {
            text.append(h % 24).append("h ");
        }
        if (m % 60 > 0) {
            text.append(m % 60).append("m ");
        }
        if (s % 60 > 0) {
            text.append(s % 60).append("s");
        } else if (s % 60 > 0 && m % 60 > 0) {
            text.append("and ").append(s % 60).append("s");
        }
        return text.toString().trim();
    }
  
}

/*
 * Runs the plugin's /foxgate command, also typed as fg, through one stubbed Bukkit host that is
 * started once for the whole class, and checks each reply by the text the host prints. Setup
 * starts a service stub, writes a config that points the plugin at it, starts the host, waits for
 * the plugin's background loads and joins two players, and only staff gets the command permission.
 * All tests share this one host and its state: database, whitelist, name cache and the debug and
 * verbose toggles. Each command goes through run, which waits for an expected line in the output
 * printed after that command.
 */
package prideria.foxgate.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import prideria.foxgate.Servers;
import prideria.foxgate.stubs.bukkit.BukkitHost;
import prideria.foxgate.stubs.service.ServiceStub;

/** /foxgate through the Bukkit host: each subcommand group, tab completion and PlaceholderAPI. */
class BukkitCommandIT {
    private static ServiceStub service;
    /**
     * The plugin folder whose FoxGate/config.yml and whitelist.yml the tests read and edit
     * directly.
     */
    private static Path plugins;
    private static BukkitHost host;

    @BeforeAll
    static void start() throws Exception {
        service = new ServiceStub(0, "127.0.3.0/24");
        Path dir = Servers.fresh("bukkit-command");
        plugins = Servers.libsIn(dir.resolve("plugins"));
        // The config turns off updates and metrics and defines one "stub" service that reads the
        // boolean field security.vpn from service.url()/json/%IP%. The invalid-IP message is given
        // a PlaceholderAPI placeholder, so the tests can see whether it is filled in.
        Servers.config(plugins, "configuration.update", false, "configuration.metrics", false,
                "antivpn.services", Map.of("stub", Map.of("enabled", true, "model", "JSON", "url", service.url() + "/json/%IP%",
                        "values", Map.of("fields", List.of("security.vpn"), "type", "boolean"))),
                "message.status.invalidip", "{prefix} %player_name%, {IP} is not a valid IP!");
        host = new BukkitHost(Servers.JAR, dir, true);
        host.start();
        // The database, cache, whitelist and ISP filter load in the background, and a join made
        // before they are ready is not checked.
        Servers.ready(host);
        // Only staff gets foxav.command, so guest covers the cases of a player without the
        // permission.
        host.line("perm staff foxav.command");
        // Both players join from 127.0.0.x, outside the stub's range, so both are allowed. They
        // stay online for the completions of player names later.
        assertEquals("ALLOWED staff", host.join("staff", "127.0.0.10"));
        assertEquals("ALLOWED guest", host.join("guest", "127.0.0.11"));
    }

    @AfterAll
    static void stop() throws Exception {
        host.line("stop");
        service.stop();
    }

    /** Runs the line and returns what it printed, once a line holding expect is among it. */
    private static List<String> run(String line, String expect) throws Exception {
        // Marks where this command's output starts, so matching lines left by earlier commands
        // cannot end the wait.
        int from = host.printed.size();
        host.line(line);
        // Polls 200 times at 50 ms, about 10 s in all, then fails and shows everything printed
        // since the command.
        for (int i = 0; i < 200; i++) {
            // Locks host.printed, as Servers.printed does, and copies the slice, because subList
            // is only a view over the live list.
            synchronized (host.printed) {
                List<String> said = new ArrayList<>(host.printed.subList(from, host.printed.size()));
                if (said.stream().anyMatch(s -> s.contains(expect))) {
                    // Returns all the lines printed so far, not only the match, so callers can
                    // check the other lines of a reply that spans several lines.
                    return said;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No \"" + expect + "\" after " + line + ": " + host.printed.subList(from, host.printed.size()));
    }

    @Test
    void permissionHelpAndPlaceholders() throws Exception {
        // Without foxav.command, help gives only the short reply: exactly four lines, one of them
        // the credit line.
        List<String> said = run("guest: fg help", "[to guest]      FoxGate by ExampleDev");
        assertEquals(4, said.size(), said::toString);
        run("staff: fg", "[to staff]  ▪ /foxgate whitelist <add/remove/info/purge>");
        // PlaceholderAPI fills in the player; the console is no player, so the text stays.
        run("staff: fg status", "[to staff] FGT ► staff, N/A is not a valid IP!");
        // With no argument, status has no IP, and it shows as N/A in the message set in start.
        run("console: fg status", "[console] FGT ► %player_name%, N/A is not a valid IP!");
    }

    @Test
    void reloadDebugAndVerbose() throws Exception {
        Path config = plugins.resolve("FoxGate/config.yml");
        // Changes the reload message in the file on disk, so this reply proves that reload read
        // the file again.
        Files.writeString(config, Files.readString(config).replace("The configuration file has been reloaded.", "Reloaded anew."));
        run("console: fg reload", "[console] FGT ► Reloaded anew.");

        // Debug is one shared switch: staff turns it on and the console's next call turns it off.
        run("staff: fg debug", "[to staff] FGT ► You enabled the debug mode. Check the console.");
        run("console: fg debug", "[console] FGT ► You disabled the debug mode.");

        // Verbose is kept per sender: while it is on for staff, the result of every join check is
        // sent to staff.
        run("staff: fg verbose", "[to staff] FGT ► You enabled the verbose mode.");
        run("join viv 127.0.0.12", "[to staff] FGT ► [VERBOSE] viv is not a VPN in service: stub (127.0.0.12)");
        run("staff: fg verbose", "[to staff] FGT ► You disabled the verbose mode.");
        // Waits for the join result, then checks that no VERBOSE line came in that window.
        List<String> said = run("join val 127.0.0.13", "ALLOWED val");
        assertFalse(said.stream().anyMatch(s -> s.contains("VERBOSE")), said::toString);
    }

    @Test
    void databaseEntries() throws Exception {
        assertEquals("DENIED vic: Disconnected: VPN (FoxGate)", host.join("vic", "127.0.3.5"));
        host.settle();
        // The verdict is written in the background, so the test waits for it before reading
        // status.
        Servers.stored(host, "127.0.3.5");
        // vic is resolved to its IP by name, and the counts come from the verdict of the one
        // configured service.
        List<String> said = run("console: fg status vic", "[console]  ▪ Status: Blocked. (1/1)");
        assertTrue(said.contains("[console]     Undetected: 0 ❙ Detected: 1 "), said::toString);
        assertTrue(said.contains("[console]  ▪ Services: stub"), said::toString);

        // With --force and allow, an IP never seen before is stored as Verified with no
        // detections.
        run("staff: fg add 10.9.9.9 allow --force", "[to staff] FGT ► 10.9.9.9 has been added to the dabatase!");
        run("console: fg status 10.9.9.9", "[console]  ▪ Status: Verified. (0/1)");
        run("console: fg add 10.9.9.9", "[console] FGT ► 10.9.9.9 is already added/removed from the database!");
        run("staff: fg remove 10.9.9.9", "[to staff] FGT ► 10.9.9.9 has been removed from the database!");
        // A status alone is taken: the service flags 127.0.3.30, the stored "allow" lets zed in.
        run("console: fg add 127.0.3.30 allow", "[console] FGT ► 127.0.3.30 has been added to the dabatase!");
        // The add is written in the background, so status is run again until it reads Verified.
        Servers.until(() -> run("console: fg status 127.0.3.30", "Status: ").contains("[console]  ▪ Status: Verified. (0/1)"));
        assertEquals("ALLOWED zed", host.join("zed", "127.0.3.30"));
        run("staff: fg remove 10.9.9.9", "[to staff] FGT ► 10.9.9.9 is already added/removed from the database!");
        // A missing argument shows as N/A, and a name with no known IP is rejected.
        run("console: fg add", "[console] FGT ► N/A is not a valid IP/Username!");
        run("console: fg remove nobody", "[console] FGT ► nobody is not a valid IP/Username!");

        run("staff: fg check 127.0.3.7", "[to staff] FGT ► 127.0.3.7 was successfully checked");
        // The stub records the paths it was asked for, which proves that check queried it with
        // this IP.
        assertTrue(service.requests().stream().anyMatch(r -> r.path().equals("/json/127.0.3.7")));
        // The verdict of a check is written in the background after its answer.
        boolean stored = false;
        // Runs status up to 50 times; each run returns once any Status line shows up, until the
        // Blocked verdict appears.
        for (int i = 0; i < 50 && !stored; i++) {
            stored = run("staff: fg status 127.0.3.7", "Status: ").contains("[to staff]  ▪ Status: Blocked. (1/1)");
        }
        assertTrue(stored, host.printed::toString);
        // vic's IP already has a verdict, so check only says that it is cached.
        run("console: fg check vic", "[console] FGT ► 127.0.3.5 is already cached in the database.");

        run("console: fg db", "[console] FGT ► Use the command /foxgate db <purge/reconnect>.");
        run("console: fg db purge", "[console] FGT ► The database has been purged/reseted.");
        run("staff: fg status 127.0.3.5", "[to staff]  ▪ Status: Not cached in database. (0/1)");
        run("staff: fg db reconnect", "[to staff] FGT ► The database was reconnected.");
        // An add without a status stores the IP as Blocked with zero detections.
        run("staff: fg add 127.0.3.8", "[to staff] FGT ► 127.0.3.8 has been added to the dabatase!");
        run("console: fg status 127.0.3.8", "[console]  ▪ Status: Blocked. (0/1)");

        // The name cache gives vic's IP until it is cleared.
        run("console: fg clearcache", "[console] FGT ► The cache file has been purged/reseted.");
        // After clearcache the name vic no longer resolves to an IP, so status treats it as an
        // invalid IP.
        run("console: fg status vic", "[console] FGT ► %player_name%, vic is not a valid IP!");
    }

    @Test
    void whitelistInFiles() throws Exception {
        // A missing or unknown subcommand, and an add without a target, all get the usage line.
        run("console: fg whitelist", "[console] FGT ► Use the command /fg whitelist");
        run("console: fg whitelist list", "[console] FGT ► Use the command /fg whitelist");
        run("staff: fg whitelist add", "[to staff] FGT ► Use the command /fg whitelist");

        // A name entry gets type Name, "trusted" is its reason and "permanent" its duration.
        run("console: fg whitelist add wes trusted permanent", "[console] FGT ► wes was whitelisted in the configuration with type Name for permanent.");
        run("console: fg whitelist add wes", "[console] FGT ► wes is already whitelisted/unwhitelisted in the configuration!");
        List<String> said = run("staff: fg whitelist info wes", "[to staff]  Whitelist information of wes");
        assertTrue(said.contains("[to staff]  ▪ Type: Name "), said::toString);
        assertTrue(Files.readString(plugins.resolve("FoxGate/whitelist.yml")).contains("wes"));
        assertEquals("ALLOWED wes", host.join("wes", "127.0.3.20"));
        run("staff: fg whitelist add 127.0.3.21 1h", "[to staff] FGT ► 127.0.3.21 was whitelisted in the configuration with type IP");
        assertEquals("ALLOWED wyn", host.join("wyn", "127.0.3.21"));
        // A last word that is no time is part of the reason; a plain number is an epoch expiry.
        run("console: fg whitelist add 127.0.4.* head office", "[console] FGT ► 127.0.4.* was whitelisted in the configuration with type IP for permanent.");
        // The wildcard entry covers 127.0.4.9.
        assertEquals("ALLOWED wim", host.join("wim", "127.0.4.9"));
        said = run("console: fg whitelist add 127.0.5.1 office 1893456000000", "127.0.5.1 was whitelisted");
        // The reply shows the expiry as a whole number of days, and the regex checks only that
        // form.
        assertTrue(said.stream().anyMatch(s -> s.matches(".* with type IP for \\d+d .*")), said::toString);

        run("staff: fg whitelist remove wes", "[to staff] FGT ► wes was unwhitelisted in the configuration with type Name.");
        run("console: fg whitelist info wes", "[console] FGT ► wes isn't saved in the whitelist in type Name.");
        // Once the entry is removed, wes joining from an address in the range is refused again.
        assertEquals("DENIED wes: Disconnected: VPN (FoxGate)", host.join("wes", "127.0.3.22"));
        run("console: fg whitelist purge", "[console] FGT ► The whitelist has been purged/reseted.");
        // Purge removes the IP entries as well as the names.
        run("console: fg whitelist info 127.0.3.21", "[console] FGT ► 127.0.3.21 isn't saved in the whitelist in type IP.");
    }

    @Test
    void tabCompletion() throws Exception {
        // The full list of subcommands, in the order the plugin offers them.
        assertEquals(List.of("help", "reload", "verbose", "add", "remove", "db", "status", "check", "clearcache", "whitelist", "debug"),
                host.complete("staff", "fg "));
        // The prefix matches without regard to case, for the console too.
        assertEquals(List.of("db", "debug"), host.complete("console", "foxgate D"));
        assertEquals(List.of("purge", "reconnect"), host.complete("staff", "fg db "));
        // check completes the names of online players that start with the typed text.
        assertEquals(List.of("staff"), host.complete("staff", "fg check st"));
        assertEquals(List.of("allow", "deny"), host.complete("staff", "fg add guest "));
        assertEquals(List.of("--force"), host.complete("staff", "fg add guest deny -"));
        // A partial IP gets only the <IP> hint.
        assertEquals(List.of("<IP>"), host.complete("staff", "fg status 203."));
        // File mode offers no "info"; remove offers the listed entries.
        assertEquals(List.of("add", "remove", "purge"), host.complete("staff", "fg whitelist "));
        run("console: fg whitelist add tia permanent", "tia was whitelisted");
        // remove completes from the entries in the whitelist that start with the typed text.
        assertEquals(List.of("tia"), host.complete("staff", "fg whitelist remove t"));
        // Without foxav.command: Bukkit's default, the online players' names.
        assertEquals(List.of("guest"), host.complete("guest", "fg g"));
    }
}

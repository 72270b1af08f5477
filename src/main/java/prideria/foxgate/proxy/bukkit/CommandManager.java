/*
 * Serves the Bukkit FoxGate command and its tab completion. onCommand checks the permission and
 * hands the arguments to CommandBuild on a background task. onTabComplete builds its suggestions
 * on another task and blocks on it, picking a branch by argument count and subcommand. Suggestions
 * are prefix matches drawn from fixed option lists, cached IPs from the database, cached names,
 * the whitelist and online players; a database or cache lookup that throws leaves that source
 * empty.
 */
package prideria.foxgate.proxy.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import prideria.foxgate.proxy.common.CommandBuild;
import prideria.foxgate.proxy.common.FoxGateAPI;
import prideria.foxgate.proxy.common.FoxPlayer;

public class CommandManager extends FoxPlayer implements CommandExecutor, TabCompleter {
    private final FoxGateAPI api = FoxGateAPI.INSTANCE;
    /**
     * A single CommandBuild is shared by every command call.
     */
    private final CommandBuild commandBuild = new CommandBuild();

    /*
     * * * * * * * * * * * * * * 
     * 
     *  Bukkit commands system
     * 
     * * * * * * * * * * * * * * 
     */

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The command runs off the calling thread, so onCommand returns before the work finishes.
        CompletableFuture.runAsync(() -> {
            // Only pass the sender on when it is a player
            CommandSender player = sender instanceof Player ? sender : null;
    
            if(!sender.hasPermission("foxav.command")) {
                // A missing permission ends here with only the header; the full command never
                // runs.
                this.commandBuild.header(player);
                return;
            }
    
            this.commandBuild.commandBuilder(sender, args);
        });

        // Always true, so Bukkit never prints the command's usage text, even when the async work
        // fails.
        return true;
    }

    /*
     * * * * * * * *
     * 
     *  Tab System
     * 
     * * * * * * * *
     */

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias,
            String[] args) {
        if(!sender.hasPermission("foxav.command")) {
            // Returning null instead of a list hands completion back to Bukkit's default handling.
            return null;
        }

        // join() blocks the tab-complete caller until the suggestions are built, so the task moves
        // the work to another thread but the caller still waits for it.
        return CompletableFuture.supplyAsync(() -> {
            List<String> completions = new ArrayList<>();
    
            if(args.length == 1) {
                // The full subcommand list; an empty first word matches all eleven.
                List<String> options = Arrays.asList("help", "reload", "verbose", "add", "remove", "db", "status", "check", "clearcache", "whitelist", "debug");
                for(String option : options){
                    // Prefix match on the first word: "re" gives reload and remove.
                    if(option.startsWith(args[0].toLowerCase()))
                        completions.add(option);
                }
                return completions;
            }

            // The argument count includes the word still being typed, so a length of 2 means the
            // second word is in progress.
            if(args.length == 2 && (args[0].equalsIgnoreCase("remove") || args[0].equalsIgnoreCase("status"))) {
                String input = args[1].toLowerCase(Locale.ENGLISH);
                List<String> cachedIps = new ArrayList<>();

                try {
                    cachedIps = this.api.getDatabase().getCachedIPs().stream()
                    .filter(ip -> ip.toLowerCase(Locale.ENGLISH).startsWith(input))
                    .collect(Collectors.toList());
                } catch (Exception ignored) {}

                List<String> cachedNames = new ArrayList<>();

                try {
                    cachedNames = this.api.getCache().getName().stream()
                    .filter(name -> name.toLowerCase(Locale.ENGLISH).startsWith(input))
                    .collect(Collectors.toList());
                } catch (Exception ignored) {}

                // Combinar ambas listas
                Set<String> combined = new LinkedHashSet<>();
                // The LinkedHashSet keeps IPs ahead of names and drops any value found in both.
                combined.addAll(cachedIps);
                combined.addAll(cachedNames);

                // Si no hay resultados, devolver ejemplos
                if (combined.isEmpty()) {
                    // With no cached match, the single placeholder "<IP>" is shown as a hint.
                    return Collections.singletonList("<IP>");
                }

                return new ArrayList<>(combined);
            }

            // For add, the third word is the allow or deny choice, and the fourth word may be
            // --force.
            if(args.length == 3 && args[0].equalsIgnoreCase("add")) {
                List<String> options = Arrays.asList("allow", "deny");
                for(String option : options) {
                    if(option.startsWith(args[2].toLowerCase())) {
                        completions.add(option);
                    }
                }
                return completions;
            }

            if(args.length == 4 && args[0].equalsIgnoreCase("add")) {
                List<String> options = Arrays.asList("--force");
                for(String option : options) {
                    if(option.startsWith(args[3].toLowerCase())) {
                        completions.add(option);
                    }
                }
                return completions;
            }

            if(args.length == 2 && args[0].equalsIgnoreCase("db")) {
                List<String> options = Arrays.asList("purge", "reconnect");
                for(String option : options){
                    if(option.startsWith(args[1].toLowerCase()))
                        completions.add(option);
                }
                return completions;
            }

            if(args.length == 2 && args[0].equalsIgnoreCase("whitelist")) {
                List<String> options = new ArrayList<>(Arrays.asList("add", "remove", "purge"));
                // info is offered only when the whitelist is kept in the database.
                if (this.api.getWhitelist().useDB) {
                    options.add("info");
                }

                String input = args[1].toLowerCase();

                for (String option : options) {
                    if (option.startsWith(input)) {
                        completions.add(option);
                    }
                }

                return completions;
            }

            // Verificar si se está intentando autocompletar una IP o nombre en el comando 'whitelist add', 'whitelist remove' o 'whitelist info'
            if (args.length == 3 && args[0].equalsIgnoreCase("whitelist")) {
                // A missing whitelist returns null, so Bukkit's default completion is used.
                if (this.api.getWhitelist() == null) {
                    return null;
                }

                String mode = args[1].toLowerCase();
                String input = args[2].toLowerCase(Locale.ENGLISH);
                Set<String> result = new LinkedHashSet<>();

                // Si el modo es 'remove' o 'info', sugerir IPs y nombres de la whitelist
                if (mode.equals("remove") || mode.equals("info")) {
                    List<String> whitelistIps = this.api.getWhitelist().getWhitelist("ips");
                    List<String> whitelistNames = this.api.getWhitelist().getWhitelist("names");

                    whitelistIps.stream().filter(ip -> ip.toLowerCase(Locale.ENGLISH).startsWith(input)).forEach(result::add);
                    whitelistNames.stream().filter(n -> n.toLowerCase(Locale.ENGLISH).startsWith(input)).forEach(result::add);

                    // Also adds the lowercased input when it is itself a whitelisted name; the set
                    // ignores it if the filter already added it.
                    if(whitelistNames.contains(input)) {
                        result.add(input);
                    }

                    // completions is still empty here, so no match gives an empty list rather than null.
                    return result.isEmpty() ? completions : new ArrayList<>(result);
                }

                // Si el modo es 'add', sugerir IPs y nombres de caché que no estén en la whitelist
                else if (mode.equals("add")) {
                        List<String> whitelistIps = this.api.getWhitelist().getWhitelist("ips");
                        List<String> whitelistNames = this.api.getWhitelist().getWhitelist("names");
                        // IPs and names already on the whitelist are gathered into one set, so
                        // neither kind is suggested again.
                        Set<String> whitelisted = new HashSet<>();

                        whitelisted.addAll(whitelistIps);
                        whitelisted.addAll(whitelistNames);

                        try {
                            // The IP and name sources are tried separately, so if one fails the
                            // other still gives its suggestions.
                            this.api.getDatabase().getCachedIPs().stream()
                            .filter(ip -> !whitelisted.contains(ip))
                            .filter(ip -> ip.toLowerCase(Locale.ENGLISH).startsWith(input))
                            .forEach(result::add);
                        } catch (Exception e) {}

                        try {
                            this.api.getCache().getName().stream()
                            .filter(n -> !whitelisted.contains(n))
                            .filter(n -> n.toLowerCase(Locale.ENGLISH).startsWith(input))
                            .forEach(result::add);
                        } catch (Exception e) {}

                    return result.isEmpty() ? completions : new ArrayList<>(result);
                }
            }
            
            // Sugerencias de motivo para 'whitelist add'
            else if (args.length == 4 && args[0].equalsIgnoreCase("whitelist") && args[1].equalsIgnoreCase("add") && this.api.getWhitelist().useDB) {
                // Both sides are lowercased before matching, so typing a quote followed by d
                // offers the Dynamic IP reason.
                List<String> options = Arrays.asList("\"Reason\"", "\"Trusted user.\"", "\"Wrongly detection.\"", "\"Dynamic IP.\"", "\"N/A\"");
                String input = args[3].toLowerCase();

                for (String option : options) {
                    if (option.toLowerCase().startsWith(input)) {
                        completions.add(option);
                    }
                }

                return completions;
            }

            else if (args.length >= 5 && args[0].equalsIgnoreCase("whitelist") && args[1].equalsIgnoreCase("add") && this.api.getWhitelist().useDB) {
                List<String> options = Arrays.asList("30d", "7d", "3d", "1d", "3h", "15m", "30s", "permanent");
                // Only the last word is matched, so every word from the fifth on gets durations:
                // typing 3 offers 30d, 3d, 3h and 30s.
                String input = args[args.length - 1].toLowerCase();

                for (String option : options) {
                    if (option.startsWith(input)) {
                        completions.add(option);
                    }
                }

                return completions;
            }

            // Reached only when no branch above returned; for add and check, the second word gets
            // online player names and then cached names, with no duplicates.
            if(args.length == 2 && (args[0].equalsIgnoreCase("add") || args[0].equalsIgnoreCase("check"))) {
                String input = args[1].toLowerCase(Locale.ENGLISH);

                List<String> onlinePlayers = ((Server) this.api.getProxy()).getOnlinePlayers().stream()
                .map(OfflinePlayer::getName)
                .filter(n -> n != null && n.toLowerCase(Locale.ENGLISH).startsWith(input))
                .collect(Collectors.toList());

                List<String> cachedNames = new ArrayList<>();

                try {
                    cachedNames = this.api.getCache().getName().stream()
                    .filter(n -> n.toLowerCase(Locale.ENGLISH).startsWith(input))
                    .collect(Collectors.toList());
                } catch (Exception ignored) {}

                Set<String> combined = new LinkedHashSet<>();
                combined.addAll(onlinePlayers);
                combined.addAll(cachedNames);

                return new ArrayList<>(combined);
            }
    
            // Any other argument shape, such as an unknown subcommand, gives an empty list.
            return completions;
        }).join();
    }
}

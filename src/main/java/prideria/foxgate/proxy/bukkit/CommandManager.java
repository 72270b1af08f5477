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

/**
 * Handles the command and its tab suggestions; the command work itself is run off the calling
 * thread.
 */
public class CommandManager extends FoxPlayer implements CommandExecutor, TabCompleter {
    private final FoxGateAPI api = FoxGateAPI.INSTANCE;
    private final CommandBuild cb = new CommandBuild();

    /*
     * * * * * * * * * * * * * * 
     * 
     *  Bukkit commands system
     * 
     * * * * * * * * * * * * * * 
     */

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Runs asynchronously, so true is returned at once and Bukkit never prints usage. The
        // permission check also happens off the calling thread.
        CompletableFuture.runAsync(() -> {
            // Only pass the sender on when it is a player
            CommandSender eP = sender instanceof Player ? sender : null;
    
            // Senders without foxav.command only get the header, and the console passes null.
            if(!sender.hasPermission("foxav.command")) {
                this.cb.header(eP);
                return;
            }
    
            this.cb.commandBuilder(sender, args);
        });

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
    public List<String> onTabComplete(CommandSender sender, org.bukkit.command.Command command, String alias,
            String[] args) {
        // Returning null lets Bukkit fall back to its default suggestions.
        if(!sender.hasPermission("foxav.command")) {
            return null;
        }

        // join makes the calling thread wait, so the suggestions are complete when this method
        // returns.
        return CompletableFuture.supplyAsync(() -> {
            List<String> c = new ArrayList<>();
    
            // The input is lowercased and the options are lowercase, so prefix matching ignores
            // case.
            if(args.length == 1) {
                List<String> op = Arrays.asList("help", "reload", "verbose", "add", "remove", "db", "status", "check", "clearcache", "whitelist", "debug");
                for(String o : op){
                    if(o.startsWith(args[0].toLowerCase()))
                        c.add(o);
                }
                return c;
            }

            // Database IPs come first, then cached names. LinkedHashSet keeps that order and drops
            // duplicates, and a failing source just contributes nothing.
            if(args.length == 2 && (args[0].equalsIgnoreCase("remove") || args[0].equalsIgnoreCase("status"))) {
                String input = args[1].toLowerCase(Locale.ENGLISH);
                List<String> cD = new ArrayList<>();

                try {
                    cD = this.api.getDatabase().getCachedIPs().stream()
                    .filter(ip -> ip.toLowerCase(Locale.ENGLISH).startsWith(input))
                    .collect(Collectors.toList());
                } catch (Exception ignored) {}

                List<String> cP = new ArrayList<>();

                try {
                    cP = this.api.getCache().getName().stream()
                    .filter(name -> name.toLowerCase(Locale.ENGLISH).startsWith(input))
                    .collect(Collectors.toList());
                } catch (Exception ignored) {}

                // Combinar ambas listas
                Set<String> co = new LinkedHashSet<>();
                co.addAll(cD);
                co.addAll(cP);

                // Si no hay resultados, devolver ejemplos
                if (co.isEmpty()) {
                    // With no match, a single "<IP>" hint is shown instead of an empty list.
                    return Collections.singletonList("<IP>");
                }

                return new ArrayList<>(co);
            }

            // For "add", the third argument is the mode and the fourth an optional flag.
            if(args.length == 3 && args[0].equalsIgnoreCase("add")) {
                List<String> op = Arrays.asList("allow", "deny");
                for(String o : op) {
                    if(o.startsWith(args[2].toLowerCase())) {
                        c.add(o);
                    }
                }
                return c;
            }

            if(args.length == 4 && args[0].equalsIgnoreCase("add")) {
                List<String> op = Arrays.asList("--force");
                for(String o : op) {
                    if(o.startsWith(args[3].toLowerCase())) {
                        c.add(o);
                    }
                }
                return c;
            }

            if(args.length == 2 && args[0].equalsIgnoreCase("db")) {
                List<String> op = Arrays.asList("purge", "reconnect");
                for(String o : op){
                    if(o.startsWith(args[1].toLowerCase()))
                        c.add(o);
                }
                return c;
            }

            if(args.length == 2 && args[0].equalsIgnoreCase("whitelist")) {
                List<String> s = new ArrayList<>(Arrays.asList("add", "remove", "purge"));
                // "info" is only offered when the whitelist uses the database.
                if (this.api.getWhitelist().useDB) {
                    s.add("info");
                }

                String input = args[1].toLowerCase();

                for (String o : s) {
                    if (o.startsWith(input)) {
                        c.add(o);
                    }
                }

                return c;
            }

            // Verificar si se está intentando autocompletar una IP o nombre en el comando 'whitelist add', 'whitelist remove' o 'whitelist info'
            if (args.length == 3 && args[0].equalsIgnoreCase("whitelist")) {
                // No whitelist gives null, so Bukkit shows its default suggestions.
                if (this.api.getWhitelist() == null) {
                    return null;
                }

                String m = args[1].toLowerCase();
                String i = args[2].toLowerCase(Locale.ENGLISH);
                Set<String> r = new LinkedHashSet<>();

                // Si el modo es 'remove' o 'info', sugerir IPs y nombres de la whitelist
                if (m.equals("remove") || m.equals("info")) {
                    List<String> wi = this.api.getWhitelist().getWhitelist("ips");
                    List<String> wn = this.api.getWhitelist().getWhitelist("names");

                    wi.stream().filter(ip -> ip.toLowerCase(Locale.ENGLISH).startsWith(i)).forEach(r::add);
                    wn.stream().filter(n -> n.toLowerCase(Locale.ENGLISH).startsWith(i)).forEach(r::add);

                    if(wn.contains(i)) {
                        r.add(i);
                    }

                    // c is still empty here, so no match gives an empty list rather than null.
                    return r.isEmpty() ? c : new ArrayList<>(r);
                }

                // Si el modo es 'add', sugerir IPs y nombres de caché que no estén en la whitelist
                else if (m.equals("add")) {
                        List<String> wi = this.api.getWhitelist().getWhitelist("ips");
                        List<String> wn = this.api.getWhitelist().getWhitelist("names");
                        // Holds entries already whitelisted, so "add" only suggests IPs and names
                        // not yet on the list.
                        Set<String> a = new HashSet<>();

                        a.addAll(wi);
                        a.addAll(wn);

                        try {
                            this.api.getDatabase().getCachedIPs().stream()
                            .filter(ip -> !a.contains(ip))
                            .filter(ip -> ip.toLowerCase(Locale.ENGLISH).startsWith(i))
                            .forEach(r::add);
                        } catch (Exception e) {}

                        try {
                            this.api.getCache().getName().stream()
                            .filter(n -> !a.contains(n))
                            .filter(n -> n.toLowerCase(Locale.ENGLISH).startsWith(i))
                            .forEach(r::add);
                        } catch (Exception e) {}

                    return r.isEmpty() ? c : new ArrayList<>(r);
                }
            }
            
            // Sugerencias de motivo para 'whitelist add'
            else if (args.length == 4 && args[0].equalsIgnoreCase("whitelist") && args[1].equalsIgnoreCase("add") && this.api.getWhitelist().useDB) {
                // Suggestions include their quotes.
                List<String> re = Arrays.asList("\"Reason\"", "\"Trusted user.\"", "\"Wrongly detection.\"", "\"Dynamic IP.\"", "\"N/A\"");
                String i = args[3].toLowerCase();

                for (String r : re) {
                    if (r.toLowerCase().startsWith(i)) {
                        c.add(r);
                    }
                }

                return c;
            }

            else if (args.length >= 5 && args[0].equalsIgnoreCase("whitelist") && args[1].equalsIgnoreCase("add") && this.api.getWhitelist().useDB) {
                List<String> du = Arrays.asList("30d", "7d", "3d", "1d", "3h", "15m", "30s", "permanent");
                String i = args[args.length - 1].toLowerCase();

                for (String d : du) {
                    if (d.startsWith(i)) {
                        c.add(d);
                    }
                }

                return c;
            }

            // Online player names come first, then cached names, without duplicates.
            if(args.length == 2 && (args[0].equalsIgnoreCase("add") || args[0].equalsIgnoreCase("check"))) {
                String i = args[1].toLowerCase(Locale.ENGLISH);

                List<String> oP = ((Server) this.api.getProxy()).getOnlinePlayers().stream()
                .map(OfflinePlayer::getName)
                .filter(n -> n != null && n.toLowerCase(Locale.ENGLISH).startsWith(i))
                .collect(Collectors.toList());

                List<String> cP = new ArrayList<>();

                try {
                    cP = this.api.getCache().getName().stream()
                    .filter(n -> n.toLowerCase(Locale.ENGLISH).startsWith(i))
                    .collect(Collectors.toList());
                } catch (Exception ignored) {}

                Set<String> co = new LinkedHashSet<>();
                co.addAll(oP);
                co.addAll(cP);

                return new ArrayList<>(co);
            }
    
            // An empty list, not null, so Bukkit shows nothing instead of its defaults.
            return c;
        }).join();
    }
}

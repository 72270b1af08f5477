/*
 * Defines the BungeeCord command foxgate, with alias fg, and supplies its tab completion.
 * Execution moves to a pool thread, where senders lacking foxav.command only get the header from
 * CommandBuild, and all others have their arguments parsed by it. Completion is also built on a
 * pool thread but joined, so the caller waits for it. It suggests by argument position from fixed
 * option lists, cached IPs and names, whitelist entries and online players, and treats failed
 * cache or database lookups as empty.
 */
package prideria.foxgate.proxy.bungee;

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

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

import prideria.foxgate.proxy.common.CommandBuild;
import prideria.foxgate.proxy.common.FoxGateAPI;

public class CommandManager extends Command implements TabExecutor {

	/*
	 ***************************************************
	 * Here is all variables to get data and classes.
	 ***************************************************
	 */
	private final FoxGateAPI api = FoxGateAPI.INSTANCE;
	private final CommandBuild commandBuild = new CommandBuild();

    public CommandManager() {
        super("foxgate", "foxav.command", new String[]{"fg"});
    }

	// ? Override execute function when the command is performed.
	@Override
	public void execute(CommandSender sender, String[] args) {
		CompletableFuture.runAsync(() -> {
			// Console senders are passed to header as null; only proxied players are handed
			// through.
			CommandSender player = (sender instanceof ProxiedPlayer) ? sender : null;

			if (!sender.hasPermission("foxav.command")) {
				commandBuild.header(player);
			} else {
				commandBuild.commandBuilder(sender, args);
			}
		});
	}


	// ? Set suggestions to command line
	@Override
	public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
		// Senders without foxav.command get null rather than a list.
		if (!sender.hasPermission("foxav.command")) {
			return null;
		}

		// The join at the end blocks the calling thread until the suggestions are ready.
		return CompletableFuture.supplyAsync(() -> {
			List<String> completions = new ArrayList<>();

			// First argument: subcommands that start with the lowercased input, so an empty input
			// lists all eleven.
			if (args.length == 1) {
				List<String> options = Arrays.asList("help", "reload", "verbose",
					"add", "remove", "db", "status", "check", "clearcache", "whitelist", "debug");

				for (String option : options) {
					if (option.startsWith(args[0].toLowerCase())) {
						completions.add(option);
					}
				}

				return completions;
			}

			// For remove and status, cached IPs come before cached names. The LinkedHashSet drops
			// repeats while keeping that order, and with no match the single hint <IP> is offered.
			if (args.length == 2 && (args[0].equalsIgnoreCase("remove")
					|| args[0].equalsIgnoreCase("status"))) {

				String input = args[1].toLowerCase(Locale.ENGLISH);

				List<String> cachedIps = new ArrayList<>();
				try {
					// An exception from the database simply leaves IPs out of the suggestions.
					cachedIps = api.getDatabase().getCachedIPs().stream()
						.filter(ip -> ip.toLowerCase(Locale.ENGLISH).startsWith(input))
						.collect(Collectors.toList());
				} catch (Exception e) {
				}

				List<String> cachedNames = new ArrayList<>();
				try {
					cachedNames = api.getCache().getName().stream()
						.filter(name -> name.toLowerCase(Locale.ENGLISH).startsWith(input))
						.collect(Collectors.toList());
				} catch (Exception e) {
				}

				// ? Combine both lists, avoiding duplicates
				Set<String> combined = new LinkedHashSet<>();
				combined.addAll(cachedIps);
				combined.addAll(cachedNames);

				if (combined.isEmpty()) {
					return Collections.singletonList("<IP>");
				}

				return new ArrayList<>(combined);
			}

			// Third argument of add: allow or deny, by prefix.
			if (args.length == 3 && args[0].equalsIgnoreCase("add")) {
				List<String> options = Arrays.asList("allow", "deny");

				for (String option : options) {
					if (option.startsWith(args[2].toLowerCase())) {
						completions.add(option);
					}
				}
				return completions;

			} else if (args.length == 4 && args[0].equalsIgnoreCase("add")) {
				// Fourth argument of add offers only the --force flag.
				List<String> options = Arrays.asList("--force");
				for (String option : options) {
					if (option.startsWith(args[3].toLowerCase())) {
						completions.add(option);
					}
				}
				return completions;

			} else if (args.length == 2 && args[0].equalsIgnoreCase("db")) {
				List<String> options = Arrays.asList("purge", "reconnect");
				for (String option : options) {
					if (option.startsWith(args[1].toLowerCase())) {
						completions.add(option);
					}
				}
				return completions;
			} else if (args.length == 2 && args[0].equalsIgnoreCase("whitelist")) {
				// Second argument of whitelist offers its four modes by prefix.
				List<String> options = Arrays.asList("add", "remove", "info", "purge");
				for (String option : options) {
					if (option.startsWith(args[1].toLowerCase())) {
						completions.add(option);
					}
				}
				return completions;
			} else if (args.length == 3 && args[0].equalsIgnoreCase("whitelist")) {
				// Third argument of whitelist: remove and info get whitelisted entries, and add
				// gets cached IPs and names not yet whitelisted. Any other mode, such as purge,
				// falls through to the empty list at the end.
				String mode = args[1].toLowerCase();
				String input = args[2].toLowerCase(Locale.ENGLISH);

				Set<String> result = new LinkedHashSet<>();

				if (mode.equals("remove") || mode.equals("info")) {
					// Entries are matched case-insensitively by prefix, IPs before names.
					List<String> whitelistIps = api.getWhitelist().getWhitelist("ips");
					List<String> whitelistNames = api.getWhitelist().getWhitelist("names");

					whitelistIps.stream()
						.filter(ip -> ip.toLowerCase(Locale.ENGLISH).startsWith(input))
						.forEach(result::add);

					whitelistNames.stream()
						.filter(name -> name.toLowerCase(Locale.ENGLISH).startsWith(input))
						.forEach(result::add);

					if (whitelistNames.contains(input)) {
						result.add(input);
					}

					if (result.isEmpty()) {
						return completions;
					}

					return new ArrayList<>(result);

				} else if (mode.equals("add")) {
					List<String> whitelistIps = api.getWhitelist().getWhitelist("ips");
					List<String> whitelistNames = api.getWhitelist().getWhitelist("names");

					// The exclusion compares exact strings, so a cached name that differs from its
					// whitelisted form only in case is still offered.
					Set<String> whitelisted = new HashSet<>();
					whitelisted.addAll(whitelistIps);
					whitelisted.addAll(whitelistNames);

					try {
						api.getDatabase().getCachedIPs().stream()
							.filter(ip -> !whitelisted.contains(ip))
							.filter(ip -> ip.toLowerCase(Locale.ENGLISH).startsWith(input))
							.forEach(result::add);
					} catch (Exception e) {
						// ? Safely ignore errors
					}

					try {
						api.getCache().getName().stream()
							.filter(name -> !whitelisted.contains(name))
							.filter(name -> name.toLowerCase(Locale.ENGLISH).startsWith(input))
							.forEach(result::add);
					} catch (Exception e) {
						// ? Safely ignore errors
					}

					if (result.isEmpty()) {
						return completions;
					}

					return new ArrayList<>(result);
				}
			} else if (args.length == 4
					&& args[0].equalsIgnoreCase("whitelist")
					&& args[1].equalsIgnoreCase("add")
					&& api.getWhitelist().useDB) {

				// Reason suggestions appear only while the whitelist's useDB flag is set.
				List<String> options = Arrays.asList("\"Reason\"", "\"Trusted user.\"",
					"\"Wrongly detection.\"", "\"Dynamic IP.\"");

				for (String option : options) {
					if (option.startsWith(args[3].toLowerCase())) {
						completions.add(option);
					}
				}
				return completions;
			} else if (args.length == 5
					&& args[0].equalsIgnoreCase("whitelist")
					&& args[1].equalsIgnoreCase("add")
					&& api.getWhitelist().useDB) {

				// Fifth argument of whitelist add, also only with useDB, comes from this fixed
				// list.
				List<String> options = Arrays.asList("1d", "3h", "15m", "30s", "permanent");

				for (String option : options) {
					if (option.startsWith(args[4].toLowerCase())) {
						completions.add(option);
					}
				}
				return completions;
			} else if (args.length == 2 && (args[0].equalsIgnoreCase("add")
						|| args[0].equalsIgnoreCase("check"))) {

				// For add and check, online player names come before cached names, merged without
				// repeats; unlike remove and status, an empty result gives no hint.
				String input = args[1].toLowerCase(Locale.ENGLISH);

				// ? Online players whose names start with the input string
				List<String> onlinePlayers = ((ProxyServer) api.getProxy())
					.getPlayers().stream()
					.map(CommandSender::getName)
					.filter(name -> name != null
							&& name.toLowerCase(Locale.ENGLISH)
								.startsWith(input))
					.collect(Collectors.toList());

				// ? Cached names whose names start with the input string
				List<String> cachedNames = new ArrayList<>();

				try {
					cachedNames = api.getCache().getName().stream()
						.filter(name -> name.toLowerCase(Locale.ENGLISH)
							.startsWith(input))
						.collect(Collectors.toList());
				} catch (Exception ignored) {
				}

				// ? Combine both lists, avoiding duplicates.
				Set<String> combined = new LinkedHashSet<>();
				combined.addAll(onlinePlayers);
				combined.addAll(cachedNames);

				return new ArrayList<>(combined);
			}

			// Any other argument position or subcommand gets an empty list.
			return completions;
		}).join();
	}
}

package prideria.foxgate.proxy.velocity;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import prideria.foxgate.proxy.common.CommandBuild;
import prideria.foxgate.proxy.common.FoxGateAPI;

/**
 * The /foxgate command, with alias /fg. Senders without foxav.command get the header; the console
 * holds every permission on Velocity.
 */
public class CommandManager implements SimpleCommand {
	/**
	 * The shared API singleton, used for the proxy, database, cache and whitelist lookups below.
	 */
	private final FoxGateAPI api = FoxGateAPI.INSTANCE;
	private final CommandBuild commandBuild = new CommandBuild();

	// Velocity already runs commands off the network thread; waiting here lets executeAsync
	// complete once the answer is sent.
	@Override
	public void execute(Invocation invocation) {
		CommandSource sender = invocation.source();
		// The permission node is checked as written; a sender without it never reaches the command
		// builder.
		if (!sender.hasPermission("foxav.command")) {
			// Any source that is not a player, the console included, is passed as null.
			commandBuild.header(sender instanceof Player ? sender : null).join();
		} else {
			// join keeps execute running until the command's answer has been sent.
			commandBuild.commandBuilder(sender, invocation.arguments()).join();
		}
	}

	// ? Set suggestions to command line ("fg " gives one empty argument)
	@Override
	public List<String> suggest(Invocation invocation) {
		String[] args = invocation.arguments();
		// "fg" with nothing after it has zero arguments and gets no suggestions.
		if (!invocation.source().hasPermission("foxav.command") || args.length == 0) {
			return List.of();
		}
		// An empty last argument matches every candidate.
		String last = args[args.length - 1].toLowerCase(Locale.ENGLISH);
		String first = args[0].toLowerCase(Locale.ENGLISH);
		// Keeps insertion order and drops duplicates, such as a name that is both online and
		// cached.
		Set<String> result = new LinkedHashSet<>();

		if (args.length == 1) {
			result.addAll(Arrays.asList("help", "reload", "verbose", "add", "remove", "db", "status",
				"check", "clearcache", "whitelist", "debug"));
		} else if (args.length == 2 && (first.equals("remove") || first.equals("status"))) {
			// Cached IPs first, then cached names; "<IP>" when nothing matches.
			try { result.addAll(api.getDatabase().getCachedIPs()); } catch (Exception e) {}
			try { result.addAll(api.getCache().getName()); } catch (Exception e) {}
			// Filtered here because this branch returns before the common filter below.
			result.removeIf(s -> !s.toLowerCase(Locale.ENGLISH).startsWith(last));
			// "<IP>" is a hint shown when nothing matches, not a value.
			return result.isEmpty() ? List.of("<IP>") : new ArrayList<>(result);
		} else if (args.length == 2 && (first.equals("add") || first.equals("check"))) {
			// Online players first, then cached names.
			for (Player player : ((ProxyServer) api.getProxy()).getAllPlayers()) {
				// Online names are not filtered here; the common filter at the end does that.
				result.add(player.getUsername());
			}
			try { result.addAll(api.getCache().getName()); } catch (Exception e) {}
		} else if (args.length == 3 && first.equals("add")) {
			result.addAll(Arrays.asList("allow", "deny"));
		} else if (args.length == 4 && first.equals("add")) {
			result.add("--force");
		} else if (args.length == 2 && first.equals("db")) {
			result.addAll(Arrays.asList("purge", "reconnect"));
		} else if (args.length == 2 && first.equals("whitelist")) {
			result.addAll(Arrays.asList("add", "remove", "info", "purge"));
		} else if (args.length == 3 && first.equals("whitelist")) {
			// remove and info offer the whitelist's entries; add offers cached IPs and names that
			// are not whitelisted yet.
			String mode = args[1].toLowerCase(Locale.ENGLISH);
			// IPs and names are gathered into one set, so both kinds are offered and excluded
			// together.
			Set<String> whitelisted = new HashSet<>(api.getWhitelist().getWhitelist("ips"));
			whitelisted.addAll(api.getWhitelist().getWhitelist("names"));
			if (mode.equals("remove") || mode.equals("info")) {
				result.addAll(whitelisted);
			} else if (mode.equals("add")) {
				try { result.addAll(api.getDatabase().getCachedIPs()); } catch (Exception e) {}
				try { result.addAll(api.getCache().getName()); } catch (Exception e) {}
				// Exact string removal: an entry that differs only in case is still offered.
				result.removeAll(whitelisted);
			}
		} else if (args.length == 4 && first.equals("whitelist") && args[1].equalsIgnoreCase("add")
				&& api.getWhitelist().useDB) {
			// The reasons are quoted so that each one stays a single argument; typing " shows them
			// all.
			result.addAll(Arrays.asList("\"Reason\"", "\"Trusted user.\"", "\"Wrongly detection.\"", "\"Dynamic IP.\""));
		} else if (args.length == 5 && first.equals("whitelist") && args[1].equalsIgnoreCase("add")
				&& api.getWhitelist().useDB) {
			// Duration forms: days, hours, minutes, seconds, or permanent.
			result.addAll(Arrays.asList("1d", "3h", "15m", "30s", "permanent"));
		}

		// The common prefix filter, which also drops null entries from the cache.
		result.removeIf(s -> s == null || !s.toLowerCase(Locale.ENGLISH).startsWith(last));
		return new ArrayList<>(result);
	}
}

/*
 * Handles the proxy command listed in its help as /foxgate. execute checks the foxav.command
 * permission, then dispatches on the first argument to help, reload, verbose, add or remove, and
 * falls back to the help text for anything else. Replies come from FilesManager.getLang and pass
 * through formatText, which turns section-sign codes into a bold component. The add and remove
 * branches first ask DatabaseManager.isCached and then write, logging any exception instead of
 * replying. ipValid gates both of them on a dotted IPv4 address.
 */
package prideria.foxantivpn.proxy.velocity.utils;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import prideria.foxantivpn.proxy.velocity.FoxAntiVPNAPI;

/**
 * Class that manage the Velocity command system
 */
public final class CommandManager implements SimpleCommand {
    /**
     * These fields are read from the API singleton when the command object is built, so the
     * singleton must already hold its files and version by then.
     */
    FoxAntiVPNAPI api = FoxAntiVPNAPI.INSTANCE;

    /**
     * Kept as a reference, so reload on this same FilesManager changes what later getLang calls
     * return.
     */
    private final FilesManager file = api.getFiles();

    /**
     * The version is read once, so the banner shows the value present at construction.
     */
    private final String version = api.getVersion();

    @Override
    public void execute(final Invocation invocation) {
      CommandSource sender = invocation.source();
      String[] args = invocation.arguments();
      int length = args.length;

      // Senders without foxav.command see only the banner, with no error or usage text.
      if (!sender.hasPermission("foxav.command")) {
        sender.sendMessage(formatText(" "));
        sender.sendMessage(formatText(" §e§lFoxGate §7by §bExampleDev §8[v" + version + "]"));
        sender.sendMessage(formatText(" §7https://www.support-team.example/discord"));
        sender.sendMessage(formatText(" "));
        return;
      }

      // An empty argument list shows help; subcommand matching ignores case, so HELP and Help work
      // too.
      if (length < 1 || args[0].equalsIgnoreCase("help")) {
        sendHelpMessage(sender);
        return;
      }

      if (args[0].equalsIgnoreCase("reload")) {
        file.reload();
        // Console senders pass null as the player; this getLang overload never reads it.
        final String message =
          file.getLang("message.reload.message", sender instanceof Player ? (Player) sender : null);
        sender.sendMessage(formatText(message));
        return;
      }

      if (args[0].equalsIgnoreCase("verbose")) {
        // The message follows the state before toggling: a sender whose verbose mode is off gets
        // the enable text, and toggleVerbose then turns it on.
        if (!api.getVerbose(sender)) {
          final String message =
            file.getLang("message.verbose.enable", sender instanceof Player ? (Player) sender : null);
          sender.sendMessage(formatText(message));
        } else {
          final String message =
            file.getLang("message.verbose.disable", sender instanceof Player ? (Player) sender : null);
          sender.sendMessage(formatText(message));
        }
        api.toggleVerbose(sender);
        return;
      }

      if (args[0].equalsIgnoreCase("add")) {
        // A missing address and one that fails ipValid get the same invalid-ip reply.
        if (length < 2 || !ipValid(args[1])) {
          final String message =
            file.getLang("message.add-remove.invalidip", sender instanceof Player ? (Player) sender : null);
          sender.sendMessage(formatText(message));
          return;
        }
        // The optional third argument is lower-cased, and any value other than allow or deny falls
        // back to deny, e.g. "ALLOW" gives allow and "block" gives deny.
        String status = length >= 3 ? args[2].toLowerCase() : "deny";
        if (!status.equals("allow") && !status.equals("deny")) {
          status = "deny";
        }
        try {
          // An address already present in vpn_cache is refused here; addDatabase repeats this
          // check itself and returns false in that case.
          if (api.getDatabase().isCached(args[1])) {
            final String message =
              file.getLang("message.add-remove.already", sender instanceof Player ? (Player) sender : null);
            sender.sendMessage(formatText(message));
            return;
          }
        } catch (Exception e) {
          // Any exception, including ClassNotFoundException declared by the database layer, ends
          // the command with a log entry and no reply to the sender.
          api.getLogger().error("Database cannot be connected! Check the error or contact to support.");
          api.getLogger().error("Error: " + e.getMessage(), e);
          return;
        }
        // The confirmation is sent only once the insert succeeds; a failure is visible only in the
        // log.
        final String message =
              file.getLang("message.add-remove.add", sender instanceof Player ? (Player) sender : null);
        try {
          if (api.getDatabase().addDatabase(args[1], status)) {
            sender.sendMessage(formatText(message));
          }
        } catch (Exception e) {
          api.getLogger().error("Database cannot be connected! Check the error or contact to support.");
          api.getLogger().error("Error: " + e.getMessage(), e);
        }
        return;
      }

      if (args[0].equalsIgnoreCase("remove")) {
        if (length < 2 || !ipValid(args[1])) {
          final String message =
            file.getLang("message.add-remove.invalidip", sender instanceof Player ? (Player) sender : null);
          sender.sendMessage(formatText(message));
          return;
        }
        try {
          if (!api.getDatabase().isCached(args[1])) {
            final String message =
              file.getLang("message.add-remove.already", sender instanceof Player ? (Player) sender : null);
            sender.sendMessage(formatText(message));
            return;
          }
        } catch (Exception e) {
          api.getLogger().error("Database cannot be connected! Check the error or contact to support.");
          api.getLogger().error("Error: " + e.getMessage(), e);
          return;
        }
        final String message =
          file.getLang("message.add-remove.remove", sender instanceof Player ? (Player) sender : null);
        try {
          // removeDatabase deletes every row for the address and returns true when at least one
          // went, the only case that sends the confirmation.
          if (api.getDatabase().removeDatabase(args[1])) {
            sender.sendMessage(formatText(message));
          }
        } catch (Exception e) {
          api.getLogger().error("Database cannot be connected! Check the error or contact to support.");
          api.getLogger().error("Error: " + e.getMessage(), e);
        }
        return;
      }

      // Any unrecognized first argument falls through to the help text.
      sendHelpMessage(sender);
    }

    /*
     * @param sender    The CommandSource who will receive the message
     */
    private void sendHelpMessage(final CommandSource sender) {
      sender.sendMessage(formatText(" "));
      sender.sendMessage(formatText(" §e§lFoxGate §7by §bExampleDev §8[v" + version + "]"));
      sender.sendMessage(formatText(" §7https://www.support-team.example/discord"));
      sender.sendMessage(formatText(" "));
      // Players get clickable, hoverable entries; other sources such as the console get the same
      // two lines as plain text.
      if(sender instanceof Player) {
        String[] commands = {
            "§7/foxgate §rverbose",
            "§7/foxgate §r<add/remove> <ip> [allow/deny]",
        };

        // Hover texts are looked up per player and must stay index-aligned with commands; the
        // length check below skips every entry if the two arrays differ in size.
        String[] hoverTexts = {
          file.getLang("message.help.verbose", (Player) sender),
          file.getLang("message.help.add-remove", (Player) sender),
        };

        if (commands.length == hoverTexts.length) {
          for (int i = 0; i < commands.length; i++) {
            String command = commands[i];
            String hoverText = hoverTexts[i];
            // Clicking suggests the command with its §7 and §r codes removed, e.g. "§7/foxgate
            // §rverbose" becomes "/foxgate verbose" in the chat box.
            Component message = formatText(" §8▪ §r" + command)
              .clickEvent(ClickEvent.suggestCommand(command.replaceAll("§7", "").replaceAll("§r", "")))
              .hoverEvent(HoverEvent.showText(Component.text(hoverText)));
            ((Player) sender).sendMessage(message);
          }
        }
      } else {
        sender.sendMessage(formatText(" §8▪ §7/foxgate §rverbose"));
        sender.sendMessage(formatText(" §8▪ §7/foxgate §r<add/remove> <ip> [allow/deny]"));
      }
      // The closing blank line is sent as a plain component, not through formatText.
      sender.sendMessage(Component.text(" "));
    }

    /*
     * @param ipAddress    The IP address to check if it's valid
     */
    private boolean ipValid(String ipAddress) {
      final String ipPattern = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

      final Pattern pattern = Pattern.compile(ipPattern);
      final Matcher matcher = pattern.matcher(ipAddress);
      return matcher.matches();
    }

    private Component formatText(String message) {
      // Parses § codes into a component and then marks the whole result bold, so every line sent
      // through here, help entries included, is bold.
      return LegacyComponentSerializer.legacySection().deserialize(parseHexColors(message))
          .decorate(TextDecoration.BOLD);
    }

    private String parseHexColors(String message) {
      return message.replaceAll("§([0-9a-fk-or])", "§$1")
                    .replaceAll("§", "§");
    }
}

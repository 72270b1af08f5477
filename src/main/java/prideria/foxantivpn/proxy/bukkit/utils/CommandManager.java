/*
 * Handles the plugin's command for senders with the foxav.command permission and dispatches on the
 * first argument to help, reload, verbose toggling, or adding and removing an IPv4 address through
 * the shared FoxAntiVPNAPI database. Every reply is read from FilesManager.getLang, which is given
 * the sending Player or null for the console. The fields are filled from the API when the executor
 * is built, so it has to be created after FoxAntiVPNAPI.load has set the plugin and files.
 * Otherwise plugin is null and reading the version throws. Unrecognised subcommands fall back to
 * the help text.
 */
package prideria.foxantivpn.proxy.bukkit.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import prideria.foxantivpn.proxy.bukkit.FoxAntiVPNAPI;

/**
 * The CommandManager class manages the plugin's command functionalities.
 */
public class CommandManager implements CommandExecutor {

  FoxAntiVPNAPI api = FoxAntiVPNAPI.INSTANCE;

  /**
   * Field initializers run in declaration order, so api is already set when these read from it.
   */
  private final JavaPlugin plugin = api.getPlugin();
  private final FilesManager file = api.getFiles();
  private final String version = plugin.getDescription().getVersion();

  /**
   * Executes the plugin's commands based on the provided arguments.
   *
   * @param sender  The CommandSender who executed the command.
   * @param command The executed Command object.
   * @param label   The alias of the command used.
   * @param args    The command arguments.
   *
   * @return true if the command was successfully executed, false otherwise.
   */
  @Override
  public boolean onCommand(
    CommandSender sender,
    Command command,
    String label,
    String[] args
  ) {
    int length = args.length;

    // A sender without the permission sees only the banner. Returning true keeps Bukkit from
    // printing the command's usage line.
    if (!sender.hasPermission("foxav.command")) {
      sender.sendMessage(" ");
      sender.sendMessage(
        " §e§lFoxGate §7by §bPluginDev §8[v" + version + "]"
      );
      sender.sendMessage(" §7https://team.example/discord");
      sender.sendMessage(" ");
      return true;
    }

    // Subcommand names are matched ignoring case, so "HELP" and "Reload" work too.
    if (length < 1 || args[0].equalsIgnoreCase("help")) {
      sendHelpMessage(sender);
      return true;
    }

    if (args[0].equalsIgnoreCase("reload")) {
      // Reloading first means the confirmation is read from the freshly loaded language text.
      file.reload();

      String message =
        sender instanceof Player
          ? file.getLang("message.reload.message", (Player) sender)
          : file.getLang("message.reload.message", (Player) null);

      sender.sendMessage(message);

      return true;
    }

    if (args[0].equalsIgnoreCase("verbose")) {
      // The reply is chosen from the state before the toggle. If verbose is currently off, the
      // "enable" text is sent and toggleVerbose then switches it on, so swapping these steps would
      // invert the messages.
      if (!api.getVerbose(sender)) {
        String message =
          sender instanceof Player
            ? file.getLang("message.verbose.enable", (Player) sender)
            : file.getLang("message.verbose.enable", (Player) null);

        sender.sendMessage(message);
      } else {
        String message =
          sender instanceof Player
            ? file.getLang("message.verbose.disable", (Player) sender)
            : file.getLang("message.verbose.disable", (Player) null);

        sender.sendMessage(message);
      }

      api.toggleVerbose(sender);

      return true;
    }

    if (args[0].equalsIgnoreCase("add")) {
      if (length < 2 || !ipValid(args[1])) {
        String message =
          sender instanceof Player
            ? file.getLang("message.add-remove.invalidip", (Player) sender)
            : file.getLang("message.add-remove.invalidip", (Player) null);

        sender.sendMessage(message);

        return true;
      }

      // A missing or unknown third argument becomes "deny". Lowercasing first means "ALLOW"
      // becomes "allow" and is kept, while "maybe" becomes "deny".
      String status = length >= 3 ? args[2].toLowerCase() : "deny";

      if (!status.equals("allow") && !status.equals("deny")) {
        status = "deny";
      }

      try {
        // An address that isCached reports as present is refused, so add never inserts a second
        // entry for the same address. Returning false on a database error makes Bukkit show the
        // usage line as well.
        if (api.getDabatase().isCached(args[1])) {
          String message =
            sender instanceof Player
              ? file.getLang("message.add-remove.already", (Player) sender)
              : file.getLang("message.add-remove.already", (Player) null);

          sender.sendMessage(message);

          return true;
        }
      } catch (Exception ex) {
        plugin
        .getLogger()
        .severe(
          "Database cannot be connected! Check the error or contact to support."
        );
        plugin.getLogger().severe("Error: " + ex.getMessage());
        ex.printStackTrace();

        return false;
      }

      // The confirmation is sent only when addDatabase succeeds; a failure there is only logged to
      // the console.
      String message =
        sender instanceof Player
          ? file.getLang("message.add-remove.add", (Player) sender)
          : file.getLang("message.add-remove.add", (Player) null);

      try {
        if (api.getDabatase().addDatabase(args[1], status)) {
          sender.sendMessage(message);
        }
      } catch (Exception ex) {
        plugin
        .getLogger()
        .severe(
          "Database cannot be connected! Check the error or contact to support."
        );
        plugin.getLogger().severe("Error: " + ex.getMessage());
        ex.printStackTrace();
      }

      return true;
    }

    if (args[0].equalsIgnoreCase("remove")) {
      if (length < 2 || !ipValid(args[1])) {
        String message =
          sender instanceof Player
            ? file.getLang("message.add-remove.invalidip", (Player) sender)
            : file.getLang("message.add-remove.invalidip", (Player) null);

        sender.sendMessage(message);

        return true;
      }

      try {
        // Remove is the mirror of add: it stops when the address is not cached, and it replies
        // with the same "already" message key that add uses.
        if (!api.getDabatase().isCached(args[1])) {
          String message =
            sender instanceof Player
              ? file.getLang("message.add-remove.already", (Player) sender)
              : file.getLang("message.add-remove.already", (Player) null);

          sender.sendMessage(message);

          return true;
        }
      } catch (Exception ex) {
        plugin
        .getLogger()
        .severe(
          "Database cannot be connected! Check the error or contact to support."
        );
        plugin.getLogger().severe("Error: " + ex.getMessage());
        ex.printStackTrace();

        return false;
      }

      // The confirmation is sent only when removeDatabase succeeds; a failure there is only logged
      // to the console.
      String message =
        sender instanceof Player
          ? file.getLang("message.add-remove.remove", (Player) sender)
          : file.getLang("message.add-remove.remove", (Player) null);

      try {
        if (api.getDabatase().removeDatabase(args[1])) {
          sender.sendMessage(message);
        }
      } catch (Exception ex) {
        plugin
        .getLogger()
        .severe(
          "Database cannot be connected! Check the error or contact to support."
        );
        plugin.getLogger().severe("Error: " + ex.getMessage());
        ex.printStackTrace();
      }

      return true;
    }

    sendHelpMessage(sender);

    return true;
  }

  /**
   * Sends the plugin help message to the provided CommandSender.
   *
   * @param sender The CommandSender to whom the message will be sent.
   */
  private void sendHelpMessage(CommandSender sender) {
    sender.sendMessage(" ");
    sender.sendMessage(
      " §e§lFoxGate §7by §bPluginDev §8[v" + version + "]"
    );
    sender.sendMessage(" §7https://team.example/discord");
    sender.sendMessage(" ");

    // Players get clickable, hoverable lines built with the BungeeCord chat API. The console gets
    // the same two command lines as plain text.
    if (sender instanceof Player) {
      String[] commands = {
        "§7/foxgate §rverbose",
        "§7/foxgate §r<add/remove> <ip> [allow/deny]",
      };
      String[] hoverTexts = {
        file.getLang("message.help.verbose", (Player) sender),
        file.getLang("message.help.add-remove", (Player) sender),
      };

      // commands and hoverTexts are paired by index. If their lengths differ, players see no
      // command lines at all.
      if (commands.length == hoverTexts.length) {
        for (int i = 0; i < commands.length; i++) {
          String command = commands[i];
          String hoverText = hoverTexts[i];

          String clickableText = " §8\u25AA §r" + command;
          ComponentBuilder message = new ComponentBuilder(clickableText);

          // SUGGEST_COMMAND puts the text into the player's chat box without running it. Stripping
          // the colour codes turns "§7/foxgate §rverbose" into "/foxgate verbose".
          message.event(
            new ClickEvent(
              ClickEvent.Action.SUGGEST_COMMAND,
              command.replaceAll("§7", "").replaceAll("§r", "")
            )
          );
          // Hovering shows the language text for that command, taken from the hoverTexts entry at
          // the same index.
          message.event(
            new HoverEvent(
              HoverEvent.Action.SHOW_TEXT,
              new ComponentBuilder(hoverText).create()
            )
          );

          ((Player) sender).spigot().sendMessage(message.create());
        }
      }
    } else {
      sender.sendMessage(" §8\u25AA §7/foxgate §rverbose");
      sender.sendMessage(" §8\u25AA §7/foxgate §r<add/remove> <ip> [allow/deny]");
    }

    sender.sendMessage(" ");
  }

  /**
   * Checks whether the given string is a dotted-decimal IPv4 address.
   */
  private boolean ipValid(String ipAddress) {
    String ipPattern =
      "^(?:[01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
      + "(?:[01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
      + "(?:[01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
      + "(?:[01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

    // The pattern is compiled again on every call. The add and remove branches call this once per
    // command.
    Pattern pattern = Pattern.compile(ipPattern);
    Matcher matcher = pattern.matcher(ipAddress);

    return matcher.matches();
  }
}

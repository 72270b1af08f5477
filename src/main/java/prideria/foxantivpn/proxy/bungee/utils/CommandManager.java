/*
 * Handles the /foxgate proxy command. It checks the permission, then dispatches on the first
 * argument to toggle verbose notices, add an IPv4 address with an allow or deny status, or remove
 * one, and falls back to a help listing. Text comes from FilesManager, in the player's language
 * for a ProxiedPlayer and in the console language otherwise. Database calls go through the API's
 * DatabaseManager, and their failures are written to the proxy logger rather than shown to the
 * sender. Fields read FoxAntiVPNAPI.INSTANCE when the command is built, so it must be constructed
 * after load has set the plugin and files.
 */
package prideria.foxantivpn.proxy.bungee.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;

import prideria.foxantivpn.proxy.bungee.FoxAntiVPNAPI;

public class CommandManager extends Command {

    private final FoxAntiVPNAPI api = FoxAntiVPNAPI.INSTANCE;
    /**
     * Fields initialise in declaration order, so plugin is set before version reads it below; if
     * load has not run, plugin is null and building the command throws NullPointerException.
     */
    private final Plugin plugin = api.getPlugin();
    private final FilesManager file = api.getFiles();

    private final String version = plugin.getDescription().getVersion();

    public CommandManager() {
        // Registers the command name and permission string with the Bungee Command base class.
        super("foxgate", "foxav.command");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        int length = args.length;
        // Senders without the permission get only the banner lines and the method returns before
        // any argument is read.
        if (!sender.hasPermission("foxav.command")) {
            sender.sendMessage(
                    TextComponent.fromLegacyText(""));
            sender.sendMessage(TextComponent
                    .fromLegacyText(" §e§lFoxGate §7by §bSampleAuthor §8[v" + version + "]"));
            sender.sendMessage(TextComponent.fromLegacyText(" §7https://www.support-site.example/discord"));
            sender.sendMessage(
                    TextComponent.fromLegacyText(" "));
            return;
        }
        // No arguments, or "help" in any letter case, skips this block and reaches the help
        // listing at the end.
        if (length >= 1 && !args[0].equalsIgnoreCase("help")) {
            if (args[0].equalsIgnoreCase("verbose")) {
                // The message is picked from the state before toggleVerbose runs: a sender not yet
                // in the list gets the enable text and is then added. Toggling first would swap
                // the two messages.
                if (!api.getVerbose(sender)) {
                    String message = (sender instanceof ProxiedPlayer)
                            ? file.getLang("message.verbose.enable", (ProxiedPlayer) sender)
                            : file.getConsoleLang("message.verbose.enable");
                    sender.sendMessage(TextComponent.fromLegacyText(message));
                } else {
                    String message = (sender instanceof ProxiedPlayer)
                            ? file.getLang("message.verbose.disable", (ProxiedPlayer) sender)
                            : file.getConsoleLang("message.verbose.disable");
                    sender.sendMessage(TextComponent.fromLegacyText(message));
                }
                api.toggleVerbose(sender);
            } else if (args[0].equalsIgnoreCase("add")) {
                if (length < 2 || !ipValid(args[1])) {
                    String message = (sender instanceof ProxiedPlayer)
                            ? file.getLang("message.add-remove.invalidip", (ProxiedPlayer) sender)
                            : file.getConsoleLang("message.add-remove.invalidip");
                    sender.sendMessage(TextComponent.fromLegacyText(message));
                    return;
                }
                String status = length >= 3 ? args[2].toLowerCase() : "deny";
                if (!status.equals("allow") && !status.equals("deny")) {
                    status = "deny";
                }
                try {
                    // An address already in the cache stops the command here. If isCached throws,
                    // the error is logged and execution continues to addDatabase.
                    if (api.getDabatase().isCached(args[1])) {
                        String message = (sender instanceof ProxiedPlayer)
                                ? file.getLang("message.add-remove.already", (ProxiedPlayer) sender)
                                : file.getConsoleLang("message.add-remove.already");
                        sender.sendMessage(TextComponent.fromLegacyText(message));
                        return;
                    }
                } catch (Exception e) {
                    plugin.getProxy().getLogger()
                            .severe("Database cannot be connected! Check the error or contact support.");
                    plugin.getProxy().getLogger().severe("Error: " + e.getMessage());
                    e.printStackTrace();
                }
                // The confirmation is sent only when addDatabase reports the address was written.
                String message = (sender instanceof ProxiedPlayer)
                        ? file.getLang("message.add-remove.add", (ProxiedPlayer) sender)
                        : file.getConsoleLang("message.add-remove.add");
                try {
                    if (api.getDabatase().addDatabase(args[1], status)) {
                        sender.sendMessage(TextComponent.fromLegacyText(message));
                    }
                } catch (Exception e) {
                    plugin.getProxy().getLogger()
                            .severe("Database cannot be connected! Check the error or contact support.");
                    plugin.getProxy().getLogger().severe("Error: " + e.getMessage());
                    e.printStackTrace();
                }
            } else if (args[0].equalsIgnoreCase("remove")) {
                if (length < 2 || !ipValid(args[1])) {
                    String message = (sender instanceof ProxiedPlayer)
                            ? file.getLang("message.add-remove.invalidip", (ProxiedPlayer) sender)
                            : file.getConsoleLang("message.add-remove.invalidip");
                    sender.sendMessage(TextComponent.fromLegacyText(message));
                    return;
                }
                try {
                    // Removal only goes ahead for a cached address; a missing one gets the
                    // "already" message key and returns. As with add, a thrown check is logged and
                    // removeDatabase is still attempted.
                    if (!api.getDabatase().isCached(args[1])) {
                        String message = (sender instanceof ProxiedPlayer)
                                ? file.getLang("message.add-remove.already", (ProxiedPlayer) sender)
                                : file.getConsoleLang("message.add-remove.already");
                        sender.sendMessage(TextComponent.fromLegacyText(message));
                        return;
                    }
                } catch (Exception e) {
                    plugin.getProxy().getLogger()
                            .severe("Database cannot be connected! Check the error or contact support.");
                    plugin.getProxy().getLogger().severe("Error: " + e.getMessage());
                    e.printStackTrace();
                }
                String message = (sender instanceof ProxiedPlayer)
                        ? file.getLang("message.add-remove.remove", (ProxiedPlayer) sender)
                        : file.getConsoleLang("message.add-remove.remove");
                try {
                    // The confirmation is sent only when removeDatabase returns true.
                    if (api.getDabatase().removeDatabase(args[1])) {
                        sender.sendMessage(TextComponent.fromLegacyText(message));
                    }
                } catch (Exception e) {
                    plugin.getProxy().getLogger()
                            .severe("Database cannot be connected! Check the error or contact support.");
                    plugin.getProxy().getLogger().severe("Error: " + e.getMessage());
                    e.printStackTrace();
                }
            } else {
                // An unknown first argument, such as "list", shows the same help as no arguments.
                sendHelpMessage(sender);
            }

            // Returning here keeps the help listing below from being sent after a handled
            // subcommand.
            return;
        }
        sendHelpMessage(sender);
    }

    private void sendHelpMessage(CommandSender sender) {
        sender.sendMessage(
                TextComponent.fromLegacyText(" "));
        sender.sendMessage(TextComponent
                .fromLegacyText(" §e§lFoxGate §7by §bSampleAuthor §8[v" + version + "]"));
        sender.sendMessage(TextComponent
                .fromLegacyText(" §7https://www.support-site.example/discord"));
        sender.sendMessage(
                TextComponent.fromLegacyText(" "));
        // Players get clickable lines that carry hover text. Any other sender, such as the
        // console, gets plain lines.
        if (sender instanceof ProxiedPlayer) {
            String[] commands = new String[] { "§7/foxgate §rverbose", "§7/foxgate §r<add/remove> <ip> [allow/deny]" };
            String[] hoverTexts = new String[] { file.getLang("message.help.verbose", ((ProxiedPlayer) sender)),
                    file.getLang("message.help.add-remove", ((ProxiedPlayer) sender)) };
            // commands and hoverTexts pair up by index, so both arrays must keep the same order and
            // length. On a mismatch no command lines are shown.
            if (commands.length == hoverTexts.length) {
                for (int i = 0; i < commands.length; i++) {
                    String command = commands[i];
                    String hoverText = hoverTexts[i];
                    String clickableText = " §8▪ §r" + command;
                    ComponentBuilder message = new ComponentBuilder(clickableText);
                    message.event(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                            command.replaceAll("§7", "").replaceAll("§r", "")));
                    // The hover shows the language entry at the same index as the command.
                    message.event(
                            new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(hoverText).create()));
                    ((ProxiedPlayer) sender).sendMessage(message.create());
                }
            }
        } else {
            // The console version of the second line leaves out the optional [allow/deny]
            // argument, although execute accepts it from any sender.
            sender.sendMessage(
                    TextComponent.fromLegacyText(" §8▪ §7/foxgate §rverbose"));
            sender.sendMessage(TextComponent
                    .fromLegacyText(" §8▪ §7/foxgate §r<add/remove> <ip>"));
        }
        sender.sendMessage(TextComponent
                .fromLegacyText(" "));
    }

    private boolean ipValid(String ipAddress) {
        String ipPattern = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
        // The pattern is compiled again on every call. Its result depends only on the argument.
        Pattern pattern = Pattern.compile(ipPattern);
        Matcher matcher = pattern.matcher(ipAddress);
        return matcher.matches();
    }
}

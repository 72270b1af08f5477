package prideria.foxgate.proxy.viaproxy;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import net.lenni0451.lambdaevents.EventHandler;
import net.raphimc.viaproxy.plugins.events.ConsoleCommandEvent;
import net.raphimc.viaproxy.protocoltranslator.viaproxy.ConsoleCommandSender;

import prideria.foxgate.proxy.common.CommandBuild;

/**
 * Routes console commands named foxgate or fg, with or without a leading slash, to CommandBuild
 * and cancels them so ViaProxy does not handle them itself.
 */
public class CommandManager {

    private final CommandBuild commandBuild = new CommandBuild();
    // The console's sender, which gets the answers and stays the same for its verbose mode.
    private final ConsoleCommandSender console = new ConsoleCommandSender();

    private final String[] aliases = {
        "foxgate", "fg"
    };

    @EventHandler
    private void onConsoleCommand(ConsoleCommandEvent ev) {
        // Joined, so the event is cancelled before ViaProxy looks at it.
        CompletableFuture.runAsync(() -> {
            String command = ev.getCommand().startsWith("/") ? ev.getCommand().substring(1) : ev.getCommand();

            boolean matches = Arrays.stream(aliases)
                .anyMatch(alias -> alias.equalsIgnoreCase(command));

            if(matches) {
                commandBuild.commandBuilder(console, ev.getArgs());
                ev.setCancelled(true);
            }
        }).join();
    }
}

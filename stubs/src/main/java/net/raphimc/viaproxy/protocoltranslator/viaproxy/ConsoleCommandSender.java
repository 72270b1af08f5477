// Stand-in for ViaProxy's console command sender, not the real one.
package net.raphimc.viaproxy.protocoltranslator.viaproxy;

import java.util.function.Consumer;

import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class ConsoleCommandSender {
    /** Where the console writes; the host example sets it. */
    public static Consumer<String> output = System.out::println;

    /** Writes a message on the console: a chat component's JSON shows as its text. */
    public void sendMessage(String message) {
        String text;
        try {
            text = PlainTextComponentSerializer.plainText().serialize(GsonComponentSerializer.gson().deserialize(message));
        } catch (RuntimeException notJson) {
            text = message;
        }
        output.accept(text);
    }
}

/*
 * Converts text carrying '&' color and format codes to plain text, so "&aHello &lWorld" becomes
 * "Hello World".
 */
package prideria.foxantivpn.proxy.velocity.utils;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class Color {
  public static String stripColor(String s) {
    return PlainTextComponentSerializer.plainText()
    .serialize(LegacyComponentSerializer.legacy('&').deserialize(s));
  }
}

package prideria.foxantivpn.proxy.bukkit.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;

/**
 * A utility class for color formatting in Bukkit.
 */
public class Color {

  /**
   * The section sign that Minecraft uses to mark formatting codes.
   */
  public static final char COLOR_CHAR = '\u00A7';
  /**
   * Matches #RRGGBB; group 1 is the six hex digits without the '#'.
   */
  public static final Pattern HEX_PATTERN = Pattern.compile("#([A-Fa-f0-9]{6})");
  /**
   * Matches one '#' followed by two six-digit colors joined by '-'; group 1 is the start and group
   * 2 the end.
   */
  public static final Pattern HEX_PATTERN2 = Pattern.compile("#([A-Fa-f0-9]{6})-([A-Fa-f0-9]{6})");

  /**
   * Translates and applies color codes to a string.
   *
   * @param text The text to colorize.
   *
   * @return The colorized text.
   */
  public static String color(String text) {
    // Hex codes are expanded before the '&' codes are translated.
    return ChatColor.translateAlternateColorCodes('&', Color.hex(text));
  }

  /**
   * Translates and applies color codes to a collection of strings.
   *
   * @param text The collection of strings to colorize.
   *
   * @return The colorized collection of strings.
   */
  public static Collection<String> color(Collection<String> text) {
    // A null collection comes back as null, not as an empty set.
    if (text == null) {
      return text;
    }
    // The result is a HashSet, so line order is lost and equal lines merge into one.
    Collection<String> colored = new HashSet<>();

    for (String line : text) {
      colored.add(Color.color(line));
    }
    return colored;
  }

  /**
   * Applies hex color codes to a string.
   *
   * @param message The message to apply hex colors to.
   *
   * @return The message with hex colors applied.
   */
  public static String hex(String message) {
    Matcher matcher = HEX_PATTERN.matcher(message);
    // Each match grows from 7 to 14 characters; for example, "#ff8800" becomes "§x§f§f§8§8§0§0".
    StringBuffer buffer = new StringBuffer(message.length() + 32);
    while (matcher.find()) {
      String group = matcher.group(1);
      matcher.appendReplacement(
        buffer,
        COLOR_CHAR +
        "x" +
        COLOR_CHAR +
        group.charAt(0) +
        COLOR_CHAR +
        group.charAt(1) +
        COLOR_CHAR +
        group.charAt(2) +
        COLOR_CHAR +
        group.charAt(3) +
        COLOR_CHAR +
        group.charAt(4) +
        COLOR_CHAR +
        group.charAt(5)
      );
    }
    matcher.appendTail(buffer);

    // This pass matches against the output of the first pass, not the original message.
    matcher = HEX_PATTERN2.matcher(buffer.toString());
    buffer = new StringBuffer(buffer.length() + 32);
    while (matcher.find()) {
      String startColor = matcher.group(1);
      String endColor = matcher.group(2);
      matcher.appendReplacement(buffer, interpolateColors(startColor, endColor));
    }

    return matcher.appendTail(buffer).toString();
  }

  /**
   * Interpolates hex colors between a single color.
   *
   * @param hex The hex color.
   *
   * @return The string with interpolated hex color.
   */
  private static String interpolateColors(String hex) {
    StringBuilder interpolated = new StringBuilder();
    interpolated.append(COLOR_CHAR).append("x");

    char[] colors = hex.toCharArray();
    int[] startColor = new int[3];
    int[] endColor = new int[3];

    for (int i = 0; i < 3; i++) {
      startColor[i] = Integer.parseInt(String.valueOf(colors[i * 2]), 16);
      endColor[i] = Integer.parseInt(String.valueOf(colors[i * 2 + 1]), 16);
    }

    for (int i = 0; i < 6; i++) {
      int interpolatedColor = (startColor[i / 2] * (5 - i % 2) + endColor[i / 2] * (i % 2)) / 5;
      interpolated.append(COLOR_CHAR).append(Integer.toHexString(interpolatedColor));
    }

    return interpolated.toString();
  }

  /**
   * Interpolates hex colors between two colors.
   *
   * @param startHex The starting hex color.
   * @param endHex   The ending hex color.
   *
   * @return The string with interpolated hex colors.
   */
  private static String interpolateColors(String startHex, String endHex) {
    StringBuilder interpolated = new StringBuilder();
    interpolated.append(COLOR_CHAR).append("x");

    char[] startColors = startHex.toCharArray();
    char[] endColors = endHex.toCharArray();

    for (int i = 0; i < 3; i++) {
      // Each channel reads only the first hex digit of each color, at index 0, 2 or 4.
      int startColor = Integer.parseInt(String.valueOf(startColors[i * 2]), 16);
      int endColor = Integer.parseInt(String.valueOf(endColors[i * 2]), 16);

      // Weighted 4:1 toward the start color, so digits f and 0 give (15*4 + 0*1)/5 = 12, written
      // "c".
      int interpolatedColor = (startColor * 4 + endColor * 1) / 5;
      // Writes one digit per channel, so the result is §x followed by three digits.
      interpolated.append(COLOR_CHAR).append(Integer.toHexString(interpolatedColor));
    }

    return interpolated.toString();
  }
}

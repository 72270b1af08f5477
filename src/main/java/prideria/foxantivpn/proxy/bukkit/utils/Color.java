package prideria.foxantivpn.proxy.bukkit.utils;

import java.util.ArrayList;
import java.util.Collection;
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
   * Matches #RRGGBB that does not start a gradient; group 1 is the six hex digits without the '#'.
   */
  public static final Pattern HEX_PATTERN = Pattern.compile("#([A-Fa-f0-9]{6})(?!-[A-Fa-f0-9]{6})");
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
    // The result is a list, so line order and repeated lines are kept.
    Collection<String> colored = new ArrayList<>();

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

    // This pass matches against the output of the first pass, which left the gradients as written.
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
      // Each channel reads both hex digits of each color, at indexes 0-1, 2-3 or 4-5.
      int startColor = Integer.parseInt(new String(startColors, i * 2, 2), 16);
      int endColor = Integer.parseInt(new String(endColors, i * 2, 2), 16);

      // Weighted 4:1 toward the start color, so ff and 00 give (255*4 + 0*1)/5 = 204, written
      // "cc".
      int interpolatedColor = (startColor * 4 + endColor * 1) / 5;
      // Writes two digits per channel, so the result is §x followed by six digits.
      String digits = String.format("%02x", interpolatedColor);
      interpolated.append(COLOR_CHAR).append(digits.charAt(0)).append(COLOR_CHAR).append(digits.charAt(1));
    }

    return interpolated.toString();
  }
}

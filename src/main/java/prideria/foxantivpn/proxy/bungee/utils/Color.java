package prideria.foxantivpn.proxy.bungee.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

public class Color {

	public static final char COLOR_CHAR = '§';
	public static final Pattern HEX_PATTERN = Pattern.compile("#([A-Fa-f0-9]{6})(?!-[A-Fa-f0-9]{6})");
	public static final Pattern HEX_PATTERN2 = Pattern.compile("#([A-Fa-f0-9]{6})-([A-Fa-f0-9]{6})");

	/**
	 * Traduce los mensajes con los colores en '&', HEX o gradient
	 * 
	 * @param text Mensaje a traducir
	 * 
	 * @return El mensaje traducido con los colores
	 */
	public static String color(String text) {
		// Hex codes are expanded first, and '&' codes are translated afterwards on that result.
		return ChatColor.translateAlternateColorCodes('&', Color.hex(text));
	}

	/**
	 * Sirve para traducir los colores de una lista, que el nuevo método color
	 * llama.
	 * 
	 * @param text Lista de String's
	 * 
	 * @return Una lista con mensajes traducidos
	 */
	public static Collection<String> color(Collection<String> text) {
		if (text == null)
			return text;
		// A list keeps duplicate lines and the input order. Null input is
		// returned as null.
		Collection<String> colored = new ArrayList<String>();
		for (String line : text) {
			colored.add(color(line));
		}
		return colored;
	}

	/**
	 * message must not be null, because Pattern.matcher throws on null.
	 */
	public static String hex(String message) {
		Matcher matcher = HEX_PATTERN.matcher(message);
		StringBuffer buffer = new StringBuffer(message.length() + 32);
		while (matcher.find()) {
			String group = matcher.group(1);
			// Each #RRGGBB becomes §x followed by six §-prefixed digits, e.g. #12ab34 becomes
			// §x§1§2§a§b§3§4. The replacement holds only § and hex digits, so nothing needs
			// escaping for appendReplacement.
			matcher.appendReplacement(buffer, "§x" + "§" + group.charAt(0) + "§" + group.charAt(1) + "§"
					+ group.charAt(2) + "§" + group.charAt(3) + "§" + group.charAt(4) + "§" + group.charAt(5));
		}
		matcher.appendTail(buffer);

		matcher = HEX_PATTERN2.matcher(buffer.toString());
		buffer = new StringBuffer(buffer.length() + 32);
		while (matcher.find()) {
			String startColor = matcher.group(1);
			String endColor = matcher.group(2);
			matcher.appendReplacement(buffer, interpolateColors(startColor, endColor));
		}
		return matcher.appendTail(buffer).toString();
	}

	private static String interpolateColors(String startHex, String endHex) {
		StringBuilder interpolated = new StringBuilder();
		interpolated.append("§x");
		char[] startColors = startHex.toCharArray();
		char[] endColors = endHex.toCharArray();
		for (int i = 0; i < 3; i++) {
			int startColor = Integer.parseInt(new String(startColors, i * 2, 2), 16);
			int endColor = Integer.parseInt(new String(endColors, i * 2, 2), 16);
			int interpolatedColor = (startColor * 4 + endColor * 1) / 5;
			String digits = String.format("%02x", interpolatedColor);
			interpolated.append("§").append(digits.charAt(0)).append("§").append(digits.charAt(1));
		}
		return interpolated.toString();
	}
}

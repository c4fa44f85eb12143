// Stand-in for the Paper server API, written for this project.
package org.bukkit;

public final class ChatColor {
    public static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

    private ChatColor() {
    }

    /**
     * Turns altColorChar followed by a colour or format code into the section sign form.
     */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] chars = textToTranslate.toCharArray();
        for (int index = 0; index < chars.length - 1; index++) {
            if (chars[index] == altColorChar && CODES.indexOf(chars[index + 1]) >= 0) {
                chars[index] = COLOR_CHAR;
                chars[index + 1] = Character.toLowerCase(chars[index + 1]);
            }
        }
        return new String(chars);
    }
}

// Stand-in for the Bukkit API's ChatColor: colour codes behind the section sign.
package org.bukkit;

public enum ChatColor {
    GRAY('7'), GREEN('a'), RED('c'), YELLOW('e');

    public static final char COLOR_CHAR = '\u00A7';
    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return new String(new char[] {COLOR_CHAR, code}); }

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] b = textToTranslate.toCharArray();
        for (int i = 0; i < b.length - 1; i++) {
            if (b[i] == altColorChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRr".indexOf(b[i + 1]) > -1) {
                b[i] = COLOR_CHAR;
                b[i + 1] = Character.toLowerCase(b[i + 1]);
            }
        }
        return new String(b);
    }

    /**
     * Null throws here, unlike Bukkit, which returns null; uppercase codes also stay.
     */
    public static String stripColor(String input) {
        return input.replaceAll(COLOR_CHAR + "[0-9a-fk-or]", "");
    }
}

/*
 * Converts between color strings and java.awt.Color. A static table, filled once from name/hex
 * pairs plus several AWT constants, serves name lookups; parseColor tries "#RRGGBB", then a name,
 * then bare RRGGBB, and toString formats an RGB value back as lowercase "#rrggbb".
 */
package beldetia.common.util;

import java.awt.Color;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Color parser utility class.
 */
public class ColorParser
{
    /**
     * Must hold an even number of tokens, read in pairs as a name followed by a six-digit hex
     * value.
     */
    private static final String COLORSTR =
        "black 000000 white FFFFFF red FF0000 yellow FFFF00 lime 00FF00 " +
        "aqua 00FFFF blue 0000FF fuchsia FF00FF gray 808080 " +
        "silver C0C0C0 maroon 800000 olive 808000 green 008000 teal 008080 " +
        "navy 000080 purple 800080 brown 5c3317 darkgreen 006400";

    /**
     * Keys are lowercase names, matching the lowercased input in parseColor.
     */
    private static final Hashtable COLORHASH = new Hashtable();

    static
    {
        StringTokenizer st = new StringTokenizer(COLORSTR);
        while (st.hasMoreTokens())
        {
            String key = st.nextToken();
            String sval = st.nextToken();
            int rgb = Integer.parseInt(sval, 16);
            COLORHASH.put(key, new Color(rgb));
        }
        COLORHASH.put("cyan", Color.cyan);
        COLORHASH.put("darkgray", Color.darkGray);
        COLORHASH.put("lightgray", Color.lightGray);
        COLORHASH.put("magenta", Color.magenta);
        COLORHASH.put("orange", Color.orange);
        COLORHASH.put("pink", Color.pink);
    }

    /**
     * Parses a named color, a "#RRGGBB" hex color or simply a "RRGGBB" hex color.
     *
     * @param str the color to be parsed, case-insensitive
     *
     * @return the color represented by the string
     *
     * @throws IllegalArgumentException 
     *         the given string is not a known color name 
     *         or not a properly formatted hex color
     */
    public static Color parseColor(String str) throws IllegalArgumentException
    {
        // Lowercasing makes name lookup case-insensitive; hex parsing accepts either case anyway.
        str = str.trim().toLowerCase();
        if (str.startsWith("#"))
        {
            str = str.substring(1);
            if (str.length() != 6)
                throw new IllegalArgumentException("color #" + str + " is not a 6-digit hexadecimal value");
            int rgb;
            try
            {
                rgb = Integer.parseInt(str, 16);
            }
            catch (NumberFormatException ex)
            {
                throw new IllegalArgumentException("color #" + str + " is not a valid hexadecimal value");
            }
            return new Color(rgb);
        }
        // Names are tried before bare hex, so a six-character string is read as hex only when it
        // is not a known name.
        Color c = (Color)COLORHASH.get(str);
        if (c != null)
            return c;

        if (str.length() != 6)
            throw new IllegalArgumentException(
                "color " + str + " is neither a known color name" +
                " nor a 6-digit hexadecimal value");

        int rgb;
        try
        {
             rgb = Integer.parseInt(str, 16);
        }
        catch (NumberFormatException ex)
        {
            throw new IllegalArgumentException("color #" + str + " is not a valid hexadecimal value");
        }
        return new Color(rgb);
    }

    public static String toString(int rgb)
    {
        // Drops the alpha byte that Color.getRGB() sets. Example: 0xFF0000FF masks to 0xFF, giving
        // "ff", padded "000000ff", last six "#0000ff".
        rgb = rgb & 0x00FFFFFF;
        String s = "000000" + Integer.toString(rgb, 16);
        return "#" + s.substring(s.length() - 6, s.length());
    }

    public static String toString(Color color)
    {
        // A null color yields null rather than an exception.
        return color == null ? null : toString(color.getRGB());
    }
}

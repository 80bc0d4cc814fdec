package com.zaltenex.prop.editor;

import com.galvedor.prop.GColor;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.GUnitException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads a CSS drop shadow, {@code <horizontal> <vertical> [<blur>] [<color>]} (also inside
 * {@code drop-shadow(...)}; of several shadows the first): the colour may come first or last. A part that is
 * missing or cannot be read is null; words that are neither a length nor a colour are skipped.
 */
public class DropShadowValidator
{
    private static final Map<String, Integer> NAMED = Map.ofEntries(Map.entry("black", 0x000000), Map.entry("silver", 0xC0C0C0),
        Map.entry("gray", 0x808080), Map.entry("grey", 0x808080), Map.entry("white", 0xFFFFFF), Map.entry("maroon", 0x800000),
        Map.entry("red", 0xFF0000), Map.entry("purple", 0x800080), Map.entry("fuchsia", 0xFF00FF), Map.entry("green", 0x008000),
        Map.entry("lime", 0x00FF00), Map.entry("olive", 0x808000), Map.entry("yellow", 0xFFFF00), Map.entry("navy", 0x000080),
        Map.entry("blue", 0x0000FF), Map.entry("teal", 0x008080), Map.entry("aqua", 0x00FFFF), Map.entry("orange", 0xFFA500));

    public GUnit horz, vert, blur;
    public GColor color;

    public DropShadowValidator(String shadow)
    {
        List<GUnit> lengths = parse(shadow, "drop-shadow(");
        horz = lengths.size() > 0 ? lengths.get(0) : null;
        vert = lengths.size() > 1 ? lengths.get(1) : null;
        blur = lengths.size() > 2 && !lengths.get(2).getCSSValue().startsWith("-") ? lengths.get(2) : null;
    }

    /**
     * Read the words of the first shadow: sets the colour and {@link #inset(String)} words, returns the lengths.
     *
     * @param function the CSS function that may wrap the shadow ("name("), or null
     */
    List<GUnit> parse(String shadow, String function)
    {
        List<GUnit> lengths = new ArrayList<>();
        String s = shadow != null ? shadow.trim() : "";
        if (function != null && s.toLowerCase(Locale.ROOT).startsWith(function) && s.endsWith(")"))
            s = s.substring(function.length(), s.length() - 1).trim();
        int depth = 0, start = 0;
        List<String> words = new ArrayList<>();
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : ' ';
            if (c == '(')
                depth++;
            else if (c == ')')
                depth = Math.max(0, depth - 1);
            else if (depth == 0 && (c == ',' || Character.isWhitespace(c))) {
                if (i > start)
                    words.add(s.substring(start, i));
                start = i + 1;
                if (c == ',')
                    break;
            }
        }
        for (String w : words) {
            if (inset(w))
                continue;
            try {
                lengths.add(GUnit.createGUnit(w));
                continue;
            }
            catch (GUnitException e) {
                // not a length
            }
            GColor c = parseColor(w);
            if (c != null && color == null)
                color = c;
        }
        return lengths;
    }

    /** @return true when the word is the keyword "inset" of a box shadow (taken) */
    boolean inset(String word)
    {
        return false;
    }

    /** @return the colour of a CSS colour word, null when it is none */
    static GColor parseColor(String word)
    {
        String w = word.trim().toLowerCase(Locale.ROOT);
        try {
            if (w.matches("#[0-9a-f]{3,4}")) {
                StringBuilder b = new StringBuilder("#");
                for (int i = 1; i < w.length(); i++)
                    b.append(w.charAt(i)).append(w.charAt(i));
                w = b.toString();
            }
            if (w.startsWith("rgb")) {
                String[] p = w.substring(w.indexOf('(') + 1, w.lastIndexOf(')')).trim().split("[,\\s/]+");
                int a = 255;
                if (p.length > 3)
                    a = (int) Math.round(Math.max(0, Math.min(1, p[3].endsWith("%") ? Double.parseDouble(p[3].substring(0, p[3].length() - 1)) / 100 : Double.parseDouble(p[3]))) * 255);
                return new GColor(a << 24 | channel(p[0]) << 16 | channel(p[1]) << 8 | channel(p[2]), true);
            }
            if (w.startsWith("var(--") && w.endsWith(")"))
                return GColor.ofRef(word.trim().substring(6, word.trim().length() - 1));
            Integer named = NAMED.get(w);
            if (named != null)
                return new GColor(named, false);
            return GColor.parse(w);
        }
        catch (RuntimeException e) {
            return null;
        }
    }

    private static int channel(String s)
    {
        double v = s.endsWith("%") ? Double.parseDouble(s.substring(0, s.length() - 1)) * 2.55 : Double.parseDouble(s);
        return (int) Math.round(Math.max(0, Math.min(255, v)));
    }
}

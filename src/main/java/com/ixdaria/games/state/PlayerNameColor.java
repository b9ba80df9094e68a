/*
 * A fixed palette of player name colors, each with a fill color, an outline color and optionally a
 * display name or a fill gradient. The hex strings are parsed into ARGB ints once, when each
 * constant is built, with all four constructors feeding the last. Static lookups map a stored
 * constant name back to a color, with a variant that falls back to Default.
 */
package com.ixdaria.games.state;

public enum PlayerNameColor
{
    Default(  "#FFFFFF", "#04330C"),
    Amethyst( "#C89AE3", "#480073"),
    Aquamarine("#A8E8FF", "#1D5E7E"),
    Emerald(  "#3FE273", "#096841"),
    FireOpal( "#FF8A1F", "#9E3400", "Fire Opal"),
    Gold(     "#FFD700", "#988200"),
    Obsidian( "#000000", "#955BFF"),
    Pearl( "#FAF1DF", "#8A6B42", new String[]{ "#FFFCF3", "#F8EEDA", "#E8D3AC" }),
    Peridot(  "#D6FF75", "#556B14"),
    RoseQuartz("#FFDEED", "#99456B", "Rose Quartz"),
    Ruby(     "#FF3B4D", "#8A1622"),
    Sapphire( "#4D9FFF", "#1433C4"),
    Tanzanite("#9689FF", "#2E1EA8"),
    Turquoise("#40E0D0", "#06685E");

    private static int colorFromHex(String s) {
        // Skips the leading character, reads the six hex digits into the low 24 bits and sets the
        // top byte to FF, so every parsed color is fully opaque.
        return Integer.parseInt(s.substring(1), 16) | 0xFF000000;
    }

    private static int[] colorsFromHex(String[] hexes) {
        // Null passes through, so constants built without a gradient keep a null gradient array.
        if (hexes == null) return null;
        int[] colors = new int[hexes.length];
        for (int i = 0; i < hexes.length; ++i) {
            colors[i] = colorFromHex(hexes[i]);
        }
        return colors;
    }

    private final int fillColor;
    private final int outlineColor;
    private final int[] fillGradientColors;
    /**
     * Null for most constants; getDisplayName then falls back to the constant name.
     */
    private String displayName;

    PlayerNameColor(String fillColorHex, String outlineColorHex) {
        this(fillColorHex, outlineColorHex, null, null);
    }

    PlayerNameColor(String fillColorHex, String outlineColorHex, String displayName) {
        this(fillColorHex, outlineColorHex, displayName, null);
    }

    PlayerNameColor(String fillColorHex, String outlineColorHex, String[] fillGradient) {
        this(fillColorHex, outlineColorHex, null, fillGradient);
    }

    PlayerNameColor(String fillColorHex, String outlineColorHex, String displayName, String[] fillGradient) {
        fillColor = colorFromHex(fillColorHex);
        outlineColor = colorFromHex(outlineColorHex);
        this.displayName = displayName;
        fillGradientColors = colorsFromHex(fillGradient);
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getOutlineColor() {
        return outlineColor;
    }

    /**
     * Null for every constant except Pearl, the only one given a gradient.
     */
    public int[] getFillGradientColors() {
        return fillGradientColors;
    }

    /**
     * Matches the exact, case-sensitive constant name, not the display name: "FireOpal" matches
     * while "Fire Opal" and null give null.
     */
    public static PlayerNameColor playerNameColorWithName(String name) {
        for (PlayerNameColor color : values()) {
            if (name != null && color.name().equals(name)) {
                return color;
            }
        }
        return null;
    }

    /**
     * Turns an unknown, misspelled or null name into Default, so callers never get null.
     */
    public static PlayerNameColor playerNameColorWithNameOrDefault(String name) {
        PlayerNameColor color = playerNameColorWithName(name);
        return color != null ? color : Default;
    }

    public String getDisplayName() {
        return displayName != null ? displayName : name();
    }
}

/*
 * Builds the built-in schemes once, while the class is initialised, in a map keyed by scheme name.
 * Lookups always return a scheme, because an unknown name falls back to the default. Each light
 * and dark pair shares one 16-colour palette and differs only in its foreground and background.
 */
package com.valmenex.terminal.colors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The built-in colour schemes, looked up by the names stored in preferences and host settings.
 */
public final class ColorSchemes {

    /**
     * This must equal a name registered in the static block, or getColorScheme would return null
     * for unknown names.
     */
    private static final String DEFAULT_SCHEME = "Material Light";

    /**
     * Each table gives the 16 ANSI colours as opaque ARGB values; ColorScheme copies exactly 16,
     * so a shorter array would make its arraycopy throw.
     */
    private static final int[] MATERIAL = {
            0xFF212121, 0xFFB7141F, 0xFF457B24, 0xFFF6981E, 0xFF134EB2, 0xFF560088, 0xFF0E717C, 0xFFEFEFEF,
            0xFF424242, 0xFFE83B3F, 0xFF7ABA3A, 0xFFFFEA2E, 0xFF54A4F3, 0xFFAA4DBC, 0xFF26BBD1, 0xFFD9D9D9};
    private static final int[] SOLARIZED = {
            0xFF073642, 0xFFDC322F, 0xFF859900, 0xFFB58900, 0xFF268BD2, 0xFFD33682, 0xFF2AA198, 0xFFEEE8D5,
            0xFF002B36, 0xFFCB4B16, 0xFF586E75, 0xFF657B83, 0xFF839496, 0xFF6C71C4, 0xFF93A1A1, 0xFFFDF6E3};
    private static final int[] MONOKAI = {
            0xFF272822, 0xFFF92672, 0xFFA6E22E, 0xFFF4BF75, 0xFF66D9EF, 0xFFAE81FF, 0xFFA1EFE4, 0xFFF8F8F2,
            0xFF75715E, 0xFFF92672, 0xFFA6E22E, 0xFFF4BF75, 0xFF66D9EF, 0xFFAE81FF, 0xFFA1EFE4, 0xFFF9F8F5};
    private static final int[] TOMORROW = {
            0xFF1D1F21, 0xFFCC6666, 0xFFB5BD68, 0xFFF0C674, 0xFF81A2BE, 0xFFB294BB, 0xFF8ABEB7, 0xFFC5C8C6,
            0xFF969896, 0xFFCC6666, 0xFFB5BD68, 0xFFF0C674, 0xFF81A2BE, 0xFFB294BB, 0xFF8ABEB7, 0xFFFFFFFF};
    private static final int[] XTERM = {
            0xFF000000, 0xFFCD0000, 0xFF00CD00, 0xFFCDCD00, 0xFF0000EE, 0xFFCD00CD, 0xFF00CDCD, 0xFFE5E5E5,
            0xFF7F7F7F, 0xFFFF0000, 0xFF00FF00, 0xFFFFFF00, 0xFF5C5CFF, 0xFFFF00FF, 0xFF00FFFF, 0xFFFFFFFF};

    /**
     * Insertion order is kept, so schemeNames lists the schemes in the order they are added below.
     */
    private static final Map<String, ColorScheme> SCHEMES = new LinkedHashMap<>();

    static {
        // Static initialisers run in text order: SCHEMES exists before this block runs, and
        // schemeNames is copied after it, so the list holds all eight names. Moving schemeNames
        // above this block would leave the list empty.
        add(new ColorScheme("Material Light", 0xFF232322, 0xFFEAEAEA, MATERIAL));
        add(new ColorScheme("Material Dark", 0xFFE5E5E5, 0xFF232322, MATERIAL));
        add(new ColorScheme("Solarized Light", 0xFF657B83, 0xFFFDF6E3, SOLARIZED));
        add(new ColorScheme("Solarized Dark", 0xFF839496, 0xFF002B36, SOLARIZED));
        add(new ColorScheme("Monokai", 0xFFF8F8F2, 0xFF272822, MONOKAI));
        add(new ColorScheme("Tomorrow Night", 0xFFC5C8C6, 0xFF1D1F21, TOMORROW));
        add(new ColorScheme("Classic Light", 0xFF000000, 0xFFFFFFFF, XTERM));
        add(new ColorScheme("Classic Dark", 0xFFE5E5E5, 0xFF000000, XTERM));
    }

    /**
     * Scheme names in display order.
     */
    public static final List<String> schemeNames = Collections.unmodifiableList(new ArrayList<>(SCHEMES.keySet()));

    private ColorSchemes() {
    }

    /**
     * A second scheme with the same name would replace the first one but keep the first one's
     * position.
     */
    private static void add(ColorScheme scheme) {
        SCHEMES.put(scheme.getName(), scheme);
    }

    /**
     * The scheme with this name; an unknown or null name gives the default scheme.
     */
    public static ColorScheme getColorScheme(String name) {
        // For example, "Dracula" and null both miss and give Material Light.
        ColorScheme scheme = name != null ? SCHEMES.get(name) : null;
        return scheme != null ? scheme : SCHEMES.get(DEFAULT_SCHEME);
    }

    public static String getDefaultSchemeName() {
        return DEFAULT_SCHEME;
    }
}

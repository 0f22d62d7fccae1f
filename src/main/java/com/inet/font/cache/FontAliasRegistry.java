package com.inet.font.cache;

import java.util.HashMap;

import javax.annotation.Nonnull;

public class FontAliasRegistry {
    private static HashMap<String, String> aliasMap;

    /**
     * The alias's entry is copied to the original name, so a lookup by the original gets the same
     * value; a missing entry copies null.
     */
    static void copyAlias(String alias, String original) {
        // make a copy of the styled name to be able to find that styled alias
        // name later
        String similarName = aliasMap.get(alias);
        aliasMap.put(original, similarName);
    }

    static String getAlias(String fontName) {
        return aliasMap.get(fontName);
    }

    /**
     * Must run before any other method is called, because the map is null until then.
     */
    static void refresh() {
        aliasMap = new HashMap<>();
    }

    public static void putAlias(@Nonnull String alias, @Nonnull String originalName) {
        aliasMap.put(alias, originalName);
    }
}

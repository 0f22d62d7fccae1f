/*
 * Stand-in for the AI plugin API (plugin `ai`, com.inet.plugin.ai.api), which is not part of this project: an AI
 * provider is an outside service. Only the members the ad hoc reporting calls, with plain working behaviour.
 */
package com.inet.plugin.ai.api;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Helpers for AI tools.
 */
public class AITools {

    /**
     * Normalizes a tool name to the form the AI APIs accept: lower case, only letters, digits, '_' and '-'.
     * @param name the tool name
     * @return the normalized name
     */
    @Nonnull
    public static String normalizeToolNameForApi( @Nonnull String name ) {
        return name.trim().toLowerCase( Locale.ROOT ).replaceAll( "[^a-z0-9_-]", "_" );
    }
}

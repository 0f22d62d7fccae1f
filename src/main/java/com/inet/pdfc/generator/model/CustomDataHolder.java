package com.inet.pdfc.generator.model;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Provides additional custom data of an element.
 */
public interface CustomDataHolder
{
    /**
     * May return null, which callers treat as having no custom data. The formatters read the keys
     * "alt", "Link" and "Comment".
     */
    @Nullable Map<String, String> getCustomData();
}

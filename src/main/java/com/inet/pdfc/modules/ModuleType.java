package com.inet.pdfc.modules;

/**
 * IDs of internal modules.
 */
public enum ModuleType {
    /**
     * Module for comparison of page properties.
     */
    MODULE_PAGEPROPERTIES,

    /**
     * Module for comparison of images.
     */
    MODULE_IMAGE,

    /**
     * Module for comparison of lines.
     */
    MODULE_LINES,

    /**
     * Module for comparison of text with preceeding word order changes.
     */
    MODULE_TEXT_WORDORDER
}

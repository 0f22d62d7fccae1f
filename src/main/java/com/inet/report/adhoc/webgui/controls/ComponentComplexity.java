package com.inet.report.adhoc.webgui.controls;

/**
 * Levels of complexity.
 */
public enum ComponentComplexity {
    /** Low complexity */
    simple,

    /** Medium complexity */
    moderate,

    /** High complexity */
    complex
}

/*
 * Lets style code ask a document whether virtual tags read their own styles.
 */
package com.inet.html;

public interface CssDocument {
 boolean readStylesOfVirtualTags();
}


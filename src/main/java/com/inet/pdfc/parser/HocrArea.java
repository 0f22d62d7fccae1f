/*
 * Read-only view of a text block on a hOCR page, holding its paragraphs.
 */
package com.inet.pdfc.parser;

import com.inet.annotations.InternalApi;

import java.util.List;

@InternalApi
public interface HocrArea extends HocrObject {

    List<HocrParagraph> getParagraphs();
}

/*
 * Read-only view of a paragraph holding its text lines.
 */
package com.inet.pdfc.parser;

import com.inet.annotations.InternalApi;

import java.util.List;

@InternalApi
public interface HocrParagraph extends HocrObject {


    List<HocrLine> getLines();
}

/*
 * Id and bounding box shared by pages, areas, paragraphs, lines and words.
 */
package com.inet.pdfc.parser;

import com.inet.annotations.InternalApi;

import java.awt.Rectangle;

@InternalApi
public interface HocrObject {

    String getId();

    Rectangle getArea();

}

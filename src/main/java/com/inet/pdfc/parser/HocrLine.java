/*
 * Read-only view of a text line with its words and baseline.
 */
package com.inet.pdfc.parser;

import com.inet.annotations.InternalApi;

import java.awt.geom.Point2D;
import java.util.List;

@InternalApi
public interface HocrLine extends HocrObject {


    List<HocrWord> getWords();

    Point2D getBaseline();
}

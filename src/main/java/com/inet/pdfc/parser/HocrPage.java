/*
 * Read-only view of one OCR page: its number, image file and text areas.
 */
package com.inet.pdfc.parser;

import com.inet.annotations.InternalApi;

import java.io.File;
import java.util.List;

@InternalApi
public interface HocrPage extends HocrObject {


    int getPageNumber();

    File getImageFile();

    List<HocrArea> getAreas();
}

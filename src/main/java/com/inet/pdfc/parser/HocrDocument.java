/*
 * Read-only root of a parsed hOCR file, giving its meta entries and pages.
 */
package com.inet.pdfc.parser;

import com.inet.annotations.InternalApi;

import java.util.List;

@InternalApi
public interface HocrDocument {


    HocrMeta getMeta();

    List<HocrPage> getPages();

}

/*
 * Root of the tree: the parser's startDocument creates it, and each ocr_page element adds one page
 * in document order.
 */
package com.inet.pdfc.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HocrDocumentImpl implements HocrDocument {


    private List<HocrPageImpl> pages = new ArrayList<>();
    private HocrMetaImpl meta = new HocrMetaImpl();


    @Override
    public HocrMeta getMeta() {
        return meta;
    }

    @Override
    public List<HocrPage> getPages() {
        // Returns a copy, so pages can be added only through the package-private addPage.
        return new ArrayList<>(pages);
    }

    void addPage(HocrPageImpl page) {
        pages.add(page);
    }

    @Override
    public String toString() {
        return "\nOcrDocument{" +
                "pages=" + Arrays.toString(pages.toArray()) +
                '}';
    }
}

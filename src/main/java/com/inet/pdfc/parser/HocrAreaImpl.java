/*
 * Mutable text block that the parser fills through addParagraph and exposes through the read-only
 * HocrArea view.
 */
package com.inet.pdfc.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HocrAreaImpl extends HocrObjectImpl implements HocrArea {

    /**
     * Paragraphs in document order; getParagraphs returns a fresh copy, so callers cannot change
     * this list.
     */
    private List<HocrParagraphImpl> paragraphs = new ArrayList<>();

    void addParagraph(HocrParagraphImpl paragraph) {
        paragraphs.add(paragraph);
    }


    @Override
    public List<HocrParagraph> getParagraphs() {
        return new ArrayList<>(paragraphs);
    }

    @Override
    public String toString()
    {
        // The tab depth reflects the block's level below the document and page.
        return "\n\t\tOcrArea{" +
                "paragraphs=" + Arrays.toString(paragraphs.toArray()) +
                "\n\t\t, id='" + getId() + '\'' +
                "\n\t\t, area=" + getArea() +
                '}';
    }
}

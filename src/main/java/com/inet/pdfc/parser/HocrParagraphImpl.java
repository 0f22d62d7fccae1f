/*
 * Paragraph that the parser fills with lines from both ocr_line and ocr_caption elements, in
 * document order.
 */
package com.inet.pdfc.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HocrParagraphImpl extends HocrObjectImpl implements HocrParagraph {

    private List<HocrLineImpl> lines = new ArrayList<>();

    void addLine(HocrLineImpl line) {
        lines.add(line);
    }

    @Override
    public List<HocrLine> getLines() {
        // Returns a copy, so the stored list changes only through addLine.
        return new ArrayList<>(lines);
    }

    @Override
    public String toString() {
        return "\n\t\t\tOcrParagraph{" +
                "lines=" + Arrays.toString(lines.toArray()) +
                "\n\t\t\t, id='" + getId() + '\'' +
                "\n\t\t\t, area=" + getArea() +
                '}';
    }
}

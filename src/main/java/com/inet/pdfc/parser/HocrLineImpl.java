/*
 * Mutable text line that the parser fills with words and an optional baseline taken from the
 * element's title attribute.
 */
package com.inet.pdfc.parser;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HocrLineImpl extends HocrObjectImpl implements HocrLine {

    private List<HocrWordImpl> words = new ArrayList<>();
    /**
     * Parsed from the two numbers after "baseline" in the title; stays null when that property is
     * absent or malformed.
     */
    private Point2D baseline;

    void addWord(HocrWordImpl word) {
        words.add(word);
    }

    @Override
    public List<HocrWord> getWords() {
        // Copy of the word list, so callers cannot add words to the line.
        return new ArrayList<>(words);
    }

    void setBaseline(Point2D baseline) {
        this.baseline = baseline;
    }

    @Override
    public Point2D getBaseline()
    {
        return baseline;
    }

    @Override
    public String toString() {
        return "\n\t\t\t\tOcrLine{" +
                "words=" + Arrays.toString(words.toArray()) +
                "\n\t\t\t\t, id='" + getId() + '\'' +
                "\n\t\t\t\t, area=" + getArea() +
                '}';
    }
}

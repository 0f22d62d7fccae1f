/*
 * Flattens the parsed hierarchy into one list of words by walking page, area, paragraph and line
 * in document order.
 */
package com.inet.pdfc.parser;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.List;

@InternalApi
public class HocrHelper {

    public static List<HocrWord> getOcrWords(HocrDocument document) {
        List<HocrWord> words = new ArrayList<>();
        for (HocrPage page : document.getPages()) {
            // Each page is cast to HocrPageImpl before the call, so a page of any other HocrPage
            // type raises ClassCastException.
            words.addAll(getOcrWords((HocrPageImpl)page));
        }
        return words;
    }

    public static List<HocrWord> getOcrWords(HocrPage page) {
        List<HocrWord> words = new ArrayList<>();
        for (HocrArea area : page.getAreas()) {
            for (HocrParagraph par : area.getParagraphs())
            {
                for (HocrLine line : par.getLines())
                {
                    // Words come in their stored order; a word that the parser did not link to a
                    // line never appears here.
                    words.addAll(line.getWords());
                }
            }
        }
        return words;
    }


}

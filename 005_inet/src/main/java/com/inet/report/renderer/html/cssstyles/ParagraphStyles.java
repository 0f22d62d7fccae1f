package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.CssProperty;
import com.inet.report.renderer.html.ParagraphStyleInfo;
import com.inet.report.renderer.html.ParagraphStyle;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;

/** 
 * Collects and creates styles for paragraph descriptor.
 */
public class ParagraphStyles extends StyleCacheBase {
    private final List<ParagraphStyleInfo> paragraphStyles = new ArrayList<ParagraphStyleInfo>();

    /** 
     * Returns a class name for the given paragraph style. The class is created if not already present.
     * @param p the paragraph style to create or reuse.
     * @return the class name
     */
    public String getParagraphStyle(ParagraphStyle p) {

        // paragraph
        int absoluteLineSpacing = p.getLineSpacingAbsolute();
        double nLineHeight = p.getLineSpacingRelative();
        // The hash is passed to matches together with the raw values it is computed from.
        int lineSpacingHash = ParagraphStyleInfo.computeLineSpacingHash(absoluteLineSpacing, nLineHeight);

        int nLeftIndent = p.getLeftIndent();
        int nRightIndent = p.getRightIndent();
        int nFirstIndent = p.getFirstLineIndent();

        int theParagraphAlignment = p.getAlignment();

        // now look up which paragraphStyleName to use. Check in backwards
        // order so that later paragraphs get resolved first
        String style = null;
        int length = paragraphStyles.size();
        // A new entry is added only when none matches, so each parameter set is stored once. The
        // search is linear in the number of styles.
        for (int i = length - 1; i >= 0; i--) {
            ParagraphStyleInfo paragraphStyleInfo = paragraphStyles.get(i);

            if (paragraphStyleInfo.matches(lineSpacingHash, nLeftIndent, nRightIndent, nFirstIndent, absoluteLineSpacing,
                    nLineHeight, theParagraphAlignment)) {
                style = paragraphStyleInfo.getStyleName();
                break;
            }
        }

        if (style == null) {
            // The length is the list size before adding. After a reset it continues after the
            // cleared styles, for example "pp5" when five were cleared and the list is empty.
            style = StylePrefix.PARAGRAPH_STYLE_PREFIX.format(length + getCount());
            ParagraphStyleInfo paragraphStyleInfo = new ParagraphStyleInfo(style, lineSpacingHash, nLeftIndent, nRightIndent,
                    nFirstIndent, absoluteLineSpacing, nLineHeight, theParagraphAlignment);
            paragraphStyles.add(paragraphStyleInfo);
        }
        if (p.isJustified()) {
            // Justified paragraphs get a second class. The space makes "nw" a separate class
            // token.
            String result = style + " nw";
            return result;
        }
        return style;
    }

    @Override
    public void reset() {
        this.addCount(paragraphStyles.size());
        paragraphStyles.clear();
    }

    /**
     * Writes the style definitions to the cache.
     * @param cache the cache
     */
    public void writeRules(MemoryStream cache) {
        for (ParagraphStyleInfo paragraphStyleInfo : paragraphStyles) {
            CssProperty.writeSelector(null, paragraphStyleInfo.getStyleName(),cache);
            CssProperty.writeParagraphStyle(paragraphStyleInfo, cache);
            cache.write('}');
        }
        // The "nw" rule is always written, even when no paragraph was justified. Format always
        // appends a number, so no generated name equals "nw".
        CssProperty.writeSelector(null, "nw",cache);
        CssProperty.writeNoWrapStyle(cache);
    }
}

/*
 * Collects distinct paragraph layouts, each as a ParagraphFormat carrying its generated class
 * name, and writes one paragraph rule for each plus a shared nw rule. styleFor searches the list
 * for a matching layout before adding a new one, and reset clears the list while the inherited
 * counter keeps new names distinct from earlier ones.
 */
package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.report.renderer.html.ParagraphFormat;
import com.inet.report.renderer.html.ParagraphState;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;

public class ParagraphStyles extends CssStyleBase {

    private final List<ParagraphFormat> paragraphStyles = new ArrayList<ParagraphFormat>();

    public String styleFor(ParagraphState paragraphState) {
        int spacingType;
        int spacingLeft;
        int spacingRight;
        int spacingFirst;
        int alignment;
        String className = null;

        int absolute = paragraphState.getLineSpacingAbsolute();
        double relative = paragraphState.getLineSpacingRelative();
        // The spacing type is derived from both line spacing values and is part of the match key
        // together with the indents, alignment and the raw spacing values.
        spacingType = ParagraphFormat.computeSpacingType(absolute, relative);

        spacingLeft = paragraphState.getSpacingLeft();
        spacingRight = paragraphState.getSpacingRight();
        spacingFirst = paragraphState.getFirstLineIndent();
        alignment = paragraphState.getAlignment();

        int size = paragraphStyles.size();
        // Search from the last entry backwards
        for (int i = size - 1; i >= 0; i--) {
            ParagraphFormat paraFormat = paragraphStyles.get(i);
            if (paraFormat.matches(spacingType, spacingLeft, spacingRight, spacingFirst, absolute, relative, alignment)) {
                className = paraFormat.getFontName();
                break;
            }
        }

        if (className == null) {
            // No match: the index is the list size plus earlier counts, so after 3 formats and no
            // reset the new class is pp3.
            className = StylePrefix.PARAGRAPH_STYLE_PREFIX.buildName(size + getSize());

            ParagraphFormat newParaFormat = new ParagraphFormat(className, spacingType, spacingLeft, spacingRight, spacingFirst, absolute, relative, alignment);
            paragraphStyles.add(newParaFormat);
        }

        // The suffix is added only to the returned string; the stored format keeps the bare name,
        // so justified and non-justified paragraphs with the same layout share one rule.
        if (paragraphState.isJustified()) { // nw stands for no-wrap
            className += " nw";
        }

        return className;
    }

    /**
     * Clears the collected styles and keeps counting the names already used.
     */
    @Override
    public void reset() {
        addSize(paragraphStyles.size());
        paragraphStyles.clear();
    }

    /**
     * Writes out the CSS rules.
     */
    public void writeStyles(MemoryStream stream) {
        for (ParagraphFormat format : paragraphStyles) {
            HtmlStyleWriter.writeSelectorBlock(null, format.getFontName(), stream);
            HtmlStyleWriter.writeParagraphStyle(format, stream);
            stream.write('}');
        }
        HtmlStyleWriter.writeSelectorBlock(null, "nw", stream);
        HtmlStyleWriter.writeNoWrapBlock(stream);
    }
}

/*
 * Turns a report component into the paragraph and part structure the designer's text editor works
 * with. It also decides whether that text may be edited, naming the reason as a message key when
 * it may not. Only `Text` components produce paragraphs; anything else comes back as not editable
 * with an empty paragraph list. Each paragraph keeps its alignment, indents and line spacing. Each
 * font-bearing part is reduced by `buildTextPart` to either plain text or a field reference,
 * together with its font settings.
 */
package com.inet.report.adhoc.designer;

import com.inet.lib.util.ColorUtils;
import com.inet.report.AbstractFontElement;
import com.inet.report.Field;
import com.inet.report.FieldPart;
import com.inet.report.Paragraph;
import com.inet.report.ReportComponent;
import com.inet.report.Text;
import com.inet.report.TextPart;
import com.inet.report.adhoc.designer.DesignerTextContent.DesignerTextParagraph;
import com.inet.report.adhoc.designer.DesignerTextContent.DesignerTextPart;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Builds the text content of a report component for editing in the designer.
 */
final class DesignerTextBuilder {

    /**
     * The rotation reason is set first, and any formula found later overwrites it, so the formula
     * reason wins when both apply. Content is collected even when the text is not editable. The
     * editable flag is true exactly when no reason was set.
     */
    static @Nonnull DesignerTextContent buildTextContent(@Nonnull String id, ReportComponent component) {
        if (component instanceof Text) {
            List<DesignerTextParagraph> paragraphs = new ArrayList<>();
            String notEditableReason = ((Text)component).getTextRotation() != 0 || ((Text)component).getTextRotationFormula() != null
                    ? "adhoc.freedesign.text.noteditable.rotation" : null;
            for (int i = 0; i < ((Text)component).getParagraphCount(); i++) {
                Paragraph paragraph = ((Text)component).getParagraph(i);
                // A formula on any layout property of the paragraph makes the whole text
                // non-editable.
                if (hasFormulaIndent(paragraph)) {
                    notEditableReason = "adhoc.freedesign.text.noteditable.formula";
                }
                List<DesignerTextPart> parts = new ArrayList<>();
                for (int j = 0; j < paragraph.getPartCount(); j++) {
                    // Parts that are not `AbstractFontElement` are dropped from the output
                    // entirely.
                    if (paragraph.getPart(j) instanceof AbstractFontElement part) {
                        // A single non-null property formula on any part is enough to mark the
                        // text non-editable.
                        if (part.getPropertyFormulas().stream().anyMatch(pf -> pf != null)) {
                            notEditableReason = "adhoc.freedesign.text.noteditable.formula";
                        }
                        parts.add(buildTextPart(part));
                    }
                }
                paragraphs.add(new DesignerTextParagraph(paragraph.getHorAlign(), paragraph.getFirstLineIndent(),
                        paragraph.getLeftIndent(), paragraph.getRightIndent(), paragraph.getLineSpacingAbsolute(),
                        paragraph.getLineSpacingRelative(), parts));
            }
            return new DesignerTextContent(id, notEditableReason == null, notEditableReason, paragraphs);
        }
        return new DesignerTextContent(id, false, "adhoc.freedesign.text.noteditable.type", List.of());
    }

    /**
     * Checks alignment and both line spacing formulas as well as the three indent formulas.
     */
    private static boolean hasFormulaIndent(@Nonnull Paragraph paragraph) {
        return paragraph.getFirstLineIndentFormula() != null || paragraph.getLeftIndentFormula() != null
                || paragraph.getRightIndentFormula() != null || paragraph.getLineSpacingAbsoluteFormula() != null
                || paragraph.getLineSpacingRelativeFormula() != null || paragraph.getHorAlignFormula() != null;
    }

    /**
     * A `TextPart` yields type "text" with its text, and a `FieldPart` yields type "field" with
     * the field's name and ref name. Any other font element stays type "text" with null text. The
     * font colour is converted from ABGR to an HTML colour string and upper-cased.
     */
    private static @Nonnull DesignerTextPart buildTextPart(@Nonnull AbstractFontElement part) {
        String type = "text";
        String text = null;
        String fieldName = null;
        String fieldRefName = null;
        if (part instanceof TextPart) {
            text = ((TextPart)part).getText();
        } else if (part instanceof FieldPart) {
            type = "field";
            Field field = ((FieldPart)part).getField();
            if (field != null) {
                fieldName = field.getName();
                fieldRefName = field.getRefName();
            }
        }
        return new DesignerTextPart(type, text, fieldName, fieldRefName, part.getFontName(), part.getFontSizeTwips(),
                part.isBold(), part.isItalic(), part.isUnderline(), part.isStrikeout(),
                ColorUtils.convertAbgrToHtmlColor(part.getFontColor()).toUpperCase());
    }

}

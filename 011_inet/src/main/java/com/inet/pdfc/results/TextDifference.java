package com.inet.pdfc.results;

import com.inet.pdfc.generator.model.text.TextElement;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.util.TextRectangles;

import java.awt.Rectangle;

/**
 * A difference between different text elements
 *
 */
@Deprecated
public class TextDifference extends Difference {

    private String textInPDF1 = null;
    private String textInPDF2 = null;

    /**
     * Initialize difference.
     *
     * @param text1 The string from the first PDF document.
     * @param text2 The string from the second PDF document.
     * @param rect  The bounds of the difference.
     * @param type  The type of the difference. See {@link IDifference#TYPE_MODIFIED}, {@link IDifference#TYPE_MISSING_IN_FIRST} and
     *              {@link IDifference#TYPE_MISSING_IN_SECOND}.
     */
    public TextDifference(final String text1, final String text2, final Rectangle rect, final int type) {
        // The combined text is built before the type filter, so a missing side still appears as
        // "null" in the base description.
        super(text1 + " -> " + text2, rect, type);
        // A text that is missing in the first file is not stored for the first side, so
        // getTextInPDF1 returns null for that type.
        if (type != IDifference.TYPE_MISSING_IN_FIRST) {
            textInPDF1 = text1;
        }
        // Likewise the second-side text is dropped when the element is missing in the second file.
        if (type != IDifference.TYPE_MISSING_IN_SECOND) {
            textInPDF2 = text2;
        }
    }

    /**
     * Initialize difference.
     *
     * @param text1 The string from the first PDF document.
     * @param text2 The string from the second PDF document.
     * @param rect  The bounds of the difference.
     * @param type  The type of the difference. See {@link IDifference#TYPE_MODIFIED}, {@link IDifference#TYPE_MISSING_IN_FIRST} and
     *              {@link IDifference#TYPE_MISSING_IN_SECOND}.
     */
    public TextDifference(final TextElement text1, final TextElement text2, final Rectangle rect, final int type) {
        // A null element is passed on as a null text rather than rejected.
        this(text1 != null ? text1.getLabel() : null, text2 != null ? text2.getLabel() : null, rect, type);
    }

    /**
     * Initialize difference.
     *
     * @param text1 The string from the first PDF document.
     * @param type  The type of the difference. See {@link IDifference#TYPE_MODIFIED}, {@link IDifference#TYPE_MISSING_IN_FIRST} and
     *              {@link IDifference#TYPE_MISSING_IN_SECOND}.
     */
    public TextDifference(final TextElement text1, final int type) {
        // The same element serves as both texts; the type then decides which side keeps it, and
        // text1 must not be null for the bounds call.
        this(text1, text1, TextRectangles.getBounds(text1), type);
    }

    /**
     * Get the text which was present in the first file. Can be <code>null</code> if it was not present.
     *
     * @return The text.
     */
    public String getTextInPDF1() {
        return textInPDF1;
    }

    /**
     * Get the text which was present in the second file. Can be <code>null</code> if it was not present.
     *
     * @return The text.
     */
    public String getTextInPDF2() {
        return textInPDF2;
    }

    /**
     * Get the description of the difference for the user.
     *
     * @return The description.
     */
    @Override
    public String getDescription() {
        // Each type reads only the side it stored; unknown types fall back to the combined
        // description from the base class.
        if (getDifferenceType() == IDifference.TYPE_MISSING_IN_FIRST) return Messages.getMsg("Diff.Text.MissingInFirst", textInPDF2);
        if (getDifferenceType() == IDifference.TYPE_MISSING_IN_SECOND) return Messages.getMsg("Diff.Text.MissingInSecond", textInPDF1);
        if (getDifferenceType() == IDifference.TYPE_MODIFIED) return Messages.getMsg("Diff.Text.Modified", textInPDF1, textInPDF2);
        if (getDifferenceType() == IDifference.TYPE_STYLE_MODIFIED) {
            return Messages.getMsg("Diff.Text.StyleModified", textInPDF1);
        }
        return super.getDescription();
    }
}

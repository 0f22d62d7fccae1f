package com.inet.pdfc.results;

import java.awt.Rectangle;

/**
 * A difference that was found between two pages. There may be several differences for a single page.
 *
 */
@Deprecated
public interface IDifference {

    /**
     * Tells the painter which side to mark and whether reports list the difference; for example
     * secondNoPrint marks only the right side and is left out of reports.
     */
    public static enum Document {
        /**
         * The difference is only valid for the first document.
         */
        first(true, false, true),
        /**
         * The difference is only valid for the second document.
         */
        second(false, true, true),

        /**
         * The difference is only valid for the second document and should not be printed in reports.
         */
        secondNoPrint(false, true, false),

        /**
         * The difference is valid for both documents.
         */
        both(true, true, true);

        private final boolean drawLeft;
        private final boolean drawRight;
        private final boolean print;

        private Document(boolean drawLeft, boolean drawRight, boolean print) {
            this.drawLeft = drawLeft;
            this.drawRight = drawRight;
            this.print = print;
        }

        /**
         * @return true, if the document painter should draw the difference on the left side.
         */
        public boolean isDrawLeft() {
            return drawLeft;
        }

        /**
         * @return true, if the document painter should draw the difference on the right side.
         */
        public boolean isDrawRight() {
            return drawRight;
        }

        /**
         * @return true, if the results should list the difference in the report.
         */
        public boolean isPrint() {
            return print;
        }
    }

    /**
     * A difference type that has not been identified yet.
     */
    public static final int TYPE_UNKNOWN = 0;

    /**
     * The difference represents an element that was found in the second PDF document but not in the first document.
     */
    public static final int TYPE_MISSING_IN_FIRST = 1;

    /**
     * The difference represents an element that was found in the first PDF document but not in the second document.
     */
    public static final int TYPE_MISSING_IN_SECOND = 2;

    /**
     * The difference represents an element that was found in both PDF documents but has been modified.
     */
    public static final int TYPE_MODIFIED = 3;

    /**
     * The difference represents an element that was found in both PDF documents but the style has been modified.
     */
    public static final int TYPE_STYLE_MODIFIED = 4;

    /**
     * Gets the difference type.
     *
     * @return the difference type. See {@link #TYPE_UNKNOWN}, {@link #TYPE_MISSING_IN_FIRST}, {@link #TYPE_MISSING_IN_SECOND} and
     * {@link #TYPE_MODIFIED}.
     */
    public int getDifferenceType();

    /**
     * Gets the difference text to present to the user.
     *
     * @return the difference text.
     */
    public String getDescription();

    /**
     * Gets the difference rectangle. If the differenceType is not TYPE_MISSING_IN_FIRST, then this rectangle refers to the PDF page in
     * file 1.
     * Otherwise it refers to file 2.
     *
     * @return The rectangle of the difference.
     */
    public Rectangle getDifferenceRect();

    /**
     * Gets the document to which this difference belongs.
     *
     * @return the document to which this difference belongs to.
     */
    public Document getDocumentTarget();

}

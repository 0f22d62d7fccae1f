package com.inet.report.adhoc.designer;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents the formatted content of a text-based object (field, text element, ...) in the FreeDesign designer.
 * <p>
 * If the object is not editable, {@link #editable} is <code>false</code> and
 * {@link #notEditableReason} provides a user visible description.
 */
@JsonData
public class DesignerTextContent
{

    /**
     * The designer ID of the element the content belongs to.
     */
    @Nonnull
    private String elementId;

    /**
     * When false, notEditableReason should explain why.
     */
    private boolean editable;

    /**
     * Null when the content is editable.
     */
    @Nullable
    private String notEditableReason;

    /**
     * Stored as a copy, so later changes to the caller's list do not show up here.
     */
    @Nonnull
    private List<DesignerTextParagraph> paragraphs;

    @SuppressWarnings( "unused" )
    private DesignerTextContent()
    {
        // needed for JSON deserialization
    }

    /**
     * Creates a text content.
     *
     * @param elementId the id of the element inside the designer
     * @param editable if the content can be edited inside the text editor
     * @param notEditableReason a user visible description why the content is not editable, or <code>null</code>
     * @param paragraphs the paragraphs of the text
     */
    public DesignerTextContent( @Nonnull String elementId, boolean editable, @Nullable String notEditableReason, @Nonnull List<DesignerTextParagraph> paragraphs )
    {
        this.elementId = elementId;
        this.editable = editable;
        this.notEditableReason = notEditableReason;
        // A defensive copy, but the getter returns this mutable list directly.
        this.paragraphs = new ArrayList<>( paragraphs );
    }

    /**
     * Get the id of the element inside the designer.
     *
     * @return the element id
     */
    @Nonnull
    public String getElementId()
    {
        return elementId;
    }

    /**
     * <code>true</code> if the content can be edited inside the text editor, <code>false</code> otherwise.
     *
     * @return if the content is editable
     */
    public boolean isEditable()
    {
        return editable;
    }

    /**
     * A user visible description why the content is not editable, or <code>null</code> if the content is editable.
     *
     * @return the reason or <code>null</code>
     */
    @Nullable
    public String getNotEditableReason()
    {
        return notEditableReason;
    }

    /**
     * Get the paragraphs of the text.
     *
     * @return the paragraphs
     */
    @Nonnull
    public List<DesignerTextParagraph> getParagraphs()
    {
        return paragraphs;
    }

    /**
     * Represents a single paragraph inside the text content.
     */
    @JsonData
    public static class DesignerTextParagraph
    {

        /**
         * A paragraph alignment code. The indents and absolute line spacing below are in twips.
         */
        private int horizontalAlign;

        private int firstLineIndent;

        private int leftIndent;

        private int rightIndent;

        /**
         * The absolute line spacing is in twips; the relative line spacing is a factor.
         */
        private int lineSpacingAbsolute;

        private double lineSpacingRelative;

        /**
         * Copied on construction, but the getter returns this mutable list directly.
         */
        @Nonnull
        private List<DesignerTextPart> parts;

        @SuppressWarnings( "unused" )
        private DesignerTextParagraph()
        {
            // needed for JSON deserialization
        }

        /**
         * Creates a new paragraph as part of a {@link DesignerTextContent}.
         *
         * @param horizontalAlign the horizontal alignment of the paragraph
         * @param firstLineIndent the first line indent in twips
         * @param leftIndent the left indent in twips
         * @param rightIndent the right indent in twips
         * @param lineSpacingAbsolute the absolute line spacing in twips
         * @param lineSpacingRelative the relative line spacing
         * @param parts the text parts of the paragraph
         */
        public DesignerTextParagraph( int horizontalAlign, int firstLineIndent, int leftIndent, int rightIndent, int lineSpacingAbsolute, double lineSpacingRelative,
                                      @Nonnull List<DesignerTextPart> parts )
        {
            this.horizontalAlign = horizontalAlign;
            this.firstLineIndent = firstLineIndent;
            this.leftIndent = leftIndent;
            this.rightIndent = rightIndent;
            this.lineSpacingAbsolute = lineSpacingAbsolute;
            this.lineSpacingRelative = lineSpacingRelative;
            // A defensive copy of the parts, so later changes to the caller's list do not affect
            // the paragraph.
            this.parts = new ArrayList<>( parts );
        }

        /**
         * @return the horizontal alignment of the paragraph
         */
        public int getHorizontalAlign()
        {
            return horizontalAlign;
        }

        /**
         * @return the first line indent in twips
         */
        public int getFirstLineIndent()
        {
            return firstLineIndent;
        }

        /**
         * @return the left indent in twips
         */
        public int getLeftIndent()
        {
            return leftIndent;
        }

        /**
         * @return the right indent in twips
         */
        public int getRightIndent()
        {
            return rightIndent;
        }

        /**
         * @return the absolute line spacing in twips
         */
        public int getLineSpacingAbsolute()
        {
            return lineSpacingAbsolute;
        }

        /**
         * @return the relative line spacing
         */
        public double getLineSpacingRelative()
        {
            return lineSpacingRelative;
        }

        /**
         * @return the text parts of the paragraph
         */
        @Nonnull
        public List<DesignerTextPart> getParts()
        {
            return parts;
        }
    }

    /**
     * Represents a single text part inside a {@link DesignerTextParagraph}.
     */
    @JsonData
    public static class DesignerTextPart
    {

        /**
         * Kind of the text part.
         */
        @Nonnull
        private String kind;

        /**
         * The literal text, only set for text parts.
         */
        @Nullable
        private String text;

        /**
         * The friendly name of the field the text part refers to, only set for field and formula parts.
         */
        @Nullable
        private String fieldName;

        /**
         * The unique field reference (e.g. "FieldClassY.FieldClassX"), only set for field and formula parts.
         */
        @Nullable
        private String fieldRef;

        /**
         * The font name applies to this part only. Each part carries its full style, so parts are
         * self-contained.
         */
        @Nonnull
        private String fontName;

        /**
         * The font size is in twips, the unit used for the other measures in this file.
         */
        private int fontSizeTwips;

        private boolean bold;

        private boolean italic;

        private boolean underline;

        private boolean strikeout;

        /**
         * The font color as hex string (e.g. "#8be9fd"), or an empty string for the default color.
         */
        @Nonnull
        private String fontColor;

        @SuppressWarnings( "unused" )
        private DesignerTextPart()
        {
            // needed for JSON deserialization
        }

        /**
         * Creates a new text part as part of a {@link DesignerTextParagraph}.
         */
        public DesignerTextPart( @Nonnull String kind, @Nullable String text, @Nullable String fieldName, @Nullable String fieldRef, @Nonnull String fontName, int fontSizeTwips, boolean bold,
                                 boolean italic, boolean underline, boolean strikeout, @Nonnull String fontColor )
        {
            this.kind = kind;
            this.text = text;
            this.fieldName = fieldName;
            this.fieldRef = fieldRef;
            this.fontName = fontName;
            this.fontSizeTwips = fontSizeTwips;
            this.bold = bold;
            this.italic = italic;
            this.underline = underline;
            this.strikeout = strikeout;
            this.fontColor = fontColor;
        }

        /**
         * @return the kind of the text part
         */
        @Nonnull
        public String getKind()
        {
            return kind;
        }

        /**
         * @return the literal text, or <code>null</code>
         */
        @Nullable
        public String getText()
        {
            return text;
        }

        /**
         * @return the friendly name of the field, or <code>null</code>
         */
        @Nullable
        public String getFieldName()
        {
            return fieldName;
        }

        /**
         * @return the unique field reference, or <code>null</code>
         */
        @Nullable
        public String getFieldRef()
        {
            return fieldRef;
        }

        /**
         * @return the name of the font
         */
        @Nonnull
        public String getFontName()
        {
            return fontName;
        }

        /**
         * @return the size of the font in twips
         */
        public int getFontSizeTwips()
        {
            return fontSizeTwips;
        }

        /**
         * @return <code>true</code> if the text part is written bold
         */
        public boolean isBold()
        {
            return bold;
        }

        /**
         * @return <code>true</code> if the text part is written italic
         */
        public boolean isItalic()
        {
            return italic;
        }

        /**
         * @return <code>true</code> if the text part is underlined
         */
        public boolean isUnderline()
        {
            return underline;
        }

        /**
         * @return <code>true</code> if the text part is striked out
         */
        public boolean isStrikeout()
        {
            return strikeout;
        }

        /**
         * @return the font color as hex string, or an empty string for the default color
         */
        @Nonnull
        public String getFontColor()
        {
            return fontColor;
        }
    }
}

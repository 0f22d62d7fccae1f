package com.inet.report.layout;

/**
 * A simple chunk to store a line break.
 */
public class LineBreakChunk extends Chunk {

    /*
     * The text difference caused by the word wrap solving algorithm
     */
    private String wordWrapDiff = "";

    private FontContext wordWrapFontContext;

    /**
     * Set by the word wrap solver when this break only splits a word that does not fit in the
     * line.
     */
    private boolean wordWrapLineBreak;


    private boolean isFirstLine;

    private boolean isLastLine;

    private EvaluatedParagraphProperties paragraphProperties;

    /**
     * paragraphProperties may be null; the indent and spacing getters then return neutral
     * defaults.
     */
    public LineBreakChunk(EvaluatedParagraphProperties paragraphProperties) {
        // Type code 2 marks this chunk as a line break.
        chunkType = 2;
        this.paragraphProperties = paragraphProperties;
    }

    /**
     * If a layout depends in the width of the textfield, a word that doesn't fit into
     * a line must only be broken into two after the word. Take care of the static text
     * in this case!
     *
     * @return True, if this is a chunk which only should cause a line break and is
     * generated to solve a word wrap problem.
     */
    public boolean isWordWrapLineBreak() {
        return wordWrapLineBreak;
    }

    /**
     * If a layout depends in the width of the textfield, a word that doesn't fit into
     * a line must only be broken into two after the word. Take care of the static text
     * in this case!
     *
     * @return the text difference caused by the word wrap solving algorithm
     */
    public String getWordWrapDiff() {
        return wordWrapDiff;
    }

    /**
     * If a layout depends in the width of the textfield, a word that doesn't fit into
     * a line must only be broken into two after the word. Take care of the static text
     * in this case!
     */
    public void setWordWrapLineBreak( boolean wordWrapLineBreak ) {
        this.wordWrapLineBreak = wordWrapLineBreak;
    }

    /**
     * If a layout depends in the width of the textfield, a word that doesn't fit into
     * a line must only be broken into two after the word. Take care of the static text
     * in this case!
     *
     * @param rightHalf The text difference caused by the word wrap solving algorithm
     */
    public void setWordWrapDiff( TextChunk rightHalf ) {
        // Only the text and font context of rightHalf are kept; rightHalf must not be null.
        wordWrapDiff = rightHalf.getText();
        wordWrapFontContext = rightHalf.getFontContext();
    }

    /**
     * If a layout depends in the width of the textfield, a word that doesn't fit into
     * a line must only be broken into two after the word. Take care of the static text
     * in this case!
     *
     * @return the FontContext used by the getWordWrapDiff( )
     */
    public FontContext getWordWrapDiffFontContext() {
        return wordWrapFontContext;
    }

    /** True if the linebreak is the last character in the field or at the end of the field.  */
    private boolean isOnlyLineBreak = false;

    /**
     * True if the linebreak is the last character in the field or at the end of the field.
     *
     * @param isOnlyLineBreak The isOnlyLineBreak to set.
     */
    public void setLineBreak( boolean isOnlyLineBreak ) {
        this.isOnlyLineBreak = isOnlyLineBreak;
    }

    /**
     * True if the linebreak is the last character in the field or at the end of the field.
     *
     * @return Returns the isOnlyLineBreak.
     */
    public boolean isOnlyLineBreak() {
        return isOnlyLineBreak;
    }

    /**
     * Toggled by setAlignmentChanger; nothing in this class reads it besides the getter.
     */
    private boolean isAlignmentChanger = false;

    /**
     * @see Chunk#toString()
     */
    @Override
    public String toString() {
        // "\n" when isOnlyLineBreak is set, else "\n\n", written as escaped backslash sequences.
        return isOnlyLineBreak ? "\\n" : "\\n\\n";
    }

    /**
     * @return Returns the isAlignmentChanger.
     */
    public boolean isAlignmentChanger() {
        return isAlignmentChanger;
    }

    /**
     * @param isAlignmentChanger The isAlignmentChanger to set.
     */
    public void setAlignmentChanger( boolean isAlignmentChanger ) {
        this.isAlignmentChanger = isAlignmentChanger;
    }

    /**
     * @return the isFirstLine
     */
    public boolean isFirstLine() {
        return isFirstLine;
    }

    /**
     * @return the isLastLine
     */
    public boolean isLastLine() {
        return isLastLine;
    }

    /**
     * @param isFirstLine the isFirstLine to set
     */
    public void setFirstLine( boolean isFirstLine ) {
        this.isFirstLine = isFirstLine;
    }

    /**
     * @param isLastLine the isLastLine to set
     */
    public void setLastLine( boolean isLastLine ) {
        this.isLastLine = isLastLine;
    }

    /**
     * @return The first line indent for the paragraph belonging to this line break
     */
    public int getFirstLineIndent() {
        // Without paragraph properties every indent getter returns 0.
        if( paragraphProperties == null )
            return 0;
        return paragraphProperties.getFirstLineIndent();
    }

    /**
     * @return The left indent for the paragraph belonging to this line break
     */
    public int getLeftIndent() {
        if( paragraphProperties == null )
            return 0;
        return paragraphProperties.getLeftIndent();
    }

    /**
     * @return The line spacing absolute measured in twips
     */
    public int getLineSpacingAbsolute() {
        // Integer.MIN_VALUE means no absolute line spacing was set.
        if( paragraphProperties == null )
            return Integer.MIN_VALUE;
        return paragraphProperties.getLineSpacingAbsolute();
    }

    /**
     * @return The line spacing as a factor of the font size, usually 1.0.
     */
    public double getLineSpacingRelative() {
        // Without paragraph properties the spacing factor is 1.0, meaning single spacing.
        if( paragraphProperties == null )
            return 1.0;
        return paragraphProperties.getLineSpacingRelative();
    }

    /**
     * @return The right indent for the paragraph belonging to this line break
     */
    public int getRightIndent() {
        if( paragraphProperties == null )
            return 0;
        return paragraphProperties.getRightIndent();
    }
}

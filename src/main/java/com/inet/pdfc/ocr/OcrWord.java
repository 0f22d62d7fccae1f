package com.inet.pdfc.ocr;

import com.inet.annotations.InternalApi;

import java.awt.Font;
import java.awt.Rectangle;
import java.util.Objects;

/**
 * Word model for already parsed OCR words
 *
 */
@InternalApi
public class OcrWord
{

    /**
     * A bounding rectangle of the word
     */
    private final Rectangle area;

    /**
     * The font that OCR has guessed
     */
    private final Font      font;

    /**
     * The OCR text without Newlines and tabs
     */
    private final String    text;

    /**
     * The confidence that Tesseract gives the word
     */
    private double          confidence;

    /**
     * Get area
     * 
     * @return area
     */
    public Rectangle getArea()
    {
        return area;
    }

    /**
     * Get font
     * 
     * @return font
     */
    public Font getFont()
    {
        return font;
    }

    /**
     * Get text
     * 
     * @return text
     */
    public String getText()
    {
        return text;
    }

    /**
     * @return the confidence
     */
    public double getConfidence()
    {
        return confidence;
    }

    /**
     * Create a new word with parameters
     * 
     * @param area the bounding rectangle
     * @param font the guessed font
     * @param text the recognized text
     * @param confidence the recognition confidence
     */
    public OcrWord( Rectangle area, Font font, String text, double confidence )
    {
        this.area = area;
        this.font = font;
        this.text = text;
        this.confidence = confidence;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return "OcrWord{" + "area=" + area + ", font=" + font + ", text='" + text + '\'' + ", confidence=" + confidence + '}';
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o )
    {
        if( this == o )
        {
            return true;
        }
        if( o == null || getClass() != o.getClass() )
        {
            return false;
        }
        OcrWord ocrWord = (OcrWord)o;
        // The confidence is compared with Double.compare, so NaN equals NaN and 0.0 differs from
        // -0.0, which keeps equals consistent with hashCode.
        return Double.compare( ocrWord.confidence, confidence ) == 0 && Objects.equals( area, ocrWord.area ) && Objects.equals( font, ocrWord.font )
               && Objects.equals( text, ocrWord.text );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return Objects.hash( area, font, text, confidence );
    }
}

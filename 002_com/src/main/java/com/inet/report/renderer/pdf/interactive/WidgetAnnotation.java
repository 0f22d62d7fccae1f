package com.inet.report.renderer.pdf.interactive;

import com.inet.report.layout.TextAttributes;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.model.PdfAnnotation2;
import com.inet.report.util.MemoryStream;

/**
 * This class represents the widget annotation dict for form fields.
 */
public class WidgetAnnotation extends PdfAnnotation2
{
    private TextAttributes textStyle;

    /**
     * Gray levels from 0 to 1 written as one-component colors into /MK: background /BG [1] and
     * border /BC [0] by default.
     */
    private float backgroundGray = 1f;

    private float borderGray = 0f;

    private boolean hasAppearance = true;

    /**
     * @param document the pdf document who own this widget
     * @param xPos the x position of this annotation
     * @param yPos the y position of this annotation
     * @param width the width of this annotation
     * @param height the height of this annotation
     * @param style the border style for this annotation, not used
     * @param textStyle the text style for this annotation
     * @param flags not used
     */
    public WidgetAnnotation( PdfDocument document, double xPos, double yPos, double width, double height,
                             BorderStyle style, TextAttributes textStyle, int flags )
    {
        // The style and flags arguments are ignored, and the annotation is written directly into
        // its parent.
        super( document, PdfObject.WriteMode.DIRECT, xPos, yPos, width, height );
        this.textStyle = textStyle;
        // annotation flags print (4) and locked (128)
        setFlags( 0x84 );
    }

    @Override
    public void writeBody( MemoryStream out )
    {
        super.writeBody( out );
        // With an appearance, the border and background colors go into /MK; otherwise /MK is
        // written as an empty dictionary.
        if( hasAppearance )
        {
            out.writeASCII( "/Subtype/Widget" );
            out.writeASCII( "/MK<</BC[" );
            out.writeDoubleAsString( borderGray, 1, true );
            out.writeASCII( "]" );
            out.writeASCII( "/BG[" );
            out.writeDoubleAsString( backgroundGray, 1, true );
            out.writeASCII( "]>>\n" );
        }
        else
        {
            out.writeASCII( "/Subtype/Widget" );
            out.writeASCII( "/MK<<>>" );
            out.writeASCII( "\n" );
        }
    }

    /**
     * @return the text style
     */
    public TextAttributes getTextStyle()
    {
        return textStyle;
    }
}

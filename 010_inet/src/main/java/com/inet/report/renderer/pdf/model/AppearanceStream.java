/*
 * Represents a form XObject that holds the drawn appearance of an interactive form field, sized in
 * PDF points. paint hands a pixel-sized rectangle to the assigned Painter, which draws through the
 * given PdfGraphics. writeBody emits the form dictionary: /BBox, then resources from the lazily
 * created font dictionary, then either a content stream taken from the shading dictionary or just
 * the dictionary end. Child appearance streams are registered both in the XObject resources under
 * their name and in a list that callers read through getChildren.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.pdf.PdfGraphics;
import com.inet.report.renderer.pdf.interactive.FormField2;
import com.inet.report.renderer.pdf.interactive.StreamWriter;
import com.inet.report.renderer.pdf.interactive.painters.Painter;
import com.inet.shared.utils.MemoryStream;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class AppearanceStream extends PdfPage {

    /**
     * Pixel sizes are 20 times the point sizes, truncated by the int cast; they size the rectangle
     * that paint passes to the painter.
     */
    private int pixelWidth;

    private int pixelHeight;

    private PdfDictionary resources;

    private double width2;

    private double height2;

    private PdfGraphics.AppState appState;

    private String name;

    private DocStyle docStyle;

    private List<AppearanceStream> children = new ArrayList<>();

    private Painter painter;

    private StyledFontKey fontKey;

    /**
     * 
     * @param width2 width in pdf point
     * @param height2 height in pdf point
     */
    public AppearanceStream( PdfDocument document, String name2, double width2, double height2, DocStyle style,
            StyledFontKey fontKey ) {
        super( document, null );

        this.width2 = width2;
        this.height2 = height2;
        this.name = name2;
        this.docStyle = style;
        this.fontKey = fontKey;

        // Example: width2 of 12.34 points gives (int)246.8, which is 246 pixels.
        pixelWidth = (int)( width2 * 20 );
        pixelHeight = (int)( height2 * 20 );

    }

    @Override
    protected void writeBody( MemoryStream ms ) {

        //DictionaryObject:
        ms.writeASCII( "<</Type/XObject/Subtype/Form/FormType 1\n" );

        //content
        ms.writeASCII( "/BBox[" );
        ms.writeIntAsString( 0 );
        ms.write( 32 );
        ms.writeIntAsString( 0 );
        ms.write( 32 );
        // The box always starts at the origin; width and height are written with the precision
        // argument 2, separated by byte 32, an ASCII space.
        ms.writeDoubleAsString( width2, 2, true );
        ms.write( 32 );
        ms.writeDoubleAsString( height2, 2, true );
        ms.write( 32 );
        ms.write( ']' );

        // This class's getFontDict override never returns null, so the resources key and the font
        // dictionary are written on every call.
        if( getFontDict() != null ) {
            ms.write( PdfConstants.ResourcesKey );
            getFontDict().writeBody( ms );
        }

        if( getShadingDict() != null ) {
            // With a shading dictionary present, its content bytes become the stream, compressed
            // according to the document options and passed the document's security and this
            // object's number; otherwise the dictionary is simply closed.
            byte[] data = getShadingDict().getContentStream().toByteArray();
            StreamWriter.writeStream( ms, data, getDocument().getDocument().isCompressed(), getDocument().getSecurity(),
                    getObjectNumber() );
        } else {
            ms.write( PdfConstants.DictEnd );
        }
    }

    @Override
    public void addXObject( ImageObject form ) {
        // Images are keyed by their own key in the XObject resources.
        getXObjectDict().putEntry( form.getKey(), form );
    }

    public void addChild( AppearanceStream form ) {
        // Registers the child under its name so that the content can reference it; the children
        // list keeps it for callers.
        getXObjectDict().putEntry( form.getName(), form );
        children.add( form );
    }

    public PdfGraphics.AppState getAppState() {
        return appState;
    }

    public void setAppState( PdfGraphics.AppState appState ) {
        this.appState = appState;
    }

    public String getName() {
        return name;
    }

    public int getPixelHeight() {
        return pixelHeight;
    }

    /**
     * A painter must be set through setPainter before this is called. The painter draws into a
     * pixel rectangle at the origin, not into point units.
     */
    public void paint( PdfGraphics graphics, FormField2 fld2 ) {
        //paint
        Rectangle rect = new Rectangle( 0, 0, pixelWidth, pixelHeight );

        // State names On and Off switch the painter state; other names leave the state as it was.
        if( name == "On" ) {
            painter.setState( true );
        } else if( name == "Off" ) {
            painter.setState( false );
        }

        painter.paint( graphics, rect, docStyle, fld2, fontKey );
    }

    public void setPainter( Painter painter ) {
        this.painter = painter;
    }

    @Override
    public PdfDictionary getFontDict() {

        // Created on the first call as a direct dictionary whose Font entry is a new dictionary
        // from the document's object factory; later calls return the same instance.
        if( resources == null ) {
            resources = new PdfDictionary( getDocument(), ObjectKind.DIRECT );
            resources.putEntry( "Font", getDocument().getIdRegistry().newDictionary( true ) );
        }

        return resources;
    }

    public List<AppearanceStream> getChildren() {
        return children;
    }
}

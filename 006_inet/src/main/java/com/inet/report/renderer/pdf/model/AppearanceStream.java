package com.inet.report.renderer.pdf.model;

import com.inet.font.layout.TextStyle;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.FontOptions;
import com.inet.report.renderer.pdf.interactive.FormField;
import com.inet.report.renderer.pdf.interactive.StreamWriter;
import com.inet.report.renderer.pdf.interactive.painters.Painter;
import com.inet.shared.utils.MemoryStream;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * The appearance stream in the pdf document.
 */
public class AppearanceStream extends PdfReference
{
    private int widthPoints;

    private int heightPoints;

    private ResourceDictionary resources;

    private double width;

    private double height;

    private FontOptions.Kind fieldType;

    private String stateName;

    private Adornment adornment;

    private List<AppearanceStream> kids = new ArrayList<>();

    private Painter painter;

    private TextStyle fontLayout;

    /**
     * @param document not null
     * @param stateName name of the state
     * @param width of this appearance state
     * @param height of this appearance state
     * @param adornment the adornment to paint
     * @param fontLayout the text style to paint with
     */
    public AppearanceStream( PdfDocument document, String stateName, double width, double height, Adornment adornment,
                             TextStyle fontLayout )
    {
        super( document, null );
        this.width = width;
        this.height = height;
        this.stateName = stateName;
        this.adornment = adornment;
        this.fontLayout = fontLayout;
        // Painting uses a raster 20 times the size in points, and the cast drops fractions. For
        // example, 12.5 x 10 gives 250 x 200.
        this.widthPoints = (int)( width * 20 );
        this.heightPoints = (int)( height * 20 );
    }

    @Override
    protected void writeContent( MemoryStream sb )
    {
        sb.writeASCII( "<</Type/XObject/Subtype/Form/FormType 1\n" );

        sb.writeASCII( "/BBox[" );
        sb.writeIntAsString( 0 );
        sb.write( ' ' );
        sb.writeIntAsString( 0 );
        sb.write( ' ' );
        // /BBox starts at the origin and spans the size in points with two decimals. Painting uses
        // widthPoints and heightPoints instead.
        sb.writeDoubleAsString( width, 2, true );
        sb.write( ' ' );
        sb.writeDoubleAsString( height, 2, true );
        sb.write( ' ' );
        sb.write( ']' );

        // The override below creates the dictionary on first use, so this class always writes a
        // resources entry.
        if( getResources() != null )
        {
            sb.write( PdfSyntax.RESOURCES_KEY );
            getResources().writeContent( sb );
        }

        // Without content no stream follows, so only the dictionary end is written.
        if( getContent() != null )
        {
            StreamWriter.writeStream( sb, getContent().getStream().toByteArray(), getDocument().getExporter().isCompressedPdf(),
                                      getDocument().getSecurity(), getObjectNumber() );
        }
        else
        {
            sb.write( PdfSyntax.DICT_END );
        }
    }

    @Override
    public void addEntry( ImageXObject x )
    {
        // Images are stored under their own key.
        getDictionary().putEntry( x.getKey(), x );
    }

    /**
     * @param asf not null
     *            add a child appearance state
     */
    public void addKid( AppearanceStream asf )
    {
        // Kids are keyed by state name. Two kids with the same state name leave only the later one
        // in the dictionary, but both stay in kids.
        getDictionary().putEntry( asf.getStateName(), asf );
        kids.add( asf );
    }

    /**
     * @return the fieldType
     */
    public FontOptions.Kind getFieldType()
    {
        return fieldType;
    }

    /**
     * @param fieldType the fieldType to set
     */
    public void setFieldType( FontOptions.Kind fieldType )
    {
        this.fieldType = fieldType;
    }

    /**
     * Name of the state, for example On or Off
     * @return name of the state
     */
    public String getStateName()
    {
        return stateName;
    }

    public int getHeightPoints()
    {
        return heightPoints;
    }

    /**
     * Paint the content of this appearance .
     * @param doc not null
     * @param field the form field
     */
    public void paint( FontOptions doc, FormField field )
    {
        Rectangle rec = new Rectangle( 0, 0, widthPoints, heightPoints );
        if( stateName == "On" )
        {
            painter.setChecked( true );
        }
        else if( stateName == "Off" )
        {
            painter.setChecked( false );
        }
        // painter must be set through setPainter before paint is called.
        painter.paint( doc, rec, adornment, field, fontLayout );
    }

    public void setPainter( Painter p )
    {
        this.painter = p;
    }

    @Override
    public ResourceDictionary getResources()
    {
        if( resources == null )
        {
            resources = new ResourceDictionary( getDocument(), ObjectType.DIRECT );
            // Each newly created dictionary refers to the document's font resources under /Font.
            resources.putEntry( "Font", getDocument().getObjectRegistry().getFontResources( true ) );
        }
        return resources;
    }

    /**
     * @return the child appearance states
     */
    public List<AppearanceStream> getKids()
    {
        return kids;
    }

}

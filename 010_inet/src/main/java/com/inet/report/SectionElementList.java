package com.inet.report;

import com.inet.lib.util.IOFunctions;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.EncodedPicture;
import com.inet.report.encode.ErrDecoder;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

/**
 * represents a list of elements in a section
 * <p>
 * Implements {@link SimpleElementContainer}
 * </p>
 *
 */
class SectionElementList implements SimpleElementContainer, Serializable
{

    /**
     * Parent section given to every element added through this list.
     */
    private Section section;

    private ReportContext report;

    private ReportComponent component;

    /**
     * Kept in insertion order; getReportElement and getElements use the same indexes. setElements
     * replaces the list outright.
     */
    private List<Element> elements = new ArrayList<>();

    /**
     * creates a new instance of <code>SectionElementList</code> and assigns the
     * given parameters.
     * @param report {@link ReportContext}
     * @param section parent {@link Section}
     * @param component {@link ReportComponent}
     */
    SectionElementList( ReportContext report, Section section, ReportComponent component )
    {
        this.section = section;
        this.report = report;
        this.component = component;
    }

    /**
     * Every add method goes through here, so the parent link is set before onElementAdded runs.
     */
    void attachElement(Element element)
    {
        elements.add( element );
        element.parentSection = section;
    }

    /**
     * Returns the live list, so changes made through it skip attachElement and remove, and with
     * them the parent link and encoder cleanup.
     */
    List<Element> getElementList()
    {
        return elements;
    }

    /**
     * checks if the given parameters describe a positive element
     * @param x x position
     * @param y y position
     * @param width width
     * @param height height
     * @throws IllegalArgumentException if any given parameter is negative
     */
    void checkBounds( int x, int y, int width, int height ) throws IllegalArgumentException
    {
        // Zero is accepted for all four values; lines pass 0 as width or height.
        if( x < 0 )
        {
            throw ArgumentErrors.negativeParamError( "x", x, null );
        }
        if( y < 0 )
        {
            throw ArgumentErrors.negativeParamError( "y", y, null );
        }
        if( width < 0 )
        {
            throw ArgumentErrors.negativeParamError( "width", width, null );
        }
        if( height < 0 )
        {
            throw ArgumentErrors.negativeParamError( "height", height, null );
        }
    }

    /**
     * sets the given element to the given bounds
     *
     * @param elem {@link Element} to be modified
     * @param x new x position
     * @param y new y position
     * @param w new width
     * @param h new height
     */
    void setBounds( Element elem, int x, int y, int w, int h )
    {
        // No validation here; the add methods call checkBounds before this.
        elem.xPosition = x;
        elem.y = y;
        elem.width = w;
        elem.height = h;
    }

    /**
     * callback if an element is added to the report section (document)
     *
     * @param parentComponent the containing {@link ReportComponent}
     * @param y position of the element
     */
    protected void onElementAdded( ReportComponent parentComponent, int y )
    {
    }

    /**
     * @return the report of this list
     */
    ReportContext getReport()
    {
        return report;
    }

    /**
     * @return the component containing this list
     */
    ReportComponent getComponent()
    {
        return component;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Box addBox( int boxX, int boxY, int boxWidth, int boxHeight )
    {
        checkBounds( boxY, boxY, boxWidth, boxHeight );
        Box box = new Box( report, section );
        setBounds( box, boxX, boxY, boxWidth, boxHeight );
        // Right and bottom edges are stored as absolute coordinates, e.g. x 100 and width 50 give
        // x2 150.
        box.setX2( boxX + boxWidth );
        box.setY2( boxY + boxHeight );
        attachElement( box );
        // Reports the top edge, while pictures and text report y + height.
        onElementAdded( component, boxY );
        return box;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DatabasePicture addDatabasePicture( Field field, int picX, int picY, int picWidth, int picHeight )
    {
        checkBounds( picX, picY, picWidth, picHeight );
        DatabasePicture picture = new DatabasePicture( report, section );
        setBounds( picture, picX, picY, picWidth, picHeight );
        picture.setField( field );
        attachElement( picture );
        onElementAdded( component, picY + picHeight );
        // A database picture may be created without a field; the refresh runs only when one is
        // bound.
        if (field != null) {
        Fields.fireRefresh( report, picture.getField(), 2 );
        }
        return picture;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldElement addFieldElement( Field field, int textX, int textY, int textWidth, int textHeight )
        throws ReportException
    {
        // Unlike addDatabasePicture, a field is required here and is checked before the bounds.
        if( field == null )
        {
            throw new NullPointerException( "field is null" );
        }
        checkBounds( textX, textY, textWidth, textHeight );
        // binary value type
        if( field.getValueType() == 14 )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.NoBinaryFieldElement );
        }
        FieldElement fieldElement = new FieldElement( report, section );
        setBounds( fieldElement, textX, textY, textWidth, textHeight );
        fieldElement.setField( field );
        attachElement( fieldElement );
        onElementAdded( component, textY + textHeight );
        // Runs after setField and attachElement.
        fieldElement.initFromField();
        Fields.fireRefresh( report, field, 2 );
        return fieldElement;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Line addHorizontalLine( int xpos, int ypos, int length )
    {
        // A horizontal line has height 0, with x2 = x + length and y2 = y, e.g. length 200 at (10,
        // 40) ends at (210, 40).
        checkBounds( xpos, ypos, length, 0 );
        Line line = new Line( report, section );
        setBounds( line, xpos, ypos, length, 0 );
        line.setX2( xpos + length );
        line.setY2( ypos );
        // Only the top edge is drawn; the vertical variant swaps these two styles.
        line.leftLineStyle = 0;
        line.topLineStyle = 1;
        attachElement( line );
        onElementAdded( component, ypos );
        return line;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Line addVerticalLine( int xpos, int ypos, int length )
    {
        checkBounds( xpos, ypos, 0, length );
        Line line = new Line( report, section );
        setBounds( line, xpos, ypos, 0, length );
        line.setX2( xpos );
        line.setY2( ypos + length );
        line.leftLineStyle = 1;
        line.topLineStyle = 0;
        attachElement( line );
        // Reports the top y even though the line extends downward by length.
        onElementAdded( component, ypos );
        return line;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JavaBean addJavaBean( String className, int xpos, int ypos, int width, int height )
        throws ReportException
    {
        checkBounds( xpos, ypos, width, height );
        JavaBean bean = new JavaBean( report, section );
        bean.setBeanClassName( className );
        setBounds( bean, xpos, ypos, width, height );
        attachElement( bean );
        onElementAdded( component, ypos + height );
        return bean;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Picture addPicture( int xpos, int ypos, int width, int height, BufferedImage im ) throws ReportException
    {
        try
        {
            try( ByteArrayOutputStream bout = new ByteArrayOutputStream() )
            {
                // Re-encodes as PNG so the image takes the same byte array decoder path as the
                // other sources. Any failure, including a null image, is wrapped as
                // ReportException.
                ImageIO.write( im, "PNG", bout );
                return addPicture( xpos, ypos, width, height, bout.toByteArray() );
            }
        }
        catch( Exception e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Picture addPicture( int xpos, int ypos, int width, int height, String image ) throws ReportException
    {
        // The string is taken as a file path.
        return addPicture( xpos, ypos, width, height, new File( image ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Picture addPicture( int xpos, int ypos, int width, int height, byte[] image ) throws ReportException
    {
        // The decoder is chosen from the whole array; a null array throws NullPointerException
        // here.
        return addImage( xpos, ypos, width, height, DecoderFactory.getDecoder( image, 0, image.length ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Picture addPicture( int xpos, int ypos, int objwidth, int objheight, File image ) throws ReportException
    {
        try
        {
            return addPicture( xpos, ypos, objwidth, objheight, IOFunctions.readBytes( image ) );
        }
        catch( IOException ex )
        {
            // Any read failure is reported as RptNotFound, naming the file.
            throw ReportExceptionFactory.createReportExceptionWithCause( ex, ErrorCode.RptNotFound, image );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Picture addPicture( int xpos, int ypos, int objwidth, int objheight, int[] buffer ) throws ReportException
    {
        // Each int is split big-endian into four bytes, e.g. 0x11223344 becomes 11 22 33 44. The
        // result goes to the decoder factory like any other image byte array.
        byte[] buf = new byte[buffer.length * 4];
        for( int i = 0; i < buffer.length; i++ )
        {
            final int ind = i * 4;
            int pixel = buffer[i];
            buf[ind] = (byte)( pixel >> 24 );
            buf[ind + 1] = (byte)( pixel >> 16 );
            buf[ind + 2] = (byte)( pixel >> 8 );
            buf[ind + 3] = (byte)( pixel );
        }
        return addPicture( xpos, ypos, objwidth, objheight, buf );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Text addText( int xpos, int ypos, int width, int height ) throws IllegalArgumentException
    {
        checkBounds( xpos, ypos, width, height );
        Text text = new Text( report, section );
        // Starts with an empty paragraph array rather than null.
        text.paragraphs = new Paragraph[0];
        setBounds( text, xpos, ypos, width, height );
        attachElement( text );
        onElementAdded( component, ypos + height );
        return text;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Vector<Element> getElementsV()
    {
        // A new Vector; changes to it do not affect this list.
        Vector<Element> vec = new Vector<>( elements.size() );
        for( Element element : elements )
        {
            vec.add( element );
        }
        return vec;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element[] getElements()
    {
        // Snapshot array whose indexes match getReportElement.
        return elements.toArray( new Element[elements.size()] );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element getReportElement( int idx )
    {
        // Throws IndexOutOfBoundsException for idx outside 0 to count - 1.
        return elements.get( idx );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getReportElementsCount()
    {
        return elements.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove( Element elem )
    {
        if( elem == null )
        {
            throw new IllegalArgumentException( "Parameter 'elem' is null" );
        }
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( Msg.getMsg( "removing", elem.paramString() ) );
        }
        // The element must be gone before the scan below, otherwise the scan would find the
        // element itself and keep the encoder.
        if( elements.remove( elem ) )
        {
            // Pictures with equal image data share one encoder entry, so the entry is dropped only
            // when no remaining picture uses the same number.
            if( elem.type == 46 )
            {
                // Is there still any picture element referring the same image?
                int imageNumber = ((Picture)elem).imageNumber;
                boolean found = false;
                for( int i = 0; i < elements.size(); i++ )
                {
                    Element el = elements.get( i );
                    if( el.type == 46 && ((Picture)el).imageNumber == imageNumber )
                    {
                        found = true;
                        break;
                    }
                }
                if( !found )
                {
                    // remove object form encoder list
                    String embed = "embedding " + imageNumber;
                    // The key format must match the one used in addImage and nextEmbeddingIndex.
                    report.getEncoders().remove( embed );
                }
            }
            else if( elem.type == 39 )
            {
                // remove the subreport from the report's subreport list
                int id = ((Subreport)elem).subreportId;
                // Only the first entry with a matching id is removed.
                for( int i = 0; i < report.subReports.size(); i++ )
                {
                    if( report.subReports.get( i ).id == id )
                    {
                        report.subReports.remove( i );
                        break;
                    }
                }
            }
            elem.parentSection = null;
            elem.resetReferences();
        }
        else
        {
            throw new IllegalArgumentException( "Element not found" );
        }
        // Reached only after a successful removal, since a missing element throws above.
        elem.unregisterListeners();
        Fields.fireRefresh( report, null, 3 );
    }

    /**
     * sets the element list to the given list
     * @param list {@link List} to be set as new element list
     */
    void setElements( List<Element> list )
    {
        // Takes the list as is; parentSection of its elements is not updated here.
        elements = list;
    }

    /**
     * adds an image to the given section using the given parameters
     *
     * @param xpos the horizontal position of the new image element
     * @param ypos the vertical position of the new image element
     * @param width the width of the new image
     * @param height the height of the new image
     * @param encodedPic {@link EncodedPicture} to be drawn as image
     * @return the created {@link Picture}
     * @throws ReportException forwarded error
     */
    private Picture addImage( int xpos, int ypos, int width, int height, @Nullable EncodedPicture encodedPic )
        throws ReportException
    {
        // Only the position is checked; a negative width or height asks for the picture's own size
        // below.
        checkBounds( xpos, ypos, 0, 0 );
        // A decoder that could not read the data carries the error, and it is thrown before
        // anything is added.
        if( encodedPic instanceof ErrDecoder )
        {
            throw ((ErrDecoder)encodedPic).getReportException();
        }

        double scaleX = 1.0;
        double scaleY = 1.0;
        int embeddingNumber = -1;
        // With a null picture the scale stays 1.0, the size stays as given, and an encoder entry
        // with a null value is created.
        if( encodedPic != null )
        {
            scaleX = encodedPic.getResolutionScaleX();
            scaleY = encodedPic.getResolutionScaleY();
            if( width < 0 || height < 0 )
            {
                // E.g. 400 x 300 at scale 0.5 gives 200 x 150; the cast truncates.
                width = (int)( encodedPic.getWidth() * scaleX );
                height = (int)( encodedPic.getHeight() * scaleY );
            }
            Map<String, EncodedPicture> enc = report.getEncoders();
            // The duplicate search runs only for 1 to 99 encoders; with more, equal data is stored
            // again under a new number.
            if( !enc.isEmpty() && enc.size() < 100 )
            {
                // check if this picture has already been added
                byte[] buffer = encodedPic.getBuffer();
                for( Map.Entry<String, EncodedPicture> e : enc.entrySet() )
                {
                    String key = e.getKey();
                    EncodedPicture encoder = e.getValue();
                    if( encoder != null && Arrays.equals( buffer, encoder.getBuffer() ) )
                    {
                        // we have found a matching picture encoder
                        try
                        {
                            // Keys not of the form "embedding N" fail to parse, are skipped, and
                            // the search goes on.
                            embeddingNumber = Integer.parseInt( key.substring( "embedding ".length() ) );
                            break;
                        }
                        catch( RuntimeException e1 )
                        {
                            // ignore
                        }
                    }
                }
            }
        }
        if( embeddingNumber == -1 )
        {
            // The new number is one above the highest existing one, so gaps left by remove are not
            // reused.
            embeddingNumber = nextEmbeddingIndex( report );
            String name = "embedding " + embeddingNumber;
            report.getEncoders().put( name, encodedPic );
        }

        Picture picture = new Picture( report, section );
        setBounds( picture, xpos, ypos, width, height );
        // remove compares this number to decide whether the encoder entry can be dropped.
        picture.imageNumber = embeddingNumber;
        attachElement( picture );
        onElementAdded( component, ypos + height );
        return picture;
    }

    /**
     * find out a name for the next image to be saved into the report file
     *
     * @param report the {@link ReportContext}
     * @return the number of the new embedded image
     */
    static final int nextEmbeddingIndex( ReportContext report )
    {
        // find out a number that would be unique for the name.
        int embIndex = 0;
        for( String key : report.getEncoders().keySet() )
        {
            if( key.startsWith( "embedding " ) )
            {
                // Any key with this prefix must end in an integer, otherwise NumberFormatException
                // escapes.
                int index = Integer.parseInt( key.substring( "embedding ".length() ) );
                if( index > embIndex )
                {
                    embIndex = index;
                }
            }
        }
        // E.g. keys "embedding 2" and "embedding 5" give 6; no such keys give 1.
        embIndex += 1;
        return embIndex;
    }

}

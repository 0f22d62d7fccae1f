package com.inet.report;

import com.inet.report.encode.BlobImage;
import com.inet.report.encode.ErrorImage;
import com.inet.report.encode.ImageFactory;
import com.inet.report.encode.RawImageWriter;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.list.ElementList;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Holds the elements of one section. The add methods check bounds, set them, attach the element
 * through addElement, and then call updateSectionHeight. That method does nothing here, so any
 * section growth comes from subclasses.
 */
class ElementContainerImpl implements SimpleElementContainer, Serializable
{

    private Section section;
    private ReportRenderer report;
    private ReportComponent component;
    private ElementList elementList = new ElementList();

    /**
     * Constructor
     * 
     * @param parent the report
     * @param section the section
     * @param component the component
     */
    ElementContainerImpl( ReportRenderer parent, Section section, ReportComponent component )
    {
        super();
        this.section = section;
        this.report = parent;
        this.component = component;
    }

    /**
     * This adds a new element with all setting done.
     * 
     * @param e the element
     */
    void addElement( Element e )
    {
        elementList.add( e );
        // Every element added here is tied to this container's section.
        e.section = section;
    }

    /**
     * @return the elementList
     */
    ElementList getElementList()
    {
        return elementList;
    }

    /**
     * @param x
     * @param y
     * @param width
     * @param height
     */
    void checkBounds( int x, int y, int width, int height ) throws IllegalArgumentException
    {
        // Only negative values are rejected; zero sizes are allowed, which lines rely on.
        if( x < 0 )
        {
            throw ErrorFactory.negativeParamException( "x", x, null );
        }

        if( y < 0 )
        {
            throw ErrorFactory.negativeParamException( "y", y, null );
        }

        if( width < 0 )
        {
            throw ErrorFactory.negativeParamException( "width", width, null );
        }

        if( height < 0 )
        {
            throw ErrorFactory.negativeParamException( "height", height, null );
        }
    }

    /**
     * @param e
     * @param x
     * @param y
     * @param w
     * @param h
     */
    void setBounds( Element e, int x, int y, int w, int h )
    {
        // Writes the fields directly, with no checks and no change notification.
        e.x = x;
        e.y = y;
        e.width = w;
        e.height = h;
    }

    /**
     * Updates the size of the section.
     * 
     * @param component the component of this section.
     * @param y the y position of the {@link Element}.
     */
    protected void updateSectionHeight( ReportComponent component, int y )
    {
    }

    /**
     * @return the report
     */
    ReportRenderer getReport()
    {
        return report;
    }

    /**
     * @return returns the resource of this element.
     */
    ReportComponent getComponent()
    {
        return component;
    }
    
    public Box addBox( int x, int y, int w, int h )
    {
        checkBounds( x, y, w, h );
        Box e = new Box( report, section );
        setBounds( e, x, y, w, h );
        // End corner of the box: x, y, w, h of 100, 200, 50, 30 give (150, 230).
        e.setX2( x + w );
        e.setY2( y + h );
        addElement( e );
        // set the new height to the section
        updateSectionHeight( component, y );
        return e;
    }

    public DatabasePicture addDatabasePicture( Field field, int x, int y, int w, int h )
    {
        checkBounds( x, y, w, h );
        DatabasePicture e = new DatabasePicture( report, section );
        setBounds( e, x, y, w, h );
        e.setField( field );
        addElement( e );
        // set the new height to the section
        updateSectionHeight( component, y + h );
        // Fields are refreshed only when a field was given; a null field still adds the picture.
        if( field != null )
        {
            Fields.notifyRefresh( report, e.field, 2 );
        }
        return e;
    }

    public FieldElement addFieldElement( Field field, int x, int y, int w, int h ) throws ReportException
    {
        // A null field fails before the bounds check. Fields of value type 14 are rejected with
        // NoBinaryFieldElement.
        if( field == null )
        {
            throw new NullPointerException( "field is null" );
        }

        checkBounds( x, y, w, h );
        if( field.getValueType() == 14 )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.NoBinaryFieldElement, new Object[0] );
        }
        FieldElement e = new FieldElement( report, section );
        setBounds( e, x, y, w, h );
        e.setField( field );
        addElement( e );
        // set the new height to the section
        updateSectionHeight( component, y + h );
        // The solid style is applied only after the element belongs to the section.
        e.applySolidStyle();
        Fields.notifyRefresh( report, field, 2 );
        return e;
    }

    public Line addHorizontalLine( int x, int y, int w )
    {
        checkBounds( x, y, w, 0 );
        Line e = new Line( report, section );
        setBounds( e, x, y, w, 0 );
        e.setX2( x + w );
        e.setY2( y );
        // A horizontal line has height 0, ends at (x + w, y), and uses only the top line style.
        e.leftLineStyle = 0;
        e.topLineStyle = 1;
        addElement( e );
        // set the new height to the section
        updateSectionHeight( component, y );
        return e;
    }

    public Line addVerticalLine( int x, int y, int h )
    {
        checkBounds( x, y, 0, h );
        Line e = new Line( report, section );
        setBounds( e, x, y, 0, h );
        e.setX2( x );
        e.setY2( y + h );
        // A vertical line has width 0, ends at (x, y + h), and uses only the left line style.
        e.leftLineStyle = 1;
        e.topLineStyle = 0;
        addElement( e );
        // set the new height to the section
        updateSectionHeight( component, y );
        return e;
    }

    public JavaBean addJavaBean( String beanClassName, int x, int y, int w, int h ) throws ReportException
    {
        checkBounds( x, y, w, h );
        JavaBean element = new JavaBean( report, section );
        element.setBeanClassName( beanClassName );
        setBounds( element, x, y, w, h );
        addElement( element );
        updateSectionHeight( component, y + h );
        return element;
    }

    public Picture addPicture( int x, int y, int w, int h, BufferedImage image ) throws ReportException
    {
        try
        {
            // The pixel depth comes from the image's color model. Any failure, including a null
            // image, is wrapped in a ReportException.
            int depth = image.getColorModel().getPixelSize();
            return addPicture( x, y, w, h, new RawImageWriter().writeRaw( image, depth ) );
        }
        catch( Exception ex )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
    }

    public Picture addPicture( int x, int y, int w, int h, String resource ) throws ReportException
    {
        // resource is treated as a file path and read as bytes.
        return addPicture( x, y, w, h, new File( resource ) );
    }

    public Picture addPicture( int x, int y, int w, int h, byte[] data ) throws ReportException
    {
        // An ErrorImage from decoding is turned into an exception by addEmbeddedPicture.
        return addEmbeddedPicture( x, y, w, h, ImageFactory.decodeBytes( data, 0, data.length ) );
    }

    public Picture addPicture( int x, int y, int w, int h, File resource ) throws ReportException
    {
        return addPicture( x, y, w, h, Section.readFileBytes( resource ) );
    }

    public Picture addPicture( int x, int y, int w, int h, int[] data ) throws ReportException
    {
        // Each int becomes four bytes, high byte first. For example, 0x11223344 becomes 11 22 33
        // 44.
        byte[] newData = new byte[data.length * 4];
        for( int i = 0; i < data.length; i++ )
        {
            int j = i * 4;
            newData[j] = (byte) ( data[i] >> 24 );
            newData[j + 1] = (byte) ( data[i] >> 16 );
            newData[j + 2] = (byte) ( data[i] >> 8 );
            newData[j + 3] = (byte) ( data[i] );
        }
        return addPicture( x, y, w, h, newData );
    }

    public Text addText( int x, int y, int w, int h ) throws IllegalArgumentException
    {
        checkBounds( x, y, w, h );
        Text e = new Text( report, section );
        e.paragraphs = new Paragraph[0];
        setBounds( e, x, y, w, h );
        addElement( e );
        // set the new height to the section
        updateSectionHeight( component, y + h );
        return e;
    }

    public Vector getElementsV()
    {
        return elementList.toVector();
    }

    public Element[] getElements()
    {
        return elementList.toArray();
    }

    public Element getReportElement( int index )
    {
        return elementList.getElement( index );
    }

    public int getReportElementsCount()
    {
        return elementList.size();
    }

    public void remove( Element elem )
    {
        // A null element, or one not in this container, throws IllegalArgumentException.
        if( elem == null )
        {
            throw new IllegalArgumentException( "Parameter 'elem' is null" );
        }
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( LocalizedMessages.getMsg( "removing", elem.paramString() ) );
        }
        if( null == elementList.remove( elem ) )
        {
            throw new IllegalArgumentException( "Element not found" );
        }
        // test if the picture can be removed from Embeddings list
        if( elem.type == 46 )
        {
            int indexToBeCheck = ( (Picture) elem ).embeddingIndex;
            // now control if this index is used any more by a other picture element
            boolean picStillInUse = false;
            for( int j = 0; j < elementList.size(); j++ )
            {
                Element tmpElem = elementList.getElement( j );
                if( tmpElem.type == 46
                    && ( (Picture) tmpElem ).embeddingIndex == indexToBeCheck )
                {
                    picStillInUse = true;
                    break;
                }
            }
            if( !picStillInUse )
            {
                String keyEmb = "embedding " + indexToBeCheck;
                report.getEmbeddings().remove( keyEmb );
            }
        }
        else if( elem.type == 39 )
        {
            int subreportId = ( (Subreport) elem ).subreportId;
            // Only the first subreport entry with a matching id is removed.
            for( int i = 0; i < report.subreports.size(); i++ )
            {
                if( report.subreports.get( i ).id == subreportId )
                {
                    report.subreports.remove( i );
                    break;
                }
            }
        }
        elem.section = null;
        elem.resetReferences();
        elem.removeAllListeners();

        Fields.notifyRefresh( report, null, 3 );
    }

    /**
     * @param elementList the elementList to set
     */
    void setElementList( ElementList elementList )
    {
        this.elementList = elementList;
    }

    /**
     * Creates e new picture with the given image.
     * 
     * @param x x-position
     * @param y y-position
     * @param w width
     * @param h height
     * @param image the image to add
     * @return the new picture
     * @throws ReportException when the image could not be write.
     */
    private Picture addEmbeddedPicture( int x, int y, int w, int h, BlobImage image ) throws ReportException
    {
        // Only the position is checked. A negative w or h means the size is taken from the image.
        checkBounds( x, y, 0, 0 );
        if( image instanceof ErrorImage )
        {
            throw ( (ErrorImage) image ).toException();
        }

        double resolutionScaleX = 1.0;
        double resolutionScaleY = 1.0;
        if( image != null )
        {
            resolutionScaleX = image.getResolutionScaleX();
            resolutionScaleY = image.getResolutionScaleY();
        }
        if( w < 0 || h < 0 )
        {
            Image pic = image.getImage();

            // pixels to twips
            w = (int) ( pic.getWidth( ImageFactory.getDefaultComponent() ) * 15
                * resolutionScaleX );
            h = (int) ( pic.getHeight( ImageFactory.getDefaultComponent() ) * 15
                * resolutionScaleY );
        }
        int embeddingIndex = -1;

        // if the image already exists, then we will only update the reference number

        Map embeddings = report.getEmbeddings();
        // Identical images share one embedding, compared byte for byte. The comparison runs only
        // for 1 to 99 existing embeddings; at 100 or more, a new index is always created. Keys
        // that do not parse are skipped.
        if( !embeddings.isEmpty() && embeddings.size() < 100 )
        {
            // only compare images if the count if lower then 100 images

            byte[] newBuf = image.getBuffer();
            Set allEntries = embeddings.entrySet();
            Iterator it = allEntries.iterator();
            while( it.hasNext() )
            {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                BlobImage emb = (BlobImage) entry.getValue();
                if( emb != null && Arrays.equals( newBuf, emb.getBuffer() ) )
                {
                    try
                    {
                        embeddingIndex = Integer.parseInt( key.substring( "embedding ".length() ) );
                        break;
                    }
                    catch( RuntimeException ex )
                    {
                        // if parse does not work, then just do not take this index
                    }
                }
            }
        }

        // if we had not found a image, then we will create e new index and save the image within that index
        if( embeddingIndex == -1 )
        {
            // The new index is the highest existing one plus 1.
            embeddingIndex = nextEmbeddingId( report );

            String key = "embedding " + embeddingIndex;
            report.getEmbeddings().put( key, image );
        }

        Picture e = new Picture( report, section );
        setBounds( e, x, y, w, h );
        e.embeddingIndex = embeddingIndex;
        addElement( e );
        // set the new height to the section
        updateSectionHeight( component, y + h );
        return e;
    }

    /**
     * Looks up the index of the next free Embeddings.
     * 
     * @param report the report to search.
     * @return the free index, a natural number greater then 0.
     */
    static final int nextEmbeddingId( ReportRenderer report )
    {
        // Scans keys of the form "embedding N" and returns the largest N plus 1, or 1 when there
        // are none. A prefixed key without a number throws NumberFormatException here.
        Map<String, ?> emb = report.getEmbeddings();
        int maxId = 0;
        for( String key : emb.keySet() )
        {
            if( key.startsWith( "embedding " ) )
            {
                int id = Integer.parseInt( key.substring( "embedding ".length() ) );
                if( id > maxId )
                {
                    maxId = id;
                }
            }
        }
        int newIndex = maxId + 1;
        return newIndex;
    }

}

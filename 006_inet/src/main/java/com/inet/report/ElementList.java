package com.inet.report;

import com.inet.lib.util.IOFunctions;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.ErrDecoder;
import com.inet.report.encode.ImageDecoder;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

/**
 * Create various Elements, which inherit from Element, such as Box or Line.
 *
 */
class ElementList implements SimpleElementContainer, Serializable {

    /**
     * the root section of this elements.
     */
    private Section section;

    private AbstractReportEngine context;

    private ReportComponent component;

    private List<Element> elements = new ArrayList<Element>();

    /**
     * Create an ElementList for the given parent section and report.
     *
     * @param context the report engine
     * @param section the root section
     * @param component the component of the section
     */
    ElementList( AbstractReportEngine context, Section section, ReportComponent component ) {
        this.section = section;
        this.context = context;
        this.component = component;
    }

    /**
     * Add an Element to the List.
     *
     * @param element the element
     */
    void addElement( Element element ) {
        elements.add( element );
        // Every element added through this list gets this section as its parent.
        element.parentSection = section;
    }

    /**
     * @return the elements in this list.
     */
    List<Element> getElementList() {
        return elements;
    }

    /**
     * check the bounds for negative values.
     *
     * @param x X Position
     * @param y Y Position
     * @param width Width Position
     * @param height Height Position
     * @throws IllegalArgumentException if a value is negative
     */
    void checkBounds( int x, int y, int width, int height ) throws IllegalArgumentException {
        if( x < 0 ) {
            throw ArgumentErrors.invalidArgument( "x", x, null );
        }
        if( y < 0 ) {
            throw ArgumentErrors.invalidArgument( "y", y, null );
        }
        if( width < 0 ) {
            throw ArgumentErrors.invalidArgument( "width", width, null );
        }
        if( height < 0 ) {
            throw ArgumentErrors.invalidArgument( "height", height, null );
        }
    }

    /**
     * Set bounds for a element, which is in the List.
     *
     * @param object the element
     * @param x The new x-position of this, in twips x = (int) (inch * 1440).
     * @param y The new y-position of this, in twips.
     * @param width The new width of this, in twips.
     * @param height The new height of this, in twips.
     */
    void setBounds( Element object, int x, int y, int width, int height ) {
        object.x = x;
        object.y = y;
        object.width = width;
        object.height = height;
    }

    /**
     * Called after an element was added. Does nothing here; subclasses may update the section height.
     *
     * @param component the component of this elements.
     * @param height the new section height.
     */
    protected void updateHeight( ReportComponent component, int height ) {
    }

    /**
     * Return the report engine, which is responsible for create this sub element lists.
     *
     * @return report engine
     */
    AbstractReportEngine getContext() {
        return context;
    }

    /**
     * Retrieves the ReportComponent of a containing elements.
     *
     * @return component
     */
    ReportComponent getComponent() {
        return component;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Box addBox( int x, int y, int width, int height ) {
        // Boxes also get a second corner at x+width, y+height.
        checkBounds( x, y, width, height );
        Box box = new Box( context, section );
        setBounds( box, x, y, width, height );
        box.setX2( x + width );
        box.setY2( y + height );
        addElement( box );
        updateHeight( this.component, y );
        return box;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DatabasePicture addDatabasePicture( Field field, int x, int y, int width, int height ) {
        checkBounds( x, y, width, height );
        DatabasePicture picture = new DatabasePicture( context, section );
        setBounds( picture, x, y, width, height );
        picture.setField( field );
        addElement( picture );
        updateHeight( this.component, y + height );
        if( field != null ) {
            // Field usage is only updated when a field is set; a null field is allowed here.
            Fields.updateFieldUsage( context, picture.getField(), 2 );
        }
        return picture;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldElement addFieldElement( Field field, int x, int y, int width, int height ) throws ReportException {
        if( field == null ) {
            throw new NullPointerException( "field is null" );
        }
        checkBounds( x, y, width, height );
        // Value type 14 is rejected for field elements with NoBinaryFieldElement.
        if( field.getValueType() == 14 ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.NoBinaryFieldElement );
        }
        FieldElement fieldElement = new FieldElement( context, section );
        setBounds( fieldElement, x, y, width, height );
        fieldElement.setField( field );
        addElement( fieldElement );
        updateHeight( this.component, y + height );
        // Runs after the field is set, since it initializes from that field.
        fieldElement.initFromField();
        Fields.updateFieldUsage( context, field, 2 );
        return fieldElement;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Line addHorizontalLine( int x, int y, int length ) {
        checkBounds( x, y, length, 0 );
        Line line = new Line( context, section );
        setBounds( line, x, y, length, 0 );
        line.setX2( x + length );
        line.setY2( y );
        // The vertical and horizontal flags are set by hand and must stay exclusive.
        line.vertical = 0;
        line.horizontal = 1;
        addElement( line );
        updateHeight( this.component, y );
        return line;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Line addVerticalLine( int x, int y, int length ) {
        checkBounds( x, y, 0, length );
        Line line = new Line( context, section );
        setBounds( line, x, y, 0, length );
        line.setX2( x );
        line.setY2( y + length );
        line.vertical = 1;
        line.horizontal = 0;
        addElement( line );
        updateHeight( this.component, y );
        return line;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JavaBean addJavaBean( String javaBeanClass, int x, int y, int width, int height ) throws ReportException {
        checkBounds( x, y, width, height );
        JavaBean javaBean = new JavaBean( context, section );
        javaBean.setBeanClassName( javaBeanClass );
        setBounds( javaBean, x, y, width, height );
        addElement( javaBean );
        updateHeight( this.component, y + height );
        return javaBean;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Picture addPicture( int x, int y, int width, int height, BufferedImage img ) throws ReportException {
        // Any image is re-encoded as PNG and goes through the byte array path, including its
        // duplicate check.
        try( ByteArrayOutputStream bOut =  new ByteArrayOutputStream() ) {
            ImageIO.write( img, "PNG", bOut );
            return addPicture( x, y, width, height, bOut.toByteArray() );
        } catch( Exception e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Picture addPicture( int x, int y, int width, int height, String filename ) throws ReportException {
        return addPicture( x, y, width, height, new File( filename ) );
    }

    /**
     * Adds an image element to the owner section. If a width or height is negative, the size of the image is used.
     * An identical image that is already embedded is reused, otherwise the image gets a new embedding number.
     *
     * @param x the x position
     * @param y the y position
     * @param width the witdth of the picture
     * @param height the height of the picture
     * @param data the data of an image
     * @return the new PictureElement
     * @throws ReportException if a serious problem occurs while reading buffered data
     */
    @Override
    public Picture addPicture( int x, int y, int width, int height, byte[] data ) throws ReportException {
        return addPictureFromDecoder( x, y, width, height, DecoderFactory.getDecoder( data, 0, data.length ) );
    }

    /**
     * Adds an image element to the owner section. If a width or height is negative, the size of the image is used.
     * An identical image that is already embedded is reused, otherwise the image gets a new embedding number.
     *
     * @param x the x position
     * @param y the y position
     * @param width the witdth of the picture
     * @param height the height of the picture
     * @param file the file of the image
     * @return the new PictureElement
     * @throws ReportException if a serious problem occurs while reading file
     */
    @Override
    public Picture addPicture( int x, int y, int width, int height, File file ) throws ReportException {
        byte[] data;
        try {
            data = IOFunctions.readBytes( file );
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ReportErrorCode.RptNotFound, file );
        }
        return addPicture( x, y, width, height, data );
    }

    /**
     * Adds an image element to the owner section. If a width or height is negative, the size of the image is used.
     * An identical image that is already embedded is reused, otherwise the image gets a new embedding number.
     *
     * @param x the x position
     * @param y the y position
     * @param width the witdth of the picture
     * @param height the height of the picture
     * @param data the data of an image
     * @return the new PictureElement
     * @throws ReportException if a serious problem occurs while reading buffered data
     */
    @Override
    public Picture addPicture( int x, int y, int width, int height, int[] data ) throws ReportException {
        // Packs each int into 4 bytes, most significant first. 0x11223344 becomes 11 22 33 44.
        byte[] imgBuffer = new byte[4 * data.length];
        for( int i = 0; i < data.length; i++ ) {
            int i2 = i * 4;
            int c = data[i];
            imgBuffer[i2] = (byte)(c >> 24);
            imgBuffer[i2 + 1] = (byte)(c >> 16);
            imgBuffer[i2 + 2] = (byte)(c >> 8);
            imgBuffer[i2 + 3] = (byte)c;
        }
        return addPicture( x, y, width, height, imgBuffer );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Text addText( int x, int y, int width, int height ) throws IllegalArgumentException {
        checkBounds( x, y, width, height );
        Text text = new Text( context, section );
        // start with an empty, non-null paragraph array
        text.paragraphs = new Paragraph[0];
        setBounds( text, x, y, width, height );
        addElement( text );
        updateHeight( this.component, y + height );
        return text;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Vector<Element> getElementsV() {
        Vector<Element> v = new Vector<Element>( elements.size() );
        for( Element element : elements ) {
            v.add( element );
        }
        return v;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element[] getElements() {
        return elements.toArray( new Element[elements.size()] );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element getReportElement( int idx ) {
        return elements.get( idx );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getReportElementsCount() {
        return elements.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove( Element elem ) {
        if( elem == null ) {
            throw new IllegalArgumentException( "Parameter 'elem' is null" );
        }

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( Msg.getMsg( "removing", elem.paramString() ) );
        }
        // Removing an element that is not in this list throws; the element state is left
        // unchanged.
        if( !elements.remove( elem ) ) {
            throw new IllegalArgumentException( "Element not found" );
        }
        // Type 46 is a picture. Its embedding is dropped only when no other picture in this list
        // shares the number; pictures in other sections are not checked.
        if( elem.type == 46 ) {
            int picNumber = ((Picture)elem).embeddingNumber;

            // free storage only if this image is not referenced by another
            // picture in this section
            boolean found = false;
            for( int i = 0; i < elements.size(); i++ ) {
                Element current = elements.get( i );
                if( current.type == 46 && ((Picture)current).embeddingNumber == picNumber ) {
                    found = true;
                    break;
                }
            }

            if( !found ) {
                String embName = "embedding " + picNumber;
                context.getEmbeddings().remove( embName );
            }
        } else if( elem.type == 39 ) {
            int snum = ((Subreport)elem).subreportNumber;
            // Type 39 is a subreport. Only the first entry with a matching number is removed.
            for( int i = 0; i < context.subreportEntries.size(); i++ ) {
                if( context.subreportEntries.get( i ).number == snum ) {
                    context.subreportEntries.remove( i );
                    break;
                }
            }
        }
        // Detaches the element before the reset hooks run.
        elem.parentSection = null;
        elem.resetReferences();
        elem.afterRemove();

        // Recomputes field usage after removal, with no specific field given.
        Fields.updateFieldUsage( context, null, 3 );
    }

    void setElements( List<Element> elements ) {
        this.elements = elements;
    }

    private Picture addPictureFromDecoder( int x, int y, int width, int height, @Nullable ImageDecoder decoder )
            throws ReportException {
        // Only the position is checked here, since width and height may be negative to request the
        // image size.
        checkBounds( x, y, 0, 0 );
        // A decoder that failed rethrows its own exception instead of adding a picture.
        if( decoder instanceof ErrDecoder ) {
            throw ((ErrDecoder)decoder).getReportException();
        }
        double resolutionScaleX = 1;
        double resolutionScaleY = 1;
        int markNumber = -1;
        if( decoder != null ) {
            resolutionScaleX = decoder.getResolutionScaleX();
            resolutionScaleY = decoder.getResolutionScaleY();

            if( width < 0 || height < 0 ) {
                // Scales the image size by the decoder's resolution; the product is truncated to
                // int.
                width = (int)(decoder.getWidth() * resolutionScaleX);
                height = (int)(decoder.getHeight() * resolutionScaleY);
            }

            // find duplicate embedding
            Map elementsMap = context.getEmbeddings();
            // Duplicate search compares whole byte buffers, so it is skipped for 100 or more
            // embeddings to limit cost. Each duplicate then gets its own embedding.
            if( !elementsMap.isEmpty() && elementsMap.size() < 100 ) {
                // search only if there are less than 100 embeddings
                byte[] buffer = decoder.getBuffer();
                // find identical image
                for( Iterator it = elementsMap.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry entry = (Map.Entry)it.next();
                    String key = (String)entry.getKey();
                    ImageDecoder decObj = (ImageDecoder)entry.getValue();
                    if( decObj != null && Arrays.equals( buffer, decObj.getBuffer() ) ) {
                        try {
                            // Keys are "embedding N". A key that does not parse is skipped and the
                            // search goes on.
                            markNumber = Integer.parseInt( key.substring( "embedding ".length() ) );
                            break;
                        } catch( RuntimeException e ) {
                            // ignore parse error
                        }
                    }
                }
            }
        }
        if( markNumber == -1 ) {
            // get a new embedding number
            markNumber = ElementList.nextEmbeddingId( context );
            String embName = "embedding " + markNumber;
            // A null decoder is stored as well, under the new number.
            context.getEmbeddings().put( embName, decoder );
        }
        // create picture object
        Picture picElement = new Picture( context, section );
        setBounds( picElement, x, y, width, height );
        picElement.embeddingNumber = markNumber;
        addElement( picElement );
        updateHeight( this.component, y + height );
        return picElement;
    }

    /**
     * Returns the next embedding number, one more than the highest number in use.
     * @param context the report engine that holds the embeddings.
     * @return next embedding id
     */
    static final int nextEmbeddingId( AbstractReportEngine context ) {
        int markNumber = 0;
        for( Iterator<String> it = context.getEmbeddings().keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            if( key.startsWith( "embedding " ) ) {
                // Any key with the prefix and a non-numeric suffix throws NumberFormatException
                // here.
                int num = Integer.parseInt( key.substring( "embedding ".length() ) );
                if( num > markNumber ) {
                    markNumber = num;
                }
            }
        }
        markNumber++;
        return markNumber;
    }
}

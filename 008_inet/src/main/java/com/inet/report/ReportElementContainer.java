package com.inet.report;

import com.inet.report.encode.BmpWriter;
import com.inet.report.encode.DecodedImage;
import com.inet.report.encode.ImageDecoder;
import com.inet.report.encode.LocalizedImage;
import com.inet.report.list.ElementList;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

/**
 * Container for Elements.
 * <P>
 */
class ReportElementContainer implements SimpleElementContainer, Serializable {

    /** The section an element is added to */
    private Section section;

    /** The report the elements belongs to */
    private Report context;

    /**
     * Passed to extendComponent after each add, so a subclass can grow it to fit.
     */
    private ReportComponent component;

    /** All elements added to this container. */
    private ElementList elementList = new ElementList();

    /**
     * Create a container to hold and modify elements in the given section.
     *
     * @param context    the report containing the elements
     * @param section    the section containing the elements
     * @param comp       the visual component
     */
    ReportElementContainer( Report context, Section section, ReportComponent comp ) {
        this.section = section;
        this.context = context;
        component = comp;
    }

    /**
     * Adds the given element to the data structure.
     * The element does not get a reference of this container.
     *
     * @param element    the element
     */
    void addElement( Element element ) {
        // Appending makes the new element's index equal to the count before the call.
        elementList.add( element );
        element.section = section;
    }

    ElementList getElementList() {
        return elementList;
    }

    /**
     * Checks the validity of the given boundaries.
     *
     * @param x          the x value.
     * @param y          the y value.
     * @param width      the width.
     * @param height     the height.
     * @throws IllegalArgumentException if any of the parameters has a negative value.
     */
    void checkBounds( int x, int y, int width, int height ) throws IllegalArgumentException {
        // Zero passes for all four values. Only the first negative value, in the order x, y,
        // width, height, is reported.
        if( x < 0 ) {
            throw ReportNameExceptionFactory.negativeParamException( context.getEngine(), "x", x );
        } else if( y < 0 ) {
            throw ReportNameExceptionFactory.negativeParamException( context.getEngine(), "y", y );
        } else if( width < 0 ) {
            throw ReportNameExceptionFactory.negativeParamException( context.getEngine(), "width", width );
        } else if( height < 0 ) {
            throw ReportNameExceptionFactory.negativeParamException( context.getEngine(), "height", height );
        }
    }

    /**
     * Sets the boundaries of the given element.
     *
     * @param el         the report element.
     * @param x          the x value.
     * @param y          the y value.
     * @param width      the width.
     * @param height     the height.
     */
    void setBounds( Element el, int x, int y, int width, int height ) {
        // Only the plain bounds are set here. Box and Line set right and bottom themselves
        // afterwards.
        el.x = x;
        el.y = y;
        el.width = width;
        el.height = height;
    }

    /**
     * Hook that allows a subclass to change the height of its parent component. Does nothing here.
     *
     * @param thiz the object that calls the parent to update its height
     * @param y    the bottom of the added element
     */
    protected void extendComponent( ReportComponent thiz, int y ) {
    }

    /**
     * Get the context report.
     *
     * @return the context.
     */
    Report getContext() {
        return context;
    }

    /**
     * Get the component for this container.
     *
     * @return the component.
     */
    ReportComponent getComponent() {
        return component;
    }

    /* (non-Javadoc)
     * @see com.inet.report.ElementContainer#addBox(int, int, int, int)
     */
    public Box addBox( int x, int y, int width, int height ) throws ReportException {
        checkBounds( x, y, width, height );
        Box box = new Box( context, section );
        setBounds( box, x, y, width, height );
        // right and bottom are absolute edges: x=100 and width=50 give right=150.
        box.right = x + width;
        box.bottom = y + height;
        addElement( box );
        extendComponent( component, y );
        return box;
    }

    /* (non-Javadoc)
     * @see com.inet.report.ElementContainer#addDatabasePicture(com.inet.report.Field, int, int, int, int)
     */
    public DatabasePicture addDatabasePicture( Field field, int x, int y, int width, int height ) {
        checkBounds( x, y, width, height );
        DatabasePicture dbPic = new DatabasePicture( context, section );
        setBounds( dbPic, x, y, width, height );
        dbPic.setField( field );
        addElement( dbPic );
        extendComponent( component, y + height );
        // A null field is accepted, but usage is only registered for a non-null field.
        if( field != null ) {
            Fields.registerUsage( context.getEngine(), dbPic.field, 2 );
        }
        return dbPic;
    }

    /* (non-Javadoc)
     * @see com.inet.report.ElementContainer#addFieldElement(com.inet.report.Field, int, int, int, int)
     */
    public FieldElement addFieldElement( Field field, int x, int y, int width, int height ) throws ReportException {
        // Unlike addDatabasePicture, a null field is rejected here, before the bounds are checked.
        if( field == null ) {
            throw new NullPointerException( "field is null" );
        }
        checkBounds( x, y, width, height );
        // If getValueType fails, t stays 0 and the element is created as for any non-binary field.
        int t = 0;
        try {
            t = field.getValueType();
        } catch( ReportException e ) {
            // value type stays unknown
        }
        // binary value type
        if( t == 14 ) {
            throw EngineReportExceptionFactory.createReportException( context.getEngine(), "NoBinaryFieldElement" );
        }
        FieldElement field2 = new FieldElement( context, section );
        setBounds( field2, x, y, width, height );
        field2.setField( field );
        addElement( field2 );
        extendComponent( component, y + height );
        field2.applyDefaults();
        Fields.registerUsage( context.getEngine(), field, 2 );
        return field2;
    }

    /* (non-Javadoc)
     * @see com.inet.report.ElementContainer#addHorizontalLine(int, int, int)
     */
    public Line addHorizontalLine( int x, int y, int width ) {
        checkBounds( x, y, width, 0 );
        Line line = new Line( context, section );
        setBounds( line, x, y, width, 0 );
        // A horizontal line has height 0, so bottom equals y. For example, x=100 and width=500
        // give right=600.
        line.right = x + width;
        line.bottom = y;
        // Exactly one of vertical and horizontal is 1, and it marks the orientation.
        line.vertical = 0;
        line.horizontal = 1;
        addElement( line );
        extendComponent( component, y );
        return line;
    }

    /* (non-Javadoc)
     * @see com.inet.report.ElementContainer#addVerticalLine(int, int, int)
     */
    public Line addVerticalLine( int x, int y, int height ) {
        checkBounds( x, y, 0, height );
        Line line = new Line( context, section );
        setBounds( line, x, y, 0, height );
        // The width is 0, so right equals x.
        line.right = x;
        line.bottom = y + height;
        line.vertical = 1;
        line.horizontal = 0;
        addElement( line );
        extendComponent( component, y );
        return line;
    }

    /**
     * @see com.inet.report.ElementContainer#addJavaBean(String, int, int, int, int)
     */
    public JavaBean addJavaBean( String className, int x, int y, int width, int height ) throws ReportException {
        checkBounds( x, y, width, height );
        JavaBean javaBean = new JavaBean( context, section );
        // The class name is set before anything is added, so a ReportException from it leaves the
        // container unchanged.
        javaBean.setBeanClassName( className );
        setBounds( javaBean, x, y, width, height );
        addElement( javaBean );
        extendComponent( component, y + height );
        return javaBean;
    }

    /**
     * Adds the given image to the currently filled section.
     *
     * @param img the image
     * @param width negative for natural width or the width in twips
     * @param height negative for natural height or the height in twips
     * @return the picture
     */
    public Picture addPicture( int x, int y, int width, int height, BufferedImage img ) throws ReportException {
        try {
            // The image is encoded as BMP at the color model's pixel size and decoded again
            // through the byte[] path, so it reaches the same embedding reuse. Any exception is
            // wrapped, including a ReportException from the inner call.
            int bits = img.getColorModel().getPixelSize();
            byte[] data = new BmpWriter().encode( img, bits );
            return addPicture( x, y, width, height, data );
        } catch( Exception ex ) {
            throw EngineReportExceptionFactory.createWrapException( context.getEngine(), ex );
        }
    }

    /**
     * Adds the given image to the currently filled section.
     *
     * @param address the address of the file
     * @param width -1 for natural width or the width in twips
     * @param height -1 for natural width or the height in twips
     * @return the picture
     */
    public Picture addPicture( int x, int y, int width, int height, String address ) throws ReportException {
        return addPicture( x, y, width, height, new File( address ) );
    }

    /**
     * Adds the given image to the currently filled section.
     *
     * @param data the data for the image
     * @param width -1 for natural width or the width in twips
     * @param height -1 for natural width or the height in twips
     * @return the picture
     */
    public Picture addPicture( int x, int y, int width, int height, byte[] data ) throws ReportException {
        // The whole array is decoded. A null array throws NullPointerException at data.length.
        return createPicture( x, y, width, height, ImageDecoder.decode( data, 0, data.length ) );
    }

    /**
     * Reads a picture from a file.
     *
     * @param file the picture file.
     * @param width -1 for natural width or the width in twips
     * @param height -1 for natural width or the height in twips
     * @return the new created picture
     */
    public Picture addPicture( int x, int y, int width, int height, File file ) throws ReportException {
        byte[] adddresUrl = Section.loadFile( file );
        return addPicture( x, y, width, height, adddresUrl );
    }

    /**
     * Adds the given image to the currently filled section.
     *
     * @param imgData    the data array for the image
     * @param width      -1 for natural width or the width in twips
     * @param height     -1 for natural width or the height in twips
     * @return           the picture
     */
    public Picture addPicture( int x, int y, int width, int height, int[] imgData ) throws ReportException {
        // Each int is split into four bytes, most significant first. For example, 0x80FF0000
        // becomes 0x80, 0xFF, 0x00, 0x00, which is A, R, G, B order.
        byte[] rawArgb = new byte[imgData.length * 4];
        for( int i = 0; i < imgData.length; i++ ) {
            int i4 = i * 4;
            int v = imgData[i];
            rawArgb[i4] = (byte)( v >> 24 );
            rawArgb[i4 + 1] = (byte)( v >> 16 );
            rawArgb[i4 + 2] = (byte)( v >> 8 );
            rawArgb[i4 + 3] = (byte)( v );
        }
        return addPicture( x, y, width, height, rawArgb );
    }

    /**
     * Adds a text to the currently filled section.
     *
     * @param x the x-position.
     * @param y the y-position.
     * @param width the width.
     * @param height the height.
     * @return the created <code>Text</code> object
     * @throws IllegalArgumentException if any of the parameters has a negative value.
     */
    public Text addText( int x, int y, int width, int height ) throws IllegalArgumentException {
        checkBounds( x, y, width, height );
        Text text = new Text( context, section );
        // A new Text starts with an empty paragraph array rather than null.
        text.paragraphs = new Paragraph[0];
        setBounds( text, x, y, width, height );
        addElement( text );
        extendComponent( component, y + height );
        return text;
    }

    /* (non-Javadoc)
     * @see ElementContainer#getElementsV()
     */
    public Vector getElementsV() {
        return elementList.toVector();
    }

    /* (non-Javadoc)
     * @see ElementContainer#getElements()
     */
    public Element[] getElements() {
        return elementList.toArray();
    }

    /* (non-Javadoc)
     * @see ElementContainer#getReportElement(int)
     */
    public Element getReportElement( int index ) {
        return elementList.get( index );
    }

    /* (non-Javadoc)
     * @see ElementContainer#getReportElementsCount()
     */
    public int getReportElementsCount() {
        return elementList.size();
    }

    /* (non-Javadoc)
     * @see com.inet.report.ElementContainer#remove(com.inet.report.Element)
     */
    public void remove( Element elem ) {
        if( elem == null ) {
            throw new IllegalArgumentException( "Parameter 'elem' is null" );
        }

        if( BaseUtils.isDebugEnabled() ) {
            BaseUtils.logDebug( (Object)context.getEngine().getMsg( "removing", elem.paramString() ) );
        }

        // A null result means elem was not in this container. Apart from the debug log, nothing
        // has been changed at that point.
        if( elementList.remove( elem ) == null ) {
            throw new IllegalArgumentException( "Element not found" );
        }

        // picture element
        if( elem.type == 46 ) {
            // Pictures share an embedded image by id, so the map entry is dropped only when no
            // remaining picture in this list still uses that id.
            int embid = ((Picture)elem).embeddingId;

            // check if another picture of this container still uses the same embedding
            boolean foundOther = false;
            // This runs after elem left the list, so elem itself never counts as another user.
            for( int i = 0; i < elementList.size(); i++ ) {
                Element e = elementList.get( i );
                if( e.type == 46 && ((Picture)e).embeddingId == embid ) {
                    foundOther = true;
                    break;
                }
            }
            if( !foundOther ) {
                String key = "embedding " + embid;
                context.getObjectMap().remove( key );
            }
        } else if( elem.type == 39 ) {
            // subreport element: remove subreport from subreport list
            int subid = ((Subreport)elem).reportId;
            // Only the first subreport with a matching id is removed.
            for( int index = 0; index < context.subreports.size(); index++ ) {
                Report sub = (Report)context.subreports.get( index );
                if( sub.subreportId == subid ) {
                    context.subreports.remove( index );
                    break;
                }
            }
        }

        // The element is detached only after it has left the list, the object map and the
        // subreport list.
        elem.section = null;
        elem.resetReferences();
        elem.dispose();

        Fields.registerUsage( context.getEngine(), null, 3 );
    }

    /**
     * The list is taken as is. Unlike addElement, this does not set section on its elements.
     */
    void setElementList( ElementList elList ) {
        this.elementList = elList;
    }

    /**
     * Used by addPicture( ... byte[] data ). Adds the
     * given image to the currently filled section.
     *
     * @param x x-position
     * @param y y-position
     * @param width
     *            negative for natural width or the width in twips
     * @param height
     *            negative for natural height or the height in twips
     * @param img
     *            image to add
     * @return new Picture element object
     */
    private Picture createPicture( int x, int y, int width, int height, DecodedImage img )
            throws ReportException {
        // Only the position is checked here, because a negative width or height requests the
        // natural size.
        checkBounds( x, y, 0, 0 );

        // A LocalizedImage carries only a message key and becomes a ReportException instead of a
        // picture.
        if( img instanceof LocalizedImage ) {
            LocalizedImage locImg = (LocalizedImage)img;
            throw EngineReportExceptionFactory.createReportException( null, locImg.getMessageKey() );
        }
        // check if image is already embedded and reuse it
        int embid = -1;
        double widthScale = 1;
        double heightScale = 1;
        if( img != null ) {
            widthScale = img.getWidthScale();
            heightScale = img.getHeightScale();
        }

        // If either size is negative, both are replaced by the natural size. The factor 15
        // converts pixels to twips (1440 twips per inch at 96 pixels per inch), and the decoder's
        // scale is applied on top. For example, 200 px at scale 1 gives 3000 twips.
        if( width < 0 || height < 0 ) {
            Image image = img.getImage();
            // pixels to twips
            width = (int)( ( image.getWidth( ImageDecoder.getImageObserver() ) * 15 * widthScale ) );
            height = (int)( ( image.getHeight( ImageDecoder.getImageObserver() ) * 15 * heightScale ) );
        }
        Map map = context.getObjectMap();
        // compare only when few objects are embedded
        if( !map.isEmpty() && map.size() < 100 ) {
            // The PNG bytes are compared with every embedded image, and the first equal one's id
            // is reused. With 100 or more map entries, an identical image is embedded again under
            // a new id.
            byte[] png = img.getPngBytes();
            Iterator it = map.entrySet().iterator();
            while( it.hasNext() ) {
                Entry entry = (Entry)it.next();
                String key = (String)entry.getKey();
                DecodedImage value = (DecodedImage)entry.getValue();
                if( value != null ) {
                    if( Arrays.equals( png, value.getPngBytes() ) ) {
                        try {
                            // A key whose suffix is not a number leaves embid at -1, and the scan
                            // continues.
                            embid = Integer.parseInt( key.substring( "embedding ".length() ) );
                            break;
                        } catch( RuntimeException rt ) {
                            // key without a numeric embedding id
                        }
                    }
                }
            }
        }

        if( embid == -1 ) {
            // normal case - image not already embedded - add object:
            embid = nextEmbeddingId( context );

            // embed:
            String key = "embedding " + embid;
            context.getObjectMap().put( key, img );
        }

        // add picture element:
        Picture pic = new Picture( context, section );
        setBounds( pic, x, y, width, height );
        pic.embeddingId = embid;
        addElement( pic );

        extendComponent( component, y + height );

        return pic;
    }

    /**
     * Find next embedding id (not already used).
     *
     * @param context context
     * @return the next embedding id (not already used).
     */
    final static int nextEmbeddingId( Report context ) {
        // max starts at 0, so the first id is 1. Gaps are not refilled: keys 1 and 3 give 4. A key
        // starting with "embedding " but ending in a non-number makes parseInt throw
        // NumberFormatException.
        int max = 0;
        Iterator it = context.getObjectMap().keySet().iterator();
        while( it.hasNext() ) {
            final String o = (String)it.next();
            if( o.startsWith( "embedding " ) ) {
                int embid = Integer.parseInt( o.substring( "embedding ".length() ) );
                if( embid > max ) {
                    max = embid;
                }
            }
        }
        return max + 1;
    }

}

package com.inet.pdfc.plugin.pdfparser;

import com.inet.pdfc.model.AdditionalBoundsInfo;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfview.CacheAccess;
import com.inet.pdfview.PDFFile;
import com.inet.pdfview.PDFObject;
import com.inet.pdfview.PDFPage;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.PDFRenderer;
import com.inet.pdfview.PDFXref;
import com.inet.pdfview.ParserListener;
import com.inet.pdfview.action.PDFAction;
import com.inet.pdfview.action.UriAction;
import com.inet.pdfview.colorspace.CMYKColorSpace;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.error.PDFParseException;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Read all annotation information from the given annotation object and create
 * the {@link AnnotationElement}.
 */
public class PdfAnnotation extends AnnotationElement
{

    /**
     * Matches only the full form with seconds and offset, e.g. "D:20230405143000+02'00'". Shorter
     * or "Z" suffixed dates fail the match and are only logged.
     */
    private static final Pattern datePattern =
            Pattern.compile( "D:(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\+|-)(\\d{2})'(\\d{2})'" );

    private int appearanceId;

    private PDFPage appearancePage;

    private FontInfoCache fontInfoCache;

    /**
     * Create a new annotation.
     *
     * @param annot is the annotation object to use
     * @param page is the owner page for the annotation
     * @param decrypt is the PDF decrypter
     * @param cache is the cache access for the PDFRenderer
     * @param listener is a listener to react on easy features
     * @param fontInfoCache is cache for loaded fonts
     * @param id is the unique identifier for this annotation
     * @throws PDFParseException if something goes wrong while reading the
     *             annotation data
     */
    public PdfAnnotation( PDFObject annot, final PDFPage page, PDFDecrypter decrypt, CacheAccess cache,
                          ParserListener listener, FontInfoCache fontInfoCache, ElementID id )
            throws PDFParseException
    {
        // The page index and the id must be known before any setter runs, so the super call comes
        // first.
        super( page.getPageIndex(), id );

        this.fontInfoCache = fontInfoCache;

        // Subtype is required here: a missing entry makes getDictRef return null and the
        // constructor fails before any bounds are read.
        setSubtype( annot.getDictRef( "Subtype" ).getStringValue() );

        PDFObject rectObj = annot.getDictRef( "Rect" );
        if( rectObj == null )
        {
            throw new PDFParseException( "Rect attribute is missing in annotation object" );
        }

        // The raw array is kept only for its length: bounds are set only when Rect has exactly
        // four numbers.
        PDFObject[] rawBounds = rectObj.getArray();
        // Example: a Rect of (10.2, 20.1, 50.4, 60.7) keeps its minimum corner and becomes 10.2,
        // 20.1, 40.8 wide and 40.9 high, since the maximum rounds to 51 and 61.
        Rectangle2D bounds = ceilBounds( PDFFile.parseRect( rectObj ) );
        if( rawBounds.length == 4 )
        {
            // Rect is in PDF user space, so the page's initial transform maps it into the page's
            // own coordinate system.
            setBounds( page.getInitialTransform().createTransformedShape( bounds ).getBounds2D() );
        }
        setContents( readString( "Contents", annot ) );

        PDFObject cObj = annot.getDictRef( "C" );
        PDFObject caObj = annot.getDictRef( "CA" );

        // Without a C entry the annotation is drawn yellow.
        if( cObj == null )
        {
            setColor( Color.YELLOW );
        }
        else
        {
            PDFObject[] cols = cObj.getArray();

            // CA is normalized like a color component, so a value of 128 gives about 0.5 and
            // anything above 255 gives 1.
            float alpha = caObj == null ? 1.0f : normalizeColor( caObj.getFloatValue() );
            switch( cols.length )
            {
                // An empty C array gives opaque black and ignores CA.
                case 0:
                    setColor( new Color( 0, 0, 0, 255 ) );
                    break;
                case 1:
                    float g = normalizeColor( cObj.getAt( 0 ).getFloatValue() );
                    setColor( new Color( g, g, g, alpha ) );
                    break;
                case 3:
                    float r = normalizeColor( cObj.getAt( 0 ).getFloatValue() );
                    g = normalizeColor( cObj.getAt( 1 ).getFloatValue() );
                    float b = normalizeColor( cObj.getAt( 2 ).getFloatValue() );
                    setColor( new Color( r, g, b, alpha ) );
                    break;
                // Four components are CMYK and are converted to RGB before building the color.
                // Alpha comes from CA as in the RGB case.
                case 4:
                    float c = normalizeColor( cObj.getAt( 0 ).getFloatValue() );
                    float m = normalizeColor( cObj.getAt( 1 ).getFloatValue() );
                    float y = normalizeColor( cObj.getAt( 2 ).getFloatValue() );
                    float k = normalizeColor( cObj.getAt( 3 ).getFloatValue() );
                    float[] cmyk = new float[] { c, m, y, k };
                    float[] rgb = new CMYKColorSpace().toRGB( cmyk );
                    setColor( new Color( rgb[0], rgb[1], rgb[2], alpha ) );
                    break;
                // Any other count, such as 2 or 5, falls back to yellow.
                default:
                    setColor( Color.YELLOW );
            }
        }

        PDFObject rotateObj = annot.getDictRef( "Rotate" );
        int rotate = rotateObj == null ? 0 : rotateObj.getIntValue();

        // read the appearance information
        PDFObject apObj = annot.getDictRef( "AP" );
        if( apObj != null )
        {
            PDFObject n = apObj.getDictRef( "N" );
            if( n != null )
            {
                // If the normal appearance has an entry named "1", that sub-appearance is used
                // instead of N itself.
                PDFObject n1 = n.getDictRef( "1" );
                if( n1 != null )
                {
                    n = n1;
                }
                PDFXref ref = n.getRefValue();
                // The opacity is read from the chosen appearance, not from the annotation's own
                // CA.
                setOpacity( n.getDictRef( "CA" ) == null ? 1.0 : n.getDictRef( "CA" ).getDoubleValue() );
                // A direct, unreferenced appearance object is never built, and the appearance id
                // stays 0.
                if( ref != null )
                {
                    // remember the ID of the appearance
                    appearanceId = ref.getID();
                    appearancePage = buildAppearance( n, decrypt, cache, bounds, rotate, listener );
                }
            }
        }

        // The font cache is kept only while there is an appearance to render in getAppearance.
        if( appearancePage == null )
        {
            this.fontInfoCache = null;
        }

        // read more information
        setAuthor( readString( "T", annot ) );

        setSubject( readString( "Subj", annot ) );

        String creationDate = readString( "CreationDate", annot );
        if( creationDate != null )
        {
            Matcher matcher = datePattern.matcher( creationDate );
            if( matcher.matches() )
            {
                int year = Integer.parseInt( matcher.group( 1 ) );
                // Calendar months are zero-based, so a PDF month of 04 becomes 3.
                int month = Integer.parseInt( matcher.group( 2 ) ) - 1;
                int day = Integer.parseInt( matcher.group( 3 ) );
                int hour = Integer.parseInt( matcher.group( 4 ) );
                int minute = Integer.parseInt( matcher.group( 5 ) );
                int second = Integer.parseInt( matcher.group( 6 ) );
                // Example: "+", "02" and "00" become "GMT+0200", which TimeZone accepts as a
                // custom offset.
                String timezone = "GMT" + matcher.group( 7 ) + matcher.group( 8 ) + matcher.group( 9 );

                Calendar calendar = new GregorianCalendar( TimeZone.getTimeZone( timezone ) );
                calendar.set( year, month, day, hour, minute, second );
                // set(...) leaves the milliseconds from the construction time untouched, so they
                // are cleared to keep equal dates equal.
                calendar.set( Calendar.MILLISECOND, 0 );

                setCreationDate( calendar.getTime() );
            }
            else
            {
                PDFParser.LOGGER.warn( "Could not derive date value from date '" + creationDate + "'" );
            }
        }

        String sNotification = readString( "State", annot );
        if( sNotification != null )
        {
            try
            {
                // valueOf needs an exact match of the enum constant name, including case; unknown
                // names are logged and leave the state unset.
                setState( STATE.valueOf( sNotification ) );
            }
            catch( IllegalArgumentException ex )
            {
                PDFParser.LOGGER.warn( "Unknown annotation state '" + sNotification + "'" );
            }
        }
        sNotification = readString( "StateModel", annot );
        if( sNotification != null )
        {
            try
            {
                setStateModel( STATE_MODEL.valueOf( sNotification ) );
            }
            catch( IllegalArgumentException ex )
            {
                PDFParser.LOGGER.warn( "Unknown annotation state '" + sNotification + "'" );
            }
        }

        // the review id is the id of this annotation object
        PDFXref annotTopRef = annot.getRefValue();
        // An annotation that is a direct object has no reference, so its review id is -1.
        int annotId = annotTopRef != null ? annotTopRef.getID() : -1;
        setReviewID( annotId );

        // read the original annotation id for a reply
        PDFObject replyToObject = annot.getDictRef( "IRT" );
        // -1 marks an annotation that is not a reply.
        if( replyToObject == null || replyToObject.getRefValue() == null )
        {
            setReplyToReviewID( -1 );
        }
        else
        {
            setReplyToReviewID( replyToObject.getRefValue().getID() );
        }

        // read the action
        PDFObject actionObject = annot.getDictRef( "A" );
        if( actionObject != null )
        {
            // A direct action object is decrypted with the annotation's own reference.
            PDFXref ref = actionObject.getRefValue() != null ? actionObject.getRefValue() : annotTopRef;
            PDFAction action = PDFAction.getAction( actionObject, actionObject.getRoot(), decrypt, ref );
            if( action != null )
            {
                // valueOf throws IllegalArgumentException if the action type has no matching
                // ACTION_TYPE constant.
                setActionType( ACTION_TYPE.valueOf( action.getType() ) );
                // Only URI actions set a target. Other action types only record their type.
                switch( getActionType() )
                {
                    case URI:
                        setActionTarget( ((UriAction)action).getDestination() );
                        break;
                }
            }
        }
        else
        {
            // try to get links with a destination
            actionObject = annot.getDictRef( "Dest" );
            if( actionObject != null )
            {
                final String value;
                {
                    // and parse its contents
                    String descriptor = null;
                    // A direct destination borrows the annotation's reference for decryption.
                    PDFXref ref = actionObject.getRefValue() != null ? actionObject.getRefValue() : annotTopRef;
                    if( decrypt != null && ref != null )
                    {
                        // a hex string can be stored in case of encryption
                        byte[] stream = actionObject.getStream( new PDFXref( 124, 0 ), decrypt, false );
                        if( stream != null )
                        {
                            // The decrypted bytes are turned into text with the platform default
                            // charset.
                            descriptor = new String( decrypt.decrypt( stream, stream.length, ref.getID(), ref.getGeneration() ) );
                        }
                        else if( actionObject.getType() == 5 )
                        {
                            // get the first entry of type 4 from an array destination
                            for( PDFObject entry : actionObject.getArray() )
                            {
                                // The first type 4 entry of the array is used as the descriptor
                                // and the rest are ignored.
                                if( entry.getType() == 4 )
                                {
                                    descriptor = entry.getStringValue();
                                    break;
                                }
                            }
                        }
                        else
                        {
                            descriptor = actionObject.getStringValue();
                        }
                    }
                    else
                    {
                        descriptor = actionObject.getStringValue();
                    }
                    value = descriptor;
                }
                // The target stays unset when no descriptor could be read.
                if( value != null )
                {
                    setActionTarget( value );
                }
            }
        }

        PDFObject quadObj = annot.getDictRef( "QuadPoints" );
        if( quadObj != null )
        {
            PDFObject[] list = quadObj.getArray();

            List<Rectangle2D> quadList = new ArrayList<>();
            ceilBounds( PDFFile.parseRect( rectObj ) );
            // Each quad is eight numbers, four x/y pairs. Trailing numbers that do not fill a
            // whole quad are ignored.
            for( int i = 0; i <= list.length - 8; i += 8 )
            {
                Path2D box = new Path2D.Double();
                box.moveTo( list[i].getDoubleValue(), list[i + 1].getDoubleValue() );
                box.lineTo( list[i + 2].getDoubleValue(), list[i + 3].getDoubleValue() );
                box.lineTo( list[i + 4].getDoubleValue(), list[i + 5].getDoubleValue() );
                box.lineTo( list[i + 6].getDoubleValue(), list[i + 7].getDoubleValue() );
                box.closePath();

                // Only the axis-aligned box around each quad is kept, so rotated quads grow
                // larger.
                Rectangle2D newBounds = box.getBounds2D();

                quadList.add( LocationUtils.getDoubleBounds( newBounds ) );
            }
            // With a single quad the Rect bounds stay in effect. With two or more, the first quad
            // replaces them and the rest become additional bounds.
            if( quadList.size() >= 2 )
            {
                AffineTransform affineTransform = page.getInitialTransform();
                setBounds( affineTransform.createTransformedShape( quadList.get( 0 ) ).getBounds2D() );

                AdditionalBoundsInfo[] infos = new AdditionalBoundsInfo[quadList.size() - 1];
                for( int i = 1; i < quadList.size(); i++ )
                {
                    Rectangle2D bounds2 = affineTransform.createTransformedShape( quadList.get( i ) ).getBounds2D();
                    // The additional bounds are numbered from 1, matching their position in the
                    // quad list.
                    infos[i - 1] = new AdditionalBoundsInfo( LocationUtils.getDoubleBounds( bounds2 ), i );
                }

                setAdditionalBounds( infos );
            }
        }
    }

    /**
     * Round the maximum X and Y up to the next integer value.
     *
     * @param f the bounds to round
     * @return the new bounds
     */
    public static Rectangle2D ceilBounds( Rectangle2D f )
    {
        double minX = LocationUtils.getMinX( f );
        double minY = LocationUtils.getMinY( f );
        // Only the maximum edges are rounded up, so the minimum corner keeps its fractional
        // position.
        double maxX = Math.ceil( LocationUtils.getMaxX( f ) );
        double maxY = Math.ceil( LocationUtils.getMaxY( f ) );
        return new Rectangle2D.Double( minX, minY, maxX - minX, maxY - minY );
    }

    /**
     * scale possible 0..255 colored colors to 0..1 - if value is already 0..1 do not scale
     *
     * @param colorComp
     *            a RGB (or CMYK) color value
     * @return the color value as between 0 and 1
     */
    private float normalizeColor( float colorComp )
    {
        // Values already in 0..1 pass through, so 1 stays 1 and is not read as 1/255.
        if( 0 <= colorComp && colorComp <= 1 )
        {
            return colorComp;
        }
        if( colorComp < 0 )
        {
            return 0;
        }
        // Example: 128 becomes about 0.502. Values above 255 clamp to 1 and negative values to 0.
        if( colorComp <= 255 )
        {
            return colorComp / 255;
        }
        return 1;
    }

    /**
     * Read a string field from a given annotation dictionary.
     *
     * @param ref the name to look for
     * @param annot is the annotation objedt
     * @return the value or <code>null</code> if not found
     * @throws PDFParseException if the value could not be read
     */
    private String readString( String ref, PDFObject annot )
            throws PDFParseException
    {
        if( annot == null )
        {
            return null;
        }

        PDFObject tObj = annot.getDictRef( ref );
        return tObj != null ? tObj.getStringValue() : null;
    }

    /**
     * Build a PDFPage object from the appearance information
     *
     * @param appearance is the appearance object
     * @param decrypt is used to descrypt the object data
     * @param cache is the buffer to store objects
     * @param annotBounds bounds to use for the annotation
     * @param rotate to use when rotating the page
     * @param listener is a listener to react on easy features
     * @return a new PDFPage as appearance object
     * @throws PDFParseException on any parse errors
     */
    private PDFPage buildAppearance( PDFObject appearance, PDFDecrypter decrypt, CacheAccess cache,
                                     Rectangle2D annotBounds, int rotate, ParserListener listener )
            throws PDFParseException
    {
        AffineTransform matrix;
        PDFObject matrixObj = appearance.getDictRef( "Matrix" );

        // calculate the matrix for the PDFPage itself
        if( matrixObj == null )
        {
            matrix = new AffineTransform();
        }
        else
        {
            float matrixVals[] = new float[6];
            for( int i = 0; i < matrixVals.length; i++ )
            {
                // Matrix needs at least six entries, because every index from 0 to 5 is read.
                matrixVals[i] = matrixObj.getAt( i ).getFloatValue();
            }
            matrix = new AffineTransform( matrixVals );
        }

        // get the bounding box
        PDFObject bboxObj = appearance.getDictRef( "BBox" );
        if( bboxObj == null )
        {
            throw new PDFParseException( "BBox is missing in XObject" );
        }
        Rectangle2D.Float bbox = PDFFile.parseRect( bboxObj );
        // A zero-width or zero-height BBox is widened to the annotation's size so that the page is
        // not empty.
        if( bbox.getWidth() == 0 )
        {
            bbox.add( bbox.getX() + annotBounds.getWidth(), bbox.getY() );
        }
        if( bbox.getHeight() == 0 )
        {
            bbox.add( bbox.getX(), bbox.getY() + annotBounds.getHeight() );
        }

        // and caclulate its width and height after the transformation
        double width =
                Math.sqrt( matrix.getScaleX() * matrix.getScaleX() + matrix.getShearX() * matrix.getShearX() );
        // The scale factors are the lengths of the matrix's column vectors, so rotation and shear
        // don't change them. Example: a 90 degree rotation with scale 2 gives width 2.
        double height =
                Math.sqrt( matrix.getScaleY() * matrix.getScaleY() + matrix.getShearY() * matrix.getShearY() );
        // The box is scaled in size only. The page transform then applies the same scale, and the
        // rotation and offset of the matrix are dropped.
        bbox.width *= width;
        bbox.height *= height;

        // create the pdf page meta information
        PDFPage appearPage = new PDFPage( 0, bbox, rotate, decrypt, null, null );
        appearPage.addXform( new AffineTransform( width, 0, 0, height, 0, 0 ) );

        // add the appearance description to the page
        PDFObject resourcesObj = appearance.getDictRef( "Resources" );
        PDFXref annotTopRef = appearance.getRefValue();
        // The stream is decrypted with the appearance's own reference.
        byte[] data = appearance.getStream( annotTopRef, decrypt, true );
        PDFParser appearanceParser = new PDFParser( appearPage, data,
                resourcesObj == null ? null : resourcesObj.getDictionary(), cache, appearance.getOwner() );
        // The content is parsed once here, and getAppearance renders it again on every call.
        appearanceParser.go( true );

        return appearPage;
    }

    /**
     * Render the annotation appearance.
     *
     * @return the appearance page or <code>null</code> if no appearance is defined
     */
    @Override
    public Page getAppearance()
    {
        if( appearancePage != null )
        {
            // A new listener and renderer are created on each call, so each returned view is a
            // fresh object.
            PDFDocument.PageParseListener parseListener = new PDFDocument.PageParseListener( fontInfoCache );
            parseListener.startPage( appearancePage );
            PDFRenderer renderer = new PDFRenderer( appearancePage );
            renderer.setParserListener( parseListener );
            renderer.go( true );
            parseListener.finishPage();
            PdfPageView view = parseListener.getPageContent();
            // remove the default white background
            view.setBackgroundColor( null );
            return view;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasAppearance()
    {
        // True only when an appearance stream with a reference was built in the constructor.
        if( appearancePage == null )
        {
            return false;
        }
        return true;
    }

    /**
     * Get the object ID of the appearance stream.
     *
     * @return the appearance ID or 0 if there is none
     */
    public int getAppearanceId()
    {
        return appearanceId;
    }
}

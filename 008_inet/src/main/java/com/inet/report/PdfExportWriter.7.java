package com.inet.report;
import com.inet.lib.list.IntObjectMap;
import com.inet.lib.list.ObjectList;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.certificate.SignatureProcessor;
import com.inet.report.layout.DynamicFont;
import com.inet.report.layout.FontKey;
import com.inet.report.layout.FontMetricsBase;
import com.inet.report.layout.SoftInternTable;
import com.inet.report.util.PdfBuffer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Writer for PDF exports.
 */
public class PdfExportWriter extends ReportContext {

    private static boolean initialized = true;
    private boolean compressStreams = true;

    private boolean bookmarksEnabled = true;
    private boolean encodeStrings = false;

    private String signatureSubFilter;
    private String signatureName;
    private int stackMark;
    private int markedStackLevel;
    private int stackLevel;

    private transient PdfObject bookmarkStream;

    private boolean signatureSupported;

    private boolean signatureDisabled;

    private boolean inTransparencyGroup;

    private PdfSignatureField signatureField;

    private transient PdfObject contentListener;

    private CertificateInfo certificateInfo;

    private ObjectList objectList;
    private PdfObject currentNode;
    private PdfObject catalogObject;
    private PdfObject acroForm;
    private transient PdfObject encryptDictionary;

    private PdfObject pageObject;
    private PdfObject currentStream;
    private PdfObject contentsObject;
    private PdfObject contentStream;
    private PdfObject fillState;
    private PdfObject annotsObject;
    private PdfObject colorSpaceStream;
    private PdfObject annotStream;
    private PdfObject patternObject;
    private PdfObject colorSpaceObject;
    private PDFElement currentElement;

    private int contentSize;

    private transient boolean encryptionPending;

    private transient PdfBuffer fontDefBuffer;
    private PdfBuffer contentBuffer = new PdfBuffer();

    private ObjectList annotations;

    private HashMap fontMap;

    private transient SoftInternTable imageCache;
    private transient Hashtable bookmarkTable;
    private PdfEncryption encryptor;

    private transient PdfResource currentFont;
    private transient PdfResource savedFont;

    private transient int fontSize = 0;
    private long fontHash;
    private int lastBorderStyle = -1;

    private int charSpacing = -1;

    private IntObjectMap objectMap;
    private int offsetX;
    private int offsetY;

    //temporary buffer for compression
    private final PdfBuffer compressBuffer = new PdfBuffer();
    // if set, the document is encrypted even if printing and copying are allowed
    private String password;
    private int nestingDepth;
    private boolean linkAnnotations;
    private int pageHeight;

    // current colors, -1 if none has been written
    private int fillColor = -1;
    private int strokeColor = -1;

    private boolean applyPaint( int alpha, int color, boolean isNewState, boolean isStroke )
    {
        // Inside a transparency group every paint gets a fresh element, so no color is assumed
        // from earlier output.
        boolean resetPainting = isInTransparencyGroup();
        if( currentElement == null || currentElement.isClosed() || resetPainting )
        {
            closeElement();
            currentElement = new PDFElement( 3, false, resetPainting, null, true );
        }
        return applyPaintTo( alpha, color, isNewState, isStroke, currentElement.buffer, resetPainting );
    }

    private boolean applyPaintTo( int alpha, int color, boolean isNewState, boolean isStroke, PdfBuffer buffer )
    {
        return applyPaintTo( alpha, color, isNewState, isStroke, buffer, false );
    }

    /**
     * Write a stroke or fill color to the given buffer
     *
     * @param alpha         the alpha of the color
     * @param color         the color to set
     * @param isNewState    true, if a graphics state has already been pushed
     * @param isStroke      if set the color is stroke color
     * @param buffer        the stream that must contain the content
     * @param resetPainting if set the color is always written and forgotten afterwards
     * @return true, if a graphics state has been pushed
     */
    private boolean applyPaintTo( int alpha, int color, boolean isNewState, boolean isStroke, PdfBuffer buffer, boolean resetPainting )
    {
        // Any alpha other than 255 needs its own graphics state. At most one state is pushed per
        // call, and the stack level is raised to match it.
        if( alpha != 255 )
        {
            if( !isNewState )
            {
                saveState( buffer );
                incrementStackLevel();
                isNewState = true;
            }
            writeTransparentPaint( alpha, color, isStroke, buffer, true );
        }
        else
        {
            // Opaque colors are cached separately for stroke and fill, so an unchanged color
            // writes nothing. -1 marks that no color has been written yet.
            if( isStroke )
            {
                if( strokeColor != color || resetPainting )
                {
                    strokeColor = color;
                    writeStrokeColor( buffer );
                }
                // With resetPainting the color is written even when cached, and the cache is
                // cleared afterwards so the next paint is written again.
                if( resetPainting )
                {
                    strokeColor = -1;
                }
            }
            else
            {
                if( fillColor != color || resetPainting )
                {
                    fillColor = color;
                    writeFillColor( buffer );
                }

                if( resetPainting )
                {
                    fillColor = -1;
                }
            }
        }
        return isNewState;
    }

    /**
     * write the signature field
     *
     * @param sf the form of the visible signature, can be null
     * @return true if it has been written
     */
    private boolean writeSignatureField( SignatureForm sf ) throws IllegalStateException
    {
        PdfSignatureField annot;
        PdfObject ap, n, r, d;
        PdfObject val;
        boolean redefine = false;
        int y = 0;
        int x = 0;
        int height = 0;
        int width = 0;
        // There is one signature field for the document. It is created here on first use; if it
        // already exists, it must still be marked as pending and is then written exactly once.
        annot = getSignatureField();
        if( annot == null )
        {
            // certificateInfo must be set before this call, and it is only assigned when a
            // certificate factory exists.
            SignatureProcessor signatureProcessor = certificateInfo.getSignatureProcessor( null );

            if( signatureProcessor != null )
            {
                int rot = 0;
                if( acroForm == null )
                {
                    acroForm = createObject( 23, catalogObject, redefine, rot );
                }
                // The field becomes a child of the AcroForm, and writeAcroForm later walks those
                // children to write each value reference.
                annot = (PdfSignatureField)createObject( 144, acroForm, redefine, 2 );
                acroForm.addElement( (Object)annot );

                val = createObject( 33, null, redefine, 0 );
                ( (PdfSignatureWriter)val ).initSignature( signatureProcessor, exportContext, signatureName, false );
                annot.setExtra( 0, val );

                // Without a visible form no appearance is written, and x, y, width and height stay
                // 0, which gives an empty rectangle.
                if( sf != null )
                {
                    ap = createObject( 34, null, false, 1 );
                    annot.setExtra( 1, ap );

                    n = createObject( 13, null, false, 0 );
                    r = createObject( 13, null, false, 0 );
                    d = createObject( 13, null, false, 0 );
                    x = sf.x + leftMargin + getOffsetX() + leftOffset;
                    // The bottom edge, sf.y + sf.height, is converted because a PDF rectangle
                    // starts at its lower-left corner.
                    y = toPdfY( sf.y + sf.height + currentY + getOffsetY() + topOffset );
                    width = sf.width;
                    height = sf.height;

                    ( (SignatureFormRenderer)ap ).writeAppearance( sf, (PdfFormXObject)n, (PdfFormXObject)r, (PdfFormXObject)d );
                    setSignatureField( annot );
                }
            }
            else
            {
                BaseUtils.logError( "signature processor not defined" );
                return false;
            }
        }
        else
        {
            // A second write of the same field throws, because the pending flag is cleared right
            // below.
            if( !annot.isWritePending() )
            {
                throw new IllegalStateException( "signature field can be written only once" );
            }
            annot.setWritePending( false );
        }

        // The field is added to the annotations of the page that is open now, before its
        // dictionary is written.
        annotsObject.addElement( (Object)annot );
        writeSignatureAnnotation( annot, x, y, width, height );
        return true;
    }

    private void writeSignatureAnnotation( PdfObject field, int x, int y, int width, int height )
    {
        // Positions arrive in twips, and dividing by 20 gives whole points with truncation; an x
        // of 1450 becomes 72. Width and height are truncated separately, so the right edge can
        // differ by one point from (x + width) / 20.
        int x1 = x / 20;
        int y1 = y / 20;
        int x2 = width / 20;
        int y2 = height / 20;
        PdfBuffer buffer = field.buffer;
        buffer.write( BaseUtils.toBytes( " << /Type /Annot " ) );
        buffer.write( PdfTokens.widgetSubtype );
        buffer.write( BaseUtils.toBytes( " /F 132 " ) );
        buffer.write( BaseUtils.toBytes( " /P " ) );
        buffer.write( pageObject.reference );

        PdfObject ap = (PdfObject)field.getExtra( 1 );
        if( ap != null )
        {
            buffer.write( BaseUtils.toBytes( " /AP<</N " ) );
            buffer.write( ap.reference );
            buffer.write( '>' );
            buffer.write( '>' );
        }
        buffer.write( BaseUtils.toBytes( " /T" ) );
        this.writeEncodedString( BaseUtils.toBytes( "Signature#1" ), buffer, field, 0 );
        writeRectangle( buffer, x1, y1, x1 + x2, y1 + y2 );
    }

    /**
     * Write the static acroForm Object
     */
    private void writeAcroForm()
    {
        PdfObject obj;
        PdfBuffer buffer;
        int num;
        // Each field's value entry is appended first. The AcroForm dictionary itself is only
        // finished when at least one field exists.
        if( acroForm != null )
        {
            num = acroForm.getElementCount();
            for( int i = 0; i < num; i++ )
            {
                obj = (PdfObject)acroForm.getElement( i );
                writeSignatureFieldValue( obj );
            }

            //the acroform does not need to be written if there are no fields
            if( num != 0 )
            {
                buffer = acroForm.buffer;
                buffer.write( BaseUtils.toBytes( " << /DA (0 0 0 rg /F1 6 Tf )" ) );
                buffer.write( BaseUtils.toBytes( " /DR << /Font <</F1 18 0 R >>>>" ) );
                buffer.write( BaseUtils.toBytes( " /SigFlags 3 /Fields " ) );
                acroForm.finish();
            }
        }
    }

    /**
     * Write the type and the value reference of a signature field
     *
     * @param field the signature field
     */
    private void writeSignatureFieldValue( PdfObject field )
    {
        PdfBuffer buffer;
        buffer = field.buffer;

        buffer.write( BaseUtils.toBytes( " /FT /Sig /V " ) );
        buffer.write( ( (PdfObject)field.getExtra( 0 ) ).reference );
        buffer.write( PdfTokens.dictEndObj );
    }

    /**
     * return the sub filter used for the signature
     *
     * @return the sub filter
     */
    String getSignatureSubFilter()
    {
        return signatureSubFilter;
    }

    /**
     * Set the Group start flag
     *
     * @param state
     */
    private void setInTransparencyGroup( boolean state )
    {
        inTransparencyGroup = state;
    }

    /**
     * checks if there is a pending group start
     *
     * @return the group status
     */
    private boolean isInTransparencyGroup()
    {
        return inTransparencyGroup;
    }

    /**
     * close the output stream of the text element
     */
    void closeTransparencyGroup()
    {
        // Closing the element ends the group's output, so the next paint starts a new element
        // outside it.
        if( isInTransparencyGroup() )
        {
            closeElement();
            setInTransparencyGroup( false );
        }
    }

    /**
     * Read whether the streams should be compressed
     */
    void initCompression()
    {
        compressStreams = ReportConfig.isCompressedPdf();
    }

    /**
     * return true if compression is used
     *
     * @return the compress flag
     */
    boolean isCompressStreams()
    {
        return compressStreams;
    }

    void setEncodeStrings( boolean b )
    {
        encodeStrings = b;
    }

    /**
     * get the encryption status
     *
     * @return true if the document is encrypted
     */
    boolean isEncodeStrings()
    {
        return encodeStrings;
    }

    PdfBuffer getCompressBuffer()
    {
        return compressBuffer;
    }

    /**
     * Set the paint for stroke or fill
     *
     * @param paint
     * @param isStroke
     */
    void setPaint( Paint paint, boolean isStroke )
    {
        // Only records the paint; nothing is written to the stream here.
        if( isStroke )
        {
            graphicsState.strokePaint = paint;
        }
        else
        {
            graphicsState.fillPaint = paint;
        }
    }

    static void writeNull( PdfBuffer pdf )
    {
        pdf.write( PdfTokens.emptyArray );
    }

    /**
     * Writes a one-byte stream with a fixed Length of 1. With encryption on, that byte is
     * encrypted for the given object number and generation.
     */
    void writeStreamPlaceholder( PdfBuffer buffer, int objectNumber, int generation )
    {
        byte[] data = {
                110
        };
        buffer.write( BaseUtils.toBytes( " <</Length 1>>stream\n" ) );
        if( isEncodeStrings() )
        {
            data = encryptor.encryptObject( data, data.length, objectNumber, generation );
        }
        buffer.write( data );
        buffer.write( BaseUtils.toBytes( "\nendstream" ) );
    }

    /**
     * Simple state variables that are saved with a graphics state
     */
    class SimpleGraphicsState
    {

        /**
         * -1 marks that no value has been written in this state, which forces the next write.
         */
        private int strokeColor = -1;
        private int fillColor = -1;
        private int lastBorderStyle;
        private int charSpacing = 20;

        /**
         * Restore the saved settings
         */
        private void restore()
        {
            PdfExportWriter.this.strokeColor = strokeColor;
            PdfExportWriter.this.fillColor = fillColor;
            PdfExportWriter.this.lastBorderStyle = lastBorderStyle;
            PdfExportWriter.this.charSpacing = charSpacing;

            reset();
        }

        /**
         * Set the saved state to the default state
         */
        private void reset()
        {
            strokeColor = -1;
            fillColor = -1;
            lastBorderStyle = -1;
            charSpacing = -1;
        }

    }// class SimpleGraphicsState

    private GraphicsState graphicsState;

    private GraphicsState savedGraphicsState;

    private class GraphicsState implements Serializable
    {
        private Paint strokePaint;
        private Paint fillPaint;
        private int strokeAlpha = 255;
        private int fillAlpha = 255;
        private Composite composite = AlphaComposite.SrcOver;
        private BasicStroke stroke;

        private SimpleGraphicsState simpleState = new SimpleGraphicsState();

        /**
         * Copies the writer's current simple values into the snapshot at save time.
         */
        private void syncToState()
        {
            simpleState.strokeColor = strokeColor;
            simpleState.fillColor = fillColor;
            simpleState.lastBorderStyle = lastBorderStyle;
            simpleState.charSpacing = charSpacing;
        }

        private void applyState()
        {
            simpleState.restore();
        }

        private void reset()
        {
            setStroke( null );
            fillPaint = null;
            fillAlpha = 255;
            strokePaint = null;
            strokeAlpha = 255;
            composite = AlphaComposite.SrcOver;
        }

        private void setStroke( BasicStroke stroke )
        {
            this.stroke = stroke;
        }

        private BasicStroke getStroke()
        {
            return stroke;
        }
    }// end of GraphicsState

    // Safe getter and setter of the stack level, a subreport uses the level of its main writer

    private int getStackLevel()
    {
        // While subreportDepth is not 0, all stack counters below are read and written on the root
        // writer, so nested writers share one PDF state stack.
        if( subreportDepth != 0 )
        {
            return ( (PdfExportWriter)getRootWriter() ).getStackLevel();
        }
        return stackLevel;
    }

    private void setStackLevel( int value )
    {
        if( subreportDepth != 0 )
        {
            ( (PdfExportWriter)getRootWriter() ).setStackLevel( value );
            return;
        }
        stackLevel = value;
    }

    private void markStackLevel()
    {
        if( subreportDepth != 0 )
        {
            ( (PdfExportWriter)getRootWriter() ).markStackLevel();
        }
        else
        {
            markedStackLevel = getStackLevel();
        }
    }

    /**
     * Pop all states above the marked stack level
     */
    private void restoreToMarkedLevel( PdfBuffer buffer )
    {
        if( subreportDepth != 0 )
        {
            ( (PdfExportWriter)getRootWriter() ).restoreToMarkedLevel( buffer );
        }
        else
        {
            if( stackLevel > markedStackLevel )
            {
                // Pops until the level equals the mark, then lowers the mark if it now lies above
                // the level.
                while( stackLevel > markedStackLevel )
                {
                    popState( buffer );
                    decrementStackLevel();
                }
                limitStackMark();
            }
        }
    }

    private void incrementStackLevel()
    {
        if( subreportDepth != 0 )
        {
            ( (PdfExportWriter)getRootWriter() ).incrementStackLevel();
        }
        else
        {
            stackLevel++;
        }
    }

    private boolean decrementStackLevel()
    {
        if( subreportDepth != 0 )
        {
            return ( (PdfExportWriter)getRootWriter() ).decrementStackLevel();
        }

        // The level is decremented even below 0. The false return and the warning from
        // logStackLevel are the only signs of an unbalanced pop.
        if( --stackLevel >= 0 )
        {

            logStackLevel( "after decrementStackLevel" );

            return true;
        }

        logStackLevel( "after decrementStackLevel" );

        return false;
    }

    private int getStackMark()
    {
        if( subreportDepth != 0 )
        {
            return ( (PdfExportWriter)getRootWriter() ).getStackMark();
        }
        return stackMark;
    }

    void updateStackMark()
    {
        if( subreportDepth != 0 )
        {
            ( (PdfExportWriter)getRootWriter() ).updateStackMark();
        }
        else
        {
            stackMark = stackLevel;
        }
    }

    private void limitStackMark()
    {
        if( subreportDepth != 0 )
        {
            ( (PdfExportWriter)getRootWriter() ).limitStackMark();
        }
        else
        {
            if( stackMark > stackLevel )
            {
                stackMark = stackLevel;
            }
        }
    }

    /**
     * Close all states from the current level down to the mark and open them again
     *
     * @param buffer the output buffer
     * @return if was closed
     */
    boolean closeStates( PdfBuffer buffer )
    {
        // Pops every state from the current level down to the mark, then pushes the same number
        // again. This drops settings made in those states but keeps the depth; for level 3 and
        // mark 2, two pops are followed by two pushes. Nothing happens unless both level and mark
        // are above 0.
        int mark, level;

        level = getStackLevel();
        mark = getStackMark();

        if( level > 0 && mark > 0 )
        {
            for( int i = level; i >= mark; i-- )
            {
                popState( buffer );
            }

            for( int i = level; i >= mark; i-- )
            {
                saveState( buffer );
            }

            // The reopened states carry none of the earlier paint or stroke, so the tracked
            // graphics state is reset to match.
            if( level >= mark )
            {
                // current state
                graphicsState.reset();

                return true;
            }
        }
        return false;
    }

    /**
     * Pop all states
     */
    private void closeAllStates()
    {
        // Writes the pops into the contents buffer (type 7) and drops graphicsState, so the next
        // openState starts with a fresh one.
        if( getStackLevel() == 0 )
        {
            return;
        }
        PdfBuffer buffer = getBuffer( 7 );
        while( getStackLevel() > 0 )
        {
            popState( buffer );
            decrementStackLevel();
        }
        graphicsState = null;
    }

    void logStackLevel( String string )
    {

        if( stackLevel < 0 && BaseUtils.isStatusEnabled() )
        {
            BaseUtils.logWarn( "pdf export: stack level: " + stackLevel );
        }
    }

    void setLinkAnnotations( boolean linkAnnotations )
    {
        if( subreportDepth != 0 )
        {
            ( (PdfExportWriter)getRootWriter() ).setLinkAnnotations( linkAnnotations );
            return;
        }

        this.linkAnnotations = linkAnnotations;

    }

    /**
     * Push a new state and mark its level
     */
    void openState( PdfBuffer buffer )
    {
        // After the push the mark equals the new level, so closeStates reopens down to this state.
        saveState( buffer );
        incrementStackLevel();
        updateStackMark();

        ensureGraphicsState();
    }

    private void ensureGraphicsState()
    {
        if( graphicsState == null )
        {
            graphicsState = new GraphicsState();
        }
    }

    private void ensureSavedState()
    {
        if( savedGraphicsState == null )
        {
            savedGraphicsState = new GraphicsState();
        }
    }

    /**
     * Open the initial state if no state is marked
     */
    void ensureInitialState()
    {
        // The first state is opened only while the mark is still 0.
        if( !( getStackMark() == 0 ) )
        {
            return;
        }
        PdfBuffer buffer = getBuffer( 7 );
        openState( buffer );
    }

    /**
     * compress a content buffer to be written into out buffer
     *
     * @param buffer        the output buffer
     * @param dataToEncrypt the content to compress
     * @param objectNumber  reference to content
     * @param generationID  the generation of the referenced object
     * @param hasKey
     * @return the written stream data
     */
    byte[] writeStringBytes( PdfBuffer buffer, PdfBuffer dataToEncrypt, int objectNumber, int generationID, boolean hasKey )
    {
        byte[] unencrypted = dataToEncrypt.getBytes();
        int len = dataToEncrypt.getLength();

        return writeEncodedBytes( buffer, unencrypted, len, objectNumber, generationID, hasKey );
    }

    /**
     * write encoded a stream to the out buffer with proper stream header, writes encoded data at the current pos.
     *
     * @param buffer       the output buffer. if null stream body is not written
     * @param unencrypted  the content
     * @param len          len that contains valid data
     * @param objectNumber reference to content
     * @param generationID the referenced object
     * @param hasKey       selects the variant of the stream header
     * @return the result stream
     */
    byte[] writeEncodedBytes( PdfBuffer buffer, byte[] unencrypted, int len, int objectNumber, int generationID, boolean hasKey )
    {
        // Compression runs before encryption, and the length written is that of the final bytes.
        // With a null buffer nothing is written and only the processed bytes are returned.
        if( isCompressStreams() )
        {
            if( buffer != null )
            {
                if( hasKey )
                {
                    buffer.write( PdfTokens.flateLengthStart );
                }
                else
                {
                    buffer.write( PdfTokens.flateLengthKey );
                }
            }
            writeDeflated( unencrypted, len );

            unencrypted = getCompressBuffer().getBytes();
            len = unencrypted.length;
            getCompressBuffer().clear();
        }
        else
        {
            if( buffer != null )
            {
                if( hasKey )
                {
                    buffer.write( PdfTokens.lengthDictStart );
                }
                else
                {
                    buffer.write( PdfTokens.lengthKey );
                }
            }
        }

        // Encryption is keyed by object number and generation, so both must belong to the object
        // that holds the stream.
        if( isEncodeStrings() )
        {
            unencrypted = encryptor.encryptObject( unencrypted, len, objectNumber, generationID );
        }

        if( buffer != null )
        {
            buffer.writeInt( unencrypted.length );
            buffer.write( PdfTokens.streamOpen );
            buffer.write( unencrypted );
            buffer.write( PdfTokens.endStreamEndAlt );
        }

        return unencrypted;
    }

    /**
     * write an encoded string to the out buffer, writes encoded data at the current pos.
     *
     * @param unencrypted  the content
     * @param buffer       the output buffer
     * @param element      the parent element, contains the object number
     * @param generationID reference to content
     */
    void writeEncodedString( byte[] unencrypted, PdfBuffer buffer, PdfObject element, int generationID )
    {
        // Only the root writer writes encoded strings; in a subreport an error is logged and the
        // string is dropped.
        if( subreportDepth != 0 )
        {
            BaseUtils.logError( "subreport writes encoded strings" );
        }
        else
        {
            int objectNumber = element.objectNumber;
            // Encrypted strings are written as hex, plain ones as escaped literal bytes.
            if( isEncodeStrings() )
            {
                byte[] encr = encryptor.encryptObject( unencrypted, unencrypted.length, objectNumber, generationID );
                buffer.write( PdfEncryption.toHexString( encr, encr.length ) );
            }
            else
            {
                writeEscapedBytes( unencrypted, buffer );
            }

        }
    }

    /**
     * The encrypt dictionary object is created only when an encryptor is configured.
     */
    private void initEncryptor()
    {
        if( null != encryptor )
        {
            encryptDictionary = createObject( 32, null, false, 0 );
            encryptor.writeEncryptDictionary( encryptDictionary.buffer );
        }

    }

    /**
     * read the report properties and build the permission flags of the document
     *
     * @return the permission flags
     */
    private int readPermissions()
    {
        int perm = 0;
        if(getEngine() == null && BaseUtils.isDebugEnabled()){
            BaseUtils.logDebug((Object)"no engine: default permissions will be set");
            perm = defaultPermissions();
        }
        else{
            boolean print = true;
            boolean annot = true;
            boolean fillIn = false;
            boolean extract = true;
            boolean modContent = false;
            boolean assemble = false;

            // Any failure while reading the properties, including a missing engine when debug
            // logging is off, is only logged and leaves the initial values above in place.
            try
            {
                ReportProperties config = getEngine().getReportProperties();
                bookmarksEnabled = config.isGroupTreeVisible();
                // Copying and extraction both follow the clipboard setting, and printing is also
                // passed as the high-quality print option.
                annot = extract = config.isClipboardEnabled();
                print = config.isPrintingEnabled();

                // Disabling copying or printing, or setting a password, turns on string
                // encryption.
                if( !annot || !print )
                {
                    setEncodeStrings( true );
                }
                else if (password != null)
                {
                    setEncodeStrings( true );
                }

            }
            catch( Throwable e )
            {
                BaseUtils.logError( "can not read document properties: " + e.getMessage() );
            }

            perm = buildPermissionFlags( print, annot, print, extract, modContent, false, fillIn, assemble );
        }
        return perm;
    }


    /**
     * Default permission setting.
     *
     * @return the permission flags
     */
    private int defaultPermissions()
    {
        boolean print = true;
        boolean annot = true;
        boolean extract = true;
        boolean modContent = false;

        return buildPermissionFlags(print, annot, true, extract, modContent, false, true, false);
    }

    /**
     * The parameter position decides which bit an option sets. annot sets 16 and extract sets 512,
     * so callers must keep the argument order exactly.
     */
    private int buildPermissionFlags(boolean print, boolean annot , boolean printHi,
                                     boolean extract, boolean modContent, boolean modAnn,
                                     boolean fillIn, boolean assemble )
    {
        int perm;
        // The mask starts at -3904, which has bits 0 to 5 and 8 to 11 clear and every other bit
        // set, so each option below only adds its own bit. For example, printing alone yields
        // -3904 | 4 = -3900.
        perm = -3904;

        if( print )
        {
            perm |= 4;
        }
        if( annot )
        {
            perm |= 16;
        }
        if( printHi )
        {
            perm |= 2048;
        }
        if( extract )
        {
            perm |= 512;
        }
        if( modContent )
        {
            perm |= 8;
        }
        if( modAnn )
        {
            perm |= 32;
        }
        if( fillIn )
        {
            perm |= 256;
        }
        if( assemble )
        {
            perm |= 1024;
        }
        return perm;
    }

    /**
     * Multiplies two affine matrices stored as [a b c d e f], applying a first and then b. For
     * example, translate a = [1 0 0 1 10 0] times scale b = [2 0 0 2 0 0] gives [2 0 0 2 20 0], so
     * the translation is scaled too.
     */
    private double[] multiplyMatrix( double[] a, double[] b )
    {
        double[] res = new double[6];
        res[0] = a[0] * b[0] + a[1] * b[2];
        res[1] = a[0] * b[1] + a[1] * b[3];
        res[2] = a[2] * b[0] + a[3] * b[2];
        res[3] = a[2] * b[1] + a[3] * b[3];
        res[4] = a[4] * b[0] + a[5] * b[2] + b[4];
        res[5] = a[4] * b[1] + a[5] * b[3] + b[5];
        return res;
    }

    /**
     * write a save state operator
     *
     * @param buffer
     */
    void saveState( PdfBuffer buffer )
    {
        // savedGraphicsState holds a single snapshot that every save overwrites. popState restores
        // from it and then resets it to -1, so a second pop without a save forces colors to be
        // written again.
        buffer.write( PdfTokens.saveState );
        incrementNesting();

        ensureSavedState();
        savedGraphicsState.syncToState();
    }


    /**
     * write a restore state operator
     *
     * @param buffer
     */
    void popState( PdfBuffer buffer )
    {
        // Requires an earlier saveState, because savedGraphicsState is only created there.
        buffer.write( PdfTokens.restoreState );

        decrementNesting();

        savedGraphicsState.applyState();

        logStackLevel( "after popState" );
    }

    private void decrementNesting()
    {
        if( subreportDepth == 0 )
        {
            // The nesting depth never drops below 0, unlike the stack level.
            if( nestingDepth > 0 )
            {
                nestingDepth--;
            }
        }
        else
        {
            ( (PdfExportWriter)getRootWriter() ).decrementNesting();
        }
    }

    private void incrementNesting()
    {
        if( subreportDepth == 0 )
        {
            nestingDepth++;
        }
        else
        {
            ( (PdfExportWriter)getRootWriter() ).incrementNesting();
        }
    }


    /**
     * Compute the scale to apply for dash generation
     *
     * @param thickness
     * @return the scale
     */
    private int dashScale( int thickness )
    {
        // Too thin use thickness 1
        int scale = 1;
        // Above 30 twips the scale is the thickness in points rounded half up: 50 gives 3 and 31
        // gives 2, while 30 or less stays 1.
        if( thickness > 30 )
        {
            scale = ( thickness + 10 ) / 20;
        }
        return scale;
    }

    /**
     * Write the dash pattern scaled by the thickness
     *
     * @param thickness
     * @param buffer
     */

    private void writeDashPatternFull( int thickness, PdfBuffer buffer )
    {
        // Dash and gap are each 5 scaled units with phase 0, so a thickness of 50 writes [15 15]0
        // d.
        int scale = dashScale( thickness );

        buffer.write( '[' );
        buffer.writeInt( 5 * scale );
        buffer.write( ' ' );
        buffer.writeInt( 5 * scale );
        buffer.write( BaseUtils.toBytes( "]0 d\n" ) );
    }

    /**
     * Write the dot pattern scaled by the thickness
     *
     * @param thickness
     * @param buffer
     */

    private void writeDashPatternThin( int thickness, PdfBuffer buffer )
    {
        // Dots use a dash and gap of 1 unit each, so a thickness of 50 writes [3 3]0 d.
        int scale = dashScale( thickness );

        buffer.write( '[' );
        buffer.writeInt( 1 * scale );
        buffer.write( ' ' );
        buffer.writeInt( 1 * scale );
        buffer.write( BaseUtils.toBytes( "]0 d\n" ) );
    }

    /**
     * Write a clipping rectangle
     *
     * @param x      x position
     * @param y      y position
     * @param w      width
     * @param h      height
     * @param buffer the output stream
     */
    private void writeClipRect( int x, int y, int w, int h, PdfBuffer buffer )
    {
        // Converts to page coordinates first. toPdfY flips the axis, so y1 is the top edge and y1
        // - h is the lower-left corner that PDF expects. The sequence re W n sets the clip path
        // without painting it.
        y = y + currentY + getOffsetY() + topOffset;
        x += leftMargin + getOffsetX() + leftOffset;

        int y1 = toPdfY( y );

        buffer.writeTwips( x );
        buffer.write( ' ' );

        buffer.writeTwips( y1 - h );
        buffer.write( ' ' );

        buffer.writeTwips( w );
        buffer.write( ' ' );

        buffer.writeTwips( h );
        buffer.write( ' ' );

        buffer.write( BaseUtils.toBytes( "re W n\n" ) );

    }

    /**
     * A DynamicFont always renders. Otherwise the text is accepted only when its hash matches the
     * font's hash and the font can display it. The hash is also kept in fontHash.
     */
    @Override
    boolean canRenderString( String text, FontKey key )
    {
        FontMetricsBase metrics = key.getMetrics();
        if( metrics instanceof DynamicFont )
        {
            return true;
        }
        PdfResource font = getPdfFont( metrics );
        fontHash = PdfResource.computeHash( text, "" );
        if( fontHash == font.hash && font.canDisplay( text ) )
        {
            return true;
        }
        return false;
    }

    /**
     * Only a fully transparent Color counts as invisible; every other Paint type is treated as
     * visible.
     */
    boolean isVisiblePaint( Paint paint )
    {
        if( paint instanceof Color )
        {
            return ( (Color)paint ).getAlpha() != 0;
        }
        return true;
    }

    /**
     * separator adds a trailing space before the optional operator suffix.
     */
    private void writeCoordinates( PdfBuffer buffer, int x, int y, boolean separator, byte[] suffix )
    {
        buffer.writeTwips( x );
        buffer.write( ' ' );
        buffer.writeTwips( y );
        if( separator )
        {
            buffer.write( ' ' );
        }
        if( suffix != null )
        {
            buffer.write( suffix );
        }
    }

    /**
     * Write a text with the font selection if needed
     *
     * @return true, if the text needs style flags
     */
    private boolean writeText( int x, int y, PdfBuffer buffer, int size, AffineTransform transform, int mode, boolean alternateEnd,
                               int style, String text, FontMetricsBase metrics, boolean positioned )
    {
        // Font and size operators are written only when selectFont reports a change.
        PdfResource font = getPdfFont( metrics );
        boolean fontChanged = selectFont( font, size, style );
        int flags = getTextFlags( fontChanged, style );
        boolean hasFlags = flags != 0;
        int resetSpacing = 0;
        boolean styled = false;
        if( fontChanged )
        {
            // Flag bit 1 resets character and word spacing, and charSpacing becomes -1 so the next
            // spacing is written again.
            if( ( flags & 1 ) != 0 )
            {
                resetSpacing = 1;
            }
            if( ( flags & 2 ) != 0 )
            {
                styled = true;
            }
            if( resetSpacing != 0 )
            {
                buffer.write( PdfTokens.charSpacingReset );
                charSpacing = -1;
                buffer.write( PdfTokens.wordSpacingReset );
            }
            buffer.write( (byte[])currentFont.getExtra( 0 ) );
            buffer.write( ' ' );
            buffer.writeTwips( fontSize );
            buffer.write( PdfTokens.fontSizeOperator );
        }
        boolean textOpen = false;
        if( mode != 4 )
        {
            textOpen = writeTextRun( text, font, size, buffer, x, y, mode, toMatrix( transform ), styled, metrics );
        }
        else
        {
            if( positioned )
            {
                AffineTransform translated = translate( transform, x, toPdfY( y ) );
                if( translated != null )
                {
                    writeTransform( translated, buffer );
                }
                else
                {
                    writeTextPosition( x, y );
                }
            }
            // textOpen is always false in this branch, so the opener is always written: < for
            // hex-encoded fonts, ( for the others.
            if( !textOpen )
            {
                // hex or literal string
                if( currentFont.hexEncoded )
                {
                    buffer.write( '<' );
                }
                else
                {
                    buffer.write( '(' );
                }
                textOpen = true;
            }
            writeEncodedText( text, 0, text.length(), font, buffer );
        }
        if( textOpen )
        {
            if( alternateEnd )
            {
                buffer.write( PdfTokens.showTextEndAlt );
            }
            else
            {
                buffer.write( PdfTokens.showTextEnd );
            }
        }
        return hasFlags;
    }

    /**
     * Without a certificate factory, certificateInfo and the signature settings stay unset.
     */
    private void initSignature()
    {
        CertificateInfoFactory certificateFactory = RDC.getCertificateFactory();
        if( certificateFactory != null )
        {
            certificateInfo = certificateFactory.getCertificateInfo( getEngine() );
            signatureSupported = SignatureSupport.isEnabled( this );
            signatureSubFilter = "adbe.pkcs7.detached";
        }
    }

    /**
     * Returns the bottom edge of the form so layout continues below it. Returns 0 when signing is
     * disabled or the field has already been written.
     */
    @Override
    int addSignatureForm( SignatureForm form )
    {
        if( isSignatureDisabled() )
        {
            return 0;
        }
        if( getSignatureField() != null && !getSignatureField().isWritePending() )
        {
            return 0;
        }
        writeSignatureField( form );
        form.markWritten();
        return form.y + form.height;
    }

    /**
     * Replace one of the current objects
     *
     * @param type   the type of the object
     * @param object the new object
     * @return the previous object
     */
    PdfObject replaceObject( int type, PdfObject object ) throws IllegalArgumentException
    {
        // Only object types 5 to 9 can be swapped, and any other type throws. The previous object
        // is returned so the caller can put it back.
        PdfObject previous;
        switch( type )
        {
            case 5:
                previous = contentStream;
                contentStream = object;
                break;
            case 6:
                previous = currentStream;
                currentStream = object;
                break;
            case 7:
                previous = contentsObject;
                contentsObject = object;
                break;
            case 8:
                previous = fillState;
                fillState = object;
                break;
            case 9:
                previous = colorSpaceStream;
                colorSpaceStream = object;
                break;
            default:
                throw new IllegalArgumentException( "type " + type + " can not been replaced" );
        }
        return previous;
    }

    /**
     * Returns the previous height so a caller can restore it after temporary use.
     */
    int replacePageHeight( int pageHeight )
    {
        int previous = this.pageHeight;
        this.pageHeight = pageHeight;
        return previous;
    }

    int replaceCurrentY( int y )
    {
        int previous = this.currentY;
        this.currentY = y;
        return previous;
    }

    void setSignatureField( PdfSignatureField signatureField )
    {
        // The signature field and its disabled flag live on the root writer, so a subreport sees
        // the same field.
        if( subreportDepth != 0 )
        {
            ( (PdfExportWriter)getRootWriter() ).setSignatureField( signatureField );
            return;
        }
        this.signatureField = signatureField;
    }

    PdfSignatureField getSignatureField()
    {
        if( subreportDepth != 0 )
        {
            return ( (PdfExportWriter)getRootWriter() ).getSignatureField();
        }
        return signatureField;
    }

    private void setSignatureDisabled( boolean signatureDisabled )
    {
        if( subreportDepth != 0 )
        {
            ( (PdfExportWriter)getRootWriter() ).setSignatureDisabled( signatureDisabled );
            return;
        }
        this.signatureDisabled = signatureDisabled;
    }

    private boolean isSignatureDisabled()
    {
        if( subreportDepth != 0 )
        {
            return ( (PdfExportWriter)getRootWriter() ).isSignatureDisabled();
        }
        return signatureDisabled;
    }

    static boolean isInitialized()
    {
        return initialized;
    }

    void setOffsetX( int offsetX )
    {
        this.offsetX = offsetX;
    }

    int getOffsetX()
    {
        return offsetX;
    }

    void setOffsetY( int offsetY )
    {
        this.offsetY = offsetY;
    }

    int getOffsetY()
    {
        return offsetY;
    }

    SoftInternTable getImageCache()
    {
        return imageCache;
    }

    Hashtable getBookmarkTable()
    {
        return bookmarkTable;
    }
}

package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.util.BinaryWriter;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.ColorModel;
import java.io.Serializable;

import static com.inet.report.PdfConstants.*;

public class PdfFormatContext extends ExportRenderer
{
    /**
     * If true the group tree will be exported
     */
    private boolean      exportGroupTree         = true;

    /**
     * Reset by closeStackLevels and dropped by clearStateStack, so the next beginState starts from
     * defaults.
     */
    private GraphicsState graphicsState;

    /**
     * Captures the draw attributes on every push and reapplies them on every pop.
     */
    private GraphicsState drawState;

    /**
     * All stack counters are kept only by the main renderer. Every accessor on a subrenderer
     * forwards to it, so nested renderers share one depth.
     */
    private int stackLevel;
    private int savedStackLevel;
    private int markedStackLevel;

    private transient PdfStream          resourceStream;

    private PdfStream contentStream;
    private PdfStream savedContentStream;
    private PdfStream savedCurrentStream;
    private PdfStream currentStream;
    private PdfStream shadingStream;

    private PdfStream patternStream;

    // only needed for encryption.
    private String           ownerPassword;

    private PdfEncryption    encryptor;

    /**
     * Holds the state of graphic drawing in the PDF format.
     */
    private class GraphicsState implements Serializable
    {
        static final long serialVersionUID = 8383876711183L;

        private BasicStroke   stroke;
        private Paint         fillPaint;
        private Paint         strokePaint;
        /**
         * Alpha ranges from 0 to 255, and 255 (opaque) is the default that resetState restores.
         */
        private int         fillAlpha = 255;
        private int         strokeAlpha = 255;
        private Composite   composite = AlphaComposite.SrcOver;

        /**
         * Each GraphicsState has its own LineState, filled by captureState and applied by
         * restoreState.
         */
        private LineState  state = new LineState();

        private void captureState() {
            state.lineWidth = PdfFormatContext.this.strokeColor;
            state.lineCap = PdfFormatContext.this.fillColor;
            state.lineJoin = PdfFormatContext.this.fillCache;
            state.miterLimit = PdfFormatContext.this.currentFillAlpha;
        }

        private void restoreState() {
            state.applyState();
        }

        private void resetState() {
            setStroke(null);
            strokePaint = null;
            strokeAlpha = 255;
            fillPaint   = null;
            fillAlpha   = 255;
            composite   = AlphaComposite.SrcOver;
        }

        private void setStroke( BasicStroke stroke ) {
            this.stroke = stroke;
        }

        private BasicStroke getStroke() {
            return this.stroke;
        }
    }

    /**
     * Adds a shading or pattern stream to the corresponding resource stream.
     *
     * @param pStream
     *            the stream to add
     */
    private void addPattern2( PdfStream pStream )
    {
        // The shading and pattern collections exist only on the main renderer.
        if( !isMainRenderer() ) {
            throw new RuntimeException( "invalid state: subrenderer is not allowed here" );
        }
        // Types 28 and 27 share the shading stream and type 29 goes to the pattern stream. Both
        // streams are created on first use and filled through addUnique.
        if( pStream.objectType == 28 || pStream.objectType == 27 ) {
            if( shadingStream == null ) {
                shadingStream = createObject( 28, contentStream, true, 0 );
            }
            shadingStream.addUnique( pStream );
        } else if( pStream.objectType == 29 ) {
            if( patternStream == null ) {
                patternStream = createObject( 27, contentStream, true, 0 );
            }
            patternStream.addUnique( pStream );
        } else {
            throw new RuntimeException( "Unknown pattern type" );
        }
    }

    /**
     * This function should be called before the drawing of the resources starts.
     * It creates a new sub stream for the given stream and makes it the current content stream together with a
     * new resource stream. The previous streams are kept until {@link #endSubStream()} is called.
     *
     * @param pStream
     *            the current stream
     * @return the header of the new sub stream
     */
    byte[] beginSubStream( PdfStream pStream )
    {
        if( !isMainRenderer() ) {
            return ( ( PdfFormatContext ) getMainRenderer() ).beginSubStream( pStream );
        }

        // Only the dictionary opening is written now. endSubStream writes the resources into it
        // and closes it.
        PdfStream subStream = createObject( 6, pStream, false, 0 );
        subStream.buffer.write( DICT_OPEN );

        PdfStream resStream = createObject( 9, contentStream, true, 0 );

        // Only one level is saved. A second beginSubStream before endSubStream overwrites the
        // saved streams, and the outer ones are lost.
        savedContentStream = contentStream;
        savedCurrentStream = currentStream;
        contentStream = subStream;
        currentStream = resStream;
        return subStream.objectHeader;

    }

    /**
     * This function must be called when the resources have been created and the sub stream will be closed.
     * It writes the resources of the sub stream and restores the previous streams.
     *
     * @see #beginSubStream(PdfStream)
     */
    void endSubStream()
    {
        if( !isMainRenderer() ) {
            ( ( PdfFormatContext ) getMainRenderer() ).endSubStream();
            return;
        }
        // currentStream here is the resource stream created in beginSubStream, so its reference
        // and the closing of the dictionary land in the sub stream.
        closeResources( contentStream, null, null, currentStream, null, null, null );
        contentStream = savedContentStream;
        savedContentStream = null;
        currentStream = savedCurrentStream;
        savedCurrentStream = null;

    }

    /**
     * Writes the resources dictionary to the stream.
     *
     * <b>attention: in difference to the function below it uses direct objects where the streams are direct objects</b>
     *
     * @param pMain
     *            the main stream whose stream contains references to the subobjects
     * @param pResourceStream
     *            the resource dictionary
     * @param pFontStream
     *            the font resources subdictionary
     * @param pXObjectStream
     *            the image resources subdictionary
     * @param pPatternStream
     *            the pattern resources subdictionary
     * @param pShadingPattern
     *            the shading pattern subdictionary
     * @param pExtGState
     *            the extended graphics state subdictionary
     */
    static void closeResourcesCompact( PdfStream pMain, PdfStream pResourceStream, PdfStream pFontStream,
                                               PdfStream pXObjectStream, PdfStream pPatternStream, PdfStream pShadingPattern,
                                               PdfStream pExtGState )
    {
        if( pMain == null ) return;

        BinaryWriter mainContent = pMain.buffer;
        if( pResourceStream != null ) {
            mainContent.write( PROCSET_START );
            BinaryWriter procSetContent = pResourceStream.buffer;
            // A direct resource object is written inline in the main dictionary instead of as a
            // reference.
            if( !pResourceStream.isDirectObject() ) {
                mainContent.writeNumber( pResourceStream.objectNumber );
                mainContent.write( REF_END );
            } else {
                procSetContent = mainContent;
            }
            // The closed flag makes each body be written at most once, even if the method runs
            // again for the same streams.
            if( !pResourceStream.closed ) {
                procSetContent.write( PROCSET_PDF );
                procSetContent.write( TEXT_PROC );
                procSetContent.write( IMAGE_C_KEY );
                procSetContent.write( ']' );
                procSetContent.write( ' ' );
            }
        }
        if( pFontStream != null ) {
            ObjectList fontKeysList = pFontStream.children;
            if( !pFontStream.closed ) {
                BinaryWriter fontContent = pFontStream.buffer;
                if( fontKeysList != null && fontKeysList.size() > 0 ) {
                    mainContent.write( FONT_KEY );
                    if( !pFontStream.isDirectObject() ) {
                        mainContent.writeNumber( pFontStream.objectNumber );
                        mainContent.write( REF_END );
                    }
                    fontContent.write( DICT_OPEN );

                    for( int i = 0; i < fontKeysList.size(); i++ ) {
                        DrawState currentEntry = ( DrawState ) fontKeysList.elementAt( i );
                        byte[] fontName = ( byte[] ) currentEntry.getUserData( 0 );
                        fontContent.write( 32 );
                        fontContent.write( fontName );
                        fontContent.write( 32 );
                        fontContent.writeNumber( currentEntry.objectNumber );
                        fontContent.write( REF_END );
                    }
                    if( pFontStream.isDirectObject() ) {
                        fontContent.write( DICT_END );
                        fontContent.appendTo( mainContent );
                    } else {
                        fontContent.write( DICT_END_ENDOBJ );
                    }
                } else {
                    // An empty indirect font object is still terminated because it already exists
                    // as an object. The direct form gets an empty dictionary instead.
                    if( !pFontStream.isDirectObject() ) {
                        writePageEnd( fontContent );
                        fontContent.write( ENDOBJ );
                    } else {
                        fontContent.write(EMPTY_DICT);
                    }
                }
                // In both forms the font buffer ends up appended to the main buffer.
                if( !pFontStream.isDirectObject() ) {
                    fontContent.appendTo( mainContent );
                }
                pFontStream.closed = true;
            }
        }
        if( pXObjectStream != null && !pXObjectStream.closed ) {
            if( pXObjectStream.children != null && pXObjectStream.children.size() > 0 ) {
                mainContent.write( XOBJECT_KEY );
                BinaryWriter xContent = pXObjectStream.buffer;
                if( !pXObjectStream.isDirectObject() ) {
                    mainContent.writeNumber( pXObjectStream.objectNumber );
                    mainContent.write( REF_END );
                } else {
                    xContent = mainContent;
                }
                xContent.write( DICT_OPEN );
                ObjectList xObjectList = pXObjectStream.children;
                for( int i = 0; i < xObjectList.size(); i++ ) {
                    PdfStream currentStream = ( PdfStream ) xObjectList.elementAt( i );
                    xContent.write( 32 );
                    xContent.write( ( byte[] ) currentStream.getUserData( 0 ) );
                    xContent.write( 32 );
                    xContent.writeNumber( currentStream.objectNumber );
                    xContent.write( REF_END );
                }
                if( pXObjectStream.isDirectObject() ) {
                    xContent.write( DICT_END );
                } else {
                    xContent.write( DICT_END_ENDOBJ );
                }
            } else {
                // An empty XObject object is still terminated, but no /XObject key is added to the
                // main dictionary.
                writePageEnd( pXObjectStream.buffer );
                pXObjectStream.write( ENDOBJ );
            }
            pXObjectStream.closed = true;
        }
        // Pattern and shading entries are always written as references, even in the compact form.
        // When empty, nothing is written and the stream is only marked closed.
        if( pPatternStream != null && !pPatternStream.closed  ) {
            if( pPatternStream.children != null && pPatternStream.children.size() > 0 ) {
                mainContent.write( BaseUtils.getBytes( " /Pattern " ) );
                mainContent.writeNumber( pPatternStream.objectNumber );
                mainContent.write( REF_END );
                BinaryWriter xContent = pPatternStream.buffer;
                xContent.write( DICT_OPEN );

                ObjectList patternList = pPatternStream.children;
                for( int i = 0; i < patternList.size(); i++ ) {
                    PdfStream currentStream = ( PdfStream ) patternList.elementAt( i );
                    xContent.write( 32 );
                    xContent.write( ( byte[] ) currentStream.getUserData( 0 ) );
                    xContent.write( 32 );
                    xContent.writeNumber( currentStream.objectNumber );
                    xContent.write( REF_END );
                }
                xContent.write( DICT_END_ENDOBJ );
            }
            pPatternStream.closed = true;
        }
        if( pShadingPattern != null && !pShadingPattern.closed ) {
            if( pShadingPattern.children != null && pShadingPattern.children.size() > 0 ) {
                mainContent.write( BaseUtils.getBytes( " /Shading " ) );
                mainContent.writeNumber( pShadingPattern.objectNumber );
                mainContent.write( REF_END );
                BinaryWriter xContent = pShadingPattern.buffer;
                xContent.write( DICT_OPEN );

                ObjectList patternList = pShadingPattern.children;
                for( int i = 0; i < patternList.size(); i++ ) {
                    PdfStream currentStream = ( PdfStream ) patternList.elementAt( i );
                    xContent.write( 32 );
                    xContent.write( ( byte[] ) currentStream.getUserData( 0 ) );
                    xContent.write( 32 );
                    xContent.writeNumber( currentStream.objectNumber );
                    xContent.write( REF_END );
                }
                xContent.write( DICT_END_ENDOBJ );
            }
            pShadingPattern.closed = true;
        }
        if( pExtGState != null && !pExtGState.closed ) {
            if( pExtGState.children != null && pExtGState.children.size() > 0 ) {
                mainContent.write( EXTGSTATE_KEY );
                mainContent.writeNumber( pExtGState.objectNumber );
                mainContent.write( REF_END );
                BinaryWriter gsContent = pExtGState.buffer;
                gsContent.write( DICT_OPEN_SPACED );
                ObjectList imageList = pExtGState.children;
                for( int i = 0; i < imageList.size(); i++ ) {
                    PdfStream currentStream = ( PdfStream ) imageList.elementAt( i );
                    gsContent.write( ( byte[] ) currentStream.getUserData( 0 ) );
                    gsContent.write( 32 );
                    gsContent.writeNumber( currentStream.objectNumber );
                    gsContent.write( REF_END );
                }
                gsContent.write( DICT_END_ENDOBJ );
            } else {
                writePageEnd( pExtGState.buffer );
                pExtGState.write( ENDOBJ );
            }
            pExtGState.closed = true;
        }
        // The procset array is terminated last, after all other subdictionaries.
        if( pResourceStream != null && !pResourceStream.closed ) {

            pResourceStream.buffer.write( ARRAY_END_ENDOBJ );

            pResourceStream.closed = true;
        }
        if( !pMain.closed ) {
            // Only an indirect main object gets endobj. A direct one ends with just the dictionary
            // close.
            if( !pMain.isDirectObject() ) {
                mainContent.write( DICT_END_ENDOBJ );
            } else {
                mainContent.write(DICT_END);
            }
        }
        pMain.closed = true;
    }

    /**
     * Writes the resources dictionary to the stream.
     *
     * @param pMain the main stream whose stream contains references to the subobjects
     * @param pResourceStream the resource dictionary
     * @param pFontStream the font resources subdictionary
     * @param pXObjectStream the image resources subdictionary
     * @param pPatternStream the pattern resources subdictionary
     * @param pShadingPattern the shading pattern subdictionary
     * @param pExtGState the extended graphics state subdictionary
     */
    static void closeResources( PdfStream pMain, PdfStream pResourceStream, PdfStream pFontStream,
                                       PdfStream pXObjectStream, PdfStream pPatternStream,
                                       PdfStream pShadingPattern,
                                       PdfStream pExtGState )
    {
        // Same order as closeResourcesCompact, but every subdictionary is an indirect object
        // referenced from the main dictionary.
        if( pMain == null ) return;

        BinaryWriter mainContent = pMain.buffer;
        if( pResourceStream != null ) {
            mainContent.write( PROCSET_START );
            mainContent.writeNumber( pResourceStream.objectNumber );
            mainContent.write( REF_END );
            if( !pResourceStream.closed ) {
                pResourceStream.buffer.write( PROCSET_PDF );
                pResourceStream.buffer.write( TEXT_PROC );
            }
        }
        if( pFontStream != null ) {
            ObjectList fontKeysList = pFontStream.children;
            if( !pFontStream.closed ) {
                BinaryWriter fontContent = pFontStream.buffer;
                if( fontKeysList != null && fontKeysList.size() > 0 ) {
                    mainContent.write( FONT_KEY );
                    mainContent.writeNumber( pFontStream.objectNumber );
                    mainContent.write( REF_END );
                    fontContent.write( DICT_OPEN );

                    for( int i = 0; i < fontKeysList.size(); i++ ) {
                        DrawState currentEntry = ( DrawState ) fontKeysList.elementAt( i );
                        byte[] fontName = ( byte[] ) currentEntry.getUserData( 0 );
                        fontContent.write( 32 );
                        fontContent.write( fontName );
                        fontContent.write( 32 );
                        fontContent.writeNumber( currentEntry.objectNumber );
                        fontContent.write( REF_END );
                    }
                    fontContent.write( DICT_END_ENDOBJ );
                } else {
                    writePageEnd( fontContent );
                    fontContent.write( ENDOBJ );
                }
                pFontStream.closed = true;
            }
        }
        if( pXObjectStream != null && !pXObjectStream.closed ) {
            if( pXObjectStream.children != null && pXObjectStream.children.size() > 0 ) {
                mainContent.write( XOBJECT_KEY );
                mainContent.writeNumber( pXObjectStream.objectNumber );
                mainContent.write( REF_END );
                BinaryWriter xContent = pXObjectStream.buffer;
                xContent.write( DICT_OPEN );

                ObjectList xObjectList = pXObjectStream.children;
                for( int i = 0; i < xObjectList.size(); i++ ) {
                    PdfStream currentStream = ( PdfStream ) xObjectList.elementAt( i );
                    xContent.write( 32 );
                    xContent.write( ( byte[] ) currentStream.getUserData( 0 ) );
                    xContent.write( 32 );
                    xContent.writeNumber( currentStream.objectNumber );
                    xContent.write( REF_END );
                }
                xContent.write( DICT_END_ENDOBJ );
            } else {
                writePageEnd( pXObjectStream.buffer );
                pXObjectStream.write( ENDOBJ );
            }
            pXObjectStream.closed = true;
        }
        if( pPatternStream != null && !pPatternStream.closed  ) {
            if( pPatternStream.children != null && pPatternStream.children.size() > 0 ) {
                mainContent.write( BaseUtils.getBytes( " /Pattern " ) );
                mainContent.writeNumber( pPatternStream.objectNumber );
                mainContent.write( REF_END );
                BinaryWriter xContent = pPatternStream.buffer;
                xContent.write( DICT_OPEN );

                ObjectList patternList = pPatternStream.children;
                for( int i = 0; i < patternList.size(); i++ ) {
                    PdfStream currentStream = ( PdfStream ) patternList.elementAt( i );
                    xContent.write( 32 );
                    xContent.write( ( byte[] ) currentStream.getUserData( 0 ) );
                    xContent.write( 32 );
                    xContent.writeNumber( currentStream.objectNumber );
                    xContent.write( REF_END );
                }
                xContent.write( DICT_END_ENDOBJ );
            }
            pPatternStream.closed = true;
        }
        if( pShadingPattern != null && !pShadingPattern.closed ) {
            if( pShadingPattern.children != null && pShadingPattern.children.size() > 0 ) {
                mainContent.write( BaseUtils.getBytes( " /Shading " ) );
                mainContent.writeNumber( pShadingPattern.objectNumber );
                mainContent.write( REF_END );
                BinaryWriter xContent = pShadingPattern.buffer;
                xContent.write( DICT_OPEN );

                ObjectList patternList = pShadingPattern.children;
                for( int i = 0; i < patternList.size(); i++ ) {
                    PdfStream currentStream = ( PdfStream ) patternList.elementAt( i );
                    xContent.write( 32 );
                    xContent.write( ( byte[] ) currentStream.getUserData( 0 ) );
                    xContent.write( 32 );
                    xContent.writeNumber( currentStream.objectNumber );
                    xContent.write( REF_END );
                }
                xContent.write( DICT_END_ENDOBJ );
            }
            pShadingPattern.closed = true;
        }
        if( pExtGState != null && !pExtGState.closed ) {
            if( pExtGState.children != null && pExtGState.children.size() > 0 ) {
                mainContent.write( EXTGSTATE_KEY );
                mainContent.writeNumber( pExtGState.objectNumber );
                mainContent.write( REF_END );
                BinaryWriter gsContent = pExtGState.buffer;
                gsContent.write( DICT_OPEN_SPACED );
                ObjectList imageList = pExtGState.children;
                for( int i = 0; i < imageList.size(); i++ ) {
                    PdfStream currentStream = ( PdfStream ) imageList.elementAt( i );
                    gsContent.write( ( byte[] ) currentStream.getUserData( 0 ) );
                    gsContent.write( 32 );
                    gsContent.writeNumber( currentStream.objectNumber );
                    gsContent.write( REF_END );
                }
                gsContent.write( DICT_END_ENDOBJ );
            } else {
                writePageEnd( pExtGState.buffer );
                pExtGState.write( ENDOBJ );
            }
            pExtGState.closed = true;
        }
        if( pResourceStream != null && !pResourceStream.closed ) {

            pResourceStream.buffer.write( ARRAY_END_ENDOBJ );

            pResourceStream.closed = true;
        }
        if( !pMain.closed ) {
            mainContent.write( DICT_END_ENDOBJ );
        }
        pMain.closed = true;
    }

    @Override
    protected void drawBean( JavaBean element )
    {
        // The bean is drawn inside its own saved state, and the whole stack is unwound afterwards
        // so its changes do not leak into later drawing.
        BinaryWriter beanContent = beginStream( 7 );
        beginState( beanContent );
        super.drawBean( element );
        clearStateStack();
    }

    @Override
    protected Graphics2D createGraphics()
    {
        return new PdfGraphics( this );
    }

    @Override
    public Graphics2D createGraphics( Element box, int oHeight )
    {
        int oWidth = box.getWidth();
        Graphics2D g2d = createGraphics();
        if( g2d instanceof PdfGraphics ) {
            PdfGraphics pdfGraphics = ( PdfGraphics ) g2d;
            int rotate = 0;
            if( box instanceof TextProperties ) {
                rotate = ( ( TextProperties ) box ).getTextRotation();
            }

            // Any odd multiple of 90 degrees swaps width and height so the clip matches the
            // rotated box.
            if( rotate % 180 != 0 ) {
                int tmp = oWidth;
                oWidth = oHeight;
                oHeight = tmp;
            }
            // positions and sizes are given in twips; 15 twips make one drawing unit
            AffineTransform transform = AffineTransform.getTranslateInstance(
                (box.x+currentX+subreportOffsetX)/15.0d,(box.y+currentY+subreportOffsetY)/15.0d);
            // The clip size uses integer division and drops partial units, while the translation
            // keeps fractions. For example, a width of 1507 twips gives a 100-unit clip, but x =
            // 1510 translates by 100.67.
            Shape clip = transform.createTransformedShape(new Rectangle(0, 0, oWidth/15, oHeight/15));
            pdfGraphics.transform(transform);
            pdfGraphics.setUserClip(clip);

            return pdfGraphics;
        }
        // Reached only if createGraphics() is overridden to return another type.
        return null;
    }

    /**
     * Getting a byte array from a packed int array for PDF Image
     *
     * @param width
     * @param height
     * @param imgData
     * @param colorModel
     *            ColorModel of image data
     * @param result
     *            receives the RGB bytes of all pixels
     * @param alphaSupports
     *            if false the alpha values are collected in the returned array
     * @return Alpha Channel byte[]
     */
    static byte[] extractRgbAndAlpha( int width, int height, int[] imgData,
        ColorModel colorModel, byte[] result, final boolean alphaSupports )
    {
        boolean validAlpha = false;
        byte[] alphaChannel = null;
        int transparency = colorModel.getTransparency();
        // A model reporting OPAQUE is treated as having no alpha even if hasAlpha() is true, and
        // no alpha values are read.
        boolean hasAlpha = colorModel.hasAlpha() && transparency != Transparency.OPAQUE;
        if( hasAlpha && !alphaSupports ) {
            alphaChannel = new byte[width * height];
        }
        boolean hasAlphaData = false;
        int num = 0;
        // Each pixel writes three bytes into result, so result must hold at least 3 *
        // imgData.length bytes. alphaChannel uses the same index, so imgData.length must not
        // exceed width * height.
        for( int elem = 0; elem < imgData.length; elem++ ) {
            if( hasAlpha ) {
                // The alpha is cast to a signed byte, so an opaque pixel (255) reads as -1. Any
                // other value means the image has real transparency.
                byte alphaComponent = ( byte ) ( colorModel.getAlpha( imgData[elem] ) & 0xff );
                if( !alphaSupports ) {
                    alphaChannel[elem] = alphaComponent;
                }

                if( !hasAlphaData && alphaComponent != -1 ) {
                    hasAlphaData = true;
                }

                // a fully transparent black pixel becomes white
                if( alphaComponent == 0 && ( imgData[elem] & 0xFFFFFF ) == 0 ) {
                    // The change is made in the caller's imgData array, not in a copy.
                    imgData[elem] = 0xFFFFFFFF;
                }
            }
            result[num++] = ( byte ) ( imgData[elem] >> 16 & 0xff ); // RED
            result[num++] = ( byte ) ( imgData[elem] >> 8 & 0xff );  // GREEN
            result[num++] = ( byte ) ( imgData[elem] & 0xff );       // BLUE
        }
        // An alpha channel in which every pixel is 255 is dropped. Callers get null for opaque
        // images, and always get null when alphaSupports is true.
        if( !hasAlphaData ) {
            alphaChannel = null;
        }
        return alphaChannel;
    }

    /**
     * @return the current level of the graphics state stack
     */
    private int getClipDepth() {
        if( !isMainRenderer() ) {
            return ( ( PdfFormatContext ) getMainRenderer() ).getClipDepth();
        }
        return stackLevel;
    }

    private  void restoreDepth( int aVal ) {
        if( !isMainRenderer() ) {
            ( ( PdfFormatContext ) getMainRenderer() ).restoreDepth( aVal );
        } else {
            stackLevel = aVal;
        }
    }

    private void saveStackLevel() {
        if( !isMainRenderer() ) {
            ( ( PdfFormatContext ) getMainRenderer() ).saveStackLevel();
        } else {
            savedStackLevel = getClipDepth();
        }
    }

    private void restoreStackLevel( BinaryWriter bwTarget ) {
        if( !isMainRenderer() ) {
            ((PdfFormatContext) getMainRenderer()).restoreStackLevel( bwTarget );
        } else {
            // level has raised since the state was saved
            if( stackLevel > savedStackLevel ) {
                // Pops down to the depth recorded by saveStackLevel. A current level at or below
                // it is left as it is.
                while( stackLevel > savedStackLevel ) {
                    popGraphicsState( bwTarget );
                    decrementStackLevel();
                }
                // After the pops the mark may lie above the stack. Clamping it keeps
                // closeStackLevels from popping states that no longer exist.
                clampMarkedLevel();
            }
        }
    }
    private  void incrementStackLevel()
    {
        if( !isMainRenderer() ) {
            ( ( PdfFormatContext ) getMainRenderer() ).incrementStackLevel();
        } else {
            stackLevel++;
        }
    }

    /**
     * @return false if the level has dropped below zero
     */
    private boolean decrementStackLevel() {
        if( !isMainRenderer() ) {
            return ( ( PdfFormatContext ) getMainRenderer() ).decrementStackLevel();
        }

        // The counter is decremented even when it goes negative, and the caller gets false in that
        // case.
        if( --stackLevel >= 0 ) {
            checkStackLevel( "after decrementStackLevel" );
            return true;
        }

        checkStackLevel( "after decrementStackLevel" );
        return false;
    }

    /**
     * Returns the level at which the stack is stored.
     * @return the currently marked state
     */
    private int getMarkedStackLevel()
    {
        if( !isMainRenderer() ) {
            return ( ( PdfFormatContext ) getMainRenderer() ).getMarkedStackLevel();
        }

        return markedStackLevel;
    }

    /**
     * Marks the current state for a later restore.
     */
    void markStackLevel()
    {
        if( !isMainRenderer() ) {
            ( ( PdfFormatContext ) getMainRenderer() ).markStackLevel();
            return;
        }

        markedStackLevel = stackLevel;
    }

    /**
     * Lowers the marked level to the current stack level if the stack has shrunk below it.
     */
    private void clampMarkedLevel()
    {
        if( !isMainRenderer() ) {
            ((PdfFormatContext) getMainRenderer()).clampMarkedLevel();
            return;
        }

        if( markedStackLevel > stackLevel ) {
            markedStackLevel = stackLevel;
        }
    }

    /**
     * Restores all states down to the marked level and saves them again.
     *
     * @param bwTarget
     *            the current stream
     * @return true if the stack has been closed
     */
    boolean closeStackLevels( BinaryWriter bwTarget ) {
        int level = getClipDepth();
        int marked = getMarkedStackLevel();
        // Nothing is cycled until a state has been begun, because beginState leaves both level and
        // mark at 1 or above.
        if( level > 0 && marked > 0 ) {
            int pos = level;
            // Pops level - marked + 1 states and then pushes the same number back. For example,
            // level 3 with mark 1 pops three and pushes three. The stack level counter is never
            // changed here.
            while( pos >= marked ) {
                popGraphicsState( bwTarget ); // Q
                --pos;
            }
            pos = level;
            while( pos >= marked ) {
                pushGraphicsState(bwTarget);
                --pos;
            }

            if( level >= marked ) {
                graphicsState.resetState(); // set defaults
                return true;
            }
        }
        return false;
    }

    private void clearStateStack() {
        // Returns early so no stream is opened when nothing was pushed.
        if( getClipDepth() == 0 ) {
            return;
        }
        BinaryWriter stateContent = beginStream( 7 );
        while( getClipDepth() > 0 ) {
            popGraphicsState( stateContent );
            decrementStackLevel();
        }
        // Dropping the object makes the next beginState create fresh defaults.
        graphicsState = null;
    }

    /**
     * Starts the drawing process by pushing the corresponding command to the resource stream and starts
     * counting the levels of saved states.
     *
     * @param bwResources
     *            the current buffer
     */
    void beginState( BinaryWriter bwResources )
    {
        // The save is written first, then counted, then marked, so the mark equals the new level
        // (1 on the first call).
        pushGraphicsState( bwResources );
        incrementStackLevel();
        markStackLevel();
        ensureStateStack();
    }

    private void ensureStateStack()
    {
        if( graphicsState == null ) {
            graphicsState = new GraphicsState();
        }
    }

    private void ensureDrawState()
    {
        if( drawState == null ) {
            drawState = new GraphicsState();
        }
    }

    void ensureInitialState() {
        // A mark of 0 means no state has been begun yet. Saving one here gives closeStackLevels a
        // level to restore to.
        if( ( getMarkedStackLevel() == 0 ) )
        { // save initial state
            BinaryWriter firstContent = beginStream( 7 );
            beginState( firstContent );

        }
    }

    /**
     * If needed encode buffer contents.
     * @param pdfOut the stream that receives the stream header and data, may be null
     * @param buffer the source buffer.
     * @param objNumber encryption seed
     * @param refcnt encryption seed
     * @param flate selects the stream header to write
     *
     * @return the resulting buffer
     */
    byte[] encodeStream( BinaryWriter pdfOut, BinaryWriter buffer, int objNumber, int refcnt, boolean flate) {
        return encodeBytes( pdfOut, buffer.toByteArray(), buffer.size(), objNumber, refcnt, flate );
    }

    /**
     * If needed encode byte contents.
     * @param pdfOut the stream that receives the stream header and data, may be null
     * @param buffer the source buffer.
     * @param size remaining bytes in the source buffer.
     * @param objNumber encryption seed
     * @param refcnt encryption seed
     * @param flate selects the stream header to write
     *
     * @return the resulting buffer
     */
    byte[] encodeBytes( BinaryWriter pdfOut, byte[] buffer, int size, int objNumber, int refcnt, boolean flate ) {
        if( isSaveStateEnabled() ) {

            if( pdfOut != null ) {
                if( flate ) {
                    pdfOut.write( FLATE_STREAM_DICT_START );
                } else {
                    pdfOut.write( FLATE_LENGTH_KEY );
                }
            }
            // compress writes into the shared content buffer, which is copied out and reset here.
            // That buffer must hold nothing else while this runs.
            compress( buffer, size );
            buffer = getContentBuffer().toByteArray();
            size = buffer.length;
            getContentBuffer().reset();
        } else {
            if( pdfOut != null ) {
                if( flate ) {
                    pdfOut.write( LENGTH_DICT_START );
                } else {
                    pdfOut.write( LENGTH_KEY );
                }
            }
        }

        // Encryption runs after compression, and the length written is that of the final bytes.
        if( isEncrypted() ) {
            buffer = encryptor.encryptObject( buffer, size, objNumber, refcnt );
        }

        writeStreamData( pdfOut, buffer );

        return buffer;
    }
    private void writeStreamData( BinaryWriter pdfOut, byte[] data )
    {
        if( pdfOut != null ) {
            pdfOut.writeNumber( data.length );
            pdfOut.write( STREAM_START_SPACED );
            pdfOut.write( data );
            pdfOut.write( STREAM_END_DUP );
        }
    }

    /**
     * Process a string into the PDF supported format.
     * The string will be encrypted when encryption is set.
     *
     * @param value
     *            string
     * @param buffer the buffer to write to
     * @param objNumber encryption seed
     * @param refcnt encryption seed
     */
    void writeProcessedString( byte[] value, BinaryWriter buffer, int objNumber, int refcnt ) {
        // Only the main renderer holds the encryptor. A subrenderer logs an error and writes
        // nothing.
        if( !isMainRenderer() ) {
            BaseUtils.error( "invalid state: process strings in subreport" );
            return;
        }
        if( isEncrypted() ) {
            value = encryptor.encryptObject( value, value.length, objNumber, refcnt );

            // Encrypted strings are written as hex because the cipher output can contain any byte
            // value.
            buffer.write( PdfEncryption.toHexString( value, value.length ) );
        } else {
            writeString( value, buffer );
        }
    }

    private void createResourceStream() {
        // The encryption dictionary object is created only when an encryptor has been set.
        if( encryptor != null ) {
            resourceStream = createObject( 32, null, false, 0 );
            encryptor.writeEncryptDict( resourceStream.buffer );
        }
    }

    /**
     * Compute the pemission flag.
     * The following bits are interpreted at version 1 and 2:
     * <OL>
     * <li>bit: 3=print, 4=modify, 5=copy, 6=annotation, 9=fill in form, 10=extraction
     * <li>bit: 1(ignore), 2(ignore)
     * <li>bit: 12=print quality
     * </ol>
     *
     * @return the pdf flags
     */
    private int computePermissions()
    {
        if( getEngine() == null && BaseUtils.isDebug() ) {
            BaseUtils.debug( "no engine: default permissions will be set" );
            return defaultPermissions();
        }
        boolean copy = true; // bit 5 set copy
        boolean modify = false; // bit 4 modify
        boolean modifyAnnos = false; // bit 6 set annotation
        boolean fillInForm = false; // bit 9 fill in form
        boolean assembly = false; // bit 11
        boolean isPrint = true; // bit 3 print, bit 12 print quality
        try {
            ReportProperties rep = getEngine().getReportProperties();

            // Reading the permissions also sets whether the group tree is exported.
            exportGroupTree = rep.isGroupTreeVisible();

            copy = rep.isClipboardEnabled();
            isPrint = rep.isPrintingEnabled();
            // Restricting copy or print forces encryption, because PDF permission flags are only
            // carried by the encryption dictionary. With both allowed, encryption is switched on
            // only when an owner password is set.
            if( copy && isPrint ) {
                if( ownerPassword != null ) {
                    setEncrypted( true );
                }
            } else {
                setEncrypted( true );
            }
        } catch( Throwable th ) {
            BaseUtils.error( "can not read document properties: " + th.getMessage() );
        }
        // High-quality print follows the print setting and accessibility follows the copy setting.
        // Modify, annotation, form and assembly rights are never granted on this path.
        return buildPermissionFlags( isPrint, copy, isPrint, copy, modify, modifyAnnos, fillInForm, assembly );
    }

    private int defaultPermissions() {
        // bit 3, low level output; bit 5 set copy; bit 9 set fillInForm; bit 10 access for disabilities; bit 12 of high
        // level output)
        return buildPermissionFlags( true, true, true, true, false, false, true, false );
    }

    private int buildPermissionFlags( boolean canPrint, boolean canCopy, boolean highQualityPrint, boolean accessibility, boolean canModify, boolean canChangeAnnotations, boolean canFillForms, boolean canAssemble ) {
        // Example for defaultPermissions: 0xfffff0c0 | 0x4 | 0x10 | 0x800 | 0x200 | 0x100 =
        // 0xfffffbd4, which is -1068 as an int.
        int permissions = 0xfffff0c0; // bits 6, 7 and 12 - 31 are always set
        // The shifts count from 0, while the bit list in computePermissions counts from 1, so 1 <<
        // 2 is bit 3 (print).
        if( canPrint ) {
            permissions |= 1 << 2; // print
        }
        if( canCopy ) {
            permissions |= 1 << 4; // copy
        }
        if( highQualityPrint ) {
            permissions |= 1 << 11; // print good
        }
        if( accessibility ) {
            permissions |= 1 << 9; // disability support
        }
        if( canModify ) {
            permissions |= 1 << 3; // modify content
        }
        if( canChangeAnnotations ) {
            permissions |= 1 << 5; // modify annotations
        }
        if( canFillForms ) {
            permissions |= 1 << 8; // fill in forms
        }
        if( canAssemble ) {
            permissions |= 1 << 10; // assembly
        }
        return permissions;
    }

    /**
     * Multiplies two transformation matrices.
     * @param a
     *            first matrix
     * @param b
     *            second matrix
     * @return a new array with the product
     */
    private double[] multiplyMatrix( double[] a, double[] b )
    {
        // Matrices are in the six-element affine form [a b c d e f], and the product applies a
        // first, then b. Example: translate [1 0 0 1 10 20] times scale [2 0 0 2 0 0] gives [2 0 0
        // 2 20 40].
        double[] matrix = new double[6];
        matrix[0] = a[0] * b[0] + a[1] * b[2];
        matrix[1] = a[0] * b[1] + a[1] * b[3];
        matrix[2] = a[2] * b[0] + a[3] * b[2];
        matrix[3] = a[2] * b[1] + a[3] * b[3];
        matrix[4] = a[4] * b[0] + a[5] * b[2] + b[4];
        matrix[5] = a[4] * b[1] + a[5] * b[3] + b[5];
        return matrix;
    }

    /**
     * Calls the <q> operator to save the current graphics state in the stream.
     *
     * @param pdfOut
     *            The stream where to write to
     */
    void pushGraphicsState( BinaryWriter pdfOut )
    {
            // Each push raises the group depth and captures the draw attributes. popGraphicsState
            // undoes both, so pushes and pops must stay paired.
            pdfOut.write( SAVE_GSTATE );
            incrementGroupDepth();

            ensureDrawState();
            drawState.captureState();
    }

    /**
     * Restores the previous graphics state in the stream.
     * In addition the drawing attributes are also restored.
     *
     * @param pdfOut
     *            The stream where to write to
     */
    void popGraphicsState( BinaryWriter pdfOut )
    {
        pdfOut.write( RESTORE_GSTATE );
        decrementGroupDepth();

        ensureDrawState();
        drawState.restoreState();

        // Pops are checked against the stack level, so a pop without a matching push shows up
        // here.
        checkStackLevel("after popState");
    }

}

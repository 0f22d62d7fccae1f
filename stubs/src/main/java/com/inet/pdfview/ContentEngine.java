/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview;

import com.inet.cache.PersistenceKey;
import com.inet.cache.image.SerializableImage;
import com.inet.pdfview.font.PDFFont;
import com.inet.pdfview.pattern.PatternType1;
import com.inet.pdfview.structure.StructureContext;
import com.inet.pdfview.structure.StructureType;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDIndexed;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDAbstractPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.PDTextState;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

/**
 * Runs the content of a page through PDFBox and reports text runs, paths and images in page
 * coordinates to a {@link ParserListener}.
 */
class ContentEngine extends PDFGraphicsStreamEngine {

    private final PDFPage page;

    private final ParserListener listener;

    private final PDFFile file;

    private final CacheAccess cache;

    private final AffineTransform toPage;

    private final boolean readText;

    private final boolean noCharMapping;

    private final boolean readShapes;

    private final boolean readImages;

    private final boolean readStructure;

    private final GeneralPath linePath = new GeneralPath();

    private int clipWindingRule = -1;

    private Area lastClip;

    private Shape lastPageClip;

    private final Deque<StructureContext> markedContent = new ArrayDeque<>();

    /** the glyphs of the current text showing operation */
    private final List<Glyph> run = new ArrayList<>();

    private static class Glyph {
        Matrix trm;
        Point2D origin;
        double advance;
        String text;
        boolean mapped;
    }

    /**
     * @param page the page the content belongs to
     * @param pdPage the PDFBox page with the content
     * @param listener the receiver
     * @param file the file, may be null
     * @param cache the cache of the caller, may be null
     */
    ContentEngine( PDFPage page, PDPage pdPage, ParserListener listener, PDFFile file, CacheAccess cache ) {
        super( pdPage );
        this.page = page;
        this.listener = listener;
        this.file = file;
        this.cache = cache;
        this.toPage = page.getInitialTransform();
        readText = listener.doRead( ParserListener.ELEMENT_TYPE.text );
        noCharMapping = listener.doRead( ParserListener.ELEMENT_TYPE.textNoCharMapping );
        readShapes = listener.doRead( ParserListener.ELEMENT_TYPE.shape );
        readImages = listener.doRead( ParserListener.ELEMENT_TYPE.image );
        readStructure = listener.doRead( ParserListener.ELEMENT_TYPE.structure );
    }

    /**
     * Parse the page content.
     *
     * @throws IOException if the content is broken
     */
    void run() throws IOException {
        processPage( getPage() );
        while( !markedContent.isEmpty() ) {
            endMarkedContentSequence();
        }
    }

    @Override
    protected void processOperator( Operator operator, List<COSBase> operands ) throws IOException {
        if( file != null && file.isCancelled() ) {
            throw new IOException( "Parsing cancelled" );
        }
        super.processOperator( operator, operands );
    }

    // ---- text

    @Override
    public void showTextString( byte[] string ) throws IOException {
        run.clear();
        super.showTextString( string );
        flushText();
    }

    @Override
    public void showTextStrings( COSArray array ) throws IOException {
        run.clear();
        super.showTextStrings( array );
        flushText();
    }

    @Override
    protected void showGlyph( Matrix textRenderingMatrix, PDFont font, int code, Vector displacement ) throws IOException {
        if( !readText ) {
            return;
        }
        PDTextState state = getGraphicsState().getTextState();
        Glyph glyph = new Glyph();
        glyph.trm = textRenderingMatrix.clone();
        glyph.origin = toPage.transform( new Point2D.Float( textRenderingMatrix.getTranslateX(), textRenderingMatrix.getTranslateY() ), null );
        // word spacing applies to the single byte code 32 only
        double wordSpacing = code == 32 && !( font instanceof org.apache.pdfbox.pdmodel.font.PDType0Font ) ? state.getWordSpacing() : 0;
        glyph.advance = displacement.getX() * state.getFontSize() + state.getCharacterSpacing() + wordSpacing;
        String unicode = noCharMapping ? null : font.toUnicode( code );
        glyph.mapped = unicode != null && !unicode.isEmpty();
        glyph.text = glyph.mapped ? unicode : String.valueOf( (char)code );
        run.add( glyph );
    }

    /**
     * Report the glyphs of one text showing operation as one text element.
     */
    private void flushText() throws IOException {
        if( run.isEmpty() ) {
            return;
        }
        PDGraphicsState gs = getGraphicsState();
        PDTextState state = gs.getTextState();
        float fontSize = state.getFontSize() == 0 ? 1 : state.getFontSize();
        AffineTransform bt = new AffineTransform( toPage );
        bt.concatenate( run.get( 0 ).trm.createAffineTransform() );
        bt.scale( 1 / fontSize, 1 / fontSize );
        bt = snap( bt );
        AffineTransform inverse;
        try {
            inverse = bt.createInverse();
        } catch( NoninvertibleTransformException e ) {
            run.clear();
            return;
        }
        StringBuilder text = new StringBuilder();
        List<double[]> chars = new ArrayList<>();
        boolean kerned = false;
        boolean allMapped = true;
        double end = 0;
        for( Glyph glyph : run ) {
            double x = inverse.transform( glyph.origin, null ).getX();
            double gap = chars.isEmpty() ? 0 : x - end;
            if( Math.abs( gap ) > 1e-4 ) {
                kerned = true;
            } else {
                gap = 0;
            }
            end = x + glyph.advance;
            allMapped &= glyph.mapped;
            int n = glyph.text.length();
            for( int i = 0; i < n; i++ ) {
                text.append( glyph.text.charAt( i ) );
                double width = glyph.advance / n;
                chars.add( i == 0 ? new double[] { gap + width, gap } : new double[] { width, 0 } );
            }
        }
        run.clear();
        double[] widths = new double[chars.size()];
        double[] deltaX = kerned ? new double[chars.size()] : null;
        for( int i = 0; i < widths.length; i++ ) {
            widths[i] = chars.get( i )[0];
            if( deltaX != null ) {
                deltaX[i] = chars.get( i )[1];
            }
        }
        RenderingMode mode = state.getRenderingMode();
        Paint fill = mode.isFill() || !mode.isStroke() ? toPaint( gs.getNonStrokingColor(), gs.getNonStrokeAlphaConstant() ) : null;
        Paint stroke = mode.isStroke() ? toPaint( gs.getStrokingColor(), gs.getAlphaConstant() ) : null;
        PDFFont font = file != null ? file.getFont( state.getFont() ) : PDFFont.create( state.getFont() );
        listener.addTextElement( font, state.getFontSize(), bt, text.toString(), fill, stroke, pageClip(), widths, deltaX, !allMapped, allMapped );
    }

    // ---- paths

    @Override
    public void appendRectangle( Point2D p0, Point2D p1, Point2D p2, Point2D p3 ) {
        linePath.moveTo( (float)p0.getX(), (float)p0.getY() );
        linePath.lineTo( (float)p1.getX(), (float)p1.getY() );
        linePath.lineTo( (float)p2.getX(), (float)p2.getY() );
        linePath.lineTo( (float)p3.getX(), (float)p3.getY() );
        linePath.closePath();
    }

    @Override
    public void moveTo( float x, float y ) {
        linePath.moveTo( x, y );
    }

    @Override
    public void lineTo( float x, float y ) {
        if( linePath.getCurrentPoint() == null ) {
            linePath.moveTo( x, y );
        } else {
            linePath.lineTo( x, y );
        }
    }

    @Override
    public void curveTo( float x1, float y1, float x2, float y2, float x3, float y3 ) {
        if( linePath.getCurrentPoint() == null ) {
            linePath.moveTo( x3, y3 );
        } else {
            linePath.curveTo( x1, y1, x2, y2, x3, y3 );
        }
    }

    @Override
    public Point2D getCurrentPoint() {
        return linePath.getCurrentPoint();
    }

    @Override
    public void closePath() {
        if( linePath.getCurrentPoint() != null ) {
            linePath.closePath();
        }
    }

    @Override
    public void clip( int windingRule ) {
        clipWindingRule = windingRule;
    }

    @Override
    public void endPath() {
        applyClip();
        linePath.reset();
    }

    private void applyClip() {
        if( clipWindingRule != -1 ) {
            linePath.setWindingRule( clipWindingRule );
            getGraphicsState().intersectClippingPath( linePath );
            clipWindingRule = -1;
        }
    }

    @Override
    public void strokePath() throws IOException {
        paintPath( true, false, linePath.getWindingRule() );
    }

    @Override
    public void fillPath( int windingRule ) throws IOException {
        paintPath( false, true, windingRule );
    }

    @Override
    public void fillAndStrokePath( int windingRule ) throws IOException {
        paintPath( true, true, windingRule );
    }

    private void paintPath( boolean stroke, boolean fill, int windingRule ) {
        if( readShapes && linePath.getCurrentPoint() != null ) {
            PDGraphicsState gs = getGraphicsState();
            GeneralPath path = new GeneralPath( linePath );
            path.setWindingRule( windingRule );
            Shape shape = toPage.createTransformedShape( path );
            Rectangle2D bounds = shape.getBounds2D();
            Paint strokePaint = stroke ? toPaint( gs.getStrokingColor(), gs.getAlphaConstant() ) : null;
            Paint fillPaint = fill ? toPaint( gs.getNonStrokingColor(), gs.getNonStrokeAlphaConstant() ) : null;
            listener.addShapeElement( false, page.getPageIndex(), new Point2D.Double( bounds.getX(), bounds.getY() ), shape, stroke ? createStroke( gs ) : null, strokePaint, fillPaint, pageClip() );
        }
        applyClip();
        linePath.reset();
    }

    private BasicStroke createStroke( PDGraphicsState gs ) {
        float scale = (float)Math.sqrt( Math.abs( toPage.getDeterminant() ) );
        float width = transformWidth( gs.getLineWidth() ) * scale;
        float[] dash = gs.getLineDashPattern().getDashArray();
        float phase = transformWidth( gs.getLineDashPattern().getPhase() ) * scale;
        boolean validDash = dash != null && dash.length > 0;
        if( validDash ) {
            float sum = 0;
            dash = dash.clone();
            for( int i = 0; i < dash.length; i++ ) {
                dash[i] = Math.max( 0, transformWidth( dash[i] ) * scale );
                sum += dash[i];
            }
            validDash = sum > 0;
        }
        int cap = Math.max( 0, Math.min( 2, gs.getLineCap() ) );
        int join = Math.max( 0, Math.min( 2, gs.getLineJoin() ) );
        float miter = Math.max( 1, gs.getMiterLimit() );
        return new BasicStroke( width, cap, join, miter, validDash ? dash : null, validDash ? Math.max( 0, phase ) : 0 );
    }

    @Override
    public void shadingFill( COSName shadingName ) {
        // smooth shadings are no elements of their own; they are painted by the page renderer
    }

    // ---- images

    @Override
    public void drawImage( PDImage pdImage ) throws IOException {
        if( !readImages ) {
            return;
        }
        AffineTransform bt = new AffineTransform( toPage );
        bt.concatenate( getGraphicsState().getCurrentTransformationMatrix().createAffineTransform() );
        BufferedImage image;
        if( pdImage.isStencil() ) {
            Paint paint = toPaint( getGraphicsState().getNonStrokingColor(), 1 );
            image = pdImage.getStencilImage( paint );
        } else {
            int subsampling = 1;
            if( file != null && file.isDownScaling() ) {
                // more than 300 dpi on the page is not needed for a comparison
                double shown = Math.max( Math.hypot( bt.getScaleX(), bt.getShearY() ), Math.hypot( bt.getShearX(), bt.getScaleY() ) ) * 300 / 72;
                subsampling = Math.max( 1, (int)Math.floor( Math.min( pdImage.getWidth(), pdImage.getHeight() ) / Math.max( 1, shown ) ) );
            }
            image = pdImage.getImage( null, subsampling );
        }
        if( image == null ) {
            return;
        }
        SerializableImage img = new SerializableImage( image, null );
        if( cache != null ) {
            PersistenceKey key = cache.putImage( img );
            if( key != null ) {
                img.setPersistenceKey( key );
            }
        }
        boolean alpha = pdImage.isStencil() || ( pdImage instanceof PDImageXObject && ( ( (PDImageXObject)pdImage ).getSoftMask() != null || ( (PDImageXObject)pdImage ).getMask() != null ) );
        ParserListener.PDFImageMeta.ColorType type = ParserListener.PDFImageMeta.ColorType.OTHER;
        try {
            Object cs = pdImage.getColorSpace();
            type = cs instanceof PDDeviceGray ? ParserListener.PDFImageMeta.ColorType.GRAY
                            : cs instanceof PDDeviceRGB ? ParserListener.PDFImageMeta.ColorType.RGB
                                            : cs instanceof PDDeviceCMYK ? ParserListener.PDFImageMeta.ColorType.CMYK
                                                            : cs instanceof PDIndexed ? ParserListener.PDFImageMeta.ColorType.INDEXED : type;
        } catch( IOException e ) {
            // the color space stays unknown
        }
        String suffix = pdImage.getSuffix();
        String format = suffix == null ? "RAW" : "jpg".equals( suffix ) ? "JPG" : "png".equals( suffix ) ? "RAW" : suffix.toUpperCase();
        listener.addImageElement( img, new ParserListener.PDFImageMeta( alpha, type, format ), bt, pageClip(), page.getPageIndex(), false );
    }

    // ---- structure

    @Override
    public void beginMarkedContentSequence( COSName tag, COSDictionary properties ) {
        super.beginMarkedContentSequence( tag, properties );
        StructureContext context = null;
        if( readStructure ) {
            if( COSName.ARTIFACT.equals( tag ) ) {
                context = new StructureContext( properties, StructureType.Artifact, null, Integer.MAX_VALUE, true );
            } else if( properties != null && file != null && properties.getDictionaryObject( COSName.MCID ) instanceof COSNumber ) {
                context = findStructure( ( (COSNumber)properties.getDictionaryObject( COSName.MCID ) ).intValue() );
            }
            if( context != null ) {
                listener.startStructureElement( context );
            }
        }
        markedContent.push( context == null ? NONE : context );
    }

    private static final StructureContext NONE = new StructureContext( null, StructureType.NonStruct, null, 0, true );

    @Override
    public void endMarkedContentSequence() {
        super.endMarkedContentSequence();
        if( !markedContent.isEmpty() ) {
            StructureContext context = markedContent.pop();
            if( context != NONE ) {
                listener.endStructureElement( context );
            }
        }
    }

    /**
     * Find the structure element of marked content of the page through the parent tree.
     */
    private StructureContext findStructure( int mcid ) {
        PDPage pdPage = page.getPDPage();
        if( pdPage == null ) {
            return null;
        }
        int structParents = pdPage.getCOSObject().getInt( COSName.STRUCT_PARENTS, -1 );
        COSDictionary root = file.getDocument().getDocumentCatalog().getCOSObject().getCOSDictionary( COSName.STRUCT_TREE_ROOT );
        if( structParents < 0 || root == null ) {
            return null;
        }
        COSBase parents = lookup( root.getCOSDictionary( COSName.PARENT_TREE ), structParents, 0 );
        if( parents instanceof COSArray && mcid < ( (COSArray)parents ).size() ) {
            COSBase elem = ( (COSArray)parents ).getObject( mcid );
            if( elem instanceof COSDictionary ) {
                return file.getStructureContext( (COSDictionary)elem );
            }
        }
        return null;
    }

    private static COSBase lookup( COSDictionary node, int key, int depth ) {
        if( node == null || depth > 32 ) {
            return null;
        }
        COSArray nums = node.getCOSArray( COSName.NUMS );
        if( nums != null ) {
            for( int i = 0; i + 1 < nums.size(); i += 2 ) {
                COSBase k = nums.getObject( i );
                if( k instanceof COSNumber && ( (COSNumber)k ).intValue() == key ) {
                    return nums.getObject( i + 1 );
                }
            }
        }
        COSArray kids = node.getCOSArray( COSName.KIDS );
        if( kids != null ) {
            for( int i = 0; i < kids.size(); i++ ) {
                COSBase kid = kids.getObject( i );
                if( kid instanceof COSDictionary ) {
                    COSDictionary kidDict = (COSDictionary)kid;
                    COSArray limits = kidDict.getCOSArray( COSName.LIMITS );
                    if( limits != null && limits.size() == 2 && ( key < limits.getInt( 0 ) || key > limits.getInt( 1 ) ) ) {
                        continue;
                    }
                    COSBase found = lookup( kidDict, key, depth + 1 );
                    if( found != null ) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    // ---- helpers

    /**
     * Remove float noise from the linear part, so upright text has exactly 1, 0, 0, -1.
     */
    private static AffineTransform snap( AffineTransform t ) {
        double[] m = new double[6];
        t.getMatrix( m );
        for( int i = 0; i < 4; i++ ) {
            double r = Math.rint( m[i] );
            if( Math.abs( m[i] - r ) < 1e-5 ) {
                m[i] = r == 0 ? 0 : r;
            }
        }
        return new AffineTransform( m );
    }

    /**
     * @return the current clip in page coordinates
     */
    private Shape pageClip() {
        Area clip = getGraphicsState().getCurrentClippingPath();
        if( clip != lastClip ) {
            lastClip = clip;
            lastPageClip = clip == null ? null : toPage.createTransformedShape( clip );
        }
        return lastPageClip;
    }

    /**
     * Convert a PDF color to a paint; tiling patterns become a {@link PatternType1.AWTPaint}.
     */
    private Paint toPaint( PDColor color, double alpha ) {
        try {
            if( color.getColorSpace() instanceof PDPattern ) {
                PDAbstractPattern pattern = getResources().getPattern( color.getPatternName() );
                if( pattern instanceof PDTilingPattern ) {
                    AffineTransform patternToPage = new AffineTransform( toPage );
                    patternToPage.concatenate( getInitialMatrix().createAffineTransform() );
                    patternToPage.concatenate( pattern.getMatrix().createAffineTransform() );
                    Paint paint = PatternType1.createPaint( (PDTilingPattern)pattern, patternToPage );
                    if( paint != null ) {
                        return paint;
                    }
                }
                return Color.GRAY;
            }
            int rgb = color.toRGB();
            int a = (int)Math.round( Math.max( 0, Math.min( 1, alpha ) ) * 255 );
            return new Color( ( rgb >> 16 ) & 0xFF, ( rgb >> 8 ) & 0xFF, rgb & 0xFF, a );
        } catch( IOException | RuntimeException e ) {
            return Color.BLACK;
        }
    }
}

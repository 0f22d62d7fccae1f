package com.inet.report;

import com.inet.report.list.ObjectList;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;

/**
 * PDF renderer built on the shared document renderer. Subreport instances (documentId != 0) hand
 * pattern, transparency-group and body-flag handling to the root document, so that state exists
 * once per output file.
 */
public final class PdfDocument extends BaseDocumentRenderer {

    transient PdfObject objAnnot;

    private int lastObjectNumber = -1;

    private String currentPageName;

    static final byte[] endObjectBytes = ReportLogger.stringToBytes( ">>\nendobj\n" );

    private static final byte[] indexedPaletteSuffix;
    private static final byte[] arrayEndObj;
    private static final byte[] endStreamBytes;
    private static final byte[] procSetKey;
    static final byte[] streamBeginBytes;
    private static final byte[] dictOpenSpaced;
    private static final byte[] fontKey;
    private static final byte[] colorSpaceBytes;
    private static final byte[] patternResourceBytes;
    private static final byte[] streamTrailerBytes;
    private static final byte[] extGStateKey;
    static final byte[] lineWidthOp;
    private static final byte[] clipOperatorBytes;
    private static final byte[] bitsAndColorSpaceKey;
    private static final byte[] borderAnnotText;
    static final byte[] emptyResourceBytes;

    private transient PdfObject currentObj;
    private transient PdfObject savedCurrentObj;
    private transient PdfObject savedBorderStateTop;
    private transient PdfObject borderStateTop;
    private transient PdfObject actionObj;
    private transient PdfObject destObj;

    transient PDFElement currentElement2;

    transient PdfFont currentFont;

    transient PdfFont savedFont;

    int colorIndex = 0;

    private ObjectList annotList;

    private int clipDepth2 = -1;

    private int lastColorId = -1;

    private RendererPDFSavePoint savePoint;

    private int offsetX;
    private int offsetY;

    private transient CancelException currentPageData = null;

    private com.inet.report.util.ByteWriter cellBuffer = new com.inet.report.util.ByteWriter();

    String currentText = "";
    String lastText = "";
    com.inet.report.util.ByteWriter textBuffer = null;

    GraphicsState graphicsState;

    private boolean renderBodyEnabled = true;

    private PdfGraphics2D fontSource;

    private int elementCount;

    private com.inet.report.util.ByteWriter overflowBuffer = new com.inet.report.util.ByteWriter();

    static final class RendererPDFSavePoint extends ReportContext.RendererSavePoint {
        CancelException pageData;
        PdfFont font;
        int fontSize;
        FontMetrics fontMetrics;
        int lineStyle;
        int lineWidth;
        int fontSizeMark;
        int contentOffset;
        int contentCount;
        int actionCount;
        int annotationCount;
        int actionIndex;
        int flags;
        int borderRightMark;
        GraphicsState graphicsState;
        int destCount;
        int colorIndex;
        int borderTopMark;
        GraphicsState savedGraphicsState;
    }

    /**
     * Registers the fonts of a font element (type 36) or of every paragraph element of a text
     * (type 35). The locale's formatted zero is used as a suffix. Only the first resObj is kept
     * for the page, the flags are cleared, and the result is always null.
     */
    final Object resolveElement( Element element, CancelException resObj ) {
        NumberFormat format = NumberFormat.getNumberInstance( locale );
        ReportLogger.configureNumberFormat(format, locale, numberFormatSettings);
        String pos = format.format(0);
        if (element.type == 36) {
            AbstractFontElement ame=(AbstractFontElement)element;
            writeFontEntry( ame.getFontName(), ame.resolveFont( this ), ame.getFontSizeTwips(), pos );
        } else if(element.type==35){
            Text text=(Text)element;
            Paragraph para;
            AbstractFontElement ame;
            for(int i=0;i<text.paragraphs.length;i++) {
                para=text.paragraphs[i];
                for(int j=0;j<para.elements.length;j++) {
                    ame=para.elements[j];
                    writeFontEntry( ame.getFontName(), ame.resolveFont( this ), ame.getFontSizeTwips(), ame.label+pos );
                }
            }
        }
        if (currentPageData == null) {
            currentPageData = resObj;
        }
        clearAllFlags();
        return null;
    }

    final void onSubreportFailed( ReportContext callingDocument, Subreport element ) {
        restoreState();
    }

    /**
     * One save point is created on first use and reused for every later save.
     */
    private void saveState() {
        if (savePoint == null) {
            savePoint = (RendererPDFSavePoint)createSavePoint();
        }
        saveEngineState( (ReportContext.RendererSavePoint) savePoint );
    }

    private void restoreState() {
        if (savePoint != null) {
            restoreEngineState( savePoint );
        } else {
            // Restoring without any earlier save only logs. The engine state is left as it is.
            ReportLogger.logError("pdf export: save point not found");
        }
    }

    /**
     * The cell content replaces the overflow content, and the cell buffer is left empty.
     */
    private void resetContentBuffers() {
        overflowBuffer.setLength(0);
        cellBuffer.appendTo(overflowBuffer);
        cellBuffer.setLength(0);
    }

    /**
     * The overflow content is copied back into the cell buffer. The returned overflow buffer still
     * holds the same bytes.
     */
    private com.inet.report.util.ByteWriter takeContentBuffer() {
        cellBuffer.setLength(0);
        overflowBuffer.appendTo(cellBuffer);
        return overflowBuffer;
    }

    private void clearTextBuffer() {
        overflowBuffer.setLength(0);
    }

    /**
     * The graphics state is saved before the clip rectangle (re W n), so the restore in
     * writeEndOfLine removes the clip again. The return value is always true.
     */
    private boolean writeClipRect(int x, int y, int w, int h) {
        boolean clip = true;
        // A clip needs a plain content element, so a missing or stream-type element is first
        // flushed and replaced.
        if (currentElement2 == null || currentElement2.isStreamType()) {
            hasNoRows(); // write previous current2 into main buffer if needed
            currentElement2 = new PDFElement(3, null);
        }
        com.inet.report.util.ByteWriter buffer = currentElement2.buffer;
        buffer.write(' ');
        writeSaveState( buffer );
        buffer.writeInt(x);
        buffer.write(' ');
        buffer.writeInt(toPdfX(y));
        buffer.write(' ');
        buffer.writeInt(w);
        buffer.write(' ');
        buffer.writeInt(h);
        buffer.write(ReportLogger.stringToBytes(" re W n "));
        return clip;
    }

    private void writeEndOfLine() {
        if (currentElement2 == null || currentElement2.isStreamType()) {
            hasNoRows(); // write previous current2 into main buffer if needed
            currentElement2 = new PDFElement(3, null);
        }
        currentElement2.buffer.write('\n');
        writeRestoreState( currentElement2.buffer );
    }

    final com.inet.report.util.ByteWriter clearGroupElements( int size ) {
        return beginContentInto(size, null);
    }

    final com.inet.report.util.ByteWriter beginContentInto( int size,com.inet.report.util.ByteWriter currentText ) {
        return beginStream(size, currentText, false);
    }

    /**
     * Pending bytes in currentText move into cellBuffer, and the source is reset so they are not
     * written twice. The previous element is finished before the new one is created.
     */
    final com.inet.report.util.ByteWriter beginStream( int size, com.inet.report.util.ByteWriter currentText, boolean ignorePermanent ) {
        if (currentText != null && currentText.size()>0) {
            cellBuffer.reset();
            currentText.appendTo(cellBuffer);
            currentText.reset();
        }
        if (currentElement2 != null) {
            currentElement2.finish();
        }
        // Sizes below 3 get element type 1, all others type 3.
        if (size<3) {
            currentElement2 = new PDFElement(1, false, cellBuffer, ignorePermanent );
        } else {
            currentElement2 = new PDFElement(3, false, cellBuffer, ignorePermanent );
        }
        return currentElement2.buffer;
    }

    final PdfGraphics2D renderLoop() {
        return fontSource;
    }

    final void setPdfGraphics( PdfGraphics2D loop ) {
        fontSource = loop;
    }

    /**
     * The flag lives on the root document, so subreports always follow the main document's
     * setting.
     */
    final boolean renderBody() {
        if( documentId != 0 )
            return ((PdfDocument)getRootDocument()).renderBody();
        return renderBodyEnabled;
    }

    /**
     * Turns off body rendering for the whole output. Nothing shown here turns it on again.
     */
    final void translateTexts() {
        if( documentId != 0 )
            ((PdfDocument)getRootDocument()).translateTexts();
        else
            renderBodyEnabled = false;
    }

    /**
     * Only Color produces PDF operators. Other paints are only cached. Color alpha is scaled by an
     * AlphaComposite's alpha: alpha 200 with composite 0.5 gives 100.
     */
    final void setPaint( Paint p_2, boolean setFillColor, com.inet.report.util.ByteWriter out, Composite comp ) {
        if( p_2 instanceof Color ){
            int r=PdfGraphics2D.toRgb( (Color)p_2 );
            int alpha =((Color)p_2).getAlpha();
            if (comp instanceof AlphaComposite) {
                AlphaComposite composite = (AlphaComposite)comp;
                float compositeAlpha = composite.getAlpha();
                alpha = Math.round(compositeAlpha*alpha);
            }
            int gStateIndex = 0;
            setColorOperator(alpha, r, setFillColor, out, false);
        }

        // With setFillColor true the paint is cached as strokePaint, matching the branch chosen in
        // setColorOperator and the isPaint flag in isSamePaint.
        if( setFillColor )
            graphicsState.strokePaint =p_2;
        else
            graphicsState.fillPaint =p_2;
    }

    /**
     * The alpha state is written only when it differs from the cached value. With forceSet it is
     * always written, but the cache is left unchanged.
     */
    private void setColorOperator( int alpha, int colorId, boolean setFillColor, com.inet.report.util.ByteWriter out, boolean forceSet ) {
        if( setFillColor ){
            if( forceSet || alpha!=graphicsState.strokeAlpha ){
                writeAlphaState( alpha, out, true);
                if( !forceSet )
                    graphicsState.strokeAlpha=alpha;
            }
            writeStrokeColorIndexed( colorId, out);
        } else {
            if( forceSet || alpha!=graphicsState.fillAlpha ){
                writeAlphaState( alpha, out, false);
                if( !forceSet )
                    graphicsState.fillAlpha=alpha;
            }
            // The fill colour id is remembered here. needsPatternUpdate compares against it.
            clipDepth2=colorId;
            writeFillColor( out);
        }
    }

    /**
     * @return true if paint and composite are equal to the current graphics state.
     */
    final boolean isSamePaint( Paint paint, boolean isPaint, Composite composite ) {
        // The composite must match first, including the null case, before the paint is compared.
        if (graphicsState.composite == null) {
            if (composite != null) {
                return false;
            }
        } else if (!graphicsState.composite.equals(composite)) {
            return false;
        }
        Paint current = isPaint ? graphicsState.strokePaint: graphicsState.fillPaint;
        if (paint == current) {
            return true;
        }
        if (paint instanceof Color) {
            if (paint.equals(current)) {
                return true;
            }
        } else if (paint instanceof GradientPaint) {
            if ( current instanceof GradientPaint ) {
                GradientPaint pattern2 = (GradientPaint)paint;
                GradientPaint pattern = (GradientPaint)current;
                // Gradients count as equal by their two colours and two points alone.
                if ( pattern2.getColor1().equals(pattern.getColor1())
                    && pattern2.getColor2().equals(pattern.getColor2())
                    && pattern2.getPoint1().equals(pattern.getPoint1())
                    && pattern2.getPoint2().equals(pattern.getPoint2())) {
                    return true;
                }
            }
        } else if (paint instanceof TexturePaint) {
            return current instanceof TexturePaint && ((TexturePaint)paint).equals((TexturePaint)current);
        }
        return false;
    }

    /**
     * Any alpha other than 255 always needs an update. Opaque colours need one only when the id
     * differs from the remembered one.
     */
    private boolean needsPatternUpdate(int alpha, int colorId, boolean setFillColor) {
        if (alpha != 255)
            return true;
        else if (setFillColor) {
            if (lastColorId != colorId) {
                return true;
            }
        } else if (clipDepth2 != colorId)
            return true;
        return false;
    }

    /**
     * Writes only the stroke attributes that differ from the cached stroke. A null stroke falls
     * back to width 1, no dash, round cap and join, and miter 1.
     */
    final void setStroke( BasicStroke stroke, com.inet.report.util.ByteWriter out ) {
        boolean force = false;
        float width = 1, dashPhase = 0;
        float[] dashArray = null;
        int capStyle = BasicStroke.CAP_ROUND;
        int joinStyle = BasicStroke.JOIN_ROUND;
        float miterLength = 1;
        if( stroke==null && graphicsState.stroke ==null )
            return;
        if( stroke!=null ){
            // Java2D units at 96 per inch become PDF points at 72 per inch. A 4-unit line becomes
            // 3 pt.
            width=stroke.getLineWidth()*0.75f;
            dashArray=stroke.getDashArray();
            dashPhase=stroke.getDashPhase()*0.75f;
            capStyle=stroke.getEndCap();
            joinStyle=stroke.getLineJoin();
            miterLength=stroke.getMiterLimit()*0.75f;
            // PDF requires a miter limit of at least 1, so smaller scaled values are raised to 1.
            if (miterLength < 1f) {
                miterLength = 1f;
            }
        }
        if( graphicsState.stroke ==null ){
            // no previous stroke: write the complete stroke information
            force=true;
        }
        if( force || graphicsState.stroke .getLineWidth()!=width ){
            writeLineWidth(width, out);
        }
        if( force || graphicsState.stroke .getDashPhase()!=dashPhase
            || !isEqualValue( graphicsState.stroke .getDashArray(),dashArray ) ){
            writeDashPattern( dashArray, dashPhase, out );
        }
        if( force || graphicsState.stroke .getEndCap()!=capStyle ){
            writeLineCap( capStyle, out );
        }
        if( force || graphicsState.stroke .getLineJoin()!=joinStyle ){
            writeLineJoin( joinStyle, out );
        }
        if( force || graphicsState.stroke .getMiterLimit()!=miterLength ){
            writeMiterLimit( miterLength, out );
        }
        // Caching null here means a later null stroke returns early. A later non-null stroke then
        // rewrites every attribute.
        graphicsState.stroke =stroke;
    }

    private static void writeLineWidth( float width, com.inet.report.util.ByteWriter out) {
        out.writeFloat(width);
        out.write(lineWidthOp);
    }

    /**
     * A null array writes "[] 0 d", a solid line, and the phase is dropped. Dash lengths are
     * scaled here, while the phase arrives already scaled by setStroke.
     */
    private static void writeDashPattern( float[] dashArray, float dashPhase, com.inet.report.util.ByteWriter out ) {
        out.write('[');
        if(dashArray!=null) {
            for(int i=0;i<dashArray.length;i++) {
                out.writeFloat(dashArray[i]*0.75f);
                out.write(' ');
            }
        } else {
            dashPhase=0f;
        }
        out.write(']');
        out.write(' ');
        out.writeFloat(dashPhase);
        out.write(ReportLogger.stringToBytes(" d\n"));
    }

    private static void writeLineCap( int cap, com.inet.report.util.ByteWriter out ) {
        // Any unknown cap value falls through to round (1).
        switch( cap ){
            default:
            case BasicStroke.CAP_ROUND: out.writeNumber(1); break;
            case BasicStroke.CAP_BUTT: out.writeNumber(0); break;
            case BasicStroke.CAP_SQUARE: out.writeNumber(2); break;
        }
        out.write(ReportLogger.stringToBytes(" J\n"));
    }

    private static void writeLineJoin( int join, com.inet.report.util.ByteWriter out ) {
        // Any unknown join value falls through to round (1).
        switch( join ){
            default:
            case BasicStroke.JOIN_ROUND: out.writeNumber(1); break;
            case BasicStroke.JOIN_MITER: out.writeNumber(0); break;
            case BasicStroke.JOIN_BEVEL: out.writeNumber(2); break;
        }
        out.write(ReportLogger.stringToBytes(" j\n"));
    }

    private static void writeMiterLimit( float miterLength , com.inet.report.util.ByteWriter out ) {
        out.writeFloat(miterLength);
        out.write(ReportLogger.stringToBytes(" M\n"));
    }

    /**
     * Float arrays are compared element by element. A float array against any other type throws
     * instead of returning false.
     */
    private static boolean isEqualValue( Object obj1, Object obj2 ) {
        if( obj1==null ){
            return obj2==null;
        }
        if( obj2==null )
            return false;
        if( obj1 instanceof float[] ){
            if( obj2 instanceof float[] == false )
                throw new RuntimeException( "invalid type" );
            float[] vals1=(float[])obj1;
            float[] vals2=(float[])obj2;
            if( vals1.length!=vals2.length )
                return false;
            for( int i=0;i<vals1.length;i++ ){
                if( vals1[i]!=vals2[i] )
                    return false;
            }
            return true;
        }
        return obj1.equals( obj2 );
    }

    final int calculateFooterHeight() {
        return offsetX;
    }

    final int calculateAvailableHeight() {
        return offsetY;
    }

    /**
     * @return the value of calculateFooterHeight converted from twips to points
     */
    final float findRestorePoint() {
        // Twips to points: 1440 twips gives 72 pt.
        return (calculateFooterHeight() / 20.0F);
    }

    /**
     * @return the page height of the main document minus calculateAvailableHeight, in points
     */
    final float restoreMarker() {
        // Subreports measure from the root page height. With 15840 twips and an offset of 1440 the
        // result is (15840-1440)/20 = 720 pt.
        int height = documentId==0 ? pageHeight : ((PdfDocument)getRootDocument()).pageHeight;
        return (height - calculateAvailableHeight()) / 20.0F;
    }

    /**
     * Mirrors the transformation matrix vertically and adjusts its translation part.
     *
     * @param matrix the six matrix values
     * @param pageWidth first translation factor
     * @param pageHeight second translation factor
     * @param yfactor factor for the translation values of the matrix
     * @return the new matrix values
     */
    static double[] translateMatrix( double[] matrix, double pageWidth, double pageHeight, double yfactor ) {
        // Mirrors the matrix vertically. The identity matrix maps to itself. [1,0,0,1,10,20] with
        // yfactor 1 gives [1,0,0,1,10,-20]. [2,0,0,2,0,0] with pageWidth 100 and pageHeight 200
        // gives translations (1-2)*100 = -100 and (1-2)*200 = -200.
        double[] ret = new double[6];
        ret[0] = matrix[0];
        ret[1] = -matrix[1];
        ret[2] = -matrix[2];
        ret[3] = matrix[3];
        // The (1-m) terms keep the page origin fixed under scaling. The m[2] and m[1] terms do the
        // same under shear.
        ret[4] = (1-matrix[0])*pageWidth + matrix[4]*yfactor + matrix[2]*pageHeight;
        ret[5] = matrix[1]*pageWidth - matrix[5]*yfactor + (1-matrix[3])*pageHeight;
        return ret;
    }

    /**
     * Returns an already registered pattern equal to the given paint, registered again for the
     * current resources. Returns null when none matches, and the caller is then expected to create
     * one and call addPattern. Only GradientPaint (object type 27) and TexturePaint (type 28) are
     * looked up. Any other paint is logged and yields null.
     */
    final PdfObject getPatternObject( Paint pattern, Point2D p1, Point2D p2 ) {
        if( documentId!=0 )
            return ((PdfDocument)getRootDocument()).getPatternObject( pattern,p1,p2 );
        PdfObject pat=null;
        if( annotList!=null ){
            int type;
            if( pattern instanceof GradientPaint )
                type =1;
            else if( pattern instanceof TexturePaint )
                type =0;
            else {
                ReportLogger.logDetail( "Unknown tape of paint "+pattern.getClass() );
                return null;
            }
            if( type==1 ){
                GradientPaint gpaint =(GradientPaint)pattern;
                for( int i=0;i<annotList.size();i++ ){
                    pat =(PdfObject)annotList.get(i);
                    if( pat.objType ==27 ){
                        Color c0=gpaint.getColor1(),c1=gpaint.getColor2();
                        if( c0.equals( pat.getValue( 0 ) ) && c1.equals( pat.getValue( 1 ) )
                            && p1.equals( pat.getValue( 2 ) ) && p2.equals( pat.getValue( 3 ) ) ){
                            registerPattern( pat );
                            return pat;
                        }
                    }
                }
                return null;
            }
            TexturePaint texu=(TexturePaint)pattern;
            BufferedImage bi=texu.getImage();
            Rectangle2D rect=texu.getAnchorRect();
            int transp=texu.getTransparency();
            for( int i=0;i<annotList.size();i++ ){
                pat=(PdfObject)annotList.get(i);
                if( pat.objType ==28 && rect.equals( pat.getValue( 2 ) ) && bi.equals( pat.getValue( 1 ) )
                    && transp==((Integer)pat.getValue( 2 )).intValue() ){
                    registerPattern( pat );
                    return pat;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Names come from the list size before adding, so they never repeat within one document.
     * Adding a pattern, then a shading, then a pattern yields /P0, /Sh1 and /P2.
     */
    final void addPattern( PdfObject obj ) {
        if( documentId!=0 ){
            ((PdfDocument)getRootDocument()).addPattern( obj );
            return;
        }
        if( annotList==null ){
            annotList=new ObjectList();
        }
        byte[] name=null;
        if( obj.objType ==28 ){
            name=ReportLogger.stringToBytes( "/P"+annotList.size() );
        } else if( obj.objType ==27 ){
            name=ReportLogger.stringToBytes( "/P"+annotList.size() );
        } else if( obj.objType ==29 ){
            name=ReportLogger.stringToBytes( "/Sh"+annotList.size() );
        } else
            throw new RuntimeException( "Unknown pattern type" );
        obj.setValue( 0, name);
        annotList.add(obj);
        registerPattern( obj );
    }

    /**
     * Only valid on the root document. Patterns go into actionObj and shadings into destObj, each
     * created under currentObj on first use.
     */
    private void registerPattern( PdfObject obj ) {
        if( documentId!=0 )
            throw new RuntimeException( "invalid id "+documentId );
        if( obj.objType ==28 || obj.objType == 27){
            if (actionObj==null)
                actionObj=createObject( 28, currentObj, true, 0);
            actionObj.addUniqueElement( (Object) obj );
        } else if( obj.objType ==29 ){
            if (destObj==null)
                destObj=createObject( 27, currentObj, true, 0);
            destObj.addUniqueElement( (Object) obj );
        } else {
            throw new RuntimeException( "Unknown pattern type" );
        }
    }

    /**
     * Redirects output into a new transparency group object until restoreSavedState is called.
     * There is only one level of saved objects, so calls must be paired and not nested. A nested
     * call would overwrite savedCurrentObj and savedBorderStateTop.
     */
    final byte[] beginTransparencyGroup( PdfObject dest ) {
        if( documentId!=0 )
            return ((PdfDocument)getRootDocument()).beginTransparencyGroup( dest );
        PdfObject tansparencyGroup = createObject(6, dest, false, 0);//int type, PdfObject p_key, boolean persistent, int offset
        tansparencyGroup.buffer.write(streamBeginBytes);

        PdfObject objExtent=createObject( 9, currentObj, true, 0);
        savedCurrentObj =currentObj;
        currentObj=tansparencyGroup;
        savedBorderStateTop=borderStateTop;
        borderStateTop=objExtent;
        // The caller uses these reference bytes to point at the group from the enclosing content.
        return tansparencyGroup.refBytes;
    }

    final void restoreSavedState() {
        if( documentId!=0 ){
            ((PdfDocument)getRootDocument()).restoreSavedState();
            return;
        }
        // The group's resources must be written while currentObj still points at the group, before
        // switching back.
        writeResources(currentObj,null,null,borderStateTop, null, null, null);
        currentObj= savedCurrentObj;
        savedCurrentObj =null;
        borderStateTop=savedBorderStateTop;
        savedBorderStateTop=null;
    }

    /**
     * Completes each given resource object at most once, guarded by its written flag. Each entry
     * is written as its name (value 0), its object number and the reference suffix. A null
     * targetObj writes nothing at all.
     */
    private static void writeResources(PdfObject targetObj, PdfObject procSetObj, PdfObject fontObj, PdfObject resourceListObj, PdfObject patternObj, PdfObject shadingObj, PdfObject extGStateObj) {
        if (targetObj == null) {
            return;
        }
        com.inet.report.util.ByteWriter buffer = targetObj.buffer;
        if (procSetObj != null) {
            buffer.write(procSetKey);
            buffer.writeNumber(procSetObj.objNum);
            buffer.write(indexedPaletteSuffix);
            if (!procSetObj.written) {
                procSetObj.buffer.write(endStreamBytes);
                procSetObj.buffer.write(streamTrailerBytes);
            }
        }
        if (fontObj != null) {
            com.inet.report.util.ByteWriter buffer3;
            ObjectList list=fontObj.children;
            if( fontObj.written == false) {
                buffer3 = fontObj.buffer;
                if (list!=null && list.size() > 0 ){
                    buffer.write(fontKey);
                    buffer.writeNumber(fontObj.objNum);
                    buffer.write(indexedPaletteSuffix);
                    buffer3.write(streamBeginBytes);
                    for (int i=0;i<list.size();i++) {
                        PdfFont buf=(PdfFont)list.get( i );
                        byte[] id=(byte[])buf.getValue( 0 );
                        buffer3.write(' ');
                        buffer3.write(id);
                        buffer3.write(' ');
                        buffer3.writeNumber(buf.objNum);
                        buffer3.write(indexedPaletteSuffix);
                    }
                    buffer3.write(endObjectBytes);
                } else {
                    writeEmptyArray( buffer3 );
                    buffer3.write(emptyResourceBytes);
                }
                fontObj.written =true;
            }
        }
        if (resourceListObj != null && !resourceListObj.written) {
            if(resourceListObj.children!=null && resourceListObj.children.size()>0) {
                buffer.write(patternResourceBytes);
                buffer.writeNumber(resourceListObj.objNum);
                buffer.write(indexedPaletteSuffix);
                boolean separate=false;
                com.inet.report.util.ByteWriter buffer3 = resourceListObj.buffer;
                buffer3.write(streamBeginBytes);
                ObjectList list=resourceListObj.children;
                for (int i=0;i<list.size();i++) {
                    PdfObject buf=(PdfObject)list.get( i );
                    if( buf.objType ==12 )
                        separate =true;
                    buffer3.write(' ');
                    buffer3.write((byte[])buf.getValue( 0 ));
                    buffer3.write(' ');
                    buffer3.writeNumber(buf.objNum);
                    buffer3.write(indexedPaletteSuffix);
                }
                buffer3.write(endObjectBytes);
                // This appends to procSetObj before its closing bytes are written further down.
                // The procSet close must stay after this scan.
                if( separate && procSetObj!=null && procSetObj.written==false )
                    procSetObj.buffer.write(colorSpaceBytes);
            } else {
                // An empty font, resource-list or ExtGState object still gets a complete empty
                // body. An empty pattern or shading object writes nothing but is still marked
                // written.
                writeEmptyArray( resourceListObj.buffer );
                resourceListObj.writeBytes( emptyResourceBytes );
            }
            resourceListObj.written =true;
        }
        if( patternObj!=null && patternObj.written ==false ){
            if(patternObj.children!=null && patternObj.children.size()>0) {
                buffer.write( ReportLogger.stringToBytes(" /Pattern ") );
                buffer.writeNumber(patternObj.objNum);
                buffer.write(indexedPaletteSuffix);

                com.inet.report.util.ByteWriter buffer3 = patternObj.buffer;
                buffer3.write(streamBeginBytes);
                ObjectList list=patternObj.children;
                for (int i=0;i<list.size();i++) {
                    PdfObject buf=(PdfObject)list.get( i );
                    buffer3.write(' ');
                    buffer3.write((byte[])buf.getValue( 0 ));
                    buffer3.write(' ');
                    buffer3.writeNumber(buf.objNum);
                    buffer3.write(indexedPaletteSuffix);
                }
                buffer3.write(endObjectBytes);
            }
            patternObj.written =true;
        }
        if( shadingObj!=null && shadingObj.written ==false ){
            if(shadingObj.children!=null && shadingObj.children.size()>0) {
                buffer.write( ReportLogger.stringToBytes(" /Shading ") );
                buffer.writeNumber(shadingObj.objNum);
                buffer.write(indexedPaletteSuffix);

                com.inet.report.util.ByteWriter buffer3 = shadingObj.buffer;
                buffer3.write(streamBeginBytes);
                ObjectList list=shadingObj.children;
                for (int i=0;i<list.size();i++) {
                    PdfObject buf=(PdfObject)list.get( i );
                    buffer3.write(' ');
                    buffer3.write((byte[])buf.getValue( 0 ));
                    buffer3.write(' ');
                    buffer3.writeNumber(buf.objNum);
                    buffer3.write(indexedPaletteSuffix);
                }
                buffer3.write(endObjectBytes);
            }
            shadingObj.written =true;
        }
        if (extGStateObj != null && !extGStateObj.written) {
            ObjectList list=extGStateObj.children;
            if( list!=null && list.size()>0 ){
                buffer.write(extGStateKey);
                buffer.writeNumber(extGStateObj.objNum);
                buffer.write(indexedPaletteSuffix);
                com.inet.report.util.ByteWriter poolbuffer= extGStateObj.buffer;
                poolbuffer.write(dictOpenSpaced);
                for( int i=0;i<list.size();i++ ){
                    PdfObject extGS=(PdfObject)list.get( i );
                    byte[] bts=(byte[])extGS.getValue( 0 );
                    poolbuffer.write(bts);
                    poolbuffer.write(' ');
                    poolbuffer.writeNumber(extGS.objNum);
                    poolbuffer.write(indexedPaletteSuffix);
                }
                poolbuffer.write(endObjectBytes);
            } else {
                writeEmptyArray( extGStateObj.buffer );
                extGStateObj.writeBytes( emptyResourceBytes );
            }
            extGStateObj.written =true;
        }
        // Closing procSetObj last lets the resource-list step above add its bytes first.
        if( procSetObj!=null && procSetObj.written==false ){
            procSetObj.buffer.write(arrayEndObj);
            procSetObj.written =true;
        }
        // The target's dictionary is closed only the first time, so a repeated call on it adds no
        // second end marker.
        if (!targetObj.written) {
            buffer.write(endObjectBytes);
        }
        targetObj.written =true;
    }

    final void renderBean(JavaBean jb) {
        // Pending graphics state is closed in a fresh element before the bean draws. It is reset
        // afterwards so later writes do not rely on cached values.
        closeGraphicsState(clearGroupElements(7));
        super.renderBean(jb);
        resetGraphicsStates();
    }

    final Object getTarget() {
        return new PdfGraphics2D( this );
    }

    public final Graphics2D createGraphics( Element element, int height ) {
        int width = element.getWidth();
        Object target;
        if( (target = getTarget()) == null )
            return null;
        if( !(target instanceof PdfGraphics2D) )
            return null;
        PdfGraphics2D graphics = (PdfGraphics2D)target;
        int rotation = 0;
        if( element instanceof TextProperties )
            rotation = ((TextProperties)element).getTextRotation();
        // Negative angles such as -90 also swap, because -90 % 180 is -90.
        if( rotation % 180 != 0 ){
            // rotated by 90 or 270 degrees: swap width and height
            int temp = width;
            width = height;
            height = temp;
        }
        // twips to pixels, with integer division
        AffineTransform translate = AffineTransform.getTranslateInstance( (element.x + sectionOffsetX + this.originX) / 15,
                (element.y + sectionOffsetY + originY) / 15 );
        // With integer division, 1000 twips becomes 66, not 66.67, so clip and position can lose
        // up to 14 twips.
        Shape shape = translate.createTransformedShape( new Rectangle( 0, 0, width / 15, height / 15 ) );
        graphics.transform( translate );
        graphics.setBaseClip( shape );
        return graphics;
    }
}

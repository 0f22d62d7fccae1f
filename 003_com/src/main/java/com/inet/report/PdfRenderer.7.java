package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.certificate.SignatureCertificate;
import com.inet.report.config.font.FontUtil;
import com.inet.report.config.font.UnicodeBlockSet;
import com.inet.report.layout.FontCache;
import com.inet.report.layout.FontStyleKey;
import com.inet.report.layout.LayoutFont;
import com.inet.report.layout.ScaledTrueTypeFont;
import com.inet.report.renderer.MissingFontTracker;
import com.inet.report.util.BinaryWriter;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Image;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Writes report pages as PDF objects. Signature field state, PDF/A mode, font subsetting, group
 * depth, content flag and image names are held only by the root renderer, and nested renderers
 * forward these calls to it.
 */
public class PdfRenderer extends ExportRenderer
{
  private PdfImageWriter bookmarkRoot = null;//Document info object

  /**
   * When true, TrueType fonts are subset.
   */
  private boolean subsetFonts;

  private static boolean legacyEnabled = true;

  // Settings
  private boolean saveStateEnabled = true;
  private boolean encrypted = false;
  private boolean pdfAMode = false;

  // Document identifier
  private byte[] documentId;

  // Document signature
  private String signatureSubfilter;
  private String signatureName;
  private CertificateInfo certificateInfo;
  private boolean signed;
  private boolean signatureProcessed;
  private PdfResettableObject   signField;
  private boolean inSignature;

  private int fillColor = -1;
  private int strokeColor = -1;
  private GraphicsState graphicsState;
  private int stackLevel;
  private PdfStream signatureRoot;
  private PdfStream groupRoot;
  private PdfStream currentGroupNode;
  private PdfStream signatureFields;
  private int pageHeight;
  private PdfStream annotsRef;
  private PdfStream contentStream;
  private PdfStream extGStateRef;
  private PdfStream contentObject;
  private PdfStream pageObject;
  private PdfStream annotationList;
  private PdfStream currentStream;
  private ContentBlock contentStream2;
  private ObjectList fontList;
  private transient FontCache layout;
  private transient Hashtable fontTable;
  private transient DrawState currentFont;
  private transient int currentFontSize = 0;
  private long fontId;//Used in findFont
  private HashMap<Image, PdfStream> imageCache;//image objects by image
  private int imageCount;
  private HashMap<String, Image> imageNames;
  private int fillCache = -1;
  private int fillAlpha = -1;
  private int offsetX;
  private int offsetY;
  private final BinaryWriter compressBuffer = new BinaryWriter();
  private PdfEncryption encryptor;
  private boolean contentFlag;
  private int groupDepth;
  private boolean layoutEnabled = true;
  private transient MissingFontTracker renderer;

  private class GraphicsState implements Serializable {
    static final long serialVersionUID = 8383876711183L;
    private BasicStroke stroke;
    private Paint fillPaint;
    private Paint strokePaint;
    private int fillAlpha = 255;
    private int strokeAlpha = 255;
    private Composite composite = AlphaComposite.SrcOver;
    private LineState state = new LineState();

    /**
     * Captures the current rendering state of the <code>PdfRenderer</code>.
     */
    private void captureState(){
      // Saves the renderer's cached color and alpha fields so that restoreState can write them
      // back after nested drawing.
      state.lineWidth = strokeColor;
      state.lineCap   = fillColor;
      state.lineJoin  = fillCache;
      state.miterLimit= PdfRenderer.this.fillAlpha;
    }

    /**
     * Sets up the captured rendering state on the <code>PdfRenderer</code>.
     */
    private void restoreState(){
      // applyState also clears the saved values to -1, so restoring twice without a new capture
      // sets all four renderer fields to -1.
      state.applyState();
    }

    /**
     * Returns paints, alphas and composite to their defaults: no paint, alpha 255 and SrcOver.
     */
    private void resetState(){
      setStroke(null);
      strokePaint = null;
      strokeAlpha = 255;
      fillPaint = null;
      fillAlpha = 255;
      composite = AlphaComposite.SrcOver;
    }

    private void setStroke(BasicStroke stroke){
      this.stroke = stroke;
    }

    private BasicStroke getStroke(){
      return stroke;
    }
  }

  /**
   * Saved color and alpha values of the renderer.
   */
  class LineState{
    private int lineWidth = -1;
    private int lineCap   = -1;
    private int lineJoin  =  0;
    private int miterLimit= 20;

    private void applyState(){

      strokeColor = lineWidth;
    	fillColor = lineCap;
    	fillCache = lineJoin;
      fillAlpha = miterLimit;

      // Cleared after applying so that stale values are not applied a second time.
      clear();
    }

    private void clear(){
      lineWidth = -1;
      lineCap   = -1;
      lineJoin  = -1;
      miterLimit= -1;
    }
  }

  /**
   * Decrements the group depth counter for transparent rendering operations.
   */
  private void decrementGroupDepth(){
    // Only the root renderer counts. The counter never drops below zero, so an extra decrement
    // does nothing.
    if (isRoot()) {
      if (groupDepth > 0) {
        groupDepth--;
      }
    } else {
      ((PdfRenderer) getParentRenderer()).decrementGroupDepth();
    }
  }

  /**
   * Increments the group depth counter for transparent rendering operations.
   */
  private void incrementGroupDepth(){
    if (isRoot()) {
      groupDepth++;
    } else {
      ((PdfRenderer) getParentRenderer()).incrementGroupDepth();
    }
  }

  /**
   * Widths up to 30 use scale 1. Above that the scale grows by integer division, e.g. width 31
   * gives 2, 40 gives 2 and 50 gives 3.
   */
  private int getLineScale(int width) {
    int scale = 1;
    if (width > 30) {
      scale = ((width + 10) / 20);
    }
    return scale;
  }

  private void writeDashPattern(int width, BinaryWriter writer){
    int scale = getLineScale(width);
    writer.write(91);
    // Dash and gap are both 5 times the scale, e.g. width 50 gives 15 and 15.
    writer.writeInt(5 * scale);
    writer.write(32);
    writer.writeInt(5 * scale);
    writer.write(BaseUtils.getBytes("]0 d\n"));
  }

  private void writeDotPattern(int width, BinaryWriter writer){
    int scale = getLineScale(width);
    writer.write(91);
    // Dots and gaps are both 1 times the scale, so thick lines get proportionally longer dots.
    writer.writeInt(1 * scale);
    writer.write(32);
    writer.writeInt(1 * scale);
    writer.write(BaseUtils.getBytes("]0 d\n"));
  }

  private void writeClipRect(int x, int y, int width, int height, BinaryWriter buffer){
    //check flipped (non pdf like) y coordinate
    int curY = y + currentY + getOffsetY()+subreportOffsetY;
    int curX = (x + currentX) + getOffsetX() + subreportOffsetX;
    int pdfY = toPdfY(curY);//convert y coordinate to pdf y coordinate
    buffer.writeNumber(curX);
    buffer.write(32);
    // The rectangle origin is its lower edge, so the height is subtracted from the flipped top,
    // e.g. pdfY 1000 and height 200 give 800.
    buffer.writeNumber((pdfY - height));
    buffer.write(32);
    buffer.writeNumber(width);
    buffer.write(32);
    buffer.writeNumber(height);
    buffer.write(32);
    buffer.write(BaseUtils.getBytes("re W n\n"));
  }

  /**
   * Warns if the stack level has become negative.
   */
  void checkStackLevel(String message){
    // Only logs the level; it is not corrected.
    if (stackLevel < 0 && BaseUtils.isWarn()) {
      BaseUtils.warning("pdf export: stack level: " + stackLevel);
    }
  }

  void setContentFlag(boolean contentFlag) {
    if (isRoot()) {
      this.contentFlag = contentFlag;
    } else {
      ((PdfRenderer) getParentRenderer()).setContentFlag(contentFlag);
    }
  }

  @Override
  protected boolean shouldAcceptLayout(String text, FontStyleKey fontStyleKey) {
    //reports whether the text can be accepted as a whole with the given font
    if(!layoutEnabled) {
      return true;
    }
    LayoutFont font = fontStyleKey.getFont();
    if (font instanceof ScaledTrueTypeFont) {
      return true;
    }
    DrawState fontRef = findFont(font);
    fontId = DrawState.hashFontName(text, "");
    if(fontId == fontRef.fontHash && fontRef.matchesName(text)) {
      return true;
    }
    return false;
  }

  boolean isVisiblePaint(Paint paint) {
    // Only a Color with alpha 0 counts as invisible. Any other paint type is treated as visible.
    if (paint instanceof Color) {
      return ((Color) paint).getAlpha() != 0;
    } else {
      return true;
    }
  }

  /**
   * Applies pending state before any new rendering operation is performed.
   * Will create a single new content stream for all drawing operations.
   *
   * @return true if a graphics state was started
   */
  private boolean applyPaint(int alpha, int color, boolean started, boolean fillPath) {
    boolean inSignature = isInSignature();
    // A new paint block is started when none exists or the current one is a text block. Inside a
    // signature a new block is started on every call. Pending state is applied first so that
    // earlier content is flushed before the new block.
    if (contentStream2 == null || contentStream2.isTextType() || inSignature) {
      applyPendingState();
      contentStream2 = new ContentBlock(3, false, inSignature, null, true);
    }
    return applyPaintState(alpha, color, started, fillPath, contentStream2.content, inSignature);
  }

  private boolean applyPaintTo(int alpha, int color, boolean started, boolean fillPath, BinaryWriter buffer){
    return applyPaintState(alpha, color, started, fillPath, buffer, false);
  }

  private boolean applyPaintState(int alpha, int color, boolean started, boolean fillPath, BinaryWriter buffer, boolean inSignature){
    // In PDF/A mode translucency is skipped and the color is written as opaque. The graphics state
    // is saved and the stack level raised only once per group; the returned true tells the caller
    // that it owns that level.
    if (alpha != 255 && !isPdfAMode() ){
      if (!started) {
        flushGraphicsState(buffer);
        incrementStackLevel();
        started=true;
      }
      writeAlpha(alpha, color, fillPath, buffer, true);
    } else if (fillPath){
      // The color is rewritten only when it differs from the cached value. Inside a signature it
      // is always written, and the cache is set to -1 so the next call writes it again.
      if (strokeColor != color || inSignature) {
        strokeColor = color;
        writeFillColor(buffer);
      }
      if (inSignature) {
        strokeColor = -1;
      }
    } else {
      if (fillColor != color || inSignature) {
        fillColor = color;
        writeStrokeColor(buffer);
      }
      if (inSignature) {
        fillColor = -1;
      }
    }
    return started;
  }

  /**
   * Writes the signature field and its page annotation, but not the signature itself.
   *
   * @param signatureForm the visible signature form, may be null
   * @return false if no signature processor is defined
   * @exception IllegalStateException if the signature field was already written and not reset
   */
  private boolean writeSignatureField(SignatureForm signatureForm) throws IllegalStateException, ReportException {
    // Without a signature form these stay 0, so the annotation rectangle has zero size.
    boolean b = false;
    int x = b ? 1 : 0;
    int y = b ? 1 : 0;
    int width = b ? 1 : 0;
    int height = b ? 1 : 0;
    PdfResettableObject field = getSignatureField();
    if(field == null) {
      SignatureCertificate cert = getCertificateInfo().getSignatureProcessor(null);
      // Returns false before anything is written.
      if(cert == null) {//double check
        BaseUtils.error("signature processor not defined");
        return false;
      }
      int level=0;
      // The master field stream is created once and holds every signature field.
      if(signatureFields == null){
        //create master signature field stream
        signatureFields = createObject(23, signatureRoot, false, level);
      }
      //create field value
      field = (PdfResettableObject)createObject(144, signatureFields, false, 2);
      signatureFields.addElement(field);
      PdfStream value = createObject(33, null, false, 0);
      ((PdfSignatureObject)value).writeSignatureDictionary(cert, signTime, signatureName, false);
      // Slot 0 holds the signature value and slot 1 the optional form. writeSignatureAnnotation
      // and writeSignatureFieldValue read these slots.
      field.setUserData(0, value);
      if(signatureForm != null){
        //create field value
        PdfStream form = createObject(34, null, false, 1);
        field.setUserData(1, form);
        //create appearance stream
        PdfStream n = createObject(13, null, false, 0);
        PdfStream r = createObject(13, null, false, 0);
        PdfStream d = createObject(13, null, false, 0);
        //write x, y position of form
        x = signatureForm.x + currentX + getOffsetX() + subreportOffsetX;
        // Takes the bottom edge (y plus height) before flipping, so the result is the lower-left
        // corner in PDF space.
        y = signatureForm.y + signatureForm.height + currentY + getOffsetY() + subreportOffsetY;
        y = toPdfY(y);
        //write with and height of form
        width = signatureForm.width;
        height = signatureForm.height;
        signatureForm.init();
        ((PdfSignatureForm)form).writeForm(signatureForm, (PdfFormXObject)n, (PdfFormXObject)r, (PdfFormXObject)d);
        // The field is stored only when a form exists. Without a form, the next call creates
        // another field.
        setSignatureField(field);
      }
    } else {
      //an existing signature field can only be reused after it was reset
      if(field.isReset())
        field.setReset(false);
      else
        throw new IllegalStateException("signature field can be written only once");
    }
    //write page annotation into the signature field
    annotationList.addElement(field);
    writeSignatureAnnotation(field, x, y, width, height);
    return true;
  }

  /**
   * Writes the annotation of the signature field; the coordinates are divided by 20.
   * @param field the signature field
   */
  private void writeSignatureAnnotation(PdfStream field, int x, int y, int width, int height){
    // Integer division truncates, e.g. 2890 becomes 144.
    x /= 20;
    y /= 20;
    width /= 20;
    height /= 20;
    //write annotation
    BinaryWriter buffer = field.buffer;
    //Page Annotations
    buffer.write(BaseUtils.getBytes(" << /Type /Annot "));
    buffer.write(PdfConstants.SUBTYPE_WIDGET);
    buffer.write(BaseUtils.getBytes(" /F 132 "));
    buffer.write(BaseUtils.getBytes(" /P "));
    buffer.write(annotsRef.objectHeader);
    //write value for signatureField
    PdfStream form = (PdfStream)field.getUserData(1);
    if(form != null){
      buffer.write(BaseUtils.getBytes(" /AP<</N "));
      buffer.write(form.objectHeader);
      buffer.write(62);
      buffer.write(62);
   }
    //write name for signatuerField
    buffer.write(BaseUtils.getBytes(" /T"));
    // Every field gets this same /T name.
    String name = "Signature#1";
    writeProcessedString(BaseUtils.getBytes(name), buffer, field.objectNumber, 0);
    writeRectBounds(buffer, x, y, x + width, y + height);
  }

  /**
   * Close signature field stream
   */
  private void writeSignatureFields(){
    // All field values are written first. The master dictionary is finished only when at least one
    // field exists.
    if(signatureFields != null) {
      int count = signatureFields.childCount();
      for(int i=0;i<count; i++){
        writeSignatureFieldValue(((PdfStream)signatureFields.elementAt(i)));
      }
      if(count != 0){
        signatureFields.buffer.write(BaseUtils.getBytes(" << "));
        signatureFields.buffer.write(BaseUtils.getBytes(" /SigFlags 3 /Fields "));
        signatureFields.finish();
      }
    }
  }

  /**
   * write field value for Signatur Object;
   * @param field the signature field
   */
  private void writeSignatureFieldValue(PdfStream field){
    BinaryWriter buffer = field.buffer;
    buffer.write(BaseUtils.getBytes(" /FT /Sig /V "));
    // Requires slot 0 to hold the value object, as writeSignatureField sets it.
    PdfStream signatureValue = (PdfStream)field.getUserData(0);
    buffer.write(signatureValue.objectHeader);
    buffer.write(PdfConstants.DICT_END_ENDOBJ);
  }

  /**
   * Returns the sub filter method used for the signature methods.
   *
   * @return the sub filter
   */
  String getSignatureSubfilter(){
    return signatureSubfilter;
  }

  /**
   * Set status of the renderer that currently signed parts are searched.
   * @param flag true if currently in the signature handling
   */
  private void setInSignature(boolean flag){
    inSignature = flag;
  }

  /**
   * Returns the status.
   * @return true if currently signed parts are searched.
   */
  private boolean isInSignature(){
    return inSignature;
  }

  /**
   * Finish the current stream.
   * Used to measure the current index of a signature.
   */
  void finishSignature(){
    // Does nothing outside a signature. Applying the pending state closes the signature content
    // before the flag is cleared.
    if(isInSignature()) {
      applyPendingState();
      setInSignature(false);
    }
  }

  void setSaveStateEnabled(boolean enable) {
    this.saveStateEnabled = enable;
  }

  boolean isSaveStateEnabled() {
    return saveStateEnabled;
  }

  void setEncrypted(boolean encrypted) {
    this.encrypted = encrypted;
  }

  boolean isEncrypted() {
    return encrypted;
  }

  BinaryWriter getContentBuffer() {
    return compressBuffer;
  }

  /**
   * Sets the paint to be used while drawing.
   *
   * @param paint paint to be set
   * @param fill if true, the fill paint is set, else the stroke paint
   */
  void setPaint(Paint paint, boolean fill) {
    if (fill) {
      graphicsState.fillPaint = paint;
    } else {
      graphicsState.strokePaint  = paint;
    }
  }

  static void writePageEnd(BinaryWriter writer) {
    writer.write(PdfConstants.EMPTY_ARRAY);
  }

  void writeStreamContent(BinaryWriter writer, int childId, int generationId) {
    // simple data block that is encrypted, if encryption is enabled
    byte data[] = {110};
    writer.write(BaseUtils.getBytes(" <</Length 1>>stream\n"));
    // The data is encrypted with the object and generation numbers of this stream.
    if (isEncrypted()) {
      data = encryptor.encryptObject(data, data.length, childId, generationId);
    }
    writer.write(data);
    writer.write(BaseUtils.getBytes("\nendstream"));
  }

  private void writeCoordinates(BinaryWriter writer, int x, int y, boolean endSpace, byte[] operator) {
    writer.writeNumber(x);
    writer.write(32);
    writer.writeNumber(y);
    if (endSpace) {
      writer.write(32);
    }
    if (operator != null) {
      writer.write(operator);
    }
  }

  private boolean drawTextSegment(int x, int y, BinaryWriter writer, int fontSize,
    AffineTransform relativeTransform, int textMode, boolean methodTj, int style,
    String text, LayoutFont layoutFont, boolean initialSegment) {

    // determine and set actual font
    DrawState nextFont = findFont(layoutFont);

    // set font, size and style
    boolean styleChanged = updateFont(nextFont, fontSize, style);

    // Bit 1 of the flags means bold and bit 2 means italic. The return value reports whether any
    // flag was set.
    int flags = flagIndex(styleChanged, style);
    boolean flagsSet = flags != 0;

    boolean setBold = false;
    boolean setItalic = false;
    if (styleChanged) {
      if ((flags & 1) != 0) {
        setBold = true;
      }
      if ((flags & 2) != 0) {
        setItalic = true;
      }

      // Bold is emulated with a thin outline plus fill-and-stroke rendering. fillAlpha is reset to
      // -1 so the next alpha state is written again.
      if (setBold) {
        // set thin fonts
        writer.write(PdfConstants.THIN_LINE_WIDTH);
        fillAlpha = -1;
        writer.write(PdfConstants.TEXT_RENDER_FILL_STROKE);
      }

      // set all necessary font attributes
      writer.write((byte[])currentFont.getUserData(0));
      writer.write(32);
      writer.writeNumber(currentFontSize);
      writer.write(PdfConstants.SET_FONT);
    }
    // set font scale and angle transformation + position for current text
    boolean transformed = false;
    // Mode 4 writes the raw glyph string itself; all other modes go through drawRotatedText.
    if (textMode != 4) {
      transformed = drawRotatedText(text, nextFont, fontSize, writer, x, y, textMode, scaleTransform(relativeTransform), setItalic, layoutFont);
    } else {
      if (initialSegment) {
        // Only the first segment is positioned. Without a transform a plain move is written
        // instead.
        AffineTransform absTransform = transformWithOffset(relativeTransform, x, toPdfY(y));
        if (absTransform != null) {
          writeTransform(absTransform, writer);
        } else {
          writeMoveTo(x, y);
        }
      }
      if (!transformed) {
        // The opening delimiter must match the font's encoding, hex or literal.
        if (currentFont.hexEncoded) {
          writer.write(60);
        } else {
          writer.write(40);
        }
        transformed = true;
      }
      writeFontBytes(text, 0, text.length(), nextFont, writer);
    }

    if (transformed) {
      if (methodTj) {
        writer.write(PdfConstants.SHOW_TEXT_HEX);
      } else {
        writer.write(PdfConstants.SHOW_TEXT_STRING);
      }
      transformed = false;
    }
    return flagsSet;
  }

  private void loadCertificate(){
    CertificateInfoFactory infoFactory = RDC.getCertificateFactory();
    if(infoFactory != null){
      certificateInfo = infoFactory.getCertificateInfo(getEngine());
      // signed comes from the suppression check; the subfilter is always detached PKCS#7.
      signed = SuppressionChecker.isSuppressed(this);
      signatureSubfilter = "adbe.pkcs7.detached";
    }
  }

  /**
   * Write signature form
   * @param signatureForm SignatureForm which provide all date for the visuell PDF signature
   * @return the bottom of the signature form, or 0 if nothing was written
   */
  @Override
  int layoutSignature(SignatureForm signatureForm) throws IllegalStateException, ReportException{
    // Returns 0 when a signature was already processed, no certificate is loaded, or a stored
    // field has not been reset.
    if(hasSignatureField())
      return 0;
    if(getCertificateInfo() == null)
      return 0;
    if(getSignatureField() != null && !getSignatureField().isReset())
      return 0;
    //flush actual stream and close current condition
    contentStream2 = null;
    //Write pdf Signature field
    writeSignatureField(signatureForm);
    //flush
    contentStream2 = null;
    // Assumes a non-null form here, and the result of writeSignatureField is not checked.
    return signatureForm.y + signatureForm.height;
  }

  /**
   * Accepts only ids 5 to 9 and returns the previous object so the caller can swap it back.
   */
  PdfStream swapSpecialObject(int id, PdfStream object) throws IllegalArgumentException{
    PdfStream tmp = null;
    switch(id){
      case 5: tmp = contentObject; contentObject = object; break;
      case 6: tmp = contentStream; contentStream = object; break;
      case 7: tmp = extGStateRef; extGStateRef = object; break;
      case 8: tmp = pageObject; pageObject = object; break;
      case 9: tmp = currentStream; currentStream = object; break;
      default: throw new IllegalArgumentException("type "+id+" can not been replaced");
    }
    return tmp;
  }

  /**
   * Like the other swap methods, returns the old value for a later restore.
   */
  int swapTextLevel(int y){
    int tmp = pageHeight;
    pageHeight = y;
    return tmp;
  }

  int swapCurrentYLevel(int offset){
    int tmp = currentY;
    currentY = offset;
    return tmp;
  }

  int swapOffsetXLevel(int offset){
    int tmp = offsetX;
    offsetX = offset;
    return tmp;
  }

  int swapOffsetYLevel(int offset){
    int tmp = offsetY;
    offsetY = offset;
    return tmp;
  }

  void setSignatureField(PdfResettableObject object){
    if(!isRoot()) {
      ( (PdfRenderer) getParentRenderer()).setSignatureField(object);
    } else {
      signField = object;
    }
  }

  PdfResettableObject getSignatureField(){
    if(!isRoot()) {
      return ( (PdfRenderer) getParentRenderer()).getSignatureField();
    } else {
      return signField;
    }
  }

  private void setSignatureProcessed(boolean processed){
    if(!isRoot()){
      ((PdfRenderer)getParentRenderer()).setSignatureProcessed(processed);
    } else {
      signatureProcessed = processed;
    }
  }

  private boolean hasSignatureField(){
    if(!isRoot()){
      return ((PdfRenderer)getParentRenderer()).hasSignatureField();
    } else {
      // Reports the processed flag kept by the root renderer.
      return signatureProcessed;
    }
  }

  static boolean isLegacyEnabled()
  {
    return legacyEnabled;
  }

  void setOffsetX(int offsetX) { this.offsetX = offsetX; }

  int getOffsetX() { return offsetX; }

  void setOffsetY(int offsetY) { this.offsetY = offsetY; }

  int getOffsetY() { return offsetY; }

  FontCache getLayout()
  {
    return layout;
  }

  Hashtable getFontTable()
  {
    return fontTable;
  }

  void setLayoutEnabled(boolean layoutEnabled)
  {
    this.layoutEnabled = layoutEnabled;
  }

  private CertificateInfo getCertificateInfo() {
    return certificateInfo;
  }

  private void checkPdfA(){
    try{
      Engine engine = getEngine();
      Properties prop = engine.getUserProperties();
      // The pdfa property is compared case-insensitively. PDF/A is refused for encrypted or signed
      // output; errors are logged, not thrown, and any exception while reading properties is
      // caught.
      if (prop != null && "true".equalsIgnoreCase(prop.getProperty("pdfa", "false"))) {
        if (isEncrypted()) {
          BaseUtils.error("encrypted documents and documents that constraint the access to their content can not be exported in PDF/A format");
        } else if (certificateInfo != null) {
          BaseUtils.error("digitally signed pdf documents currently can not be exported in PDF/A format.");
        } else {
          pdfAMode = true;
        }
      }
    } catch (Throwable thr) {
      BaseUtils.error("xls export : can't read user properties " + thr.getMessage());
    }
  }

  boolean isPdfAMode() {
    if (!isRoot()) {
      return ((PdfRenderer) getParentRenderer()).isPdfAMode();
    }
    return pdfAMode;
  }

  MissingFontTracker getRenderer(){
    return renderer;
  }

  /**
   * Returns the given or a registered font that matches the family and style and
   * that has this family name or supports the given unicode blocks.
   */
  private DrawState findFontForBlocks(UnicodeBlockSet fontBlocks, String familyName, int style, DrawState fallback)
  {
    boolean exact = true;
    // The fallback font wins if it matches the family and style, and either has exactly this
    // family or covers the blocks.
    if (fallback != null && fallback.matchesFamilyStyle(familyName, style, exact)
        && (fallback.equalsFamily(familyName) || fallback.getBlockSet().contains(fontBlocks))) {
      return fallback;
    }
    int count = fontList.size();
    for (int i = 0; i < count; i++) {
      DrawState entry = (DrawState)fontList.elementAt(i);
      // An entry without the requested style still qualifies when style is above 0, the entry has
      // the plain style, and its styleFlags allow that style.
      if (entry != fallback && entry.matchesFamily(familyName, exact)
          && (entry.hasStyle(style) || style > 0 && entry.hasStyle(0) && entry.styleFlags[style])
          && (entry.equalsFamily(familyName) || entry.getBlockSet().contains(fontBlocks))) {
        return entry;
      }
    }
    return null;
  }

  private void createBaseObjects(){
    // signatureRoot must exist first because groupRoot is created as its child.
    signatureRoot = createObject(0, null, false, 0);
    groupRoot = createObject(1, signatureRoot, false, 0);
    //root object to store group definitions
    currentGroupNode = createObject(2, null, hasGroupTree(), 1);
    // The group node starts with the value 0 in user data slot 0.
    currentGroupNode.setUserData(0, Integer.valueOf(0));
  }

  private void computeDocumentId(){
    // The digest input holds the major version shifted left by 4 and the current time, e.g.
    // version 3 gives 48. The 16-byte MD5 result becomes 32 hex characters in getDocumentIdString.
    int signum = (Engine.getMajorVersion() << 4);
    long time = currentDate().getTime();
    String summary = ("PDF Export document identifier: " + signum + ':' + time);
    try {
        MessageDigest algorithm = MessageDigest.getInstance ("MD5");
        algorithm.reset();
        algorithm.update(BaseUtils.getBytes(summary));
        documentId = algorithm.digest();
    } catch(Throwable th) {
        // A missing digest algorithm is rethrown unchecked.
        throw new RuntimeException("MD5 not available: "+th.getMessage());
    }
  }

  byte[] getDocumentId(){
    return documentId;
  }

  public BinaryWriter getDocumentIdString(){
    BinaryWriter buffer = new BinaryWriter();
    // computeDocumentId must have run first; otherwise documentId is null.
    for(int i=0;i<documentId.length; i++) {
      buffer.writeHexByte(documentId[i]);
    }
    return buffer;
  }

  /**
   * Returns the given or a registered font that matches family, style and text.
   * If none is found, the name hash of the text is stored and null is returned.
   */
  private DrawState findFontForText(UnicodeBlockSet fontBlocks,
      String familyName, int style, DrawState fallback, String text)
  {
    // Null text becomes empty text, which matches on family and style alone.
    if (text == null) {
      text = "";
    }
    // A single-element array lets matchesFont compute the name hash at most once and share it
    // across all candidates.
    int[] nameHashRef = { -1 };

    if (matchesFont(fontBlocks, familyName, style, fallback, text, nameHashRef, true)) {
      return fallback;
    }

    int count = fontList.size();

    for (int i = 0; i < count; i++) {
      DrawState entry = (DrawState)fontList.elementAt(i);
      if (entry == fallback) {
        continue;
      }
      if (matchesFont(fontBlocks, familyName, style, entry, text, nameHashRef, false)) {
        return entry;
      }
    }
    // If no candidate computed the hash and FontUtil is disabled, fontId becomes -1.
    if (nameHashRef[0] == -1) {
      if (FontUtil.enabled) {
        nameHashRef[0] = DrawState.hashFontName(text, familyName);
      }
    }
    fontId = nameHashRef[0];
    return null;
  }

  private boolean matchesFont(UnicodeBlockSet fontBlocks, String familyName,
        int style, DrawState entry, String text,
        int [] nameHashRef, boolean first)
  {
    if(entry == null)
      return false;
    if (entry.matchesFamily(familyName, false)) {
      if (entry.hasStyle(style)) {
        // if text is null or empty then return a font
        // based on the font id only
        if (text.length() == 0) {
          return true;
        }
        // For type 4 fonts in PDF/A mode, the font must cover all blocks because it cannot be
        // subset. With subsetting, the text's blocks are checked instead. Otherwise the name-hash
        // check below decides.
        if (entry.fontType == 4) {
          if(isPdfAMode()) {
            // subsetting not allowed by pdf/a.
            // font can be used as is if it contains all glyphs for the whole text
            if (entry.getBlockSet().contains(fontBlocks))
              return true;
            return false;
          } else if (isSubsetFonts()) {
            return entry.matchesBlocks(text, fontBlocks);
          }
        } else if (entry.supportsText(text)) {
          return true;
        }

        if (nameHashRef[0] == -1) {
          // a font that matches the name can still support
          // a different character set based on the text
          nameHashRef[0] = DrawState.hashFontName(text, familyName);
        }

        /* Fallback for text... could be Standard-Font or no text information
         * Check name hash
         */
        if (nameHashRef[0] == entry.fontHash && entry.matchesName(text)) {
          return true;
        }
      } else {
        // Style substitution is allowed only for non-first candidates that are not built in and
        // not of type 1 or 3.
        if (entry.fontType != 1 && entry.fontType != 3 &&
            !entry.isBuiltIn() && !first && style > 0 && entry.hasStyle(0) && entry.styleFlags[style]) {
          // return a different style that is not available.
          return true;
        }
      }
    }
    return false;
  }

  boolean isSubsetFonts() {
    if (!isRoot()) {
      return ((PdfRenderer) getParentRenderer()).isSubsetFonts();
    }
    return subsetFonts;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isExportOnly() {
    return true;
  }

  HashMap<String, Image> getImageNames() {
    if (!isRoot()) {
      return ((PdfRenderer) getParentRenderer()).getImageNames();
    }
    return imageNames;
  }

  PdfStream getCachedImage(Image image){
    return imageCache.get(image);
  }

  void cacheImage(Image image, PdfStream writeStream){
    imageCache.put(image, writeStream);
  }

  PdfStream getPageResources() {
    return currentStream;
  }

  byte[] nextImageName()
  {
    // Names run /Im0, /Im1 and so on. The counter belongs to this instance, while getImageNames
    // uses the root's map.
    return BaseUtils.getBytes("/Im" + imageCount++);
  }

  PdfImageWriter getDocumentInfoObject(){
    return bookmarkRoot;
  }
}

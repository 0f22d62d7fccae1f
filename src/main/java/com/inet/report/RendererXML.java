/*
 * Serializes a laid-out report as XML bytes instead of drawing it. Each section's output goes into
 * outSec between section tags. Text and field elements are laid out by a RichTextLayouter, and
 * drawChunk writes their text chunks and paragraph breaks; lines and boxes become bounds-only
 * tags. The main renderer wraps everything in a root element held in outReport, appends each
 * finished page to it and hands it on as a page once it grows past a size limit, while sub
 * renderers pass each page's outSec straight to addPage. Section resets and save-point restores
 * work by remembering stream lengths and truncating back to them.
 */
package com.inet.report;

import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.BorderPropertiesUtils;
import com.inet.report.renderer.base.CrossTabState;
import com.inet.report.renderer.base.PictureState;
import com.inet.report.renderer.base.RendererSavePoint;
import com.inet.report.renderer.base.RendererStreamedSavePoint;
import com.inet.report.renderer.base.SectionState;
import com.inet.report.util.MemoryStream;
import com.inet.report.util.XMLWriter;

/**
 * Writes report in XML Format
 * 
 */
 final class RendererXML extends RendererBase {


  /**
   * Holds the whole XML document, but only in the main renderer; it stays null in sub renderers,
   * so every use is guarded by isMain.
   */
  private MemoryStream outReport; 

  /**
   * Length of outSec where the current section's output begins; resetSectionImpl truncates back to
   * it, and writeSectionFinish moves it past a completed section so a later reset cannot erase
   * that section.
   */
  private transient int sectionStreamPos; // position of current section

  /**
   * Created in rendererInit with this renderer; it measures and writes text and field elements.
   */
  private transient RichTextLayouter textElementLayouter;

  /**
   * @param engine the engine to render
   */
  public RendererXML(Engine engine){
    setEngine( engine );
  }   
  
  /**
   * Constructor for sub renderers
   * @param oldRenderer the renderer to derive from
   */
  private RendererXML( RendererBase oldRenderer ){
    super(oldRenderer);
  }
  

  /**
   * Opening bytes of the main document, the XML declaration plus the root start tag; DOC_END
   * closes the root in rendererFinish.
   */
  private static final byte[] DOC_START = BaseUtils.getBytes( "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<FormatedReport xmlns=\"www.reportvendor.example\">" );   //$NON-NLS-1$
  private static final byte[] DOC_END = BaseUtils.getBytes( "</FormatedReport>\n" );   //$NON-NLS-1$
  private static final byte[] SECTION_START = BaseUtils.getBytes( "<section>\n" );   //$NON-NLS-1$
  private static final byte[] SECTION_END = BaseUtils.getBytes( "</section>\n" );   //$NON-NLS-1$
  private static final byte[] ENDE_TAG = BaseUtils.getBytes( ">" );  //$NON-NLS-1$
  private static final byte[] ELEMENT_START = BaseUtils.getBytes( "<Element>\n" );   //$NON-NLS-1$
  private static final byte[] ELEMENT_ENDE = BaseUtils.getBytes( "</Element>\n" );   //$NON-NLS-1$
  private static final byte[] PARA_START = BaseUtils.getBytes( "<p>\n" );   //$NON-NLS-1$
  private static final byte[] PARA_END = BaseUtils.getBytes( "</p>\n" );   //$NON-NLS-1$
  /**
   * Left without its closing bracket so drawChunk can insert a name attribute before writing
   * ENDE_TAG.
   */
  private static final byte[] TEXT_START = BaseUtils.getBytes( "<text" );   //$NON-NLS-1$
  private static final byte[] TEXT_END= BaseUtils.getBytes( "</text>" );   //$NON-NLS-1$
  private static final byte[] LINE_START = BaseUtils.getBytes( "<line>\n" );   //$NON-NLS-1$
  private static final byte[] LINE_END = BaseUtils.getBytes( "</line>\n" );   //$NON-NLS-1$
  private static final byte[] BOX_START = BaseUtils.getBytes( "<box>\n" );   //$NON-NLS-1$
  private static final byte[] BOX_END = BaseUtils.getBytes( "</box>\n" );   //$NON-NLS-1$
  private static final byte[] SUB_START = BaseUtils.getBytes( "<subreport>\n" );   //$NON-NLS-1$
  private static final byte[] SUB_END = BaseUtils.getBytes( "</subreport>\n" );   //$NON-NLS-1$

  
  /**
   * The attribute fragments below begin with a space and, where a value follows, an opening quote;
   * callers write the value and the closing quote themselves.
   */
  private static final byte[] FONT = BaseUtils.getBytes( "<Font" );   //$NON-NLS-1$  
  private static final byte[] BORDER = BaseUtils.getBytes( "<Border" );   //$NON-NLS-1$  
  private static final byte[] BOUNDS = BaseUtils.getBytes( "<Bounds" );   //$NON-NLS-1$  
  private static final byte[] CLOSE_TAG = BaseUtils.getBytes( " />\n" );   //$NON-NLS-1$  
  private static final byte[] SIZE = BaseUtils.getBytes( " size=\"" );   //$NON-NLS-1$  
  private static final byte[] NAME = BaseUtils.getBytes( " name=\"" );   //$NON-NLS-1$  
  private static final byte[] COLOR = BaseUtils.getBytes( " color=\"" );   //$NON-NLS-1$
  private static final byte[] ITALIC = BaseUtils.getBytes( " italic=\"true\"" );   //$NON-NLS-1$  
  private static final byte[] BOLD = BaseUtils.getBytes( " bold=\"true\"" );   //$NON-NLS-1$  
  private static final byte[] UNDERLINE = BaseUtils.getBytes( " underline=\"true\"" );   //$NON-NLS-1$  
  private static final byte[] STRIKEOUT = BaseUtils.getBytes( " strikeout=\"true\"" );   //$NON-NLS-1$  
  
  private static final byte[] X1 = BaseUtils.getBytes( " x1=\"" );   //$NON-NLS-1$  
  private static final byte[] X2 = BaseUtils.getBytes( " x2=\"" );   //$NON-NLS-1$  
  private static final byte[] Y1 = BaseUtils.getBytes( " y1=\"" );   //$NON-NLS-1$  
  private static final byte[] Y2 = BaseUtils.getBytes( " y2=\"" );   //$NON-NLS-1$
  
  private static final byte[] STYLELEFT = BaseUtils.getBytes( " StyleLeft=\"" );   //$NON-NLS-1$
  private static final byte[] STYLERIGHT = BaseUtils.getBytes( " StyleRight=\"" );   //$NON-NLS-1$
  private static final byte[] STYLETOP = BaseUtils.getBytes( " StyleTop=\"" );   //$NON-NLS-1$
  private static final byte[] STYLEBOTTOM = BaseUtils.getBytes( " StyleBottom=\"" );   //$NON-NLS-1$
  private static final byte[] WIDTH = BaseUtils.getBytes( " width=\"" );   //$NON-NLS-1$
  private static final byte[] CORNERWIDTH = BaseUtils.getBytes( " CornerEllipseWidth=\"" );   //$NON-NLS-1$
  private static final byte[] CORNERHEIGHT = BaseUtils.getBytes( " CornerEllipseHeight=\"" );   //$NON-NLS-1$
  /**
   * Exactly one of the two shadow attributes is written in every Border tag.
   */
  private static final byte[] SHADOW_0 = BaseUtils.getBytes( " shadow=\"false\"" );   //$NON-NLS-1$
  private static final byte[] SHADOW_1 = BaseUtils.getBytes( " shadow=\"true\"" );   //$NON-NLS-1$
 
  protected void rendererInit() {
    textElementLayouter = RichTextLayouter.create( this );
    // Only the main renderer starts the document; a sub renderer writes just its section
    // fragments, which its parent embeds.
    if( isMain() ) {
      // Mainreport
      outReport = new MemoryStream( 2048 );
      outReport.write( DOC_START );
    }

  }

  /* (non-Javadoc)
   * @see com.inet.report.RendererBase#createSubRenderer()
   */
  protected  RendererBase createSubRenderer() {
    return new RendererXML(this);
  }

  /**
   * TODO not only in mainreport
   */
  protected void rendererFinish() throws ReportException{
    // Closes the root element and hands whatever outReport still holds to addPage as the last
    // page.
    if ( isMain() && outReport != null ) {
      outReport.write( DOC_END );
      addPage( outReport, getYOffset() );
    }
  }

  /**
   * Writes nothing here because writeSectionImpl writes the section start tag instead.
   */
  protected void writeSectionHeader( SectionState state, int hight, int footer ) {
  }
  
  protected void writeSectionImpl( SectionState state, int stateIndex ) {
    super.writeSectionImpl( state, stateIndex );
    // Recorded before SECTION_START is written, so a reset also removes the opening tag.
    sectionStreamPos = outSec.size();
    outSec.write( SECTION_START );
  }

  protected void writeSectionFooter( SectionState state, int yOffset ) {
    Section section = state.getModel();
    // The section bounds run from the current x and y offsets to the section width and the yOffset
    // passed in.
    writeBounds( getXOffset(), getYOffset(), section.width, yOffset);
    outSec.write( SECTION_END );
  }

  protected void resetSectionImpl( SectionState section, boolean undoEffects ) throws ReportException {
    // Only shrinks the stream; if nothing was written since the mark, the length is left as it is.
    if( sectionStreamPos < outSec.size() ) { // remove section content when writen already
      outSec.setLength( sectionStreamPos );
    }
  }
  
  protected void writeSectionFinish( Section section ) {
    super.writeSectionFinish( section );
    sectionStreamPos = outSec.size();
  }  
    
  /**
   * The main renderer merges each page into one document, while a sub renderer emits its section
   * stream once per page.
   */
  protected void finishPageImpl( boolean nextSectionFit ) throws ReportException {
    if( isMain() ) {
      outSec.writeTo( outReport );
      // Flushes outReport as a page once it passes 100000 bytes; for example, 120000 bytes are
      // handed to addPage and the stream restarts empty, so the root start tag goes only with the
      // first flushed chunk and DOC_END with the last.
      if(outReport.size()>100000){
        addPage( outReport, getYOffset() );
        outReport.setLength( 0 );
      }

    } else {
      addPage( outSec, getYOffset() );
    } 
  }

  protected void writeSubReportImpl(RendererBase renderer, Subreport sub, int subState, boolean larger, byte[] data ) {
    // With null data, no subreport tag is written at all.
    if(data!=null){
      outSec.write( SUB_START );
      outSec.write( data );
      outSec.write( SUB_END );
    }
  }  

  /**
   * {@inheritDoc}
   */
  protected int writePicture(PictureState state, int heightAvail) {
    // Pictures, charts and blobs produce no XML output and report a used height of 1.
    return 1;
  }

  /**
   * {@inheritDoc}
   */
  protected int writeChart(Chart2 chart2) {
    return 1;
  }
  
  /**
   * {@inheritDoc}
   */
  protected int writeBlob(PictureState state, int heightAvail){
    return 1;
  }
  
  /**
   * {@inheritDoc}
   */
  protected boolean supportsGraphics2D() {
    return false;
  }
  
  /**
   * Wraps one text or field element in an Element tag: border first, then the laid-out text, then
   * the bounds. The returned value is the height computed by the layouter, which is 0 when there
   * is nothing to write.
   */
  private final int writeFieldOrText( Element element) throws ReportException{
 
    setCurrentElement( element );  
    outSec.write( ELEMENT_START );    
    writeBorder( (BorderProperties)element, outSec );
    
    int requiredHeight = 0;
    try{    
      // Integer.MAX_VALUE removes any height limit, so the maxHeight the callers receive has no
      // effect on the output.
      requiredHeight = textElementLayouter.computeHeight(element, Integer.MAX_VALUE, false );
      if( requiredHeight > 0 ) {
        textElementLayouter.writeTextElement(element);
      }
    } finally {
      // Runs in finally so the paragraph and element tags are closed and the flag is reset even
      // when layout throws, which keeps the next element from inheriting an open paragraph.
      if( openedParagraphTag) {
        outSec.write( PARA_END );
        openedParagraphTag = false;
      }
      writeBounds( element, outSec );
      outSec.write( ELEMENT_ENDE );   
    }

    return requiredHeight;
  }
  

  protected int writeLabel( Text text, int maxHeight) throws ReportException {
    return writeFieldOrText( text);
  }



  protected int writeField( FieldElement element, int maxHeight) throws ReportException {
    return writeFieldOrText( element);
  }

  /**
   * Writes one self-closing Font tag for a text chunk with its name, point size, optional color
   * and style flags.
   */
  private void writeFont( TextChunk chunk, MemoryStream out ) {
    FontLayout font = chunk.getFontContext().getFontLayout();
    out.write( FONT );
    out.write( NAME );
    writeValue( out, font.getName() );
    out.write( '"' );
    out.write( SIZE );
    out.writeIntAsString( font.getSizePoints() );
    out.write( '"' );    
    
    int color = chunk.getColor();
    // A color of 0 leaves out the color attribute.
    if( color != 0 ) {
      out.write( COLOR );
      out.writeIntAsString( color );
      out.write( '"' );
    }
    // style bits: 1 bold, 2 italic, 4 underline, 8 strikeout
    int ccStyle = chunk.getFontContext().getCcStyle();
    // For example, ccStyle 5 has bits 1 and 4 set, so bold and underline are written but italic
    // and strikeout are not.
    boolean italic = (ccStyle & 2) > 0;  
    boolean bold = (ccStyle & 1) > 0;
    boolean underline = (ccStyle & 4) > 0;
    boolean strikeout = (ccStyle & 8) > 0;
    if(italic){
      out.write( ITALIC );
    }
    if(bold){
      out.write( BOLD );
    }
    if(underline){
      out.write( UNDERLINE );
    }
    if(strikeout){
      out.write( STRIKEOUT );
    }

    out.write( CLOSE_TAG  );
  }
  
  /**
   * Writes a Border tag only when some side has a style or there is a drop shadow; otherwise
   * nothing at all is written.
   */
  private void writeBorder( BorderProperties element, MemoryStream out ) {
    int left = BorderPropertiesUtils.evalBdrStyleLeft(element);
    int right = BorderPropertiesUtils.evalBdrStyleRight(element);
    int top = BorderPropertiesUtils.evalBdrStyleTop(element);
    int bottom =BorderPropertiesUtils.evalBdrStyleBottom(element);
    boolean shadow = BorderPropertiesUtils.evalDropShadow(element);
    
    if(left!=0||right!=0||top!=0||bottom!=0 || shadow){

      //Border
      out.write( BORDER );
      if(left!=0){
        out.write( STYLELEFT );
        out.writeIntAsString( left );
        out.write( '"' );
      }
      if(right!=0){
        out.write( STYLERIGHT );
        out.writeIntAsString( right );
        out.write( '"' );
      }
      if(top!=0){
        out.write( STYLETOP );
        out.writeIntAsString( top );
        out.write( '"' );
      }
      if(bottom!=0){
        out.write( STYLEBOTTOM );
        out.writeIntAsString( bottom );
        out.write( '"' );
      }
      // Width and corner attributes are always present once a Border tag is written, even when
      // their values are 0.
      out.write( WIDTH );
      out.writeIntAsString( BorderPropertiesUtils.getLineWidth(element));
      out.write( '"' );
      
      out.write( CORNERWIDTH );
      // The cast requires every BorderProperties passed in to also be an Element.
      out.writeIntAsString( ((Element)element).cornerEllipseWidth );
      out.write( '"' );
      out.write( CORNERHEIGHT );
      out.writeIntAsString( ((Element)element).cornerEllipseHeight );
      out.write( '"' );
      out.write( shadow ? SHADOW_1 : SHADOW_0 );
      out.write( CLOSE_TAG  );
      
      
    }
  }

  private void writeBounds( Element e, MemoryStream outSec ) {
    // Turns width and height into right and bottom coordinates; for example, x 100 and width 50
    // give x2 150.
    writeBounds( e.x, e.y, e.x + e.getWidth(), e.y + e.getHeight() );
  }

  /**
   * Always writes to the outSec field, whatever stream the caller holds.
   */
  private void writeBounds( int x1, int y1, int x2, int y2 ) {
    MemoryStream out = outSec;
    out.write( BOUNDS );
    
    out.write( X1 );
    out.writeIntAsString( x1 );
    out.write( '"' );
    out.write( Y1 );
    out.writeIntAsString( y1 );
    out.write( '"' );
    
    out.write( X2 );
    out.writeIntAsString( x2 );
    out.write( '"' );
    out.write( Y2 );
    out.writeIntAsString( y2 );
    out.write( '"' );
    
    out.write( CLOSE_TAG  );

  }

  /**
   * {@inheritDoc}
   */
  protected void writeLine( int x1, int y1, int x2, int y2, Line line, boolean paintLater ) {
    outSec.write( LINE_START );
    writeBounds( x1, y1, x2, y2 );
    outSec.write( LINE_END );
  }

  /**
   * {@inheritDoc}
   */
  protected void writeBox( int x1, int y1, int x2, int y2, AbstractLineElement box, boolean paintLater ) {
    outSec.write( BOX_START );
    writeBounds( x1, y1, x2, y2 );
    outSec.write( BOX_END );
  }

  /**
   * XML-escapes the string and writes it as UTF-8; if this fails, the stack trace is printed and
   * no bytes are written for the value.
   */
  private void writeValue( MemoryStream out, String str ) {
    try {
      out.write(  XMLWriter.encodeXML( str ).getBytes( "UTF8" ) ); //$NON-NLS-1$
    } catch ( Exception e ) {
      BaseUtils.printStackTrace(e);
    }
  }  
  
  
  /**
   * {@inheritDoc}
   */
  boolean getAllowFieldClipping( AbstractValueElement element ) {
    // Field clipping is always allowed for this output.
    return true;
  }
  
  /**
   * {@inheritDoc}
   */
  protected int writeCrossTab(CrossTabState state, int heightAvail){
    // Crosstabs produce no output and report a height of 0.
    return 0;
  }
 
  
  protected RendererSavePoint getSavePointInstance(){
    return new RendererStreamedSavePoint();
  }
    
  /**
   * A save point only records the current length of outSec.
   */
  protected void updateSavePointImpl( RendererSavePoint savePoint ) {
    ( (RendererStreamedSavePoint)savePoint ).streamPos = outSec.size();
  }

  protected void restoreSavePointImpl( RendererSavePoint savePoint ) {
    RendererStreamedSavePoint rstDO = (RendererStreamedSavePoint)savePoint;
    // Truncation can only discard bytes; for example, a save point at 500 restores a 700-byte
    // stream to 500, but a stream already cut to 300 cannot recover the missing bytes, so an
    // exception is thrown.
    if( rstDO.streamPos <= outSec.size() ) {
      outSec.setLength( rstDO.streamPos );
    } else {
      throw new RuntimeException("restore impossible, data lost"); //$NON-NLS-1$
    }
  }    

  /**
   * {@inheritDoc}
   */
  protected boolean restoreSavePointAllowed(){
    // Reports that restoring save points is not allowed for this renderer.
    return false;
  }
  
  /**
   * {@inheritDoc}
   */
  public boolean hasGroupTree(){
    return false;
  }
  
  /**
   * {@inheritDoc}
   */
  protected boolean isFixedCurrencySupported(){
    return false;
  }

  /**
   * True while a p element opened by drawChunk is still unclosed; writeFieldOrText closes it when
   * the element ends.
   */
  private boolean openedParagraphTag = false;

  /**
   * {@inheritDoc}
   */
  public void drawChunk( Chunk chunk, int x, int y, int rightToLeftWidth ) {

    MemoryStream out = outSec;
    switch( chunk.getChunkType() ) {
      // Text chunks become a text element holding a Font tag followed by the escaped text.
      case 1: // text
        out.write( TEXT_START );
        // Elements of type 36 also get a name attribute taken from the referenced name of their
        // field.
        if( getCurrentElement().type == 36 ) {
          out.write( NAME );
          writeValue( out, getCurrentElement().getField().getRefName() );
          out.write( '"' );
        }
        out.write( ENDE_TAG );      
        writeFont( (TextChunk) chunk, out );
        writeValue( out, ( (TextChunk)chunk ).getText() );
        out.write( TEXT_END );
        break;
      case 2: // line break
        // A line break closes the open paragraph, if there is one, before starting the next.
        if( openedParagraphTag ) {
          out.write( PARA_END );
        }
        // A chunk that is not only a line break adds an empty paragraph between the closed and the
        // new one.
        if( !( (LineBreakChunk)chunk ).isOnlyLineBreak() ) {
          out.write( PARA_START );
          out.write( PARA_END );
        }
        out.write( PARA_START );
        openedParagraphTag = true;
        break;
      // All other chunk types are ignored and write nothing.
      default:
        break;
    }
  }  
}

/*
 * Serializes laid-out report pages into a tagged binary command stream. Each record is an int tag,
 * usually followed by a length-prefixed payload, and is written into MemoryStream buffers.
 * Rendering callbacks write into three buffers per context: headerStream for section backgrounds,
 * lineStream for section lines and drawStream for elements. On the main context, finishStream
 * joins them in that order behind a page header, a font table and a border table, and closes with
 * an Adler-32 checksum. Font, border-style and image-cache tables live on the main context and
 * child contexts share them by reference, so ids are valid for the whole document. GraphicsState
 * objects remember the last ids written so redundant ops are skipped, and StreamState snapshots of
 * buffer lengths let sections and save points roll output back.
 */
package com.inet.report;

import com.inet.report.cache.Cache;
import com.inet.report.config.ConfigValue;
import com.inet.report.config.font.FontBytes;
import com.inet.report.config.font.FontFace;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.GifJpegDecoder;
import com.inet.report.encode.ImageEncoder;
import com.inet.report.encode.ImageSource;
import com.inet.report.i18n.Msg;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.BulletPlacement;
import com.inet.report.layout.EncodedFont;
import com.inet.report.layout.FontCache;
import com.inet.report.layout.FontRef;
import com.inet.report.layout.ImageElement;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.LayoutGraphic;
import com.inet.report.layout.LoadedFont;
import com.inet.report.layout.ReportFont;
import com.inet.report.layout.RotatedFontMetrics;
import com.inet.report.layout.TextAttributes;
import com.inet.report.layout.TextElement;
import com.inet.report.renderer.BorderHelper;
import com.inet.report.renderer.ElementVisibility;
import com.inet.report.renderer.EmbeddedFontWarnings;
import com.inet.report.renderer.FontStyles;
import com.inet.report.renderer.base.CrossTabElementRenderer;
import com.inet.report.renderer.base.ImageElementWrapper;
import com.inet.report.renderer.base.RenderBuffer;
import com.inet.report.renderer.base.SectionRenderer;
import com.inet.report.renderer.base.SortingRenderer;
import com.inet.report.renderer.crosstab.CrossTabBlockFactory;
import com.inet.report.renderer.crosstab.CrossTabBlockRenderer;
import com.inet.report.renderer.crosstab.CrossTabCallback;
import com.inet.report.renderer.crosstab.CrossTabGridRenderer;
import com.inet.report.renderer.crosstab.CrossTabModel;
import com.inet.report.renderer.crosstab.CrossTabPaginator;
import com.inet.report.renderer.doc.controller.FallbackFontTextSplitter;
import com.inet.report.renderer.pdf.sec.DocumentIdGenerator;
import com.inet.report.renderer.thread.RenderSessionHolder;
import com.inet.report.util.MemoryStream;
import com.inet.report.util.SortIcons;
import com.inet.viewer.ViewerTokenConstants;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.zip.Adler32;

import javax.annotation.Nonnull;

/**
 * Renderer that writes the pages as a stream of drawing commands for the Java 2d API.
 */
public class RenderContext extends ReportContext implements CrossTabBlockFactory, FallbackFontTextSplitter.TextPainter, ViewerTokenConstants
{

	/**
	 * Configuration switch read each time buildFontBlob runs; it decides whether getData returns
	 * compressed bytes, and the same flag is recorded in the blob.
	 */
	private static final ConfigValue<Boolean> compressFont = new ConfigValue<Boolean>(ConfigKey.COMPRESS_FONT_VIEWER);

	/**
	 * Embedded fonts written so far, keyed by font name followed by the style number (name "Arial"
	 * with style 1 gives "Arial1"). New ids are the map size plus one, so the first font gets id
	 * 1. The map is only created through ensureFontMap.
	 */
	private transient HashMap<String, FontRef> fontsByName;
	/**
	 * Document-wide font table: an entry's index is the font id written into text records, and
	 * writeFontTable emits the entries in this order. Child contexts use the main context's list.
	 */
	private transient ArrayList<TextAttributes> fontRefs;
	/**
	 * Distinct eight-int border descriptors; the list index is the id sent as line width id. Child
	 * contexts use the main context's list.
	 */
	private transient ArrayList<int[]> borderStyles;
	/**
	 * Maps name + style + " " + size, for example "Arial1 200", to an index in fontRefs so each
	 * combination is registered once. Color is not part of the key, so the first TextAttributes
	 * stored for a key is the one kept.
	 */
	private transient HashMap<String, Integer> fontIndexByKey;
	/**
	 * Rich text layout engine created per context in initRenderer; renderTextElement uses it to
	 * lay out the element and to write its text.
	 */
	private transient RichTextLayoutEngine renderContext;
	/**
	 * Cache passed with fontTable to the font manager lookup in createFontLayout; both come from
	 * the main context on child contexts.
	 */
	private transient FontCache layoutCache;
	private transient Hashtable fontTable;

	/**
	 * section backgrounds
	 */
	private transient MemoryStream headerStream;
	/**
	 * lines of the sections
	 */
	private transient MemoryStream lineStream;
	/**
	 * saved state of the current section
	 */
	private transient StreamState stateSnapshot;

	/**
	 * Collects missing font names when missing-font tracking is on; renderPages flushes its
	 * warnings before any page is written.
	 */
	private transient EmbeddedFontWarnings fontBuilder;
	/**
	 * Graphics adapter that draws images, bullet shapes and charts and applies gradient paint
	 * changes; it is built with this context.
	 */
	private transient RenderGraphics renderGraphics;
	/**
	 * Text splitter created on the main context and shared. renderTextElement sets its rotation
	 * per element, and drawLayoutElement hands it this context as painter.
	 */
	private transient FallbackFontTextSplitter boxRenderer;
	/**
	 * Bullet shapes queued by drawNumberedLabel while text is written. drawPendingShapes draws
	 * them after the element's text and resets the field to null.
	 */
	private transient List<BulletPlacement> pendingShapes;
	/**
	 * Report date in epoch milliseconds, taken once in initRenderer on the main context and
	 * written into every page record.
	 */
	private transient long reportTime;
	/**
	 * Last formatted number label including its dot, set by drawNumberedLabel; a continued layout
	 * graphic copies it into numberPrefix.
	 */
	private transient String numberLabel;
	/**
	 * Number prefix that drawLayoutElement shortens by one level for each non-continued layout
	 * graphic.
	 */
	private transient String numberPrefix;

	/**
	 * State last written to drawStream. While a section line is written it is temporarily replaced
	 * by lineState. The set methods compare against it to skip redundant ops.
	 */
	private transient GraphicsState currentState;
	/**
	 * State of lineStream, swapped in as currentState while section lines are written, so the
	 * redundant-op checks for each buffer use that buffer's own history.
	 */
	private transient GraphicsState lineState;

	/**
	 * Byte cache held on the main context and reached through getEmbeddedFontData. In the shown
	 * code it stores encoded picture bytes keyed by PictureHelper.getCacheKey, so equal pictures
	 * are encoded once per document.
	 */
	private transient HashMap<String, byte[]> embeddedFontData;

	/**
	 * Not for parallel use
	 */
	protected RenderContext( RenderContext context )
	{
		// Fields of this class are transient and are not set here; initRenderer fills them,
		// borrowing the shared tables from the main context.
		super( context );
	}

	/**
	 * Only for main context
	 *
	 * @param engine the engine
	 */
	public RenderContext( Engine engine )
	{
		// Creates the main context; its initRenderer creates the font, border and cache tables
		// that child contexts later share.
		setEngine( engine );
	}

	@Override
	protected ReportContext createCopy()
	{
		// Copies take the main context's shared tables in their own initRenderer.
		return new RenderContext( this );
	}

	@Override
	protected Object renderElement( Element element, PageElement pageElement ) throws ReportException
	{
		// Pre-pass over the element. Registering its border descriptor fills borderStyles before
		// the border table is written, and the font registration below fills fontRefs. The return
		// value is always null.
		borderStyleId( ( BorderProperties ) element );
		// Type 36 elements are handled as FieldElement with a single font; other Text elements
		// register every part of every paragraph.
		if( element.type == 36 )
		{ // register the font of the field
			FieldElement fe = ( FieldElement ) element;
			int fontSize = FontStyles.getEffectiveFontSize( fe );
			if( fe.getTextInterpretation() == 3 )
			{
				// With text interpretation 3 the effective size is divided by 15 before the font
				// is created, so 300 becomes 20.
				fontSize /= 15;
			}
			ReportFont font = createFontLayout( FontStyles.getFontName( fe ), fe.getStyleBits( this ), fontSize, "" ); //$NON-NLS-1$
			// Only the registration matters here; the returned font index is not kept.
			getFontKeyIndex( new TextAttributes( font, fe.resolveFontColor( this ), fe.getStyleBits( this ) ) );
		}
		else if( element instanceof Text )
		{
			Text textElement = ( Text ) element;
			for( int i = 0; i < textElement.paragraphs.length; i++ )
			{
				Paragraph paragraph = textElement.paragraphs[i];
				for( int j = 0; j < paragraph.parts.length; j++ )
				{
					AbstractFontElement part = paragraph.parts[j];
					ReportFont rf = createFontLayout( FontStyles.getFontName( part ), part.getStyleBits( this ), FontStyles.getEffectiveFontSize( part ), ""); //$NON-NLS-1$
					getFontKeyIndex( new TextAttributes( rf, part.resolveFontColor( this ), part.getStyleBits( this ) ) );
				}
			}
		}
		return null;
	}

	@Override
	protected void initRenderer() throws ReportException
	{
		// Per-context objects: each context draws into its own buffers and tracks its own graphics
		// state.
		renderContext = RichTextLayoutEngine.createDefault( this );
		renderGraphics = new RenderGraphics( this );
		headerStream = new MemoryStream();
		lineStream = new MemoryStream();
		stateSnapshot = new StreamState();
		currentState = new GraphicsState();
		lineState = new GraphicsState();
		// Starts with no underline and no strike pending.
		resetTextState();
		resetStrikeState();

		// Shared tables are created once on the main context. Child contexts take the same object
		// references, so a font or border registered by a child gets an id that is valid in the
		// main context's tables.
		if( isMainContext() )
		{
			reportTime = getReportDate().getTime();
			borderStyles = new ArrayList<>();
			fontRefs = new ArrayList<>();
			fontIndexByKey = new HashMap<>();
			layoutCache = new FontCache();
			fontTable = new Hashtable();
			fontBuilder = new EmbeddedFontWarnings();
			embeddedFontData = new HashMap<>();
			boxRenderer = new FallbackFontTextSplitter( true, false );
		}
		else
		{
			RenderContext context = (RenderContext)getMainContext();
			fontRefs = context.fontRefs;
			fontIndexByKey = context.fontIndexByKey;
			borderStyles = context.borderStyles;
			layoutCache = context.layoutCache;
			fontTable = context.fontTable;
			fontBuilder = context.fontBuilder;
			boxRenderer = context.boxRenderer;
		}
	}

	/**
	 * Set initial state for drawing a text
	 */
	private void resetTextState()
	{
		// values -1 indicate no pending underline
		textAscent = -1;
		// flushUnderline tests baseY against -1 and drawUnderlineSegment tests baseX, so both must
		// be reset together. startY is left alone because each new segment overwrites it.
		textHeight = -1;
		startX = -1;
		baseY = -1;
		baseX = -1;
	}

	/**
	 * Set initial state for drawing a strike
	 */
	private void resetStrikeState()
	{
		// flushStrike tests strikeBaseY and drawStrikeSegment tests strikeBaseX against -1.
		// strikeStartY and strikeColor are overwritten by each new segment.
		strikeThickness = -1;
		strikeAscent = -1;
		strikeBaseY = -1;
		strikeBaseX = -1;
		strikeStartX = -1;
	}


	/**
	 * Creates the embedded font map lazily and returns at once if this context's field is already
	 * set. On a child context it only makes sure the main context's map exists, and this context's
	 * own field stays null.
	 */
	private void ensureFontMap() throws ReportException
	{
		if (fontsByName != null)
		{
			return;
		}
		if( isMainContext() )
		{
			// Keep track of the amount of fonts written into this document
			fontsByName = new HashMap<>();
		}
		else
		{
			RenderContext context = (RenderContext)getMainContext();
			context.ensureFontMap();
		}
	}

	@Override
	protected void finishStream( boolean parallel ) throws ReportException
	{
		MemoryStream ms;
		// close pending line
		if(headerStream.size() > 0)
		{
			// Backgrounds set the stroke color directly for each section. A stroke op with the
			// synced strokePaintId is appended so the color is back at the value recorded in
			// syncStates before lineStream and drawStream follow.
			writeColorOp( headerStream, 18, strokePaintId);
		}

		if( lineStream.size() > 0 ){
			// lineStream is tracked with lineState. Stroke, fill and, if it differs, line width
			// are put back to the synced values before drawStream's commands run.
			writeColorOp( lineStream, 18, strokePaintId);
			writeColorOp( lineStream, 17, fillPaintId);
			if( lineState.lineWidthIdState != lineWidthId && lineWidthId != -1)
			{
				writeIntOp( lineStream, 19, lineWidthId);
			}
		}
		// Only the main context writes the signature, header records, tables and checksum; a child
		// context just appends its three buffers to its pageStream.
		if (isMainContext())
		{
			ms = pageStream;

			writeSignature( ms );
			writeHeader( ms );

			// The document record (tag 5) is written on the first page only. It holds the export
			// flags, the enabled formats (count 0 when none), the title and the file name, and its
			// length is inserted before the payload.
			if (pageNumber == 1)
			{
				ms.writeUTF8Int( 5 );
				int flagsLenPos = ms.size();
				ms.writeUTF8Int(buildExportFlags(getReportProperties(), hasGroupTree(), getDataFetcher().getRowCount()));
				String[] formats = getReportProperties().getEnabledFormats();
				if (formats == null)
				{
					ms.writeUTF8Int(0);
				}
				else
				{
					writeStringArray(ms, formats);
				}

				// Derives a bare name from the report path: "reports/sales.rpt" loses ".rpt" and
				// then everything up to the last slash, giving "sales". A dot or slash at index 0
				// is kept, so "/sales.rpt" yields "/sales".
				String fileName = reportLocation.getPath();
				int dotPos = fileName.lastIndexOf('.');
				if (dotPos > 0)
				{
					fileName = fileName.substring(0, dotPos);
				}
				int slashPos = fileName.lastIndexOf('/');
				if (slashPos > 0)
				{
					fileName = fileName.substring(slashPos+1);
				}
				String title = getSummaryInfo().getReportTitle();
				// A missing or empty title falls back to that bare file name.
				if (title == null || title.length() == 0)
				{
					title = fileName;
				}
				ms.writeStringJava2( title ); // report title
				ms.writeStringJava2( fileName ); // file name
				ms.insertUTF8Int( flagsLenPos, ms.size() - flagsLenPos );
			}

			// Page record (tag 6): page number, printable width and height, four margins,
			// orientation and the report time, with the length inserted afterwards.
			ms.writeUTF8Int( 6 );
			int pageLenPos = ms.size();
			// Printable size is paper size minus both margins: paper 12240 wide with 1440 on the
			// left and on the right gives 9360.
			ms.writeUTF8Int( pageNumber );

			//attributes
			ms.writeUTF8Int( getReportProperties().getPaperWidth()
			- getReportProperties().getMarginLeft()
			- getReportProperties().getMarginRight() ); // PageWidth
			ms.writeUTF8Int( getReportProperties().getPaperHeight()
			- getReportProperties().getMarginTop()
			- getReportProperties().getMarginBottom() ); // PageHeight
			ms.writeUTF8Int( getReportProperties().getMarginLeft() ); // PageMarginLeft
			ms.writeUTF8Int( getReportProperties().getMarginRight() ); // PageMarginRight
			ms.writeUTF8Int( getReportProperties().getMarginTop() ); // PageMarginTop
			ms.writeUTF8Int( getReportProperties().getMarginBottom() ); // PageMarginBottom
			ms.writeUTF8Int( getReportProperties().getPaperOrient() ); // PageOrientation
			ms.writeLong( reportTime ); // PageReportTime

			// insert the size of the page attributes
			ms.insertUTF8Int( pageLenPos, ms.size()-pageLenPos );

			// insert font and border tables
			writeFontTable( pageStream );
			writeBorderTable( pageStream );

			// Buffers are appended in stacking order, with section backgrounds first, then section
			// lines, then element drawings, so lines lie over backgrounds and elements over both.
			headerStream.writeTo( pageStream );
			lineStream.writeTo( pageStream );
			drawStream.writeTo( pageStream );
			// The checksum covers everything in pageStream, including the length value that
			// writeChecksum fills in first.
			writeChecksum( pageStream );
		}
		else
		{
			ms = headerStream;
			ms.writeTo( pageStream );
			lineStream.writeTo( pageStream );
			drawStream.writeTo( pageStream );
		}

		// Header and line buffers are emptied for the next page; drawStream is not cleared here.
		headerStream.setLength( 0 );
		lineStream.setLength( 0 );

		finishPage( pageStream, getBaseY() );
	}

	/**
	 * Packs viewer permissions into bits: 1 form print, 2 printing, 4 clipboard, 8 export, 16
	 * group tree (only if the report has one), 32 demo mode, 64 paper format 256, 128 document ids
	 * active, 256 suppress-if-no-rows with zero rows. Printing plus export alone give 2 | 8 = 10.
	 */
	static int buildExportFlags( ReportProperties properties, boolean groupTree, int rows )
	{
		int flags = 0;
		if(properties.isFormPrint() ) {
			flags |= 1;
		}
		if(properties.isPrintingEnabled() ) {
			flags |= 2;
		}
		if(properties.isClipboardEnabled() ) {
			flags |= 4;
		}
		if(properties.isExportEnabled() ) {
			flags |= 8;
		}
		if(properties.isGroupTreeVisible() && groupTree) {
			flags |= 16;
		}
		if(EngineInfo.isDemoMode() ) {
			flags |= 32;
		}
		if(properties.getPaperFormat() == 256) {
			flags |= 64;
		}
		if(DocumentIdGenerator.isActive() ) {
			flags |= 128;
		}
		if (properties.isSuppressIfNoRows() && rows == 0)
		{
			flags |= 256;
		}
		return flags;
	}

	/**
	 * Header record (tag 0): engine version and a fixed protocol string, length-prefixed. Used by
	 * page streams and by error reports.
	 */
	private static void writeHeader(MemoryStream ms)
	{
		ms.writeUTF8Int( 0 );
		int headerLenPos = ms.size();
		ms.writeStringJava2(Engine.getVersion()); // software version
		ms.writeStringJava2("2.1");
		ms.insertUTF8Int( headerLenPos, ms.size()-headerLenPos );
	}


	/**
	 * Writes the buffered page elements page by page into the draw stream.
	 */
	@Override
	protected void renderPages() throws ReportException
	{
		// Pending missing-font warnings are flushed before any page output.
		if (fontBuilder != null)
		{
			fontBuilder.flushWarnings();
		}
		if( getPageElements() == null )
		{
			return;
		}
		setRendering( true );
		// diff is passed to every element's write call as the shift between page number and page
		// offset.
		int diff = pageNumber - pageOffset;
		int size = getPageElements().size();
		try
		{
			// -1 means no page is open yet, so the first page change writes no page end.
			int currentPage = -1;
			for( int i = 0; i < size; i++ )
			{
				PageElement element = (PageElement) getPageElements().elementAt( i );
				if( element.getElement() != null )
				{
					// Page elements with no underlying element are skipped entirely.
					if( element.getPage() != currentPage )
					{
						// On a page change the fonts are embedded first, the previous page is
						// closed with its checksum, and drawStream is restarted with the new
						// page's prefix.
						embedPendingFonts();
						writePageEnd( drawStream, currentPage );
						currentPage = element.getPage();
						resetStreamPrefix( drawStream, currentPage );
					}
					// The states are set so that both calls below differ from them: fill state -1
					// against 0, and stroke state 0 against -1. This forces an explicit fill op
					// and stroke op before each element, instead of relying on what the previous
					// element left.
					currentState.lineWidthIdState = -1;
					currentState.fontId = -1;
					currentState.fillPaintIdState = -1;
					currentState.strokePaintIdState = 0;
					setFillPaintId( 0, drawStream );
					setStrokePaintId( -1, drawStream );
					element.write( diff );
				}
			}
			// Closes the last page. With no drawable elements currentPage is still -1 and nothing
			// is written.
			embedPendingFonts();
			writePageEnd( drawStream, currentPage );
		}
		catch( ArrayIndexOutOfBoundsException e )
		{
			// ignored
		}
		// Reached after normal completion, or after an ArrayIndexOutOfBoundsException that the
		// catch above swallows.
		setRendering( false );
	}

	@Override
	protected void beginSection( SectionRenderer sectRend, int sectionHeight )
	{
		super.beginSection( sectRend, sectionHeight );
		// Records buffer lengths and both graphics states at section start so the section can be
		// rolled back.
		captureState( stateSnapshot );
	}

	@Override
	protected void endSection( SectionRenderer sectRend, boolean subreportBegin ) throws ReportException
	{
		// Truncates all three buffers and restores both states to the last snapshot. That snapshot
		// comes from beginSection, or from renderSection if it ran, so anything written after it
		// is dropped.
		restoreStateFrom( stateSnapshot );
	}

	@Override
	protected void renderSection( Section section )
	{
		super.renderSection( section );
		// Moves the snapshot past the rendered section so endSection keeps this output.
		captureState( stateSnapshot );
	}

	private void resetStreamPrefix( MemoryStream ms, int page )
	{
		// drawStream is emptied and refilled with the page's font index bytes, then shortened by
		// four bytes so the page's commands follow the rest of that prefix.
		ms.reset();
		ms.write( getFontIndexBytes( page ) );
		ms.setLength( ms.size() - 4 );
	}

	private void writePageEnd( MemoryStream ms, int page )
	{
		// write end of page
		if( page >= 0 )
		{
			// Page -1 means no page is open and writes nothing; otherwise the checksum and then
			// the page's string-array trailer are appended.
			writeChecksum( ms );
			writeStringArray0( page, ms );
		}
	}

	private void embedPendingFonts() {
		// Runs only once fontsByName exists. It walks every registered font and embeds the encoded
		// ones, so their blobs are written before the page that uses them. A failure on one font
		// is logged and the loop continues.
		if (fontsByName != null && fontsByName.size() > 0) {
			for (int fontIndex = 0; fontIndex < fontRefs.size(); fontIndex++) {
				TextAttributes tmpFr = fontRefs.get(fontIndex);
				ReportFont rf = getLayoutBase( tmpFr );
				if (rf instanceof EncodedFont) {
					try {
						// Name followed by the style number, the same key writeFontTable uses, so
						// both reach the same FontRef.
						String fontName = rf.getName() + tmpFr.getStyle();
						FontFace nativeFont = ((EncodedFont) rf).getEncodedFont();
						getOrAddEmbeddedFont(nativeFont, fontName, nativeFont.getCharCount());
					} catch (Throwable t) {
						BaseUtils.error("problem while creating embedded font '" + rf.getName() + "':");
						BaseUtils.error(t);
					}
				}
			}
		}
	}

	/**
	 * Starts a self-contained stream with the signature bytes and an int placeholder that
	 * writeChecksum fills in.
	 */
	public static void writeSignature(MemoryStream ms)
	{
		ms.write( SIGNATURE );
		// reserve room for checksum
		ms.skipInt();
	}

	public static void writeChecksum( MemoryStream ms )
	{
		// replaceInt gets the current size plus four, which is the length once the checksum int is
		// appended, and position 4. An Adler-32 over every byte, including that length, is then
		// appended as an int.
		ms.replaceInt( ms.size() + 4, 4 );
		Adler32 adler = new Adler32();
		adler.update( ms.getBuffer(), 0, ms.size() );
		int checksum = (int) adler.getValue();
		ms.writeInt( checksum );
		if( BaseUtils.isParanoid() )
		{
			BaseUtils.paranoid( "Sending checksum: " + checksum + " for bytes:" + ms.size() );
		}
	}


	/**
	 * Sets the graphics state to the state of the parent context
	 */
	@Override
	protected void syncStates() throws ReportException
	{
		// The main context starts from the initial state. A child copies the main context's
		// current state into both of its own states, so it does not repeat ops the main stream
		// already set.
		if (isMainContext())
		{
			currentState.reset();
			lineState.reset();
		} else
		{
			((RenderContext) getMainContext()).currentState.copyTo(currentState);
			currentState.copyTo(lineState);
		}
		// These copies are what finishStream restores at the end of the header and line buffers.
		fillPaintId = currentState.fillPaintIdState;
		strokePaintId = currentState.strokePaintIdState;
		lineWidthId = currentState.lineWidthIdState;
		super.syncStates();
	}



	@Override
	protected void renderSectionAt( SectionRenderer sect, int pageWidth, int pageHeight )
	{
		Section section = sect.getSection();
		int backColor = sect.getBackColor();

		// Back color -1 means transparent, so nothing is written.
		if( backColor == -1 )
		{
			return; // transparent
		}
		// Backgrounds go to headerStream, which is written ahead of lines and elements. Their
		// color is set with op 18 directly, bypassing currentState.
		MemoryStream ms = headerStream;
		// write & set fill color
		writeColorOp( ms, 18, backColor );
		// write section background as a flat rect
		writeFillRect( ms, section.x + getSectionX() + getReportProperties().getMarginLeft(), section.y + getSectionY()+ getReportProperties().getMarginTop(), pageWidth, pageHeight );
	}

	@Override
	protected void ignoreSectionEnd( SectionRenderer sect, int offsetY )
	{
		// nothing to do
	}

	/**
	 * Write the font table into the given ms stream.
	 *
	 * @param ms the target stream
	 */
	private void writeFontTable( MemoryStream ms )
	{
		// Font table record (tag 10) with one tag-13 entry per fontRefs index, in order, so entry
		// i describes the font id i used in text records.
		ms.writeUTF8Int( 10 );
		int fontLenPos = ms.size();
		for( int i = 0; i < fontRefs.size(); i++ )
		{
			TextAttributes tmpFr = fontRefs.get( i );
			int fontId = 0;
			int fontSize = 0;
			int fontStyle = tmpFr.getStyle();
			ReportFont rf = getLayoutBase( tmpFr );
			// Encoded fonts get a blob id and a glyph count; regular fonts are written with id 0
			// and count 0.
			if (rf instanceof EncodedFont)
			{
				try
				{
					ensureFontMap();
					String fontName = rf.getName() + fontStyle;
					FontFace nativeFont = ((EncodedFont) rf).getEncodedFont();
					// An encoded font with no characters is written like a regular font.
					fontSize = nativeFont.getCharCount();
					if( fontSize > 0 )
					{
						fontId = getOrAddEmbeddedFont( nativeFont, fontName, fontSize ).id;
						// Bits returned by getFontHeight are cleared from the style written for an
						// embedded font.
						fontStyle &= ~((EncodedFont)rf).getFontHeight();
					}
				}
				catch( Throwable t )
				{
					BaseUtils.error( "problem while creating embedded font '" + rf.getName() + "':" );
					BaseUtils.error( t );
					// On any failure the entry falls back to id 0 and count 0, so the table still
					// has one entry per font id.
					fontId = 0;
					fontSize = 0;
				}
			}

			ms.writeUTF8Int( 13 );
			int fontRefLenPos = ms.size();
			ms.writeStringJava2( rf.getName() ); // font name
			ms.writeUTF8Int( fontStyle ); // font style
			// The size of the unwrapped base font is written as the height.
			ms.writeUTF8Int( rf.getSize() ); // font height = font size
			ms.writeUTF8Int( fontId ); // embedded font id, or 0 for regular fonts
			ms.writeUTF8Int( fontSize ); // embedded font glyph count in the font
			//remember position of the font len
			ms.insertUTF8Int( fontRefLenPos, ms.size()-fontRefLenPos );
		}
		// remember length of the fonts array
		ms.insertUTF8Int( fontLenPos, ms.size()-fontLenPos );
	}

	/**
	 * Builds a stand-alone checksummed blob: tag 52 with the font id, tag 53 with the glyph count,
	 * and tag 54 with the compression flag, data length and font data. The initial capacity
	 * assumes about 500 bytes per glyph.
	 */
	private MemoryStream buildFontBlob(FontRef fontRef) throws IOException {
		MemoryStream ms = new MemoryStream(fontRef.size * 500);
		writeSignature( ms );

		ms.writeUTF8Int( 52 );
		int fontTagLenPos = ms.size();
		ms.writeUTF8Int( fontRef.id );
		ms.insertUTF8Int( fontTagLenPos, ms.size()-fontTagLenPos );

		ms.writeUTF8Int( 53 );
		fontTagLenPos = ms.size();
		ms.writeUTF8Int( fontRef.size );
		ms.insertUTF8Int( fontTagLenPos, ms.size()-fontTagLenPos );

		// Compression is read from configuration for every blob, and the same flag goes to
		// getData, so the stored flag always matches the bytes.
		boolean compress = compressFont.get();
		ms.writeUTF8Int( 54 );
		fontTagLenPos = ms.size();
		ms.writeUTF8Boolean(compress);
		byte[] data = fontRef.font.getData(compress);
		ms.writeUTF8Int(data.length);
		ms.write(data);
		ms.insertUTF8Int( fontTagLenPos, ms.size()-fontTagLenPos );

		writeChecksum(ms);
		return ms;
	}

	/**
	 * Border table record (tag 12) with one tag-15 entry per borderStyles index. Each entry lists
	 * the eight ints: left, right, top and bottom style, line width, spacing, inset and shadow.
	 */
	private void writeBorderTable(MemoryStream ms) {
		ms.writeUTF8Int(12);
		int borderTableLenPos = ms.size();
		for (int i=0; i<borderStyles.size(); i++)
		{
			// border(left, right, top, bottom, lineWidth, spacing, inset, drop shadow)
			int[] border = borderStyles.get( i );
			ms.writeUTF8Int(15);
			int borderTagLenPos = ms.size();
			for (int j = 0; j < border.length; j++) {
				ms.writeUTF8Int(border[j]);
			}
			ms.insertUTF8Int(borderTagLenPos, ms.size() - borderTagLenPos);
		}
		ms.insertUTF8Int(borderTableLenPos, ms.size() - borderTableLenPos);
	}

	/**
	 * Returns the id of the border style of the given element.
	 */
	private int borderStyleId(BorderProperties element) {
		// Builds the eight-int descriptor (drop shadow as 4 or 0) and interns it, so equal border
		// settings always map to the same id.
		return internBorderStyle(new int[]{
		BorderHelper.getLeftStyle( element ), BorderHelper.getRightStyle( element ),
		BorderHelper.getTopStyle( element ), BorderHelper.getBottomStyle( element ),
		BorderHelper.getLineWidth( element ), ((Element) element).borderSpacing, ((Element) element).borderInset,
		(BorderHelper.hasDropShadow( element )? 4 : 0)});

	}

	/**
	 * Store the border information for later. The method tries to find the
	 * border already in the list and returns its id.
	 *
	 * @param border
	 *            special border info
	 * @return the id of the list object(-property)
	 */
	private int internBorderStyle( int[] border )
	{
		// search from the end of the list
		outer: for (int i = borderStyles.size() - 1; i >= 0; i--) {
			// Linear search from the newest entry, comparing every int. An equal array returns its
			// existing index; otherwise the new array is appended and its index returned. Every
			// stored array has the eight entries built by borderStyleId.
			final int[] ints = borderStyles.get(i);
			for (int j = 0; j < ints.length; j++) {
				if (ints[j] != border[j]) {
					continue outer;
				}
			}
			// Border is already in the list
			return i;
		}

		// The array is kept by reference, so changing it afterwards would change the table entry.
		borderStyles.add( border );
		return borderStyles.size() - 1;
	}


    /**
     * Shared by text and field rendering. The layout pass returns the height. A positive height
     * draws the border, the element box and the text; zero or less writes only the element's
     * comment record and returns 0.
     */
    final int renderTextElement( Element element, int discardedHeight ) throws ReportException
    {
        int width = element.getWidth();
        int height = (renderContext).layout( element, discardedHeight, true );
        int borderStyleId;

        if( height > 0 )
        {
            borderStyleId = renderBorderBox( element.getX(), element.getY(), width, height,
                    ( BorderProperties ) element, drawStream );
            renderElementBox( element.getX(), element.getY(), width, height, element, drawStream );

            // Rotation and alignment are kept in fields because drawText and the decoration code
            // read them while this element's text is written.
            textRotation = ElementFormatter.getRotation( ( TextProperties ) element );
            boxRenderer.setRotation( textRotation );
            textAlign = ElementFormatter.getAlignment( ( TextProperties ) element );

            (renderContext).writeTextElement( element );

            // Bullet shapes are drawn after the text that queued them.
            if( pendingShapes != null )
            {
                drawPendingShapes();
            }

            // Pending underline and strike runs are written before the separator, so they cannot
            // merge with lines from the next element.
            flushUnderline();
            flushStrike();
            writeSeparator( drawStream );
        }
        else
        {
            borderStyleId = 0;
            // write comment to stream
            String comment = ElementVisibility.getComment( element );
            if( comment != null )
            {
                writeTextRecord( element.getX(), element.getY(), width,
                        element.getHeight(), (byte) 1, comment, null, drawStream );
            }
        }
        return borderStyleId;
    }

    /**
     * @see #renderTextElement(Element, int)
     */
    @Override
	protected int renderFieldElement(FieldElement fieldElement, int discardedHeight) throws ReportException {
        return renderTextElement( fieldElement, discardedHeight );
    }

    @Override
	public ReportFont createFontLayout( String facename, int style, int height, String encode ) throws ReportException
    {
        boolean exp = false;
        // First lookup uses the shared caches, and an embedded font is returned as found. A font
        // that exists but is not embedded sets exp and still goes through the fallback path below.
        LoadedFont font = (RenderSessionHolder.getSession()).getFontManager().getFont( facename, style, height, false, layoutCache, fontTable );
        if( font != null )
        {
            if( font.isEmbedded() )
            {
                return font;
            }
            exp = true;
        }
        // With missing-font tracking the requested name is recorded and kept; otherwise it is
        // replaced by its fallback name before the second lookup.
        if( EngineInfo.isMissingFontTracking() )
        {
            fontBuilder.addMissingFont( facename );
        }
        else
        {
            facename = FontBytes.getFallbackName( facename );
        }
        return (RenderSessionHolder.getSession()).getFontManager().getFont(facename, style, height, exp);
    }

    @Override
	public void drawText( @Nonnull TextElement text, int xpos, int ypos, int maxwidth )
    {
    	// Null or empty text, or zero width, produces no output.
    	String str = text.getText();
		if( str == null || str.length() == 0 )
		{
			return;
		}
		int width = text.getWidth();

		if( width == 0 )
		{
			return;
		}
		int fontColor = text.getColor();
		TextAttributes fr = text.getStyle();
		int fr2 = textAlign;
		drawTextDecorated( str, xpos, ypos, maxwidth, width, textRotation, fontColor, fr2, fr );
	}
    
    @Override
    public final void drawLayoutElement( LayoutChunk chunk, int x, int y, int lineHeight )
    {
        // Dispatches on chunk type: 1 text, 3 bullet or number, 4 numbering prefix, 6 inline
        // image. Other types write nothing.
        switch( chunk.getChunkType() )
        {
            case 1:
                // At 180 degrees the text is drawn from the chunk's right end, so x moves by its
                // width.
                if( textRotation == 180 )
                {
                    x += chunk.getWidth();
                }
                boxRenderer.drawText( (TextElement) chunk, x, y, lineHeight, this );
                break;
            case 3:
                drawNumberedLabel( (BulletChunk) chunk, x, y, lineHeight );
                break;
            case 4:
                // A continued graphic takes over the last written label; otherwise the prefix
                // drops its last level.
                if( ((LayoutGraphic) chunk).isContinued() )
                {
                    numberPrefix = numberLabel;
                }
                else
                {

                    // Scanning from the end, the second dot found marks the cut, so "1.2.3."
                    // becomes "1.2.". If no second dot is found the loop ends at -1 and the prefix
                    // is cleared, so "1." becomes "". A cut at index 0 also clears it.
                    int dotPos = -1; // position of the last dot found
                    if( numberPrefix == null )
                    {
                        numberPrefix = ""; //$NON-NLS-1$
                    }
                    int pos;
                    for( pos = numberPrefix.length() - 1; pos >= 0; pos-- )
                    {
                        if( numberPrefix.charAt( pos ) == '.' )
                        {
                            if( dotPos > -1 )
                            {
                                // cut after the second to last dot
                                numberPrefix = numberPrefix.substring( 0, pos + 1 );
                                break;
                            }
                            dotPos = pos;
                        }
                    }
                    if( pos <= 0 )
                    {
                        numberPrefix = ""; //$NON-NLS-1$
                    }
                }
                break;
            case 6:
                ImageElement image = (ImageElement) chunk;
                // Image size is multiplied by 15 to match the record coordinates, and the image is
                // encoded again for every draw.
                drawImageBytes( encodeImage( image.getImage() ), x, y, image.getWidth() * 15, image.getHeight() * 15, 1 );
                break;
            default:
                break;
        }
    }

    /**
     * Draw the underline into the stream - optimize aggregation of
     * horizontal or diagonal lines.
     *
     * @param xpos
     * @param ypos
     * @param rotation
     * @param fr
     * @param maxwidth
     * @param justify
     */
    private void drawUnderlineSegment( int xpos, int ypos, int rotation, TextAttributes fr,
            int maxwidth, int justify )
    {
        // Joins consecutive text runs on one baseline into a single underline rectangle. For
        // vertical text a run continues while x equals baseX, otherwise while y equals baseY; any
        // change writes the pending line first.
        boolean vertical = (rotation == 90 || rotation == 270);

        boolean newLine;

        if( vertical )
        {
            newLine = ( baseX != -1 && xpos != baseX );
            // At 270 degrees with justify 2, baseX is stored shifted by ascent plus leading, so
            // the comparison uses the same shifted x.
            if( rotation == 270 && justify == 2 ) {
				newLine &= ( xpos
						+ fr.getFont().getAscent() + fr.getFont().getLeading() ) != baseX;
			}
        }
        else
        {
            newLine = ( baseY != -1 && ypos != baseY );
        }
        if( newLine )
        {
            // stop current line
            flushUnderline();
        }
        // The first run of a line fixes the anchor: the left x, or at 180 degrees the right end
        // xpos + maxwidth, together with y, rotation and justify.
        if( baseX == -1 )
        {
            if( rotation != 180 )
            {
                baseX = xpos;
                if( rotation == 270 && justify == 2 ) {
					baseX += fr.getFont().getAscent() + fr.getFont()
							.getLeading();
				}
            }
            else
            {
                baseX = xpos + maxwidth;
            }
            baseY = ypos;
            this.rotation = rotation;
            this.rotationFlag = justify;
        }
        // The far end follows each run while the fixed coordinate keeps the anchor's value.
        // Unrotated, a run at x 100 with width 300 sets startX to 400.
        switch( rotation )
        {
            case 90:
                startX = baseX; // is fixed
                startY = ypos - maxwidth;
                break;
            case 180:
                startX = xpos;
                startY = baseY; // is fixed
                break;
            case 270:
                startX = baseX;
                startY = ypos + maxwidth;
                break;
            default:
                startX = xpos + maxwidth;
                startY = baseY;
                break;
        }
        // Offset and thickness grow to the largest font on the line. Font size 200 gives offset 12
        // and thickness 15, or 20 when bold.
        textAscent = Math.max( textAscent, (int) ( fr.getFont().getSize() / 16.437788f ) );
        int height = fr.isBold() ? (int) ( fr.getFont().getSize() / 9.6533400f ) : (int) ( fr.getFont().getSize() / 12.525581f );
        textHeight = Math.max( textHeight, height );
        // The line takes the color of the last run.
        lineColor = fr.getColor();

    }

    /**
     * Draw the strike into the stream - optimize aggregation of
     * horizontal or diagonal lines.
     *
     * @param xpos
     * @param ypos
     * @param rotation
     * @param fr
     * @param maxwidth
     * @param justify
     */
    private void drawStrikeSegment( int xpos, int ypos, int rotation, TextAttributes fr, int maxwidth, int justify )
    {
        boolean newLine;
		// Strike height is size / 3.5641510 for justify 0 or 4, otherwise half the ascent. Size
		// 200 gives height 56 and thickness 9 (200 / 20.078432).
		int height = (int) ( fr.getFont().getSize() / 3.5641510f );
        if( justify != 4 && justify != 0 ) {
			height = fr.getFont().getAscent() / 2;
		}
        int lineWidth = (int) ( fr.getFont().getSize() / 20.078432f );
        if( rotation == 90 || rotation == 270 )
        {
            // vertical line
            newLine = ( strikeBaseX != -1 && xpos != strikeBaseX );

            if( rotation == 270 && justify == 2 ) {
				newLine &= ( xpos
						+ fr.getFont().getAscent() + fr.getFont().getLeading() ) != strikeBaseX;
			}
        }
        else
        {
            // horizontal line
            newLine = ( strikeBaseY != -1 && ypos != strikeBaseY );
        }
        // A baseline change ends the pending strike, and so does a different strike height, so
        // runs in mixed font sizes get separate strikes.
        if( newLine || ( strikeBaseX != -1 && height != strikeAscent ) )
        {
            // stop current line
            flushStrike();
        }
        // rotation and rotationFlag are the same fields drawUnderlineSegment sets, so the last
        // segment of either kind decides the direction that both flush methods use.
        if( strikeBaseX == -1 )
        {
            // save new line
            if( rotation == 180 )
            {
                strikeBaseX = xpos + maxwidth;
            }
            else
            {
                strikeBaseX = xpos;
            }
            strikeBaseY = ypos;
            this.rotation = rotation;
            this.rotationFlag = justify;
        }
        // write a new line strike in one of four directions
        switch( rotation )
        {
            case 90:
                strikeStartX = strikeBaseX; // is fixed
                strikeStartY = ypos - maxwidth;
                break;
            case 180:
                strikeStartX = xpos;
                strikeStartY = strikeBaseY; // is fixed
                break;
            case 270:
                strikeStartX = strikeBaseX;
                strikeStartY = ypos + maxwidth;
                break;
            default:
                strikeStartX = xpos + maxwidth;
                strikeStartY = strikeBaseY;
                break;
        }
        // Height, thickness and color come from the latest run, not the largest.
        strikeAscent = height;
        strikeThickness = lineWidth;
        strikeColor = fr.getColor();
    }

    /**
     * Write a line, as set with {@link #drawUnderlineSegment} to the given Stream.
     */
    private void flushUnderline()
    {
        if( baseY == -1 )
        {
            // no pending line to flush
            return;
        }

        int upperX;
        int upperY;
        int lowerX;
        int lowerY;
        // Thickness and offset are raised to at least 15 before the corners are computed.
        if( textHeight < 15 )
        {
            textHeight = 15; // underline with thickness 1point
        }
        if( textAscent < 15 )
        {
            textAscent = 15; // shift 1point
        }

        // Computes both ends per rotation. Unrotated, the line sits textAscent below the baseline;
        // at 180 it sits above by ascent plus thickness; 90 and 270 shift x instead. Unrotated
        // example: baseX 100, startX 400, baseY 500 and ascent 15 give a line from (100, 515) to
        // (400, 515).
        switch( rotation )
        {
            case 90:
                upperX = baseX + textAscent;
                upperY = baseY;
                lowerX = startX + textAscent;
                lowerY = startY;
                break;
            case 180:
                upperX = baseX;
                upperY = baseY - textAscent - textHeight;
                lowerX = startX;
                lowerY = startY - textAscent - textHeight;
                break;
            case 270:
                if( rotationFlag == 2 )
                {
                    upperX = baseX + textAscent;
                    lowerX = startX + textAscent;
                }
                else
                {
                    upperX = baseX - textAscent - textHeight;
                    lowerX = startX - textAscent - textHeight;
                }
                upperY = baseY;
                lowerY = startY;
                break;
            default:
                upperX = baseX;
                upperY = baseY + textAscent;
                lowerX = startX;
                lowerY = startY + textAscent;
                break;
        }

        // write color and position
        setStrokePaintId( lineColor, drawStream );
        // Rotations 0 and 180 give a rectangle textHeight tall, 90 and 270 one textHeight wide. A
        // negative extent is flipped, so ends 400 and 100 become x 100 with width 300.
        if( rotation % 180 == 0 )
        {
            int newWidth = lowerX - upperX;
            if( newWidth < 0 )
            {
                upperX += newWidth;
                newWidth = -newWidth;
            }
            writeDrawRect( drawStream, upperX + getOffsetX(), upperY + getOffsetY(), newWidth, textHeight );
        }
        else
        {
            int newHeight = lowerY - upperY;
            if( newHeight < 0 )
            {
                upperY += newHeight;
                newHeight = -newHeight;
            }
            writeDrawRect( drawStream, upperX + getOffsetX(), upperY + getOffsetY(), textHeight, newHeight );
        }
        // Clears the pending line so the next segment starts a new one.
        resetTextState();
    }

    /**
     * Write a line/strike to the given Stream.
     */
    private void flushStrike()
    {
        if( strikeBaseY == -1 )
        {
            // no pending line
            return;
        }

        int strikeX;
        int strikeY;
        int enX;
        int enY;
        // Thickness is raised to at least 15 before the rectangle is placed.
        if( strikeThickness < 15 )
        {
            strikeThickness = 15; // thickness 1point
        }
        if( strikeAscent < 15 )
        {
            strikeThickness = 15;
        }

        // Positions are relative to the baseline: unrotated the strike sits strikeAscent above it,
        // at 180 below it less the thickness, and at 90 and 270 it is shifted in x.
        switch( rotation )
        {
            case 90:
                strikeX = strikeBaseX - strikeAscent;
                strikeY = strikeBaseY;
                enX = strikeStartX - strikeAscent;
                enY = strikeStartY;
                break;
            case 180:
                strikeX = strikeBaseX;
                strikeY = strikeBaseY + strikeAscent - strikeThickness;
                enX = strikeStartX;
                enY = strikeStartY + strikeAscent - strikeThickness;
                break;
            case 270:
                strikeX = strikeBaseX + strikeAscent - strikeThickness;
                strikeY = strikeBaseY;
                enX = strikeStartX + strikeAscent - strikeThickness;
                enY = strikeStartY;
                break;
            default:
                strikeX = strikeBaseX;
                strikeY = strikeBaseY - strikeAscent;
                enX = strikeStartX;
                enY = strikeStartY - strikeAscent;
                break;
        }

        // write color and position
        setStrokePaintId( strikeColor, drawStream );
        // Same rectangle normalisation as flushUnderline, with strikeThickness as the fixed
        // extent.
        if( rotation % 180 == 0 )
        {
            int newWidth = enX - strikeX;
            if( newWidth < 0 )
            {
                strikeX += newWidth;
                newWidth = -newWidth;
            }
            writeDrawRect( drawStream, strikeX + getOffsetX(), strikeY + getOffsetY(), newWidth, strikeThickness );
        }
        else
        {
            int newHeight = enY - strikeY;
            if( newHeight < 0 )
            {
                strikeY += newHeight;
                newHeight = -newHeight;
            }
            writeDrawRect( drawStream, strikeX + getOffsetX(), strikeY + getOffsetY(), strikeThickness, newHeight );
        }
        resetStrikeState();
    }

	/**
	 * @param name
	 *            font face
	 * @param style
	 *            font style
	 * @param size
	 *            font size
	 * @return the documents unique id of the font.
	 * @throws ReportException
	 */
	final int getFontIndex(String name, int style, int size) throws ReportException {
		// Builds the same key as getFontKeyIndex, so a font requested here and one registered from
		// text share an index. New fonts are stored with color 0.
		String key = name + style + " " + size; //$NON-NLS-1$
		Integer index = fontIndexByKey.get( key );

		if( index != null )
		{
			return index;
		}
		// The font is created only when the key is not yet known.
		ReportFont font = createFontLayout(name, style, size , null);
		TextAttributes fr = new TextAttributes( font, 0, style );
		fontRefs.add( fr );
		int newIndex = fontRefs.size()-1;
		fontIndexByKey.put( key, newIndex );
		return newIndex;
	}

    /**
     * Adds a new font to the list of all fonts, returns the new index or a previous one.
     */
    private int getFontKeyIndex( TextAttributes fr )
    {
        // A known key returns its index without replacing the stored attributes. Otherwise fr is
        // appended, and its new index becomes the font id written into text records.
        ReportFont font = fr.getFont();
        String key = font.getName() + fr.getStyle() + " " + font.getSize(); //$NON-NLS-1$
        Integer index = fontIndexByKey.get( key );

        if( index != null )
        {
            return index;
        }
        fontRefs.add( fr );
        int newIndex = fontRefs.size()-1;
        fontIndexByKey.put( key, Integer.valueOf( newIndex ) );
        return newIndex;
    }

    private void drawPendingShapes()
    {
        if( pendingShapes != null )
        {
            // Every queued shape is drawn in black, with y raised by the bullet height so the
            // shape sits above the baseline.
            renderGraphics.setColor( Color.BLACK );
            int offX = getOffsetX();
            int offY = getOffsetY();
            for( BulletPlacement lp : pendingShapes )
            {
                int x = lp.getX() + offX;
                int y = lp.getY() - lp.getBullet().getBulletHeight() + offY;
                // The square uses size 75 and both dots use 90, in renderGraphics coordinates.
                switch( lp.getLineOffset() )
                {
                    case 1:
                        // square
                        renderGraphics.fillRect( x, y, 75, 75 );
                        break;
                    case 2:
                        // hollow dot
                        renderGraphics.drawArc( x, y, 90, 90, 0, 360 );
                        break;
                    default:
                        // dot
                        renderGraphics.fillArc( x, y, 90, 90, 0, 360 );
                        break;
                }

            }
            // Clearing and nulling the list means the next element starts with no queued shapes.
            pendingShapes.clear();
            pendingShapes = null;
        }
    }

    /**
     * Remembers a bullet shape to draw after the text.
     */
    private void addPendingShape( BulletChunk bullet, int x, int y, int shape )
    {
        // The list is created lazily, so pendingShapes stays null while nothing is queued.
        if( pendingShapes == null )
        {
            pendingShapes = new ArrayList<BulletPlacement>();
        }
        pendingShapes.add( new BulletPlacement( bullet, x, y, shape ) );
    }

    /**
     * Render a bullet or number
     *
     * @param bullet
     * @param x
     * @param y
     * @param lineOffset
     */
    private void drawNumberedLabel( BulletChunk bullet, int x, int y, int lineOffset )
    {
        // Levels 5 to 9 are written as text labels; every other level is queued as a shape drawn
        // after the text.
        switch( bullet.getLevel() )
        {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                TextAttributes rf = bullet.getFont();
                int fontId = 0, fontColor = 0, aggrWidth = 0;
                // numberLabel keeps the label with its dot but without the space added next.
                String label = LayoutGraphic.formatLabel( bullet.getValue(), bullet.getLevel() ) + ".";
                numberLabel = label;
                label = label + " "; //$NON-NLS-1$
                // With a font, the label uses its registered font id, its color and its measured
                // width. Without one, it uses font id 0, color 0 and the bullet's default width.
                if( rf != null )
                {
                    fontId = getFontKeyIndex( rf );
                    fontColor = rf.getColor();
                    aggrWidth = rf.getFont().stringWidth( label );
                }
                else
                {
                    aggrWidth = bullet.getDefaultWidth();
                }
                // lineOffset is passed as the flag, and the width is given as both the first and
                // the aggregate width.
                writeText( label, x, y, (byte) lineOffset, (short) textRotation, (short) fontId, fontColor, aggrWidth, aggrWidth, 0, drawStream );
                break;
            default:
                addPendingShape( bullet, x, y, bullet.getLevel() );
                break;
        }
    }

    /**
     * @param element
     *            The text element properties.
     * @param discardedHeight the height to discard
     *
     * @throws ReportException
     *             if internal errors occurred.
     * @return The position of the top of the next section
     */
    @Override
	protected int renderText( Text element, int discardedHeight ) throws ReportException
    {
        return renderTextElement( element, discardedHeight );
    }

    /**
     * Write the reference of the element with its bounds and address.
     */
    private void writeElementRef( int posX, int posY, int width, int height, Element element, MemoryStream ms )
    {
        // Element reference record (tag 30): absolute bounds and the address id, which is null
        // when element is null.
        String address = element == null ? null : ElementVisibility.getAddressId( element );
        ms.writeUTF8Int( 30 );
        int lenPos = ms.size();
        ms.writeUTF8Int( posX + getOffsetX() );
        ms.writeUTF8Int( posY + getOffsetY() );
        ms.writeUTF8Int( width );
        ms.writeUTF8Int( height );
        ms.writeStringJava2( address );
        ms.insertUTF8Int( lenPos, ms.size() - lenPos );
    }

    private void writeSeparator( MemoryStream ms )
    {
        // Separator record: tag 28 with a length of 0 and no payload.
        ms.writeUTF8Int( 28 );
        ms.writeUTF8Int( 0 );
    }

    /**
     * Write the text record into the output stream.
     *
     * @param posX
     * @param posY
     * @param width
     * @param height
     * @param type
     * @param text
     * @param comment
     * @param ms
     */
    private void writeTextRecord( int posX, int posY, int width, int height, byte type, String text, String comment, MemoryStream ms )
    {
        // Text record (tag 29): absolute bounds, a type byte, the text and the comment.
        // renderNamedLabel writes type 1, renderSorting type 2 and on-demand subreports type 0.
        ms.writeUTF8Int( 29 );
        int lenPos = ms.size();
        ms.writeUTF8Int( posX + getOffsetX() );
        ms.writeUTF8Int( posY + getOffsetY() );
        ms.writeUTF8Int( width );
        ms.writeUTF8Int( height );
        ms.writeUTF8Int( type );
        ms.writeStringJava2( text );
        ms.writeStringJava2( comment );
        ms.insertUTF8Int( lenPos, ms.size() - lenPos );
    }

    @Override
	protected void flushSeparator()
    {
        writeSeparator( drawStream );
    }

    /**
     * Write the x, y, width and height as given, but according to the given
     * border.
     *
     * @param posX
     * @param posY
     * @param width
     * @param height
     * @param element
     * @param ms
     */
    @Override
	protected void renderElementBox( int posX, int posY, int width, int height, Element element, MemoryStream ms )
    {
        // A null stream defaults to drawStream.
        if( ms == null )
        {
            ms = drawStream;
        }

        writeElementRef( posX, posY, width, height, element, ms );

        // write comment to stream
        String comment = ElementVisibility.getComment( element );
        // The margins added here are subtracted again in renderNamedLabel, so the record gets the
        // original position. This comment record always goes to drawStream, whatever ms is, and a
        // null comment writes nothing.
        renderNamedLabel( posX + getReportProperties().getMarginLeft(), posY + getReportProperties().getMarginTop(), width, height, comment, null );
    }

    /**
     * Write the system-font string to the text record in the page.
     *
     * @param posX
     *            X pos of the string.
     * @param posY
     *            Y pos of the string.
     * @param width
     *            preferred width
     * @param height
     *            preferred height
     * @param systemFont
     *            the string to write
     * @param comment
     *            the semantic of the text
     */
    @Override
	public void renderNamedLabel( int posX, int posY, int width, int height, String systemFont, String comment )
    {
        // Null text writes no record.
        if( systemFont != null )
        {
            writeTextRecord( posX - getReportProperties().getMarginLeft(), posY - getReportProperties().getMarginTop(), width, height,
                    (byte) 1, systemFont, comment, drawStream );
        }
    }

	void writeText( String aggr, int x, int y, int flag, int rotation, int fontId, int fontColor,
	                int firstWidth, int aggrWidth, int format, MemoryStream ms ) {
		// Format 0 is treated as 4. Only format modulo 4 is stored, so both end up as 0.
		if (format == 0) {
			format = 4;
		}
		// Set state
		setFontId(fontId, ms);
		setFillPaintId(fontColor, ms);

		// Text record (tag 31), written after any font and color ops. The rotation field also
		// carries the format: rotation 90 with format 2 writes 90 + 2 * 512 = 1114.
		ms.writeUTF8Int(31);
		int lenPos = ms.size();
		ms.writeUTF8Int(x + getOffsetX());
		ms.writeUTF8Int(y + getOffsetY());
		ms.writeUTF8Int(flag);
		// rotation
		ms.writeUTF8Int(rotation
				+ (((format) % 4) * 512));

		ms.writeUTF8Int(firstWidth);
		ms.writeUTF8Int(aggrWidth);
		ms.writeStringJava2(aggr);
		ms.insertUTF8Int(lenPos, ms.size() - lenPos);


	}

	@Override
	protected void renderLine(int xpos1, int ypos1, int xpos2, int ypos2, Line line, boolean isSection)
	{
		// Section lines go to lineStream, which finishStream places above the section backgrounds.
		if( isSection )
		{
			// line will be displayed on top of the section background
			GraphicsState tmpState = currentState;
			try
			{
				// lineState stands in for currentState, so paint and width elision is checked
				// against lineStream's own history. The finally block restores the element state
				// even if writing fails.
				currentState = lineState;
				writeLine( lineStream, xpos1, ypos1, xpos2, ypos2, line );
			}
			finally
			{
				currentState = tmpState;
			}
		}
		else
		{
			writeLine( drawStream, xpos1, ypos1, xpos2, ypos2, line );
		}
	}

	private void writeLine( MemoryStream ms, int xpos1, int ypos1, int xpos2, int ypos2, Line line )
	{
		// Endpoints are clamped before anything is written.
		int pageWidth = getReportProperties().getPaperWidth();
		int pageHeight = getReportProperties().getPaperHeight();
		int marginTop = getReportProperties().getMarginTop();
		int marginRight = getReportProperties().getMarginRight();
		int marginBottom = getReportProperties().getMarginBottom();
		int marginLeft = getReportProperties().getMarginLeft();

		//range check:
		if(isMainContext() )
		{ // inside page
			// The main context clamps to the printable area: with paper 12240 and margins of 1440
			// on each side, any x above 9360 becomes 9360. Child contexts clamp to the raw paper
			// size.
			if( xpos1 + marginLeft > pageWidth - marginRight )
			{
				xpos1 = pageWidth - marginLeft - marginRight;
			}
			if( xpos2 + marginLeft > pageWidth - marginRight )
			{
				xpos2 = pageWidth - marginLeft - marginRight;
			}
			if( ypos1 + marginTop > pageHeight - marginBottom )
			{
				ypos1 = pageHeight - marginTop - marginBottom;
			}
			if( ypos2 + marginTop > pageHeight - marginBottom )
			{
				ypos2 = pageHeight - marginTop - marginBottom;
			}
		}
		else
		{
			if( xpos1 > pageWidth )
			{
				xpos1 = pageWidth;
			}
			if( xpos2 > pageWidth )
			{
				xpos2 = pageWidth;
			}
			if( ypos1 > pageHeight )
			{
				ypos1 = pageHeight;
			}
			if( ypos2 > pageHeight )
			{
				ypos2 = pageHeight;
			}
		}

		// shift horizontal and vertical lines by half the line width
		int lineWidth = BorderHelper.getLineWidth( line );
		// Vertical and horizontal lines move by half the line width across their direction: width
		// 30 moves both x values of a vertical line by 15.
		if( xpos1 == xpos2 )
		{
			xpos2 = xpos1 + lineWidth / 2;
			xpos1 += lineWidth / 2;
		}
		else if( ypos1 == ypos2 )
		{
			ypos2 = ypos1 + lineWidth / 2;
			ypos1 += lineWidth / 2;
		}

		// Every line record is preceded by a separator.
		writeSeparator( ms );

		// write color
		setStrokePaintId( line.getForeColor(), ms );
		// write line
		ms.writeUTF8Int( 45 );
		// Line record (tag 45): both endpoints, the left border style and the line width.
		int lenPos = ms.size();
		int offX = getOffsetX();
		// The y offset uses section Y plus top margin but not base Y, unlike getOffsetY.
		int offY = getSectionY() + marginTop;
		ms.writeUTF8Int( xpos1 + offX );
		ms.writeUTF8Int( ypos1 + offY );
		ms.writeUTF8Int( xpos2 + offX );
		ms.writeUTF8Int( ypos2 + offY );
		ms.writeUTF8Int( BorderHelper.getLeftStyle(line)  );
		ms.writeUTF8Int( lineWidth );
		ms.insertUTF8Int( lenPos, ms.size() - lenPos );
	}

    /**
     * Renders the border and decoration.
     *
     * @param xpos
     *            The x position of the beginning of the bounds rectangle.
     * @param ypos
     *            The y position of the beginning of the bounds rectangle.
     * @param width
     *            The width of the bounds rectangle.
     * @param height
     *            The height of the bounds rectangle.
     * @param element
     *            The border properties.
     */
    @Override
	protected void renderBorder( int xpos, int ypos, int width, int height, BorderProperties element )
    {
        // Sets fill, stroke and border id as state ops, then writes a tag-34 rectangle at absolute
        // coordinates.
        MemoryStream ms = drawStream;
        // draw border and background color
        int bgColor = BorderHelper.getBackColor( element );
        setFillPaintId( bgColor, ms );
        setStrokePaintId( BorderHelper.getBorderColor( element ), ms );
        setLineWidthId( borderStyleId( element ), ms );
        // write Rect
        ms.writeUTF8Int( 34 );
        int writeY = ypos + getOffsetY();
        int writeX = xpos + getOffsetX();
        writeRect( ms, writeX, writeY, width, height );
    }

    int getOffsetX()
    {
        // Absolute x is base x + section x + left margin; every record coordinate adds this.
        return getBaseX() + getSectionX() + getReportProperties().getMarginLeft();
    }

    int getOffsetY() {
		// Absolute y is base y + section y + top margin.
		return getBaseY() + getSectionY() + getReportProperties().getMarginTop();
	}

    @Override
	protected void renderLineElement( int xpos1, int ypos1, int xpos2, int ypos2, AbstractLineElement line,
            boolean isSection )
    {
        // Same split as renderLine: section line elements go to lineStream under lineState.
        if( isSection )
        {
            // line will be displayed on top of the section background
            GraphicsState tmpState = currentState;
            try
            {
                currentState = lineState;
                writeBorderBox( lineStream, xpos1, ypos1, xpos2, ypos2, line );
            }
            finally
            {
                currentState = tmpState;
            }
        }
        else
        {
            writeBorderBox( drawStream, xpos1, ypos1, xpos2, ypos2, line );
        }

    }

    private void writeBorderBox( MemoryStream ms, int xpos1, int ypos1, int xpos2, int ypos2,
            BorderProperties element )
    {
        // Sets paint and border state, then shrinks the box for inset borders: each side whose
        // style is 2 moves inward by twice the line width. lineWidth is 0 whenever the left style
        // is 0. With width 20 and left style 2, xpos1 moves right by 40.
        writeSeparator( ms );

        // draw border and background color
        int bgColor = BorderHelper.getBackColor( element );
        setFillPaintId( bgColor, ms );
        setStrokePaintId( BorderHelper.getBorderColor( element ), ms );
        int borderStyle = borderStyleId( element );
        setLineWidthId( borderStyle, ms );

        // special lineWidth sensitive border correction
        int[] border = borderStyles.get( borderStyle );
        int lineWidth = border[0] == 0 ? 0 : border[4];
        if( border[0] == 2 )
        {
            xpos1 += lineWidth * 2;
        }
        if( border[1] == 2 )
        {
            xpos2 -= lineWidth * 2;
        }
        if( border[2] == 2 )
        {
            ypos1 += lineWidth * 2;
        }
        if( border[3] == 2 )
        {
            ypos2 -= lineWidth * 2;
        }
        // decrease box to adjust fill area inside border
        renderElementBox( xpos1 + lineWidth / 2, ypos1 - getBaseY() + lineWidth / 2, xpos2 - xpos1 - lineWidth, ypos2 - ypos1
                - lineWidth, (Element) element, ms );

        // After the element reference, a separator and a tag-34 rectangle follow. The rectangle is
        // inset by half the line width on each side, and negative sizes are clamped to 0.
        writeSeparator( ms );
        ms.writeUTF8Int( 34 );
        writeRect( ms, xpos1 + getOffsetX() + lineWidth / 2, ypos1 + getSectionY() + getReportProperties().getMarginTop() + lineWidth / 2, Math.max(0, xpos2 - xpos1 - lineWidth), Math.max(0, ypos2 - ypos1 - lineWidth) );
    }

    @Override
	protected int renderPicture( ImageElementWrapper pic, int discarded ) throws ReportException
	{
        // Writes the border box, then the image, then the element box and a separator; returns the
        // renderBorderBox result.
        Picture element = ( Picture ) pic.getElement();
        MemoryStream ms = drawStream;

		ImageSource parser = PictureHelper.getDecoder( element );
		Image image = PictureHelper.getImage( element );
		// image2 keeps the original image object; identity checks below detect whether preparing,
		// clipping or scaling produced a new image.
		Image image2 = image;

		Rectangle elementRect = new Rectangle( element.x, element.y, element.getWidth(), element.getHeight() );
		Image img = PictureHelper.prepareImage( image, element );
		Rectangle layoutArea = PictureHelper.getLayoutArea( pic, img, elementRect );

		int shapeIndex = renderBorderBox( elementRect.x, elementRect.y, elementRect.width, elementRect.height, (BorderProperties) element, ms );

		// The layout area is clamped to the element: its origin is at least the element's, and its
		// width and height at most the element's.
		layoutArea.setBounds( Math.max( layoutArea.x, elementRect.x ), Math.max( layoutArea.y, elementRect.y ), Math.min( layoutArea.width, elementRect.width ), Math.min( layoutArea.height, elementRect.height ) );
		image = clipImage( img, elementRect, layoutArea );

		// Images under 15 twips (one pixel) in either direction are skipped, but the border and
		// the element box are still written.
		if (image != null && elementRect.width >= 15 && elementRect.height >= 15)
		{
            // Scaling option 0 or 6, or original size, keeps the clipped image as it is.
            boolean doTransform = element.getScalingOption() != 0
                    && element.getScalingOption() != 6
                    && !ElementVisibility.isOriginalSize( element );
			if (doTransform)
			{
				// calculate pretty size of the image as if the image would reside on the canvas
                double scaleX = elementRect.width / element.getWidthRenderingFactor() / 15.0 ; // TWIP -> Pixel;
				double scaleY = elementRect.height /  element.getHeightRenderingFactor() / 15.0; // TWIP -> Pixel;
                image = PictureHelper.scaleImage( image, (int) Math.round( scaleX ), (int) Math.round( scaleY ),
                    ElementVisibility.getScaling( element ), PictureHelper.getInterpolation( (PictureProperties) element ) );
			}

			// The picture cache key, when not null, looks up bytes already encoded for an equal
			// picture in the main context's cache.
			String fontName = PictureHelper.getCacheKey( element );
			byte[] pngImg = null;
			if( fontName != null )
			{
				pngImg = getEmbeddedFontData().get( fontName );
			}
			if( pngImg == null )
			{
				String script = PictureHelper.getScript( element );
				// The original GIF or JPEG bytes are sent unchanged when the image object was not
				// replaced, no script is set and the decoder needs no fallback.
				if( parser instanceof GifJpegDecoder  && image == image2
						&& (script == null || script.length() == 0)
						&& !((GifJpegDecoder)parser).useFallback())
				{
					pngImg = parser.getBuffer();
				}
				else
				{
					// Otherwise bytes already encoded on the element are reused under the same
					// conditions. A script or a replaced image forces a new encoding, which is
					// stored back on the element.
					if (element.encodedImage != null && (script == null || script.length() <= 0) && image == image2)
					{
						//reuse generated PNG byte[]
					}
					else
					{
						// encode to any image format
						element.encodedImage = encodeImage(image);
					}
					if( element.encodedImage != null)
					{
						pngImg = element.encodedImage;
					}
				}
				// Bytes that were produced are cached under the key for later pictures.
				if( fontName != null && pngImg != null)
				{
					getEmbeddedFontData().put( fontName, pngImg );
				}
			}
			if( pngImg != null )
			{
				drawImageBytes( pngImg, layoutArea.x, layoutArea.y, layoutArea.width, layoutArea.height, element.getDefaultOffset() );
			}
		}

		// The element box is written after the image here, so its reference record follows the
		// drawing.
		renderElementBox( elementRect.x, elementRect.y, elementRect.width, elementRect.height, (Element)element, ms );
        writeSeparator( ms );
        return shapeIndex;
    }

	@Override
	protected Graphics2D getGraphics2D()
	{
		// Each call creates a new graphics object from renderGraphics; charts draw through it.
		return renderGraphics.createGraphics();
	}

	@Override
	protected int renderChart( Chart2 chart )
	{
		MemoryStream ms = drawStream;
		// Charts with an address get a reference record before drawing.
		if( ElementVisibility.getAddressId( chart ) != null )
		{
			writeElementRef( chart.x, chart.y, chart.getWidth(), chart.getHeight(), chart, ms );
			writeSeparator( ms );
		}
		// If rendering throws, bottom keeps y + height and the message goes to the engine; the
		// element box and separator are still written.
		int bottom = chart.y + chart.getHeight();
		try
		{
			bottom = renderBorderBox( chart.x, chart.y, chart.getWidth(), chart.getHeight(), (BorderProperties) chart, drawStream );
			chart.draw( getGraphics2D() );
		}
		catch( Throwable e )
		{
			getEngine().setErrorMsg( e.getMessage() );
			BaseUtils.printStackTrace( e );
		}
		renderElementBox( chart.x, chart.y, chart.getWidth(), chart.getHeight(), (Element) chart, ms );
		writeSeparator( ms );
		return bottom;
	}

	@Override
	protected void startSubreport( ReportContext context, Subreport subreport )
	{
		super.startSubreport( context, subreport );
		// With a border, fill, stroke and border id are set before the subreport's content is
		// produced.
		if( BorderHelper.hasBorder( subreport ) )
		{
			setFillPaintId( BorderHelper.getBackColor( subreport ), drawStream );
			setStrokePaintId( BorderHelper.getBorderColor( subreport ), drawStream );
			setLineWidthId( borderStyleId( (BorderProperties) subreport ), drawStream );
		}
	}

	@Override
	protected void renderSubreport( ReportContext context, Subreport subreport, int height, boolean repeat, byte[] data ) throws ReportException
	{
		MemoryStream ms = drawStream;
		renderBorderBox( subreport.x, subreport.y, subreport.getWidth(), height, (BorderProperties) subreport, ms );
		// On-demand subreports write a reference 30 twips taller than the height, register the
		// link, and write a type-0 text record holding the hyperlink with the caption as comment.
		if( subreport.onDemand )
		{
			writeElementRef( subreport.x, subreport.y, subreport.getWidth(), height + 30, subreport, ms );
			registerOnDemandLink( getSubreportLink( subreport ), subreport.getHeight() );
			writeSeparator( ms );
			String title = null;
			if( subreport.onDemandCaption != null )
			{
				try
				{
					// A failed caption evaluation is logged and leaves title null, which then
					// falls back to the subreport's report title.
					title = (String) subreport.onDemandCaption.evaluate( (Field) null, (Object) null );
				}
				catch( Exception e )
				{
					BaseUtils.printStackTrace( e );
				}
			}
			if( title == null )
			{
				title = context.getSummaryInfo().getReportTitle();
			}
			writeTextRecord( subreport.x, subreport.y, subreport.getWidth(), height, (byte) 0, subreport.hyperlink, title, ms );
		}
		else
		{
			if( ElementVisibility.getAddressId( subreport ) != null )
			{
				writeElementRef( subreport.x, subreport.y, subreport.getWidth(), height, subreport, ms );
				writeSeparator( ms );
			}
			// Embedded subreports append their rendered bytes and then take over the child
			// context's current state, because those bytes changed the paint and font state that
			// later ops are compared against.
			if( data != null )
			{
				ms.write( data );
				((RenderContext) context).currentState.copyTo( currentState );
			}
		}
	}

	@Override
	protected int renderBlobPicture( ImageElementWrapper pic, int discarded ) throws ReportException
	{
		AbstractPictureElement element = pic.getElement();
		MemoryStream ms = drawStream;
		Object value = null;
		try
		{
			// A failed fetch leaves value null, and DecoderFactory decides whether a decoder
			// exists; without one, 0 is returned and nothing is written.
			value = getDataFetcher().getValue( false, element.getField() );
		}
		catch( ReportException e )
		{
			// no image data
		}
		ImageSource decoder = DecoderFactory.getDecoder( value );
		if( decoder == null )
		{
			return 0;
		}
		// Decoding targets the element size in pixels, which is twips divided by 15.
		Image image = decoder.getImage( element.getWidth() / 15, element.getHeight() / 15 );
		pic.setDecoder( decoder );
		if( image == null )
		{
			// Undecodable data is replaced by an error image of the same size that carries a
			// localized message.
			String msg = Msg.getMsg( "UnknownBlobData" );
			image = DecoderFactory.getErrorImage( msg, element.getWidth() / 15, element.getHeight() / 15 );
			if( BaseUtils.isDebug() )
			{
				BaseUtils.debug( msg );
			}
		}
		Image original = image;
		Image img = PictureHelper.prepareImage( image, element );
		Rectangle elementRect = new Rectangle( element.x, element.y, element.getWidth(), element.getHeight() );
		Rectangle layoutArea = PictureHelper.getLayoutArea( pic, img, elementRect );
		layoutArea.setBounds( Math.max( layoutArea.x, elementRect.x ), Math.max( layoutArea.y, elementRect.y ), Math.min( layoutArea.width, elementRect.width ), Math.min( layoutArea.height, elementRect.height ) );
		Image clipped = clipImage( img, elementRect, layoutArea );
		// Unlike renderPicture, the border box and the element box are both written before the
		// image.
		int shapeIndex = renderBorderBox( elementRect.x, elementRect.y, elementRect.width, elementRect.height, (BorderProperties) element, ms );
		renderElementBox( elementRect.x, elementRect.y, elementRect.width, elementRect.height, (Element) element, ms );
		if( elementRect.width >= 15 && elementRect.height >= 15 && clipped != null )
		{
			String cacheKey = PictureHelper.getCacheKey( element );
			if( cacheKey != null )
			{
				// A cache hit draws the stored bytes and returns early, skipping scaling and
				// encoding.
				byte[] cached = getEmbeddedFontData().get( cacheKey );
				if( cached != null )
				{
					drawImageBytes( cached, layoutArea.x, layoutArea.y, layoutArea.width, layoutArea.height, element.getDefaultOffset() );
					writeSeparator( ms );
					return shapeIndex;
				}
			}
			if( element.getScalingOption() != 0 && element.getScalingOption() != 6
					&& !ElementVisibility.isOriginalSize( element ) )
			{
				clipped = PictureHelper.scaleImage( clipped, (int) Math.round( elementRect.width / pic.getWidthRenderingFactor() / 15.0 ),
						(int) Math.round( elementRect.height / pic.getHeightRenderingFactor() / 15.0 ),
						ElementVisibility.getScaling( element ), PictureHelper.getInterpolation( element ) );
			}
			byte[] buffer;
			// The original GIF or JPEG bytes are reused only if clipping and scaling kept the same
			// image object and the decoder needs no fallback.
			if( decoder instanceof GifJpegDecoder && original == clipped && !((GifJpegDecoder) decoder).useFallback() )
			{
				buffer = decoder.getBuffer();
			}
			else
			{
				buffer = encodeImage( clipped );
			}
			if( buffer != null )
			{
				drawImageBytes( buffer, layoutArea.x, layoutArea.y, layoutArea.width, layoutArea.height, element.getDefaultOffset() );
				if( cacheKey != null )
				{
					getEmbeddedFontData().put( cacheKey, buffer );
				}
			}
		}
		writeSeparator( ms );
		return shapeIndex;
	}

	private byte[] encodeImage(Image img)
	{
		return ImageEncoder.encode( img );
	}

	private final void writeFillRect( MemoryStream ms, int xpos, int ypos, int width, int height )
	{
		// Filled rectangle, tag 35.
		ms.writeUTF8Int( 35 );
		writeRect( ms, xpos, ypos, width, height );
	}

	private final void writeDrawRect( MemoryStream ms, int xpos, int ypos, int width, int height )
	{
		// Outlined rectangle, tag 48, used for underlines and strikes.
		ms.writeUTF8Int( 48 );
		writeRect( ms, xpos, ypos, width, height );
	}

	/**
	 * Writes the bounds of a rectangle with a length prefix.
	 */
	final void writeRect( MemoryStream ms, int xpos, int ypos, int width, int height )
	{
		// Writes no tag of its own, so callers write the tag first; the four coordinates are
		// length-prefixed.
		int lenPos = ms.size();
		ms.writeUTF8Int( xpos );
		ms.writeUTF8Int( ypos );
		ms.writeUTF8Int( width );
		ms.writeUTF8Int( height );
		ms.insertUTF8Int( lenPos, ms.size() - lenPos );
	}

    /**
     * Render the given image.
     */
    private void drawImageBytes( byte[] bytes, int x, int y, int width, int height, int align )
    {
        // Coordinates become absolute here; width, height and alignment pass through unchanged.
        renderGraphics.drawImage( bytes, x + getOffsetX(), y + getOffsetY(), width, height, align );
    }

    @Override
    protected RenderBuffer createSavePoint()
    {
        // Each save point owns a fresh StreamState that saveState fills.
        return new Java2SavePoint();
    }

    @Override
    protected void saveState( RenderBuffer exclusive )
    {
        if( ! ( exclusive instanceof Java2SavePoint ) )
        {
            // Only save points created by createSavePoint are accepted.
            throw new IllegalArgumentException( "expected RendererJava2SavePoint" );
        }
        captureState( ( (Java2SavePoint) exclusive ).state );
    }

    @Override
    protected void restoreState( RenderBuffer exclusive )
    {
        if( ! ( exclusive instanceof Java2SavePoint ) )
        {
            throw new IllegalArgumentException( "expected RendererJava2SavePoint" );
        }
        // Truncates the buffers to the saved lengths and restores both graphics states; this
        // undoes only appended data.
        restoreStateFrom( ( (Java2SavePoint) exclusive ).state );
    }

    /**
     * Save points store the sizes of the drawing buffers and the graphics states.
     */
    @Override
    protected boolean supportsSavePoints()
    {
        return true;
    }

    /**
     * Sets the current fill paint color id into the given draw stream.
     * 
     * @param fillPaintId
     *            The new fill paint color id as integer.
     * @param ms
     *            draw stream
     */
    private final void setFillPaintId( int fillPaintId, MemoryStream ms )
    {
        // An op is written when the id differs or a gradient fill is active, so switching from a
        // gradient back to a plain color always emits the color.
        if( currentState.fillPaintIdState != fillPaintId || currentState.fillPaint != null )
        {
            writeColorOp( ms, 17, fillPaintId );
            currentState.fillPaintIdState = fillPaintId;
            currentState.fillPaint = null;
        }
    }

    /**
     * Sets the current fill paint, or the fill color if no paint is given.
     */
    final void setFillPaint( int fillPaintId, GradientPaint fillPaint, MemoryStream ms )
    {
        if( fillPaint == null )
        {
            setFillPaintId( fillPaintId, ms );
        }
        else
        {
            // A gradient is applied through renderGraphics with code 20 and recorded as current,
            // and ms is not used in this branch. Because fillPaint is then non-null, a later plain
            // id is always written.
            if( !fillPaint.equals( currentState.fillPaint ) )
            {
                renderGraphics.changePaint( 20, fillPaint );
                currentState.fillPaintIdState = fillPaintId;
                currentState.fillPaint = fillPaint;
            }
        }
    }

    /**
     * Sets the current stroke or outline paint color id into the given draw stream.
     *
     * @param strokePaintId
     *            The new outline paint color id as integer.
     * @param ms
     *            draw stream
     */
    private void setStrokePaintId( int strokePaintId, MemoryStream ms )
    {
        // Same rule as setFillPaintId, for the stroke op 18.
        if( currentState.strokePaintIdState != strokePaintId || currentState.strokePaint != null )
        {
            writeColorOp( ms, 18, strokePaintId );
            currentState.strokePaintIdState = strokePaintId;
            currentState.strokePaint = null;
        }
    }

    /**
     * Sets the current stroke paint, or the stroke color if no paint is given.
     */
    final void setStrokePaint( int strokePaintId, GradientPaint strokePaint, MemoryStream ms )
    {
        if( strokePaint == null )
        {
            setStrokePaintId( strokePaintId, ms );
        }
        else
        {
            if( !strokePaint.equals( currentState.strokePaint ) )
            {
                // Gradient strokes go through renderGraphics with code 21.
                renderGraphics.changePaint( 21, strokePaint );
                currentState.strokePaintIdState = strokePaintId;
                currentState.strokePaint = strokePaint;
            }
        }
    }

    /**
     * Sets the current font id into the given draw stream.
     *
     * @param fontId
     *            The new font id as integer.
     * @param ms
     *            draw stream
     */
    void setFontId( int fontId, MemoryStream ms )
    {
        // Font op 16 is written only when the id changes.
        if( currentState.fontId != fontId )
        {
            writeIntOp( ms, 16, fontId );
            currentState.fontId = fontId;
        }
    }

    /**
     * Sets the current line width id into the given draw stream.
     *
     * @param lineWidthId
     *            The new line width id as integer.
     * @param ms
     *            draw stream
     */
    void setLineWidthId( int lineWidthId, MemoryStream ms )
    {
        // Line width op 19 carries a border style id and is written only when the id changes.
        if( currentState.lineWidthIdState != lineWidthId )
        {
            writeIntOp( ms, 19, lineWidthId );
            currentState.lineWidthIdState = lineWidthId;
        }
    }

    /**
     * Sets the current graphics id into the given draw stream.
     *
     * @param gid
     *            The new graphics id
     * @param ms
     *            draw stream connected with state {@link #currentGraphicsId}
     */
    void setGraphicsId( int gid, MemoryStream ms )
    {
        // A negative id throws; otherwise op 102 is written only when the id changes.
        if( gid < 0 )
        {
            throw new RuntimeException( "Graphics allready disposed" );
        }
        if( getCurrentGraphicsId() != gid )
        {
            writeIntOp( ms, 102, gid );
            setCurrentGraphicsId( gid );
        }
    }

    private final void writeColorOp( MemoryStream ms, int opCode, int colorId )
    {
        // Color record: opcode, a size of 4, then the color int with its top byte inverted and
        // bytes 0 and 2 swapped, so 0x000000FF becomes 0xFFFF0000.
        ms.writeUTF8Int( opCode );
        ms.writeUTF8Int( 4 ); // Size of color Value
        ms.writeInt( ( colorId ^ 0xffffffff ) & 0xff000000 | ( colorId << 16 ) & 0xff0000 | colorId & 0xff00 | ( colorId >> 16 ) & 0xff );
    }

    private final void writeIntOp( MemoryStream ms, int opCode, int value )
    {
        // Int record: opcode, length, value.
        ms.writeUTF8Int( opCode );
        int lenPos = ms.size();
        ms.writeUTF8Int( value );
        ms.insertUTF8Int( lenPos, ms.size() - lenPos );
    }

    /**
     * Create a fast error report based on the given throwable and may be some
     * other application specific data.
     *
     * @param anOccuredException
     * @param engineProperties
     * @return a small and fast generated report based on the errors information
     */
    public static final byte[] buildErrorReport( Throwable anOccuredException, Properties engineProperties )
    {
    	// Prompt requests return a prompt stream instead of an error stream.
    	if (anOccuredException instanceof PromptRequestWarning)
		{
			return buildPromptReport((PromptRequestWarning) anOccuredException);
		}

        MemoryStream ms = new MemoryStream();
        int errorLenPos;

        writeSignature( ms );

        // attributes
        writeHeader( ms );

        // Error record (tag 1) holds the code, message, export format, engine version, Java and OS
        // details, cache type and stack trace, with the length inserted at the end.
        ms.writeUTF8Int( 1 );
        errorLenPos = ms.size();
        if( anOccuredException instanceof ReportException )
        {
            ReportException re = (ReportException) anOccuredException;
            ms.writeInt( re.getErrorCode() );
			ms.writeStringJava2( re.getMessage() );
        }
        else
        {
            ms.writeInt( 0 );
			String msg = anOccuredException.getMessage();
            // Short or missing messages get the simple class name: IllegalStateException with
            // "bad" becomes "IllegalStateException: bad", and with no message it is the class name
            // alone.
            if( msg == null || msg.length() < 20 )
            {
				String pck = anOccuredException.getClass().getName();
				String ex = pck.substring( pck.lastIndexOf( '.' ) + 1 );
                msg = msg == null ? ex : ex + ": " + msg;
            }
			ms.writeStringJava2( msg );
        }

		// export format or init property
		ms.writeStringJava2( engineProperties.getProperty( "export_fmt", engineProperties.getProperty( "init", "" ) ) ); //$NON-NLS-1$

		// version of the engine
		ms.writeStringJava2( Engine.getVersion() );

		// version of java
		String javainfo;
		// System properties are read inside try blocks because reading them can throw a
		// SecurityException; an empty string is written in that case.
		try
		{
			javainfo = System.getProperty( "java.version", "" ) + "; " + //$NON-NLS-1$
					System.getProperty( "java.vm.name", "" ) + "; " + //$NON-NLS-1$
					System.getProperty( "java.vendor" ); //$NON-NLS-1$
		}
		catch( Throwable e )
		{
			javainfo = ""; //$NON-NLS-1$
		}
		ms.writeStringJava2( javainfo );

		// version of operation system
		String os;
		try
		{
			os = System.getProperty( "os.name", "" ) + " " + System.getProperty( "os.version", "" ); //$NON-NLS-1$
		}
		catch( Throwable e )
		{
			os = ""; //$NON-NLS-1$
		}
		ms.writeStringJava2( os );

		// caching type
		Cache cache = Cache.getCache();
		// -1 marks that no cache is configured.
		ms.writeUTF8Int( cache != null ? cache.getType() : -1 );

		StringWriter text = new StringWriter();
		PrintWriter trace = new PrintWriter( text );
		anOccuredException.printStackTrace( trace );
		ms.writeStringJava2( text.toString() );
        ms.insertUTF8Int( errorLenPos, ms.size()-errorLenPos );

        writeChecksum( ms );
        return ms.toByteArray();
    }

    /**
     * Builds the report that requests the values of the given prompts.
     */
	private static final byte[] buildPromptReport(PromptRequestWarning ref)
	{
        // Prompt stream: signature, tag 80 and the prompt count, then a used flag for each prompt.
        // Unused prompts write only the 0 flag, so the entry count still matches the array length.
        // Used prompts add names, text, defaults, descriptions, type, six flags and five strings.
        // No header record is written.
        MemoryStream ms = new MemoryStream();
        int posTag;

        writeSignature( ms );

        // prompt tag
        ms.writeUTF8Int( 80 );
        posTag = ms.size();

        // prompt count
        Prompt[] pa = ref.prompts;
        ms.writeUTF8Int(pa.length);

        // all prompts
        for( int i = 0; i < pa.length; i++ )
        {
            Prompt p = pa[i];
            if (p.notUsed)
            {
                // skip this prompt
                ms.writeUTF8Int( 0 );
                continue;
            }
            ms.writeUTF8Int( 1 ); // prompt is used
            ms.writeStringJava2( p.getName() ); // prompt name
            ms.writeStringJava2( p.getSubreportName() ); // subreport name
			ms.writeStringJava2( p.promptText ); // UTF-8 text

            // default values
			writeStringArray( ms, p.defaultValues );
            // descs
			writeStringArray( ms, p.descs );
            ms.writeUTF8Int( p.valueTypeNewProt ); // type
            // booleans
            ms.writeUTF8Int( p.discrete ? 1 : 0 );
            ms.writeUTF8Int( p.range ? 1 : 0 );
            ms.writeUTF8Int( p.multi ? 1 : 0 );
            ms.writeUTF8Int( p.isEditable ? 1 : 0 );
            ms.writeUTF8Int( p.onlyDescs ? 1 : 0 );
            ms.writeUTF8Int( p.informixPrompt ? 1 : 0 );
            // strings
            ms.writeStringJava2( p.editMask ); // UTF-8 text
            ms.writeStringJava2( p.minValue ); // UTF-8 text
            ms.writeStringJava2( p.maxValue ); // UTF-8 text
            ms.writeStringJava2( p.getCascadingParent() );
            ms.writeStringJava2( p.getDisplayName() );
        }
        // insert prompt section length
        ms.insertUTF8Int( posTag, ms.size()-posTag );

        writeChecksum( ms );
        return ms.toByteArray();
    }

	static private final void writeStringArray( MemoryStream ms, String[] array )
	{
		// Writes the count, then each string. A null array throws NullPointerException, so
		// finishStream writes a 0 count itself when no formats are set.
		ms.writeUTF8Int( array.length );
		for( int j = 0; j < array.length; j++ )
		{
			ms.writeStringJava2( array[j] );
		}
	}

    /**
     * Stores the buffer sizes and graphics states into the given snapshot.
     */
    final void captureState( StreamState ss )
    {
        // Snapshot of the three buffer lengths plus copies of both graphics states. Restoring
        // truncates to these lengths, so it can only undo data appended after the capture.
        ss.streamSize = drawStream.size();
        ss.headerSize = headerStream.size();
        ss.lineSize = lineStream.size();
        currentState.copyTo( ss.headerState );
        lineState.copyTo( ss.lineStateSnapshot );
    }

    /**
     * @param stateSnapshot
     *            the stateSnapshot to restore
     */
    void restoreStateFrom( StreamState stateSnapshot )
    {
        drawStream.setLength( stateSnapshot.streamSize );
        headerStream.setLength( stateSnapshot.headerSize );
        lineStream.setLength( stateSnapshot.lineSize );
        stateSnapshot.headerState.copyTo( currentState );
        stateSnapshot.lineStateSnapshot.copyTo( lineState );
    }
    
    /**
     * Save point holding a copy of the stream state.
     */
    private final class Java2SavePoint extends RenderBuffer
    {
        /**
         * Each save point owns its own snapshot.
         */
        private final StreamState state;

        private Java2SavePoint()
        {
            super();
            this.state = new StreamState();
        }
    }

    /**
     * Last values written to a stream, which the set methods compare against to skip redundant
     * ops.
     */
    private static class GraphicsState
    {
		private int fontId;
        private int fillPaintIdState;
		private Paint fillPaint;
        private int strokePaintIdState;
		private Paint strokePaint;
        private int lineWidthIdState;

        void copyTo( GraphicsState other )
        {
            other.fontId = fontId;
            other.fillPaintIdState = fillPaintIdState;
            other.fillPaint = fillPaint;
            other.strokePaintIdState = strokePaintIdState;
            other.strokePaint = strokePaint;
            other.lineWidthIdState = lineWidthIdState;
        }

        void reset()
        {
            // Always set the initial graphics state
            fontId = -1;
            // Initial state: no font, fill id 0, stroke -1, no line width and no gradients.
            fillPaintIdState = 0;
            fillPaint = null;
            strokePaintIdState = -1;
            strokePaint = null;
            lineWidthIdState = -1;
        }
    }

    /**
     * Buffer lengths and graphics states captured by captureState and applied by restoreStateFrom.
     */
    private final class StreamState
    {
        private int streamSize;
        private int headerSize;
        private int lineSize;
        private GraphicsState headerState = new GraphicsState();
        private GraphicsState lineStateSnapshot = new GraphicsState();
    }

    /**
     * Set the graphic Id
     *
     * @param currentGraphicsId The graphic Id
     */
    void setCurrentGraphicsId( int currentGraphicsId )
    {
        this.currentGraphicsId = currentGraphicsId;
    }

    /**
     * Get the graphic Id
     *
     * @return The graphic Id
     */
    int getCurrentGraphicsId()
    {
        return currentGraphicsId;
    }

    /**
     * Set the graphics handle
     *
     * @param graphicsHandle The graphics handle
     */
    void setGraphicsHandle( int graphicsHandle )
    {
        this.graphicsHandle = graphicsHandle;
    }

    /**
     * Get the graphic handle
     *
     * @return The graphic handle
     */
    int getGraphicsHandle()
    {
        return graphicsHandle;
    }

    /**
     * current graphics-ID written in stream
     */
    private transient int currentGraphicsId;
    /**
     * current id
     */
    private transient int graphicsHandle;

    /**
     * Ids copied from currentState in syncStates and restored at the end of the header and line
     * buffers in finishStream.
     */
    private transient int fillPaintId;
    private transient int strokePaintId;
    private transient int lineWidthId;
    /**
     * Anchor and far end of the pending underline; -1 means no underline is pending.
     */
    private transient int baseX = -1;
    private transient int baseY = -1;
    private transient int startX = -1;
    private transient int startY = -1;
    /**
     * Largest thickness and offset of the pending underline.
     */
    private transient int textHeight = -1;
    private transient int textAscent = -1;
    private transient int lineColor = -1;
    /**
     * Pending strike run; strikeBaseX or strikeBaseY of -1 means no strike is pending.
     */
    private transient int strikeBaseX = -1;
    private transient int strikeBaseY = -1;
    private transient int strikeStartX = -1;
    private transient int strikeStartY = -1;
    private transient int strikeThickness = -1;
    private transient int strikeAscent = -1;
    private transient int strikeColor = -1;
    /**
     * Direction and justify of the last decoration segment, shared by underline and strike.
     */
    private transient int rotation;
    private transient int rotationFlag;
    /**
     * Rotation and alignment of the current text element, set in renderTextElement.
     */
    private transient int textRotation;
    private transient int textAlign;

    /**
     * Embedds (and encodes) a given font if needed
     *
     * @param font     the native font object
     * @param fontName the name of the font
     * @throws IOException if writing failed
     */
	private FontRef getOrAddEmbeddedFont(FontFace font, String fontName, int glyphCount) throws IOException
	{
		// Needs fontsByName to exist. Ids start at 1 and a blob is written once per name. If a
		// later call needs more glyphs, the count grows and the rebuilt blob is written at slot id
		// - 1; an equal or smaller count changes nothing.
		FontRef fr = fontsByName.get( fontName );

		if( fr == null )
		{
			fr = new FontRef( font, fontsByName.size() + 1, glyphCount );
			fontsByName.put( fontName, fr );
			MemoryStream msFont = buildFontBlob( fr );
			writeFontBlob( msFont );
		}
		else if( fr.size < glyphCount )
		{
			fr.size = glyphCount;
			MemoryStream is = buildFontBlob( fr );
			writeFontBlobAt( is, fr.id - 1 );
		}
		return fr;
	}

	private ReportFont getLayoutBase(TextAttributes tmpFr) {
		// Rotated metrics are unwrapped so tables and blobs use the base font's name and size.
		ReportFont rf = tmpFr.getFont();
		if (rf instanceof RotatedFontMetrics) {
			rf = ((RotatedFontMetrics) rf).getBaseFont();
		}
		return rf;
	}

    /**
     * Write text with decoration to the stream.
     *
     * @param aggr
     * @param xpos
     * @param ypos
     * @param maxwidth
     * @param width
     * @param rotation
     * @param fontColor
     * @param align      justification
     * @param tmpFr
     * @return the width of the string
     */
	private int drawTextDecorated( String aggr, int xpos, int ypos, int maxwidth, int width, int rotation,
	                                int fontColor, int align, TextAttributes tmpFr ) {
		// When maxwidth is 4, the run's measured width is used and underline and strike are
		// collected as rectangles. Any other value flushes pending decorations and uses the given
		// width. The font id comes from the attributes as they stand after the change below.
		int firstWidth = tmpFr.getFont().stringWidth(aggr);

		int aggrWidth;
		if (maxwidth == 4) {
			aggrWidth = firstWidth;

			boolean handled = false;
			if( tmpFr.isUnderline() ) {
				handled = true;
				drawUnderlineSegment( xpos, ypos, rotation, tmpFr, aggrWidth,
				                      align );
			}
			else {
				flushUnderline();
			}
			if( tmpFr.isStrikethrough() ) {
				handled = true;
				drawStrikeSegment( xpos, ypos, rotation, tmpFr, aggrWidth, align );
			}
			else {
				flushStrike();
			}
			// Style bits 4 and 8 are cleared so the text record points at a font entry without
			// them, while flushUnderline and flushStrike write the decoration as rectangles.
			if( handled ) {
				// remove underline and strikethrough flags
				tmpFr = new TextAttributes( tmpFr.getFont(), tmpFr.getColor(),
				                              tmpFr.getStyle() & ~4 & ~8 );
			}
		}
		else {
			// write running text
			flushUnderline();
			flushStrike();
			aggrWidth = width;
		}
		int fr2 = getFontKeyIndex( tmpFr );
		// The first width is the measured string width; the aggregate width is either that or the
		// given width.
		writeText( aggr, xpos, ypos, (byte) maxwidth, (short) rotation, (short) fr2, fontColor, aggrWidth, width, align, drawStream );
		return firstWidth;
	}

	@Override
	public boolean supportsEmbeddedFonts()
	{
		return true;
	}

	HashMap<String,byte[]> getEmbeddedFontData()
	{
		// Child contexts always reach the main context's map, so cached image bytes are shared
		// across the whole document.
		if (isMainContext())
		{
			return embeddedFontData;
		}
		return ((RenderContext)getMainContext()).getEmbeddedFontData();
	}

	@Override
	protected boolean supportsCrosstabs()
	{
		return true;
	}

	@Override
	protected int renderCrosstab( CrossTabElementRenderer crosstabRenderer, int ypos ) throws ReportException
	{
		CrossTabPaginator crossTabPaginator = new CrossTabPaginator();
		// Cross tabs are paginated with neither horizontal nor vertical splitting, and spacing
		// comes from LayoutSpacing.
		return crossTabPaginator.render(crosstabRenderer, ypos, this, this, new CrossTabCallback()
		{
			@Override
			public boolean allowsHorizontalSplit()
			{
				return false;
			}

			@Override
			public boolean allowsVerticalSplit()
			{
				return false;
			}

			@Override
			public int computeSpacing( int value, boolean down )
			{
				return LayoutSpacing.computeSpacing( value, down );
			}
		} );
	}

	@Override
	public CrossTabBlockRenderer createCrosstabRenderer( CrossTab crosstab, CrossTabModel model, CrossTabCallback callback )
	{
		// Cells are drawn through renderGraphics together with this context.
		CrossTabRenderer sub = new CrossTabRenderer( renderGraphics, this );
		return new CrossTabGridRenderer( crosstab, model, sub );
	}

	@Override
	protected int renderSorting( SortingRenderer sorting ) throws ReportException
	{
		// Draws a sort icon sized in pixels, then a reference and a type-2 text record holding the
		// reorder script, then a separator; returns the element's bottom y.
		String script = "reorder=" + sorting.getSortParameter( this );

		InteractiveSorting rep = sorting.getElement();
		int posX = rep.getX();
		int posY = rep.getY();
		int width = rep.getWidth();
		int height = rep.getHeight();
		BufferedImage img = SortIcons.createIcon( width / 15, height / 15, 
				RDC.toJavaColor( rep.getForeColor() ), sorting.getSortDirection() );
		renderBorderBox( posX, posY, width, height, (BorderProperties) rep, drawStream );

		byte[] pngImg = encodeImage( img );
		drawImageBytes( pngImg, posX, posY, width, height, 1 );
        writeElementRef( posX, posY, width, height, rep, drawStream );
		writeTextRecord( posX, posY, width, height, (byte) 2, script, null, drawStream );
		writeSeparator( drawStream );
        
        return posY + height;
	}

}

package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.list.PageStore;
import com.inet.report.renderer.doc.BaseDocumentWriter;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.FontMetricsSource;
import com.inet.report.renderer.doc.RenderBase;
import com.inet.report.util.MemoryStream;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * This is the document writer for the RTF export. It creates the
 * {@link RtfRenderer} and the {@link RtfWriter}.
 */
public class RtfDocument extends BaseDocumentWriter
{

	// reference to RTF writer
	private RtfWriter writer;

	@Nonnull
	private final RtfRenderer layout;

	private FontMetricsSource capabilities;

	// document meta data
	private DocumentMetaData metaData;

	private RtfBorderWriter helper;

	// reference to font table
	private RtfFontTable fontTable;

	// reference to color table
	private RtfColorTable textWriter;

	// page store that receives the output
	private PageStore output;

	// content of final rtf document
	private MemoryStream bodyStream;

	private MemoryStream fontStream;

	private MemoryStream textStream;

	/**
	 * Handed to the color table in the constructor.
	 */
	private ArrayList<Integer> fontIndexes = new ArrayList<Integer>();

	// objects of the current page, one list per layer
	private ArrayList<ArrayList<Object>> pageBuffers = new ArrayList<ArrayList<Object>>( 3 );

	private int pageWidth;

	private int pageHeight;

	private int topMargin;

	private int leftMargin;

	private int bottomMargin;

	private int rightMargin;

	private boolean landscape;

	/**
	 * The three layer lists must exist before the renderer is created, because the renderer
	 * receives this same list. The font table writes its header into fontStream here, and
	 * textStream belongs to the color table. writeDocument closes both streams and copies them to
	 * the output.
	 */
	public RtfDocument()
	{
		// initialize cache for cached objects
		for( int layer = 0; layer < 3; layer++ )
		{
			pageBuffers.add( new ArrayList<Object>() );
		}

		bodyStream = new MemoryStream();
		fontStream = new MemoryStream();
		textStream = new MemoryStream();

		fontTable = new RtfFontTable( fontStream );
		textWriter = new RtfColorTable( textStream, fontIndexes );
		helper = new RtfBorderWriter( this );
		layout = new RtfRenderer( this, pageBuffers );
		capabilities = new RtfCapabilities( fontTable );
	}

	/**
	 * Get the renderer for this document.
	 * 
	 * @return the renderer.
	 */
	@Override
	@Nonnull
	public RenderBase getLayout()
	{
		return layout;
	}

	/**
	 * Get the capabilities of this document.
	 * 
	 * @return the capabilities
	 */
	@Override
	@Nonnull
	public FontMetricsSource getCapabilities()
	{
		return capabilities;
	}

	/**
	 * Sets the Metadata of this document.
	 * 
	 * @param metaData
	 *            the metaData
	 */
	@Override
	public void setMetaData( DocumentMetaData metaData )
	{
		super.setMetaData( metaData );
		this.metaData = metaData;
	}

	/**
	 * Handles the exportGraphicsAsImages property.
	 * 
	 * @param properties
	 *            hand over renderer properties
	 */
	@Override
	public void setUserProperties( Properties properties )
	{

		// get renderer configuration
		super.setUserProperties( properties );

		// A null properties object still reaches the superclass but is otherwise ignored.
		if( properties == null )
		{
			return;
		}

		// debug output
		if( BaseUtils.isDebug() )
		{
			BaseUtils.debug( "RTFDocument.setUserProperties" ); //$NON-NLS-1$
			for( Map.Entry<Object, Object> entry : properties.entrySet() )
			{
				BaseUtils.debug( entry.getKey() + "=" + entry.getValue() ); //$NON-NLS-1$
			}
		}

		// read the exportGraphicsAsImages property
		String GRAPHICS_AS_IMAGE = properties
				.getProperty( "exportGraphicsAsImages" );

		// set report to graphical layout
		if( GRAPHICS_AS_IMAGE != null )
		{
			// Boolean.valueOf gives true only for "true" in any case, and any other text gives
			// false. Without the property the renderer setting is not touched.
			boolean flag = Boolean.valueOf( GRAPHICS_AS_IMAGE ).booleanValue();
			layout.setLayoutPass( flag );
		}

	}

	/**
	 * Sets the layout informations of the pages.
	 * 
	 * @param pageWidth
	 *            page width
	 * @param pageHeight
	 *            page height
	 * @param isLandscapeNormal
	 *            true if page is landscape
	 * @param iTopMargin
	 *            top page margin
	 * @param iLeftMargin
	 *            left page margin
	 * @param iBottomMargin
	 *            bottom page margin
	 * @param iRightMargin
	 *            right page margin
	 */
	@Override
	public void setPageLayout( int pageWidth, int pageHeight, boolean isLandscapeNormal,
			int iTopMargin, int iLeftMargin, int iBottomMargin, int iRightMargin )
	{
		// Must run before startDocument, because the writer's constructor writes page size and
		// orientation from these fields.
		super.setPageLayout( pageWidth, pageHeight, isLandscapeNormal, iTopMargin,
				iLeftMargin, iBottomMargin, iRightMargin );

		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.landscape = isLandscapeNormal;

		// store margins
		this.topMargin = iTopMargin;
		this.leftMargin = iLeftMargin;
		this.bottomMargin = iBottomMargin;
		this.rightMargin = iRightMargin;
	}

	/**
	 * Sets the page store that receives the output.
	 * 
	 * @param pageStore
	 *            the page store
	 * @throws ReportException
	 *             the report exception
	 */
	@Override
	public void setOutput( PageStore pageStore ) throws ReportException
	{
		super.setOutput( pageStore );
		output = pageStore;
	}

	/**
	 * Starts the document write. This method creates the {@link RtfWriter} and
	 * starts writing the document header.
	 * 
	 * @throws ReportException
	 *             the report exception
	 */
	@Override
	public void startDocument() throws ReportException
	{
		super.startDocument();

		if( BaseUtils.isDebug() )
		{
			BaseUtils.debug( "RTFDocumentWriter.startDocument" ); //$NON-NLS-1$
		}

		// The writer keeps metaData and writes the header and page setup now, so setMetaData and
		// setPageLayout must come first. getWriter returns null until this point.
		writer = new RtfWriter( this, metaData, bodyStream );
	}

	/**
	 * Ends the document write. This method writes the whole document to the
	 * {@link PageStore}.
	 * 
	 * @throws ReportException
	 *             the report exception
	 */
	@Override
	public void endDocument() throws ReportException
	{
		if( BaseUtils.isDebug() )
		{
			BaseUtils.debug( "RTFDocumentWriter.endDocument" ); //$NON-NLS-1$
		}

		// Builds the document into the page store before the superclass ends it. All pages must
		// already be stored by endPage.
		writer.writeDocument( fontStream, textStream, pageBuffers, output );
		super.endDocument();
	}

	@Override
	public void startPage() throws ReportException
	{
		super.startPage();
		// beginPage runs first. List level and bullet writer are then reset, so no list state
		// carries over from the previous page.
		writer.beginPage();
		layout.resetListLevel();
		layout.clearBulletWriter();
	}

	@Override
	public void endPage() throws ReportException
	{
		super.endPage();

		// Moves the three layer lists into the page store and empties them.
		writer.writePage( pageBuffers, output );
	}

	/**
	 * Gets the page width.
	 * 
	 * @return the page width
	 */
	public int getPageWidth()
	{
		return pageWidth;
	}

	/**
	 * Gets the page height.
	 * 
	 * @return the page height
	 */
	public int getPageHeight()
	{
		return pageHeight;
	}

	/**
	 * Gets the landscape attribute.
	 * 
	 * @return the landscape
	 */
	public boolean isLandscape()
	{
		return landscape;
	}

	/**
	 * Gets the left margin.
	 * 
	 * @return the left margin
	 */
	int getLeftMargin()
	{
		return leftMargin;
	}

	/**
	 * Gets the top margin.
	 * 
	 * @return the top margin
	 */
	int getTopMargin()
	{
		return topMargin;
	}

	/**
	 * Gets the right margin.
	 * 
	 * @return the right margin
	 */
	int getRightMargin()
	{
		return rightMargin;
	}

	/**
	 * Gets the bottom margin.
	 * 
	 * @return the bottom margin
	 */
	int getBottomMargin()
	{
		return bottomMargin;
	}

	RtfWriter getWriter()
	{
		return writer;
	}

	/**
	 * Gets the helper.
	 * 
	 * @return the helper
	 */
	public RtfBorderWriter getHelper()
	{
		return helper;
	}

	/**
	 * Returns the RtfColorTable.
	 * 
	 * @return the text writer
	 */
	public RtfColorTable getTextWriter()
	{
		return textWriter;
	}

	/**
	 * Gets the font table.
	 * 
	 * @return the font table
	 */
	RtfFontTable getFontTable()
	{
		return fontTable;
	}

	/**
	 * layer must be 0, 1 or 2; any other value throws IndexOutOfBoundsException.
	 */
	void addObject( int layer, Object o )
	{
		pageBuffers.get( layer ).add( o );
	}

}

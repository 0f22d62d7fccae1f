/*
 * Holds the state of one RTF export, including page layout, metadata, output buffers and the three
 * per-page content layers, and wires up the font table, color table, border writer and
 * capabilities. The renderer lifecycle drives it: setUserProperties picks the layout writer,
 * startDocument creates the page writer, startPage and endPage delegate to it, and endDocument
 * hands over the buffers for assembly. Page layout, user properties and metadata must be set
 * before startDocument, because the page writer reads them when it is built.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.list.PagesList;
import com.inet.report.renderer.doc.AbstractDocumentRenderer;
import com.inet.report.renderer.doc.DocumentInfo;
import com.inet.report.renderer.doc.FontMetricsProvider;
import com.inet.report.renderer.doc.LayoutSink;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Central container for RTF rendering state and sub-writers.
 */

public class RtfWriteContext extends AbstractDocumentRenderer {

	/**
	 * Null until startDocument runs; the page methods rely on it.
	 */
	private RtfPageWriter pageWriter;
	/**
	 * Despite the annotation, it is assigned only in setUserProperties, which must therefore run
	 * before getLayout or startDocument.
	 */
	@Nonnull
	private RtfBaseWriter layoutWriter;
	private RtfWriterCapabilities capabilities;

	private DocumentInfo metaData;
	private RtfBorderWriter borderWriter;
	private FontTable fontLayout;
	private RtfColorTable pictureWriter;
	private PagesList pages;

	private MemoryStream output;
	private MemoryStream bodyBuffer;
	private MemoryStream pictureBuffer;
	/**
	 * The same list is passed to the color table, so both see the same offsets.
	 */
	private ArrayList<Integer> pageOffsets = new ArrayList<Integer>();

	/**
	 * Three content layers per page, indexed 0 to 2; endPage writes layer 2 first and layer 0
	 * last.
	 */
	private ArrayList<ArrayList<Object>> pageContents = new ArrayList<ArrayList<Object>>( 3 );

	private int pageWidth;
	private int pageHeight;
	private int topMargin;
	private int leftMargin;
	private int bottomMargin;
	private int rightMargin;
	private boolean landscape;

	/**
	 * The buffers are created before the font and color tables because those tables write into
	 * them, and the capabilities share the same font table.
	 */
	public RtfWriteContext() {
		for( int i = 0; i < 3; i++ ) {
			pageContents.add( new ArrayList<Object>() );
		}
		this.output = new MemoryStream();
		this.bodyBuffer = new MemoryStream();
		this.pictureBuffer = new MemoryStream();
		this.fontLayout = new FontTable( bodyBuffer );
		this.pictureWriter = new RtfColorTable( pictureBuffer, pageOffsets );
		this.borderWriter = new RtfBorderWriter( this );
		this.capabilities = new RtfWriterCapabilities( fontLayout );
	}

	/**
	 * Returns the layout writer chosen by the user properties.
	 * @return the layout writer
	 */
	@Nonnull
	public RtfBaseWriter getLayoutWriter() {
		return this.layoutWriter;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Nonnull
	public FontMetricsProvider getCapabilities() {
		return this.capabilities;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setMetaData( DocumentInfo metaData ) {
		super.setMetaData( metaData );
		this.metaData = metaData;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setUserProperties( final Properties props ) {
		super.setUserProperties( props );
		this.capabilities.setUserProperties( props );
		// parseBoolean accepts "true" in any case; a missing property or null props selects
		// RtfRenderer.
		if( props != null && Boolean.parseBoolean( props.getProperty( "editable" ) ) ) { //$NON-NLS-1$
			this.layoutWriter = new RtfDocumentRenderer( this );
		} else {
			this.layoutWriter = new RtfRenderer( this );
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPageLayout( int pageWidth, int pageHeight, boolean landscape, int topMargin, int leftMargin,
	        int bottomMargin, int rightBottom ) {
		super.setPageLayout( pageWidth, pageHeight, landscape, topMargin, leftMargin, bottomMargin, rightBottom );
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.landscape = landscape;
		this.topMargin = topMargin;
		this.leftMargin = leftMargin;
		this.bottomMargin = bottomMargin;
		// The last argument is stored as the right margin.
		this.rightMargin = rightBottom;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setOutput( PagesList pagesList ) throws ReportException {
		super.setOutput( pagesList );
		this.pages = pagesList;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startDocument() throws ReportException {
		super.startDocument();
		if( BaseUtils.isDebug() ) {
			BaseUtils.debug( "RTFDocumentWriter.startDocument" );
		}
		// The page writer immediately writes paper size from this context and captures output and
		// metaData.
		pageWriter = new RtfPageWriter( this, metaData, output );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void endDocument() throws ReportException {
		if( BaseUtils.isDebug() ) {
			BaseUtils.debug( "RTFDocumentWriter.endDocument" );
		}
		// The document is assembled before the base class finishes, so the pages are complete when
		// it does.
		pageWriter.writeDocument( bodyBuffer, pictureBuffer, pageContents, pages );

		super.endDocument();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startPage() throws ReportException {
		super.startPage();
		// The page writer opens its buffer before the layout writer's index is reset and it is
		// told the page began.
		pageWriter.startPage();
		layoutWriter.resetCurrentIndex();
		layoutWriter.onPageStart();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void endPage() throws ReportException {
		super.endPage();
		pageWriter.endPage( pageContents, pages );
	}

	public int getPageWidth() {
		return pageWidth;
	}

	public int getPageHeight() {
		return pageHeight;
	}

	public boolean isLandscape() {
		return landscape;
	}

	int getLeftMargin() {
		return leftMargin;
	}

	int getTopMargin() {
		return topMargin;
	}

	int getRightMargin() {
		return rightMargin;
	}

	int getBottomMargin() {
		return bottomMargin;
	}

	RtfPageWriter getRtfWriter() {
		return pageWriter;
	}

	public RtfBorderWriter getObjectWriter() {
		return borderWriter;
	}

	public RtfColorTable getPictureWriter() {
		return pictureWriter;
	}

	FontTable getFontLayout() {
		return fontLayout;
	}

	/**
	 * i selects the layer from 0 to 2; any other index throws IndexOutOfBoundsException.
	 */
	void addObject( int i, Object o ) {
		pageContents.get( i ).add( o );
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.inet.report.renderer.doc.AbstractDocumentRenderer#getLayout()
	 */
	@Override
	public LayoutSink getLayout() {
		return getLayoutWriter();
	}
}

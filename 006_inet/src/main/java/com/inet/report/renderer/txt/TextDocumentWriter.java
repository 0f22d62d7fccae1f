package com.inet.report.renderer.txt;

import com.inet.lib.list.CharEncoding;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.output.DocumentOutput;
import com.inet.report.renderer.doc.AbstractDocumentRenderer;
import com.inet.report.renderer.doc.DocCapabilities;
import com.inet.report.renderer.doc.DocLayout;
import com.inet.shared.utils.MemoryStream;

import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Converts an virtual document to a text base format.
 *
 */
public class  TextDocumentWriter extends AbstractDocumentRenderer
{

	private int pageWidth;
	private int pageHeight;
	private boolean landscape;

	private int topMargin;
	private int leftMargin;
	private int bottomMargin;
	private int rightMargin;

	private transient CharEncoding encoding;
	private transient String newline;

	private transient MemoryStream buffer = new MemoryStream();

	private Properties userProperties;
	private TextOutputWriter writer;
	@Nonnull
	private final TextRenderer layout = new TextRenderer(this);
	private DocCapabilities capabilities = new TextCapabilities();

	private DocumentOutput output;

	/**
	 *  {@inheritDoc}
	 */
	@Override
	@Nonnull
	public DocLayout getLayout()
	{
		return layout;
	}

	/**
	 *  {@inheritDoc}
	 */
	@Override
	@Nonnull
	public DocCapabilities getCapabilities()
	{
		return capabilities;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setUserProperties( Properties properties )
	{
		super.setUserProperties( properties );

		if( properties == null )
		{
			if (BaseUtils.isDebug()) {
				BaseUtils.debug("TXT export: user properties not defined");
			}
			// A missing property set becomes an empty one, so the lookups below and the writer
			// created in startDocument always get a non-null object.
			properties = new Properties();
		}
		userProperties = properties;

		if (BaseUtils.isDebug()) {
			BaseUtils.debug("TXTDocumentWriter.setUserProperties");
			for (Map.Entry<Object, Object> entry : properties.entrySet()) {
				BaseUtils.debug(entry.getKey() + "=" + entry.getValue());
			}
		}

		// The platform line separator is the default, and the "newline" user property overrides
		// it.
		newline = System.getProperty( "line.separator", "\n" );
		newline = properties.getProperty( "newline", newline );

		// If the requested codepage cannot be loaded, the platform file.encoding is tried instead.
		String codepage = properties.getProperty( "encoding", System.getProperty( "file.encoding" ) );
		try {
			encoding = new CharEncoding(codepage);
		} catch (Exception e)
		{
			try {
				encoding = new CharEncoding(System.getProperty("file.encoding"));
			} catch (Exception ex)
			{
				BaseUtils.printStackTrace(ex);
			}

		}

		// The codepage actually in use is written back, so the properties show the fallback
		// encoding rather than the rejected request.
		properties.setProperty( "encoding", encoding.getCodepage() );
	}
        
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPageLayout(int pageWidth, int pageHeight, boolean landscape, //
							  int topMargin, int leftMargin, int bottomMargin, int rightMargin) throws ReportException
	{
		super.setPageLayout(pageWidth, pageHeight, landscape, //
							topMargin, leftMargin, bottomMargin, rightMargin);

		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.landscape = landscape;
		this.topMargin = topMargin;
		this.leftMargin = leftMargin;
		this.bottomMargin = bottomMargin;
		this.rightMargin = rightMargin;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setOutput(DocumentOutput pages) throws ReportException {
		super.setOutput(pages);

		this.output = pages;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startDocument() throws ReportException
	{
		if (BaseUtils.isDebug())
			BaseUtils.debug("TXTDocumentWriter.startDocument");

		// A new writer is made for each document. It uses the output from setOutput and the
		// properties, encoding and newline from setUserProperties, so both must be called before
		// startDocument.
		writer = new TextOutputWriter(this, output);
		writer.initialize(userProperties, encoding, newline);

		layout.initLayout();

		super.startDocument();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void endDocument() throws ReportException
	{
		if (BaseUtils.isDebug()) BaseUtils.debug("TXTDocumentWriter.endDocument");

		writer.resetLines();

		super.endDocument();

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startPage() throws ReportException
	{
		super.startPage();
		// The base class starts the page before the writer moves on to the next page.
		writer.nextPage();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void endPage() throws ReportException
	{
		super.endPage();
		// The writer writes the page only after the base class has finished it.
		writer.writePage();
	}

	/**
	 * Returns the page width.
	 *
	 * @return page width
	 */
	int getPageWidth()
	{
		return pageWidth;
	}

	/**
	 * Returns the page height.
	 *
	 * @return page height
	 */
	int getPageHeight()
	{
		return pageHeight;
	}


	/**
	 * Sets the page height.
	 *
	 * @param pageHeight the page height
	 */
	void setPageHeight(int pageHeight)
	{
		// This lets the page height be changed after setPageLayout has stored the original value.
		this.pageHeight = pageHeight;
	}

	/**
	 * Returns the left margin of the page.
	 *
	 * @return the margin
	 */
	int getLeftMargin()
	{
		return leftMargin;
	}

	/**
	 * Returns the top margin of the page.
	 *
	 * @return the margin
	 */
	int getTopMargin()
	{
		return topMargin;
	}

	/**
	 * Returns the right margin of the page.
	 *
	 * @return the margin
	 */
	int getRightMargin()
	{
		return rightMargin;
	}

	/**
	 * Returns the bottom margin of the page.
	 *
	 * @return the margin
	 */
	int getBottomMargin()
	{
		return bottomMargin;
	}

	/**
	 * Returns the text buffer.
	 *
	 * @return the buffer
	 */
	MemoryStream getBuffer()
	{
		return buffer;
	}

	/**
	 * Returns the output writer.
	 *
	 * @return the output writer
	 */
	TextOutputWriter getWriter()
	{
		return writer;
	}
}

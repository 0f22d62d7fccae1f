package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.list.PageStore;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.util.MemoryStream;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This class writes a RTF document. It writes the collected fragments (fonts,
 * colors, lists, meta data and pages) to a stream and sends this stream to
 * the output. The methods must be called in correct order because they
 * handle status informations.
 */
public class RtfWriter
{

	// RTF sequences
	static final byte[] rtfHeader = BaseUtils.getBytes( "{\\rtf1\\ansi\\pard\\plain\\uc0" );

	static final byte[] colorTableStart = BaseUtils.getBytes( "{\\colortbl" );

	private static final byte[] marginLeftTag = BaseUtils.getBytes( "\\margl" );

	private static final byte[] marginTopTag = BaseUtils.getBytes( "\\margt" );

	private static final byte[] marginRightTag = BaseUtils.getBytes( "\\margr" );

	private static final byte[] marginBottomTag = BaseUtils.getBytes( "\\margb" );

	private static final byte[] viewKindTag = BaseUtils.getBytes( "\\viewkind1" );

	private static final byte[] dobxPageTag = BaseUtils.getBytes( "\\dobxpage" );

	private static final byte[] dobxMarginTag = BaseUtils.getBytes( "\\dobxmargin" );

	private static final byte[] dobyPageTag = BaseUtils.getBytes( "\\dobypage" );

	private static final byte[] dobyMarginTag = BaseUtils.getBytes( "\\dobymargin" );

	// tags for positioning of frames
	static final byte[] phpgTag = BaseUtils.getBytes( "\\phpg" );

	static final byte[] phmrgTag = BaseUtils.getBytes( "\\phmrg" );

	static final byte[] pvpgTag = BaseUtils.getBytes( "\\pvpg" );

	static final byte[] pvmrgTag = BaseUtils.getBytes( "\\pvmrg" );

	// tags for paper size and landscape format
	private static final byte[] paperWidthTag = BaseUtils.getBytes( "\\paperw" );

	private static final byte[] paperHeightTag = BaseUtils.getBytes( "\\paperh" );

	private static final byte[] landscapeTag = BaseUtils.getBytes( "\\lndscpsxn" );

	// tags for meta data
	private static final byte[] infoTag = BaseUtils.getBytes( "{\\info" );

	private static final byte[] titleTag = BaseUtils.getBytes( "{\\title " );

	private static final byte[] subjectTag = BaseUtils.getBytes( "{\\subject " );

	private static final byte[] authorTag = BaseUtils.getBytes( "{\\author " );

	private static final byte[] keywordsTag = BaseUtils.getBytes( "{\\keywords " );

	private static final byte[] commentTag = BaseUtils.getBytes( "{\\comment " );

	private static final byte[] createTimeTag = BaseUtils.getBytes( "{\\creatime " );

	private static final byte[] revTimeTag = BaseUtils.getBytes( "{\\revtim " );

	private static final byte[] yearTag = BaseUtils.getBytes( "\\yr" );

	private static final byte[] monthTag = BaseUtils.getBytes( "\\mo" );

	private static final byte[] dayTag = BaseUtils.getBytes( "\\dy" );

	private static final byte[] hourTag = BaseUtils.getBytes( "\\hr" );

	private static final byte[] minuteTag = BaseUtils.getBytes( "\\min" );

	private static final byte[] secondTag = BaseUtils.getBytes( "\\sec" );

	static final byte[] rtfEndTag = BaseUtils.getBytes( "}}}\n" );

	private static final byte[] docCommentTag = BaseUtils.getBytes( "{\\doccomm " );

	// prefix for creator tag
	private static final byte[] creatorPrefix = BaseUtils.getBytes( "Creator: " );

	// tail for additional page
	private static final byte[] emptyPageTail = BaseUtils.getBytes( "\n{\\pard\\fcs0 \\par}}" );

	// page break tags
	private static final byte[] pageBreakTag = BaseUtils.getBytes( "\\page\\pard\\par" );

	private static final byte[] pageBreakAfterTag = BaseUtils.getBytes( "\\pard\\page\\par" );

	static final byte[] lineSpacingTag = BaseUtils.getBytes( "\\sl" );

	private static byte[] stylesheet = BaseUtils.getBytes( "{\\stylesheet{\\s6\\snext6 Frame contents;}}" ); //$NON-NLS-1$

	// /////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////
	// private members

	private int cursorX = 0;

	private int cursorY = 0;

	// reference to current RTF document
	private RtfDocument document;

	private DocumentMetaData metaData;

	private RtfRenderer layout;

	// main output stream
	private MemoryStream output;

	// stream for the document info group
	private transient MemoryStream infoStream = null;

	private MemoryStream pageStream;

	// number of written pages
	private int pageCount = 0;

	private int marker = 0;

	// /////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////
	// constructor

	RtfWriter( RtfDocument document, DocumentMetaData metaData, MemoryStream outputStream )
	{
		// save handed over parameters
		this.document = document;
		this.metaData = metaData;
		this.output = outputStream;
		// RtfDocument.getLayout returns the RtfRenderer the document created, so this cast holds
		// for that document.
		layout = (RtfRenderer) document.getLayout();

		// initialize page count
		pageCount = 0;

		// The header and the default page setup go to the output stream before anything else. So
		// the stream must be empty when this writer is created, and the document's page size and
		// orientation must already be set.
		output.write( rtfHeader );

		// write default page setup
		writePageSetup();
	}

	// /////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////
	// public methods

	// writes the whole document
	protected void writeDocument( MemoryStream localFonts, MemoryStream colors,
			ArrayList<ArrayList<Object>> layers, PageStore oCacheWriter )
	{
		// exit if this part is a subpart
		if( !layout.isTopLevel() )
		{
			return;
		}

		// close and write font table
		localFonts.write( '}' );
		// Only a top-level renderer builds the document; subparts return above without writing.
		// The order is fixed: font table, color table, stylesheet and list table, list overrides,
		// info group, margins, then the first page. Each table stream gets its closing brace just
		// before it is copied to the output.
		localFonts.writeTo( output );

		localFonts = null;

		colors.write( '}' );
		colors.write( '\n' );
		colors.writeTo( output );

		colors = null;

		// construct list table
		RtfListTable listTable = layout.getListManager();
		// The stylesheet and the list table are written only when a list table stream exists.
		// Lists already written are skipped, so each list and its override are emitted once.
		MemoryStream listTableStream = listTable.peekListTableStream();

		// finish list table
		if( listTableStream != null )
		{
			for( int i = 0; i < listTable.getLists().size(); i++ )
			{
				RtfBulletWriter bulletWriter = listTable.getList( i );

				if( bulletWriter != null && !bulletWriter.isWritten() )
				{
					bulletWriter.writeList( listTableStream );
					bulletWriter.writeListOverride( listTable.getListOverrideStream() );
				}
			}

			// write stylesheet
			if( stylesheet != null )
			{
				output.write( stylesheet );
			}

			// finally write list table
			listTableStream.write( '}' );
			listTableStream.write( '\n' );
			listTableStream.writeTo( output );

			listTableStream = null;
		}

		// The override table is taken only when list overrides exist, whether or not a list table
		// stream exists.
		MemoryStream listOverrideStream = null;

		// listOverrideStream may be null but this is not a problem
		if( !listTable.hasNoListOverrides() )
		{
			listOverrideStream = listTable.getListOverrideStream();
		}

		// list override table
		if( listOverrideStream != null )
		{
			listOverrideStream.write( '}' );
			listOverrideStream.write( '\n' );
			listOverrideStream.writeTo( output );
			listOverrideStream = null;
		}

		// write meta data
		writeInfo();

		// Desired margins of the pages
		output.write( marginLeftTag );
		// Margins follow the info group and come before the view kind. They are the integers given
		// to setPageLayout, unchanged.
		output.writeIntAsString( document.getLeftMargin() );
		output.write( marginTopTag );
		output.writeIntAsString( document.getTopMargin() );
		output.write( marginRightTag );
		output.writeIntAsString( document.getRightMargin() );
		output.write( marginBottomTag );
		output.writeIntAsString( document.getBottomMargin() );
		output.write( viewKindTag );

		// writeFirstPage drops the output stream, so writeDocument can run only once per writer.
		writeFirstPage( oCacheWriter );
	}

	// writes the page setup
	protected void writePageSetup()
	{
		// Width and height are written as given, without swapping. The landscape tag is added only
		// for landscape pages.
		output.write( paperWidthTag );
		output.writeIntAsString( document.getPageWidth() );
		output.write( paperHeightTag );
		output.writeIntAsString( document.getPageHeight() );
		if( document.isLandscape() )
		{
			output.write( landscapeTag );
		}
		output.write( '\n' );
	}

	/**
	 * Builds the info group in a separate stream and copies it to the output. Each text field is
	 * written only when it is non-null and non-empty. The creation time is written only when a
	 * modification date exists. The revision time is always written, so getLastPrintDate must not
	 * be null. The last '}' closes the info group.
	 */
	private void writeInfo()
	{
		// collect the info group in its own stream
		infoStream = new MemoryStream();

		infoStream.write( infoTag );

		// write meta data about document
		if( metaData.getTitle() != null && metaData.getTitle().length() > 0 )
		{
			infoStream.write( titleTag );
			infoStream.write( BaseUtils.getBytes( escapeInfoText( metaData.getTitle() ) ) );
			infoStream.write( '}' );
		}

		if( metaData.getSubject() != null && metaData.getSubject().length() > 0 )
		{
			infoStream.write( subjectTag );
			infoStream.write( BaseUtils.getBytes( escapeInfoText( metaData.getSubject() ) ) );
			infoStream.write( '}' );
		}

		if( metaData.getAuthor() != null && metaData.getAuthor().length() > 0 )
		{
			infoStream.write( authorTag );
			infoStream.write( BaseUtils.getBytes( escapeInfoText( metaData.getAuthor() ) ) );
			infoStream.write( '}' );
		}

		if( metaData.getKeywords2() != null && metaData.getKeywords2().length() > 0 )
		{
			infoStream.write( keywordsTag );
			infoStream.write( BaseUtils.getBytes( escapeInfoText( metaData.getKeywords2() ) ) );
			infoStream.write( '}' );
		}

		if( metaData.getComments() != null && metaData.getComments().length() > 0 )
		{
			infoStream.write( commentTag );
			infoStream.write( BaseUtils.getBytes( escapeInfoText( metaData.getComments() ) ) );
			infoStream.write( '}' );
		}

		if( metaData.getCreator() != null && metaData.getCreator().length() > 0 )
		{
			infoStream.write( docCommentTag );
			infoStream.write( creatorPrefix );
			infoStream.write( BaseUtils.getBytes( escapeInfoText( metaData.getCreator() ) ) );
			infoStream.write( '}' );
		}

		if( metaData.getModificationDate() != null )
		{
			infoStream.write( createTimeTag );
			writeDate( metaData.getModificationDate() );
		}

		infoStream.write( revTimeTag );
		writeDate( metaData.getLastPrintDate() );
		infoStream.write( '}' );
		infoStream.write( '\n' );

		// output meta data
		infoStream.writeTo( output );

		infoStream = null;
	}

	// puts a backslash before each backslash and brace of the text
	private static String escapeInfoText( String text )
	{
		StringBuilder sb = new StringBuilder( text.length() );
		for( int i = 0; i < text.length(); i++ )
		{
			char c = text.charAt( i );
			if( c == '\\' || c == '{' || c == '}' )
			{
				sb.append( '\\' );
			}
			sb.append( c );
		}
		return sb.toString();
	}

	/**
	 * Writes the date's fields in the default time zone, then closes the group opened by the
	 * caller's tag. The date must not be null, and infoStream must be set, so this only works
	 * inside writeInfo.
	 */
	private void writeDate( Date date )
	{
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime( date );
		infoStream.write( yearTag );
		infoStream.writeIntAsString( gc.get( Calendar.YEAR ) );
		infoStream.write( monthTag );
		// Calendar.MONTH is zero-based, so January (0) is written as 1.
		infoStream.writeIntAsString( (gc.get( Calendar.MONTH ) + 1) );
		infoStream.write( dayTag );
		infoStream.writeIntAsString( gc.get( Calendar.DATE ) );
		infoStream.write( hourTag );
		infoStream.writeIntAsString( gc.get( Calendar.HOUR_OF_DAY ) );
		infoStream.write( minuteTag );
		infoStream.writeIntAsString( gc.get( Calendar.MINUTE ) );
		infoStream.write( secondTag );
		infoStream.writeIntAsString( gc.get( Calendar.SECOND ) );
		infoStream.write( '}' );
	}

	/**
	 * Starts a fresh page stream. pageCount is raised by writePage, so the break tag goes before
	 * every page except the first.
	 */
	protected void beginPage()
	{
		// exit if this part is a subpart
		if( !layout.isTopLevel() )
		{
			return;
		}

		pageStream = new MemoryStream();

		// page break before every page but the first
		if( pageCount > 0 )
		{
			pageStream.write( pageBreakAfterTag );
		}
	}

	// must be called after every page
	protected void writePage( ArrayList<ArrayList<Object>> pageLayers,
			PageStore oCacheWriter )
	{
		// write groups
		for( int layer = 2; layer >= 0; layer-- )
		{
			// Layers are written from 2 down to 0, so layer 2 comes first in the page; within a
			// layer objects keep their insertion order. Only MemoryStream and byte[] entries are
			// written; any other object is dropped.
			for( int i = 0; i < pageLayers.get( layer ).size(); i++ )
			{
				Object group = pageLayers.get( layer ).get( i );

				if( group instanceof MemoryStream )
				{
					((MemoryStream) group).writeTo( pageStream );
				}
				// must be image data
				else if( group instanceof byte[] )
				{
					// write the image stream
					pageStream.write( (byte[]) group );
				}
			}
		}

		// All three layer lists are emptied, so objects of one page never reach the next.
		for( int level = 0; level < 3; level++ )
		{
			if( pageLayers.get( level ) != null )
			{
				pageLayers.get( level ).clear();
			}
		}

		// increase page counter
		pageCount++;

		// The finished page stream goes to the page store. pageCount is already raised, so the
		// next beginPage adds a page break.
		oCacheWriter.setGroupTree2( pageStream.toByteArray() );
	}

	// writes the first page and appends the tail to the last page
	private void writeFirstPage( PageStore oCacheWriter )
	{
		// Page numbers in the store start at 1. The header and tables in the output are put before
		// page 1's bytes, and the result replaces page 1. With no stored pages only an error is
		// logged and the header never reaches the store.
		byte[] byteArray;

		// agreed page exists
		if( oCacheWriter.getPageCount() < 1 )
		{
			BaseUtils.error( "rtf export : page count < 2 :" + (oCacheWriter.getPageCount() + 1) );
			return;
		}

		// save first page
		byteArray = oCacheWriter.getPageData( 1 );
		output.write( byteArray );

		byteArray = null;

		// write byte array
		oCacheWriter.setPageData2( output.toByteArray(), 1 );
		output = null;

		// Adds the tail to the last page: getPageCount() - 1 becomes page getPageCount() inside
		// insertPageBytes. With one page this is page 1, which already holds the header.
		insertPageBytes( oCacheWriter, emptyPageTail, -1, oCacheWriter.getPageCount() - 1 );
	}

	/**
	 * Inserts data into the stored bytes of page + 1 at marker, or at the end when marker is -1,
	 * and shifts the rest. Example: 10 stored bytes, 3 data bytes, marker 4 give 13 bytes with the
	 * data at positions 4 to 6. If the page already ends with a paragraph, data becomes a single
	 * '}'.
	 */
	private void insertPageBytes( PageStore oCacheWriter, byte[] data, int marker, int page )
	{
		byte[] byteArray;
		byte[] byteArray2 = null;
		byteArray = oCacheWriter.getPageData( page + 1 );

		// we have a \par at last; so we can patch it.
		if( RtfUtils.endsWithParagraph( byteArray ) )
		{
			data = new byte[1];
			data[0] = '}';
		}

		// insert the data at the marker position (-1 means at the end)
		byteArray2 = new byte[byteArray.length + data.length];

		if( marker == -1 )
		{
			marker = byteArray.length;
		}

		System.arraycopy( byteArray, 0, byteArray2, 0, marker );
		System.arraycopy( data, 0, byteArray2, marker, data.length );
		System.arraycopy( byteArray, marker, byteArray2, marker + data.length,
				byteArray.length - marker );

		oCacheWriter.setPageData2( byteArray2, page + 1 );
		byteArray2 = null;

	}

	// /////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////
	// basis methods for document tags

	int getCursorX()
	{
		return this.cursorX;
	}

	int getCursorY()
	{
		return this.cursorY;
	}

	/**
	 * Writes an image as a framed picture to the current page.
	 * 
	 * @param oImageData
	 *            the image data as byte array
	 * @param iX
	 *            image position x
	 * @param iY
	 *            image position y
	 * @param iWidth
	 *            width
	 * @param iHeight
	 *            height
	 * @param iBorder
	 *            border, -1 for none
	 * @param fullImage
	 *            whether the image is shown in full
	 * @param iSuppressSizeCalculation
	 *            spacing around the image
	 * @param iClipLeft
	 *            left clipping
	 * @param iClipTop
	 *            top clipping
	 * @param iClipRight
	 *            right clipping
	 * @param iClipBottom
	 *            bottom clipping
	 */
	void writeImage( Object oImageData, int iX, int iY, int iWidth, int iHeight,
			int iBorder, boolean fullImage, int iSuppressSizeCalculation, int iClipLeft,
			int iClipTop, int iClipRight, int iClipBottom )
	{

		// A null image logs an error and adds nothing. The data must be a byte[], otherwise the
		// cast below throws ClassCastException. Three objects go to layer 0 in order: frame and
		// picture header, hex data, closing text. writePage keeps that order.
		if( oImageData == null )
		{
			BaseUtils.error( "RendererRTF writeImageEx: picture == null" ); //$NON-NLS-1$
			return;
		}

		// scale the size for the picture header
		final int WIDTH = (iWidth * 127) / 72;
		final int HEIGHT = (iHeight * 127) / 72;
		int x = iX;
		int y = iY;

		final byte[] IMAGE_DATA_STREAM = RtfPictureWriter.toHex( (byte[]) oImageData );
		MemoryStream pictureStream = new MemoryStream();

		// A full image without a border counts as border 0, so the spacing limit below applies to
		// it.
		if( fullImage && iBorder == -1 )
		{
			iBorder = 0;
		}

		// limit the spacing of bordered, clipped or full images
		if( iBorder != -1
				&& (iClipLeft != 0 || iClipBottom != 0 || iClipTop != 0 || iClipRight != 0 || fullImage)
				&& iSuppressSizeCalculation != 15 )
		{
			// The limit applies only to bordered images that are clipped or full, and 15 is left
			// as is. Above 150 becomes 150, then above 75 is halved: 200 gives 75 and 100 gives
			// 50. Zero or negative becomes 15, and 1 to 75 stay.
			if( iSuppressSizeCalculation > 150 )
			{
				iSuppressSizeCalculation = 150;
			}
			if( iSuppressSizeCalculation > 75 )
			{
				iSuppressSizeCalculation /= 2;
			}
			else if( iSuppressSizeCalculation <= 0 )
			{
				iSuppressSizeCalculation = 15;
			}
		}

		pictureStream.write( '{' );
		pictureStream.write( RtfTextWriter.paragraphStartCode );

		// frame width including spacing
		int newBorder;

		// The frame width is the image width plus two spacings, or three for a full image: width
		// 100, spacing 15, full image gives 145.
		newBorder = fullImage ? 3 * iSuppressSizeCalculation : 2
				* iSuppressSizeCalculation;

		newBorder += iWidth;

		// vertical alignment and frame position
		RtfTextWriter.writeVerticalAlign( pictureStream, this );
		layout.getFrameWriter().writeFrame( pictureStream, x, y, newBorder, iHeight, false, false );

		// write picture header
		pictureStream.write( RtfPictureWriter.picStart );
		pictureStream.writeIntAsString( WIDTH );
		pictureStream.write( RtfPictureWriter.picHeightTag );
		pictureStream.writeIntAsString( HEIGHT );

		pictureStream.write( RtfPictureWriter.emfTag );

		document.addObject( 0, pictureStream );
		pictureStream = null;
		document.addObject( 0, IMAGE_DATA_STREAM );

		byte[] newLine = BaseUtils.getBytes( "}\n\\par}" );
		document.addObject( 0, newLine );
	}

}

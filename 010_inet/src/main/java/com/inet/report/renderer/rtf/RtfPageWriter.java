/*
 * Builds the RTF byte stream for a report export. The constructor writes the header prefix and
 * paper size into the shared output buffer. Each page is gathered between startPage and endPage
 * from three layered object lists and stored in the PagesList. At the end, writeDocument appends
 * the property, color, list and info groups plus the margins to that buffer, prepends all of it to
 * page 1, and appends a closing block to the last page. Images are not written here directly; they
 * are queued into layer 0 of the context.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.list.PagesList;
import com.inet.report.renderer.doc.DocumentInfo;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Writes the RTF header, optional objects table and actual page contents.
 */

class RtfPageWriter {

	/**
	 * The brace opened here stays open until the closing block that finishPages appends to the
	 * last page.
	 */
	private static final byte[] rtfHeaderPrefix = BaseUtils.getBytes( "{\\rtf1\\ansi\\pard\\plain\\uc0" );
	private static final byte[] marginLeftKeyword = BaseUtils.getBytes( "\\margl" );
	private static final byte[] marginTopKeyword = BaseUtils.getBytes( "\\margt" );
	private static final byte[] marginRightKeyword = BaseUtils.getBytes( "\\margr" );
	private static final byte[] marginBottomKeyword = BaseUtils.getBytes( "\\margb" );
	private static final byte[] viewKindKeyword = BaseUtils.getBytes( "\\viewkind1" );
	private static final byte[] dobxPageKeyword = BaseUtils.getBytes( "\\dobxpage" );
	private static final byte[] dobxMarginKeyword = BaseUtils.getBytes( "\\dobxmargin" );
	private static final byte[] dobyPageKeyword = BaseUtils.getBytes( "\\dobypage" );
	private static final byte[] dobyMarginKeyword = BaseUtils.getBytes( "\\dobymargin" );

	static final byte[] pageHeightPaperKeyword = BaseUtils.getBytes( "\\phpg" );
	static final byte[] pageHeightMarginKeyword = BaseUtils.getBytes( "\\phmrg" );
	static final byte[] pageWidthPaperKeyword = BaseUtils.getBytes( "\\pvpg" );
	static final byte[] pageWidthMarginKeyword = BaseUtils.getBytes( "\\pvmrg" );

	private static final byte[] paperWidthKeyword = BaseUtils.getBytes( "\\paperw" );
	private static final byte[] paperHeightKeyword = BaseUtils.getBytes( "\\paperh" );
	private static final byte[] landscapeKeyword = BaseUtils.getBytes( "\\lndscpsxn" );
	private static final byte[] infoGroupStart = BaseUtils.getBytes( "{\\info" );
	private static final byte[] titleKeyword = BaseUtils.getBytes( "{\\title " );
	private static final byte[] subjectKeyword = BaseUtils.getBytes( "{\\subject " );
	private static final byte[] authorKeyword = BaseUtils.getBytes( "{\\author " );
	private static final byte[] keywordsKeyword = BaseUtils.getBytes( "{\\keywords " );
	private static final byte[] commentKeyword = BaseUtils.getBytes( "{\\comment " );

	private static final byte[] createTimeKeyword = BaseUtils.getBytes( "{\\creatime " );
	private static final byte[] revisionTimeKeyword = BaseUtils.getBytes( "{\\revtim " );

	private static final byte[] yearKeyword = BaseUtils.getBytes( "\\yr" );
	private static final byte[] monthKeyword = BaseUtils.getBytes( "\\mo" );
	private static final byte[] dayKeyword = BaseUtils.getBytes( "\\dy" );
	private static final byte[] hourKeyword = BaseUtils.getBytes( "\\hr" );
	private static final byte[] minuteKeyword = BaseUtils.getBytes( "\\min" );
	private static final byte[] secondKeyword = BaseUtils.getBytes( "\\sec" );
	private static final byte[] docCommentKeyword = BaseUtils.getBytes( "{\\doccomm " );

	private static final byte[] creatorPrefix = BaseUtils.getBytes( "Creator: " );

	private static final byte[] lastPageSuffix = BaseUtils.getBytes( "\n{\\pard\\fcs0 \\par}}" );
	private static final byte[] pageBreakKeyword = BaseUtils.getBytes( "\\page\\pard\\par" );
	private static final byte[] pageBreakAfterKeyword = BaseUtils.getBytes( "\\pard\\page\\par" );

	/**
	 * Not final. writeDocument checks it for null and emits it only when a list table exists.
	 */
	private static byte[] stylesheetGroup = BaseUtils.getBytes( "{\\stylesheet{\\s6\\snext6 Frame contents;}}" );

	private int renderedWidth = 0;
	private int renderedHeight = 0;

	private RtfWriteContext writer;
	private DocumentInfo metaData;
	private RtfBaseWriter layoutWriter;

	private MemoryStream output;
	/**
	 * Non-null only while writeInfoGroup runs; writeTimestamp writes into it, so it must not be
	 * called outside that method.
	 */
	private transient MemoryStream infoBuffer = null;
	/**
	 * Bytes of the current page. startPage creates it, and endPage fills it and stores it, so
	 * startPage must run first.
	 */
	private MemoryStream pageBuffer;
	/**
	 * Number of pages ended so far; startPage uses it to decide whether the page begins with a
	 * page break.
	 */
	private int pageCount = 0;
	private int pageTotal = 0;

	/**
	 * The header and paper size are written at once, so the context's page layout must already be
	 * set when this runs.
	 */
	RtfPageWriter( RtfWriteContext writer, DocumentInfo metaData, MemoryStream output ) {
		this.writer = writer;
		this.metaData = metaData;
		this.output = output;
		layoutWriter = writer.getLayoutWriter();
		pageCount = 0;
		output.write( rtfHeaderPrefix );
		writePaperSize();
	}

	/**
	 * Runs once at the end of the document. It writes property, color, list, override and info
	 * groups, then margins and view kind, into output in that order, and merges the result into
	 * page 1. When the layout writer is disabled it returns without writing, and the pages keep no
	 * header.
	 */
	protected void writeDocument( MemoryStream defaultProps, MemoryStream colors, ArrayList<ArrayList<Object>> pages,
	        PagesList document ) {
		if( !layoutWriter.isEnabled() ) {
			return;
		}
		// The closing brace completes the group gathered in each buffer; the local reference is
		// dropped right after copying.
		defaultProps.write( (byte)'}' );
		defaultProps.writeTo( output );
		defaultProps = null;
		colors.write( (byte)'}' );
		colors.write( (byte)'\n' );
		colors.writeTo( output );
		colors = null;
		// This local name hides the writer field, so the margin lines below must use this.writer
		// to reach the context.
		RtfListStorage writer = this.layoutWriter.getBuffer();
		MemoryStream listTable = writer.peekListTableStream();
		if( listTable != null ) {
			// Only bullet formats not flagged as overrides add a list definition and an override
			// entry; null slots are skipped.
			for( int i = 0; i < writer.getBulletFormats().size(); i++ ) {
				RtfBulletFormat format = writer.getBulletFormat( i );
				if( format != null && !format.isOverrideFlag() ) {
					format.writeListDefinition( listTable );
					format.writeListOverride( writer.getListOverrideStream() );
				}
			}

			// The stylesheet goes to output just before the list table, so a document without a
			// list table gets no stylesheet.
			if( stylesheetGroup != null ) {
				// add stylesheet group
				output.write( stylesheetGroup );
			}

			listTable.write( (byte)'}' );
			listTable.write( (byte)'\n' );
			listTable.writeTo( output );
			listTable = null;
		}
		MemoryStream overrideTable = null;
		// The override table is copied whenever it has entries, independent of whether a list
		// table exists.
		if( !writer.isListOverrideTableEmpty() ) {
			overrideTable = writer.getListOverrideStream();
		}
		if( overrideTable != null ) {
			overrideTable.write( (byte)'}' );
			overrideTable.write( (byte)'\n' );
			overrideTable.writeTo( output );
			overrideTable = null;
		}
		writeInfoGroup();
		output.write( marginLeftKeyword );
		output.writeIntAsString( this.writer.getLeftMargin() );
		output.write( marginTopKeyword );
		output.writeIntAsString( this.writer.getTopMargin() );
		output.write( marginRightKeyword );
		output.writeIntAsString( this.writer.getRightMargin() );
		output.write( marginBottomKeyword );
		output.writeIntAsString( this.writer.getBottomMargin() );
		output.write( viewKindKeyword );

		finishPages( document );
	}

	/**
	 * Width and height come from the context; the landscape keyword is added only for landscape
	 * pages, and the newline ends the header line.
	 */
	private void writePaperSize() {
		output.write( paperWidthKeyword );
		output.writeIntAsString( writer.getPageWidth() );
		output.write( paperHeightKeyword );
		output.writeIntAsString( writer.getPageHeight() );
		if( writer.isLandscape() ) {
			output.write( landscapeKeyword );
		}
		output.write( (byte)'\n' );
	}

	// writes the text with a backslash before each backslash and brace
	private static void writeInfoText( MemoryStream out, String text ) {
		byte[] bytes = BaseUtils.getBytes( text );
		for( int i = 0; i < bytes.length; i++ ) {
			RtfTextWriter.writeChar( out, bytes[i] );
		}
	}

	/**
	 * Builds the info group in its own buffer and then copies it to output. Text fields are
	 * written only when non-null and non-empty, escaped by writeInfoText. The creator is written
	 * as raw bytes after the "Creator: " prefix, without escaping.
	 */
	private void writeInfoGroup() {
		infoBuffer = new MemoryStream();
		infoBuffer.write( infoGroupStart );

		if( metaData.getTitle() != null && metaData.getTitle().length() > 0 ) {
			infoBuffer.write( titleKeyword );

			writeInfoText( infoBuffer, metaData.getTitle() );
			infoBuffer.write( (byte)'}' );
		}

		if( metaData.getSubject() != null && metaData.getSubject().length() > 0 ) {
			infoBuffer.write( subjectKeyword );

			writeInfoText( infoBuffer, metaData.getSubject() );
			infoBuffer.write( (byte)'}' );
		}

		if( metaData.getAuthor() != null && metaData.getAuthor().length() > 0 ) {
			infoBuffer.write( authorKeyword );

			writeInfoText( infoBuffer, metaData.getAuthor() );
			infoBuffer.write( (byte)'}' );
		}

		if( metaData.getKeywords2() != null && metaData.getKeywords2().length() > 0 ) {
			infoBuffer.write( keywordsKeyword );

			writeInfoText( infoBuffer, metaData.getKeywords2() );
			infoBuffer.write( (byte)'}' );
		}

		if( metaData.getComments() != null && metaData.getComments().length() > 0 ) {
			infoBuffer.write( commentKeyword );

			writeInfoText( infoBuffer, metaData.getComments() );
			infoBuffer.write( (byte)'}' );
		}

		if( metaData.getCreator() != null && metaData.getCreator().length() > 0 ) {
			infoBuffer.write( docCommentKeyword );
			infoBuffer.write( creatorPrefix );
			infoBuffer.write( BaseUtils.getBytes( metaData.getCreator() ) );
			infoBuffer.write( (byte)'}' );
		}

		if( metaData.getCreationDate() != null ) {
			infoBuffer.write( createTimeKeyword );
			writeTimestamp( metaData.getCreationDate() );
		}

		// The revision time is always written, from the print date, while the creation time
		// appears only when a creation date exists.
		infoBuffer.write( revisionTimeKeyword );
		writeTimestamp( metaData.getPrintDate() );

		infoBuffer.write( (byte)'}' );
		infoBuffer.write( (byte)'\n' );
		infoBuffer.writeTo( output );
		infoBuffer = null;
	}

	/**
	 * Splits the date in the default time zone and writes year, month, day, hour, minute and
	 * second, then closes the group whose keyword the caller wrote.
	 */
	private void writeTimestamp( Date creationDate ) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime( creationDate );
		infoBuffer.write( yearKeyword );
		infoBuffer.writeIntAsString( cal.get( GregorianCalendar.YEAR ) );

		infoBuffer.write( monthKeyword );
		// Calendar months start at zero: March gives 2, which is written as \mo3. The hour is on
		// the 24-hour clock.
		infoBuffer.writeIntAsString( cal.get( GregorianCalendar.MONTH ) + 1 );

		infoBuffer.write( dayKeyword );
		infoBuffer.writeIntAsString( cal.get( GregorianCalendar.DAY_OF_MONTH ) );

		infoBuffer.write( hourKeyword );
		infoBuffer.writeIntAsString( cal.get( GregorianCalendar.HOUR_OF_DAY ) );

		infoBuffer.write( minuteKeyword );
		infoBuffer.writeIntAsString( cal.get( GregorianCalendar.MINUTE ) );

		infoBuffer.write( secondKeyword );
		infoBuffer.writeIntAsString( cal.get( GregorianCalendar.SECOND ) );

		infoBuffer.write( (byte)'}' );
	}

	/**
	 * From the second page on, the buffer starts with a page break, so page 1 never begins with
	 * one.
	 */
	protected void startPage() {
		if( !layoutWriter.isEnabled() ) {
			return;
		}
		pageBuffer = new MemoryStream();
		if( pageCount > 0 ) {
			pageBuffer.write( pageBreakAfterKeyword );
		}
	}

	/**
	 * Concatenates the three layers into pageBuffer, clears them and stores the bytes as the next
	 * page of the document.
	 */
	protected void endPage( ArrayList<ArrayList<Object>> pages, PagesList document ) {

		// layers are written from the highest to the lowest
		for( int j = 2; j >= 0; j-- ) {
			for( int i = 0; i < pages.get( j ).size(); i++ ) {
				Object obj = pages.get( j ).get( i );
				// Only MemoryStream and byte[] entries produce output; other objects are ignored.
				if( obj instanceof MemoryStream ) {
					((MemoryStream)obj).writeTo( pageBuffer );
				} else if( obj instanceof byte[] ) {
					pageBuffer.write( (byte[])obj );
				}
			}
		}
		// Clearing all layers makes the next page start empty.
		for( int i = 0; i < 3; i++ ) {
			if( pages.get( i ) != null ) {
				pages.get( i ).clear();
			}
		}

		// The counter drives the page break that startPage writes for the next page.
		pageCount++;

		// Write page to output
		document.addPage( pageBuffer.toByteArray() );
	}

	private void finishPages( PagesList document ) {

		// Counts the pages held by the PagesList, not the field of the same name.
		int pageCount = document.getPageCount();

		// With no pages, an error is logged and the header in output is never written anywhere.
		if( pageCount < 1 ) {
			BaseUtils.error( "rtf export : page count < 2 :" + (pageCount + 1) );
			return;
		}

		// Pages are numbered from 1 here: page 1 is replaced by header plus its own bytes.
		byte[] d = document.getPageData( 1 );

		output.write( d );
		document.setPageData( output.toByteArray(), 1 );
		// After this, output is gone, so the document can be finished only once.
		output = null;

		// pageNum is zero-based and insertIntoPage adds 1. With 3 pages, 2 is passed and page 3
		// gets the suffix. With one page, the suffix lands on the merged page 1.
		insertIntoPage( document, lastPageSuffix, -1, pageCount - 1 );
	}

	/**
	 * Inserts block into the page at pos, where -1 means at the end.
	 */
	private void insertIntoPage( PagesList document, byte[] block, int pos, int pageNum ) {

		byte[] d = document.getPageData( pageNum + 1 );

		// If the page already ends with a paragraph tag, only a single closing brace is inserted
		// instead of the given block.
		if( RtfParagraphHelper.endsWithParagraphTag( d ) ) {
			block = new byte[1];
			block[0] = '}';
		}
		// Three copies build the result: the head before pos, the block, then the tail. For a
		// 10-byte page, a 3-byte block and pos -1, pos becomes 10, nd is 13 bytes and the tail
		// copy is empty.
		byte[] nd = new byte[d.length + block.length];
		if( pos == -1 ) {
			pos = d.length;
		}
		System.arraycopy( d, 0, nd, 0, pos );
		System.arraycopy( block, 0, nd, pos, block.length );
		System.arraycopy( d, pos, nd, pos + block.length, d.length - pos );
		document.setPageData( nd, pageNum + 1 );
	}

	int getRenderedWidth() {
		return renderedWidth;
	}

	int getRenderedHeight() {
		return renderedHeight;
	}

	/**
	 * Builds a frame plus picture header and queues it, the hex image data and a trailer as three
	 * entries in layer 0, which endPage emits last. The image must be a byte array; null only logs
	 * an error.
	 */
	void writeImage( Object image, int left, int top, int width, int height, int borderPosition, boolean isFillColor,
	        int borderWidth, int leftOffset, int topOffset, int rightOffset, int bottomOffset ) {
		if( image == null ) {
			BaseUtils.error( "RendererRTF writeImageEx: picture == null" );
			return;
		}

		// scaled size of the picture, the frame keeps the original size
		int picWidth = width * 127 / 72;
		int picHeight = height * 127 / 72;

		byte[] imageData = RtfImageWriter.toHex( (byte[])image );
		MemoryStream buf = new MemoryStream();
		// A fill without a border gets position 0, so it enters the border-width adjustment below.
		if( isFillColor && borderPosition == -1 ) {
			borderPosition = 0;
		}
		// Width 15 is kept as is. Others are capped at 150 and then halved above 75, while zero or
		// less becomes 15: 200 gives 150 and then 75, and 100 gives 50.
		if( borderPosition != -1
		    && (leftOffset != 0 || bottomOffset != 0 || topOffset != 0 || rightOffset != 0 || isFillColor) ) {
			if( borderWidth != 15 ) {
				if( borderWidth > 150 ) {
					borderWidth = 150;
				}
				if( borderWidth > 75 ) {
					borderWidth /= 2;
				} else if( borderWidth <= 0 ) {
					borderWidth = 15;
				}
			}
		}

		buf.write( (byte)'{' );
		buf.write( RtfTextWriter.pardTag );
		// The frame widens by the border on each side, plus one more for a fill. Width 100 with
		// border 15 gives 145 with a fill and 130 without. The height is not widened.
		int boxWidth = isFillColor ? width + 3 * borderWidth : width + 2 * borderWidth;
		RtfTextWriter.writeDefaults( buf, this );
		layoutWriter.getWriter().writeTextFrame( buf, left, top, boxWidth, height, false, false );

		buf.write( RtfTextWriter.defaultFontSizeTag );
		buf.write( RtfImageWriter.pictStart );

		buf.writeIntAsString( picWidth );

		buf.write( RtfImageWriter.picHeightTag );

		buf.writeIntAsString( picHeight );

		buf.write( RtfImageWriter.emfBlipTag );
		writer.addObject( 0, buf );
		writer.addObject( 0, imageData );
		// The trailer's final brace closes the group opened at the start of buf.
		writer.addObject( 0, BaseUtils.getBytes( "}\n\\par}" ) );
	}
}

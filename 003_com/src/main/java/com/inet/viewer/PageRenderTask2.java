/*
 * Fetches the bytes of one report page and replays them as drawing calls on a ReportCanvas. run
 * gets the bytes from a refresh, the host's cache or the report data. When the server asks for
 * prompts, it shows them and fetches again, and it passes any bytes it gets to the host.
 * onPageData wraps the decoding in beginRender and endRender. The inherited token reader then
 * calls load once per token, and load reads that token's fields in stream order and turns them
 * into canvas calls, links, report info or metadata. Tokens this class does not handle are passed
 * on to Loader.
 */
package com.inet.viewer;

import com.inet.viewer.i18n.Messages;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Polygon;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Vector;

/**
 * The page renderer task is retrieving the page data from the report data and renders the
 * page on the receiving ReportCanvas
 */
class PageRenderTask2 extends Loader implements Runnable {
	private final ReportCanvas canvas;
	private final ReportHost host;
	private final boolean refresh;
	private final boolean skipTextRecord;

	/**
	 * Construct a page renderer task from a ReportCanvas and a ReportHost
	 * 
	 * @param canvas the ReportCanvas
	 * @param host   the ReportHost
	 * @param refresh flag indicating if the page data should be refreshed or not
	 * @param skipTextRecord flag indicating if the measuring of drawn styled texts is skipped
	 */
	public PageRenderTask2( ReportCanvas canvas, ReportHost host, boolean refresh, boolean skipTextRecord ) {
		this.canvas = canvas;
		this.host = host;
		this.refresh = refresh;
		this.skipTextRecord = skipTextRecord;
	}

	/**
	 * beginRender and endRender are always called; the page is read only when data is present.
	 */
	void onPageData( byte[] pageData ) {
		canvas.beginRender();
		if( pageData != null ) {
			// The bytes are stored in the inherited buffer before initPage starts reading tokens
			// from it.
			this.data = pageData;
			initPage();
		}
		canvas.endRender();
	}

	@Override
	public void run() {
		RenderData reportData = host.getReportData();
		int pageIndex = host.getPageIndex();

		try {
			try {
				// if necessary, retrieve page data from the server
				if( refresh ) {
					data = reportData.refreshPageData( pageIndex );
					host.onRefreshDone();
				} else {
					data = host.getCachedPageData();
					if( data == null ) {
						data = reportData.getPageData( pageIndex );
					}
				}

				// render the page initialized with the page data
				if( data != null ) {
					host.setPageData( data );
				}
			} catch( ViewerException e ) {
				// Only a prompt request is recovered here. Any other ViewerException is rethrown
				// to the outer handler below.
				if( e.isNeedPrompts() ) {
					handlePrompts( e );
					boolean oldPromptOnRefresh = reportData.isPromptOnRefresh();
					String pof = reportData.getProperties().getProperty( "promptonrefresh" );
					if( pof != null ) {
						reportData.getProperties().remove( "promptonrefresh" );
					}
					// For the second fetch, prompt-on-refresh is turned off and its property is
					// removed, so the answers just given are not asked for again. The finally
					// block restores both, even when the fetch fails.
					reportData.setPromptOnRefresh( false );
					try {
						data = reportData.getPageData( pageIndex );
						if( refresh ) {
							host.onRefreshDone();
						}
						// render the page initialized with the page data
						if( data != null ) {
							host.setPageData( data );
						}
					} finally {
						reportData.setPromptOnRefresh( oldPromptOnRefresh );
						if( pof != null ) {
							reportData.getProperties().put( "promptonrefresh", pof );
						}
					}
				} else {
					throw e;
				}
			}
		} catch( Exception ex ) {
			// exceptions without a message are not shown either
			boolean interrupted = Thread.currentThread().isInterrupted()
							|| ex.getMessage() == null
							|| ex.getMessage().indexOf( "interrupted" ) != -1
							|| ex.getMessage().indexOf( "Rendering was stopped" ) != -1;
			// The error is not reported if the thread is interrupted, the message is null, or the
			// message names an interruption or a stopped render.
			if( !interrupted ) {
				if( reportData.getReportProperty( "subreport_ondemand" ) == null ) {
					host.showError( ex );
				} else {
					host.showError( new ViewerException( Messages.getMsg( "error.subreport" ), ex ) );
				}
			}
		} finally {
			synchronized( host ) {
				// This runs after every outcome, so any thread waiting on the host monitor is
				// woken even when loading fails.
				host.notifyAll();
			}
		}
	}

	private void handlePrompts( ViewerException e ) {
		if( e.isNeedPrompts() ) {
			// While the host is busy, this waits by yielding until the host is idle, and no prompt
			// dialog is shown in that case.
			if( host.isBusy() ) {
				while( host.isBusy() ) {
					Thread.yield();
				}
			} else {
				host.showPrompts( e.getPrompts() );
			}
		}
	}

	/**
	 * Initializes the properties of the canvas
	 */
	private void initPage() {
		// Color(int, true) takes the top byte as alpha. For 0xFFFFFF that byte is 0, so the
		// background starts fully transparent.
		canvas.setBackgroundPaint( new Color( 0xFFFFFF, true ) );
		canvas.setPaint( Color.BLACK );
		readTokens();
	}

	@Override
	protected boolean load( int token ) {
		switch( token ) {
			case 102:
				int smoothing = readInt();
				canvas.setSmoothing( smoothing );
				break;
			case 36: {
				int x = readTwip();
				int y = readTwip();
				int width = readTwip();
				int height = readTwip();
				int boxLeft = readTwip();
				int boxRight = readTwip();
				int boxTop = readTwip();
				int boxBottom = readTwip();
				int hints = readTwip();
				// All nine fields and the image bytes are read even when the image is skipped, so
				// the next token starts at the right offset.
				byte[] imageData = readByteArray();
				if( imageData != null ) {
					// The insets shrink the box. With x=100, width=500, boxLeft=10 and
					// boxRight=20, the image is drawn from x=110 with width 470; the height loses
					// boxTop plus boxBottom.
					canvas.drawImage( imageData, x + boxLeft, y + boxRight, width - boxLeft - boxRight, height - boxBottom - boxTop, 0, hints );
				}
				break;
			}
			case 32: {
				int x1 = readTwip();
				int y1 = readTwip();
				int x2 = readTwip();
				int y2 = readTwip();
				canvas.drawLine( x1, y1, x2, y2 );
				break;
			}
			case 33: {
				int x = readTwip();
				int y = readTwip();
				int width = readTwip();
				int height = readTwip();
				canvas.drawRect( x, y, width, height );
				break;
			}
			case 48: {
				int x = readTwip();
				int y = readTwip();
				int width = readTwip();
				int height = readTwip();
				canvas.drawRectEx( x, y, width, height, true );
				break;
			}
			case 46: {
				int x = readTwip();
				int y = readTwip();
				int width = readTwip();
				int height = readTwip();
				int arcWidth = readTwip();
				int arcHeight = readTwip();
				canvas.drawRoundRect( x, y, width, height, arcWidth, arcHeight );
				break;
			}
			case 35: {
				int x = readTwip();
				int y = readTwip();
				int width = readTwip();
				int height = readTwip();
				canvas.fillRect( x, y, width, height );
				break;
			}
			case 47: {
				int x = readTwip();
				int y = readTwip();
				int width = readTwip();
				int height = readTwip();
				int arcWidth = readTwip();
				int arcHeight = readTwip();
				canvas.fillRoundRect( x, y, width, height, arcWidth, arcHeight );
				break;
			}
			case 34: {
				int x = readTwip();
				int y = readTwip();
				int width = readTwip();
				int height = readTwip();
				canvas.drawBorderRect( x, y, width, height );
				break;
			}
			case 41: {
				int x = readTwip();
				int y = readTwip();
				int width = readTwip();
				int height = readTwip();
				canvas.drawOval( x, y, width, height );
				break;
			}
			case 42: {
				int x = readTwip();
				int y = readTwip();
				int width = readTwip();
				int height = readTwip();
				canvas.fillOval( x, y, width, height );
				break;
			}
			case 43: {
				int x = readTwip();
				int y = readTwip();
				int width = readTwip();
				int height = readTwip();
				int arcFrom = readInt();
				int arcTo = readInt();
				canvas.drawArc( x, y, width, height, arcFrom, arcTo );
				break;
			}
			case 44: {
				int x = readTwip();
				int y = readTwip();
				int width = readTwip();
				int height = readTwip();
				int arcFrom = readInt();
				int arcTo = readInt();
				canvas.fillArc( x, y, width, height, arcFrom, arcTo );
				break;
			}
			case 45: {
				int x = readTwip();
				int y = readTwip();
				int width = readTwip();
				int height = readTwip();
				int arcFrom = readInt();
				int arcTo = readInt();
				canvas.drawPie( x, y, width, height, arcFrom, arcTo );
				break;
			}
			case 38: {
				Polygon polygon = readPolygon();
				canvas.drawPolygon( polygon );
				break;
			}
			case 39: {
				Polygon polygon = readPolygon();
				canvas.fillPolygon( polygon );
				break;
			}
			case 40: {
				Polygon polygon = readPolygon();
				canvas.drawPolygon( polygon );
				polygon = readPolygon();
				canvas.fillPolygon( polygon );
				break;
			}
			case 30: {
				int x = readTwip();
				int y = readTwip();
				int width = readTwip();
				int height = readTwip();
				String name = readString();
				if( name != null ) {
					canvas.addLink( new PageClip( x, y, width, height, name ) );
				}
				canvas.setClip( x, y, width, height );
				break;
			}
			case 28:
				canvas.restoreState();
				break;
			case 31: {
				int x = readTwip();
				int y = readTwip();
				int pitchAndFamily = readInt();
				int size = readInt();
				// One int holds two values. With size=6150, pitch is 6150/512 = 12 and familyMask
				// is 6150%512 = 6.
				int pitch = size / 512;
				int familyMask = size % 512;
				int color = readTwip();
				int backgroundColor = readTwip();
				String text = readString();

				// Null or empty text is not drawn or measured, but its fields have already been
				// read.
				if( text != null && text.length() != 0 ) {
					canvas.drawStyledText( text, x, y, familyMask, pitchAndFamily, pitch, color, backgroundColor );
					if( !skipTextRecord ) {
						TextRun textRun = canvas.measureText( text, x, y, familyMask, pitch );
						trackRenderedItem( textRun );
					}
				}
				break;
			}
			case 10: {
				int count = 0;
				// This loops over sub-records until the end of this token, which is oldOffset plus
				// tokenSize. Each sub-record starts with an ignored int and its byte size.
				while( this.offset < (this.oldOffset + this.tokenSize) ) {
					readInt();
					int size = readInt();
					int currentPosition = this.offset;
					String text = readString();
					int x = readInt();
					int y = readInt();
					int w = readInt();
					int height = readInt();
					// A font from the host is used only when both w and height are positive.
					// Otherwise the text is drawn plainly.
					if (w > 0 && height > 0)
					{
						Font font = host.getFontFor( w, height );
						canvas.drawFontText( font, x, y );
					} else {
						canvas.drawString( text, x, y );
					}
					// The offset jumps to the end of the record as given by its size, so any
					// fields after height are skipped.
					this.offset = currentPosition+ size;
					count++;
				}
				break;
			}
			case 12: {
				while (this.offset < (this.oldOffset + this.tokenSize)) {
					readInt();
					int size = readInt();
					int currentPosition = this.offset;
					// Java evaluates arguments left to right, so the eight ints reach the
					// Adornment constructor in stream order.
					canvas.drawBox( new Adornment( readInt(), readInt(), readInt(), readInt(), readInt(), readInt(), readInt(), readInt()));
					this.offset = currentPosition + size;
				}
				break;
			}
			case 5: {
				ReportProperties2 info = new ReportProperties2();
				int word = readInt();
				// Each of the low seven bits sets one flag. For example, word=0x05 sets flag1 and
				// flag3.
				info.flag1 = (word & 0x01 ) > 0; 
				info.flag2 = (word & 0x02) > 0;
				info.flag3 = (word & 0x04) > 0;
				info.flag4 = (word & 0x08) > 0;
				info.flag5 = (word & 0x10) > 0;
				info.flag6 = (word & 0x20) > 0;
				info.flag7 = (word & 0x40) > 0;
				int bookmarks = readInt();
				info.items = new ArrayList<String>( bookmarks );
				for( int i = 0; i < bookmarks; i++ ) {
					info.items.add( readString() );
				}
				info.title = readString();
				info.description = readString();
				// If the host rejects the info, load returns false before the canvas receives it.
				if( !host.acceptReportInfo( info ) ) {
					return false;
				}
				canvas.setReportInfo( info );
				break;
			}
			case 100: {
				int lineCap = readInt();
				canvas.setLineCap( lineCap );
				break;
			}
			case 16: {
				int windingRule = readInt();
				canvas.setFillRule( windingRule );
				break;
			}
			case 17: {
				// The value is read as ARGB. For example, 0x80FF0000 is red at about half opacity.
				int colorValue = read4ByteInt();
				Color color = new Color( colorValue, true );
				canvas.setPaint( color );
				break;
			}
			case 18: {
				int colorValue = read4ByteInt();
				Color color = new Color( colorValue, true );
				canvas.setBackgroundPaint( color );
				break;
			}
			case 29: {
				int left = readInt();
				int top = readInt();
				int width = readInt();
				int height = readInt();
				int linkType = readInt();
				String subReportID = readString();
				try {
					// If UTF-8 were unsupported, the error is logged and the undecoded value is
					// kept.
					subReportID = URLDecoder.decode( subReportID, "UTF-8" );
				} catch( UnsupportedEncodingException e ) {
					ViewerUtils.error( e.toString() );
				}
				String altText = readString();
				if( linkType == 0 ) { // Link to Subreport
					PageClip target = new PageClip( left, top, width, height, linkType, subReportID, altText );
					canvas.addTextLink( target );
				} else if( linkType == 1 ) { // Link to Web
					URL url = null;
					try {
						url = new URL( subReportID );
					} catch( MalformedURLException e ) {
						break;
					}
					PageClip target = new PageClip( left, top, width, height, linkType, url );
					canvas.addUrlLink( target );
					// The alt text becomes a separate tooltip clip over the same box as the URL
					// link.
					if( altText != null ) {
						canvas.addLink( new PageClip( left, top, width, height, altText ) );
					}
				}
				break;
			}
			case 6: {
				// The stream order is pageNumber, left, top, width, offsetX, height, offsetY and
				// flags, followed by an 8-byte timestamp.
				PageMetadata metadata = new PageMetadata();
				metadata.setPageNumber( readInt() );
				metadata.setLeft( readInt() );
				metadata.setTop( readInt() );
				metadata.setWidth( readInt() );
				metadata.setOffsetX( readInt() );
				metadata.setHeight( readInt() );
				metadata.setOffsetY( readInt() );
				metadata.setFlags( readInt() );
				metadata.setTimestamp( read8ByteLong() );

				if( !host.acceptPageMetadata( metadata ) ) {
					return false;
				}
				canvas.setPageMetadata( metadata );
				break;
			}

			case 19: {
				int factor = readInt();
				canvas.setScale( factor );
				break;
			}

			case 101:
				canvas.dispose();
				break;

			case 104:
				canvas.setTransform( readTransform() );
				break;

			case 103:
				canvas.transform( readTransform() );
				break;

			case 105:
				canvas.setClip( readShape() );
				break;

			case 106:
				canvas.draw( readShape() );
				break;

			case 107:
				canvas.fill( readShape() );
				break;

			case 108:
				// The arguments are read in BasicStroke parameter order: width, cap, join, miter
				// limit, dash array, dash phase.
				canvas.setStroke( new BasicStroke( readFloat(), readInt(), readInt(), readFloat(), readFloatArray(), readFloat() ) );
				break;

			case 109:
				// The first value is the AlphaComposite rule and the second is the alpha.
				canvas.setComposite( AlphaComposite.getInstance( readInt(), readFloat() ) );
				break;
			case 20: {
				canvas.setPaint( readGradientPaint() );
			}
				break;
			case 21: {
				canvas.setBackgroundPaint( readGradientPaint() );
			}
				break;
			default:
				return super.load( token );
		}
		// Every handled token, including a link dropped for a bad URL, reports success.
		return true;
	}

	final Vector renderedItems = new Vector();

	private void trackRenderedItem( TextRun textRun ) {
		// contains compares with equals over the whole list, so a run that is equal to one already
		// stored is added only once.
		if( !renderedItems.contains( textRun ) ) {
			renderedItems.add( textRun );
		}
	}
}

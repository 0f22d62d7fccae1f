/*
 * Renders an HTML cache viewer listing every cached report key with its status, page count and
 * size, and handles its delete and clear-cache links. handleRequest checks for the delete and
 * deleteall parameters before drawing the table; both delete paths answer with a page that reloads
 * the viewer at once. Delete links carry small integer ids rather than keys. The handler keeps
 * keys and keyIds as parallel lists in the instance, so the mapping lasts across requests.
 */
package com.inet.report.cache;

import com.inet.lib.list.IntList;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.RequestHandler;
import com.inet.report.schedule.Messages;
import com.inet.report.schedule.server.HtmlTable;
import com.inet.report.util.EncodingUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CacheRequestHandler implements RequestHandler {
	/**
	 * keyIds at index i is the id of keys at index i; adding and removing always happen in pairs.
	 */
	private IntList keyIds= new IntList();

	private ArrayList keys= new ArrayList();

	/**
	 * This counter only grows, even through clear-all, so an id is never handed to a second key.
	 */
	private int nextKeyId= 0;

	public void handleRequest( Socket sock, HttpServletRequest req, HttpServletResponse res, OutputStream os,
			Properties parameter ) throws Exception {
		if( parameter.containsKey( "delete" ) ) {
			deleteOne( parameter, os );
			return;
		}
		if( parameter.containsKey( "deleteall" ) ) {
			deleteAll( parameter, os );
			return;
		}
		os.write( "<html>".getBytes() );
		os.write( "<head>".getBytes() );
		os.write( ("<link rel=\"stylesheet\" type=\"text/css\"" + " href=\"?init=scheduler&stylesheet=default.css\">")
				.getBytes() );
		os.write( "</head>".getBytes() );
		os.write( "<body>".getBytes() );
		StringBuilder out= new StringBuilder();
		out.append( "<table><tr><td>Cache type" );
		out.append( "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td><td>" )
				.append( CacheConfig.getTypeName( Cache.getCache().getType() ) );
		out.append( "</td></tr>" );
		out.append( "<tr><td>Memory usage</td><td>" ).append( com.inet.report.cache.Cache.getCache().getMemoryUsage() )
				.append( " byte" );
		out.append( "</td></tr></table><br>" );
		os.write( out.toString().getBytes() );

		out= new StringBuilder();
		out.append( "<a href=\"?init=cacheviewer&deleteall=true\">Clear cache</a>" );
		out.append( "<br/>" );
		os.write( out.toString().getBytes() );

		HtmlTable table= new HtmlTable();
		table.setHeader( new String[] { "report", "format", "parameter", "in process schedule report", "schedulereport",
				"finish", "pages", "size in KB", "&nbsp;", "&nbsp;" } );
		table.setAttribute( "width", "100%" );

		// Keys are sorted by report name only. Arrays.sort on objects is stable, so keys of the
		// same report keep the order that getReports returned.
		ReportCacheKey[] keys= Cache.getCache().getReports();
		Arrays.sort( keys, ReportNameComparator.getInstance() );
		for( int i= 0; i < keys.length; i++ ) {
			ReportCacheKey key= keys[i];
			// A new key gets the next id, and a known key keeps its id, so delete links stay valid
			// across page loads. contains uses ReportCacheKey.equals, which ignores vGen.
			if( !this.keys.contains( key ) ) {
				this.keys.add( key );
				this.keyIds.addElement( this.nextKeyId++ );
			}
			int keyId= this.keyIds.elementAt( this.keys.indexOf( key ) );

			final boolean isFinished= Cache.getCache().isFinished( key );
			String pages= "";
			String totalPageSize= "";
			boolean isLimitExceeded= false;
			// Page count and size are requested only for finished reports, with a 1 ms timeout;
			// unfinished rows show empty cells.
			if( isFinished ) {
				pages= Integer.toString( Cache.getCache().getPageCountAndWait( key, 1 ) );
				// Size in KB is integer division plus one: 2048 bytes gives 3 and 0 bytes gives 1.
				totalPageSize= Integer.toString( (Cache.getCache().getTotalPageSizeAndWait( key, 1 ) / 1024) + 1 );
				isLimitExceeded= Cache.getCache().isPageLimitExceeded( key );
			}
			// An empty format links with init=java and any other format with init set to that
			// format. The whole query string is escaped because it goes inside an attribute.
			final String showLink= "<a href=\"" + escapeHtml( "?report=" + key.getReport()
					+ (key.getFormat().equals( "" ) ? "&init=java" : "&init=" + key.getFormat()) + "&"
					+ key.getParameter() ) + "\">show</a>";
			table.addRow( new String[] { escapeHtml( key.getReport() ), escapeHtml( key.getFormat() ),
					escapeHtml( key.getParameter() ),
					(key.isRequestScheduleInProcessReport() ? ballGreenImage() : ballRedImage()),
					(Cache.getCache().isScheduleReport( key ) ? ballGreenImage() : ballRedImage()),
					(isFinished ? (isLimitExceeded ? ballYellowImage() : ballGreenImage()) : ballRedImage()), pages,
					totalPageSize, showLink, deleteLink( keyId ) } );
		}
		os.write( table.toHtml().getBytes() );
		os.write( "</body></html>".getBytes() );
	}

	private void deleteAll( Properties parameter, OutputStream os ) throws Exception {
		final Cache cache= Cache.getCache();
		ReportCacheKey[] keys= cache.getReports();
		for( ReportCacheKey key : keys ) {
			if( cache.exists( key ) ) {
				discardKey( cache, 0, key );
			}
		}
		// Both id lists are emptied together, keeping them parallel.
		this.keys.clear();
		keyIds.clear();
		writeRefreshPage( os );
	}

	private void deleteOne( Properties parameter, OutputStream os ) throws Exception {
		final Cache cache= Cache.getCache();
		// The value must be an id this handler issued; it is mapped back to its key through the
		// position in keyIds. If the cache no longer has the key, only an error is logged and the
		// id stays mapped.
		int keyId= Integer.valueOf( parameter.getProperty( "delete" ) );
		ReportCacheKey key= (ReportCacheKey)this.keys.get( this.keyIds.indexOf( keyId ) );
		if( cache.exists( key ) ) {
			discardKey( cache, keyId, key );
			this.keys.remove( key );
			this.keyIds.removeElement( keyId );
		} else {
			BaseUtils.error( "key does not exist" );
		}
		writeRefreshPage( os );
	}

	private void discardKey( Cache cache, int keyId, ReportCacheKey key ) throws ReportException {
		// Scheduling is turned off for the key before its entry is deleted.
		cache.setSchedule( key, false );
		cache.delete( key );
	}

	private void writeRefreshPage( OutputStream os ) throws IOException {
		os.write( "<html>".getBytes() );
		os.write( "<head>".getBytes() );
		// A refresh delay of 0 sends the browser straight back to the viewer listing.
		os.write( "<meta http-equiv=\"refresh\" content=\"0; URL=?init=cacheviewer\">".getBytes() );
		os.write( "</head>".getBytes() );
		os.write( "<body></body>".getBytes() );
		os.write( "</html>".getBytes() );
	}

	private String ballGreenImage() {
		return "<img src=\"?init=scheduler&picture=ball_g.gif\">";
	}

	private String ballRedImage() {
		return "<img src=\"?init=scheduler&picture=ball_r.gif\">";
	}

	private String ballYellowImage() {
		return "<img src=\"?init=scheduler&picture=ball_y.gif\">";
	}

	private static String deleteLink( int key ) {
		return "<a href=\"?init=cacheviewer&delete=" + key + "\">delete</a>";
	}

	/**
	 * Null becomes an empty string, and the five characters significant in HTML text and quoted
	 * attributes become entities; for example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
	 */
	private static String escapeHtml( String s ) {
		if( s == null ) {
			return "";
		}
		StringBuilder sb= new StringBuilder( s.length() );
		for( int i= 0; i < s.length(); i++ ) {
			char ch= s.charAt( i );
			switch( ch ) {
				case '<':
					sb.append( "&lt;" );
					break;
				case '>':
					sb.append( "&gt;" );
					break;
				case '&':
					sb.append( "&amp;" );
					break;
				case '"':
					sb.append( "&quot;" );
					break;
				case '\'':
					sb.append( "&#39;" );
					break;
				default:
					sb.append( ch );
			}
		}
		return sb.toString();
	}

	/**
	 * Accepts init=cacheviewer outright. A request with cacheviewer=init is accepted only when it
	 * has no report parameter. When it has one, any password is rewritten in place through
	 * EncodingUtils.decode, Messages.decodePassword and xorTransform, the cacheviewer marker is
	 * removed, and false is returned, so the caller's properties are changed.
	 */
	public boolean acceptsRequest( Properties properties ) {
		String init= properties.getProperty( "init" );
		if( "cacheviewer".equals( init ) ) {
			return true;
		}
		if( "init".equals( properties.getProperty( "cacheviewer" ) ) ) {
			if( properties.containsKey( "report" ) ) {
				if( properties.containsKey( "password" ) ) {
					properties.put( "password", xorTransform( Messages.decodePassword( EncodingUtils.decode( properties
							.getProperty( "password" ) ) ) ) );
				}
				properties.remove( "cacheviewer" );
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * XOR chain over the characters, each result character feeding the next key.
	 */
	static String xorTransform( String s ) {
		if( s == null ) {
			return null;
		}
		char[] c= new char[s.length()];
		char variable= 'E';
		for( int i= 0; i < s.length(); i++ ) {
			// Each output character is the key XOR the input character. The new key is the key XOR
			// the output, which equals the input character, so from the second character on the
			// key is the previous input character. The output has the input's length.
			c[i]= (char)(variable ^ s.charAt( i ));
			variable= (char)(variable ^ c[i]);
		}
		return new String( c );
	}

	/**
	 * Orders keys by report name alone using the case-sensitive String.compareTo, ignoring format
	 * and parameter; one shared instance serves all callers.
	 */
	static class ReportNameComparator implements Comparator {
		private final static Comparator instance= new ReportNameComparator();

		private ReportNameComparator() {
			super();
		}

		public static Comparator getInstance() {
			return instance;
		}

		public int compare( Object o1, Object o2 ) {
			ReportCacheKey key1= (ReportCacheKey)o1;
			ReportCacheKey key2= (ReportCacheKey)o2;
			return key1.getReport().compareTo( key2.getReport() );
		}
	}

}

/*
 * Serves the cache viewer page. handleRequest either deletes one or all cached reports and writes
 * a page that at once reloads the viewer, or renders a summary of cache type and memory use
 * followed by one table row per cached report key. The numeric ids in the delete links are kept in
 * two parallel lists, knownKeys and keyIds, which live as long as this handler instance and so
 * persist across requests. deleteReport maps an id back to its key through these lists.
 * acceptsRequest claims requests with init=cacheviewer. For report requests tagged
 * cacheviewer=init, it rewrites the password parameter through xorString, removes the tag and
 * declines the request.
 */
package com.inet.report.cache;

import com.inet.lib.list.IntList;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.RequestHandler;
import com.inet.report.schedule.ScheduleUtils;
import com.inet.report.schedule.server.HtmlTableBuilder;
import com.inet.report.util.EncodingUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

public class CacheRequestHandler implements RequestHandler {

    /**
     * Holds the id given to the key at the same index in knownKeys; both lists are added to,
     * removed from and cleared together so their indexes stay aligned.
     */
    private IntList keyIds = new IntList();
    private ArrayList knownKeys = new ArrayList();
    /**
     * Only ever incremented, and deleteAll does not reset it, so an id is not handed to a second
     * key during this handler's lifetime.
     */
    private int nextKeyId = 0;

    /**
     * Orders keys by report name only, using String.compareTo; keys with the same report but other
     * format or parameter compare equal and keep their relative order because Arrays.sort on
     * objects is stable.
     */
    static class KeyComparator implements Comparator {
        private static final Comparator INSTANCE = new KeyComparator();

        private KeyComparator() {
        }

        public static Comparator getInstance() {
            return INSTANCE;
        }

        public int compare( Object o1, Object o2 ) {
            ReportCacheKey rck1 = (ReportCacheKey) o1;
            ReportCacheKey rck2 = (ReportCacheKey) o2;
            return rck1.getReport().compareTo( rck2.getReport() );
        }
    }

    /**
     * handleRequest routes a request carrying the delete parameter to deleteReport, which looks
     * the id up in keyIds.
     */
    private static String deleteLink( int keyId ) {
        return "<a href=\"?init=cacheviewer&delete=" + keyId + "\">delete</a>";
    }

    /**
     * Escapes the five HTML-special characters so report names, formats and parameters show as
     * text both in cells and inside href attributes; null becomes "", for example "a<b&c" becomes
     * "a&lt;b&amp;c".
     */
    private static String encodeHtml( String text ) {
        if( text == null ) {
            return "";
        }
        // The extra 16 characters of capacity leave room for a few entities before the buffer has
        // to grow.
        StringBuffer sb = new StringBuffer( text.length() + 16 );
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            switch( c ) {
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
                    sb.append( c );
            }
        }
        return sb.toString();
    }

    /**
     * Evicts every key the cache lists and then forgets all id mappings, so ids shown before this
     * call no longer resolve.
     */
    private void deleteAll( Properties params, OutputStream output ) throws Exception {
        Cache cache = Cache.getCache();
        ReportCacheKey[] keys = cache.getReports();
        for( int i = 0; i < keys.length; i++ ) {
            ReportCacheKey key = keys[i];
            // Only keys the cache still reports through exists are evicted.
            if( cache.exists( key ) ) {
                evictReport( cache, 0, key );
            }
        }
        // Both lists are cleared together to keep them aligned, while nextKeyId keeps counting so
        // new keys get fresh ids.
        knownKeys.clear();
        keyIds.clear();
        writeRedirectPage( output );
    }

    private void deleteReport( Properties params, OutputStream output ) throws Exception {
        Cache cache = Cache.getCache();
        // The delete value must be a decimal int; anything else throws NumberFormatException out
        // of handleRequest.
        int id = Integer.valueOf( params.getProperty( "delete" ) ).intValue();
        // Resolves id to its position in keyIds, then takes the key at that same position in
        // knownKeys.
        ReportCacheKey key = (ReportCacheKey) knownKeys.get( keyIds.indexOf( id ) );
        if( cache.exists( key ) ) {
            evictReport( cache, id, key );
            // The id mapping is dropped only after a successful eviction; when the key no longer
            // exists the error is logged and the mapping stays.
            knownKeys.remove( key );
            keyIds.removeElement( id );
        } else {
            BaseUtils.logError( "key does not exist" );
        }
        writeRedirectPage( output );
    }

    /**
     * Turns scheduling off for the key before deleting it from the cache.
     */
    private void evictReport( Cache cache, int id, ReportCacheKey key ) throws ReportException {
        cache.setSchedule( key, false );
        cache.delete( key );
    }

    /**
     * Writes a page whose meta refresh of 0 seconds sends the browser to ?init=cacheviewer, so
     * after a delete it lands back on the listing instead of staying on the delete URL.
     */
    private void writeRedirectPage( OutputStream output ) throws IOException {
        output.write( "<html>".getBytes() );
        output.write( "<head>".getBytes() );
        output.write( "<meta http-equiv=\"refresh\" content=\"0; URL=?init=cacheviewer\">"
                .getBytes() );
        output.write( "</head>".getBytes() );
        output.write( "<body></body>".getBytes() );
        output.write( "</html>".getBytes() );
    }

    /**
     * Both images are served by the scheduler handler; in the table green stands for true and red
     * for false.
     */
    private String greenBallImage() {
        return "<img src=\"?init=scheduler&picture=ball_g.gif\">";
    }

    private String redBallImage() {
        return "<img src=\"?init=scheduler&picture=ball_r.gif\">";
    }

    /**
     * A request with delete is handled before deleteall, so when both are present only the single
     * delete runs.
     */
    public void handleRequest( Socket socket, Object inputStream, Object headers, OutputStream output,
            Properties params ) throws Exception {
        if( params.containsKey( "delete" ) ) {
            deleteReport( params, output );
            return;
        } else if( params.containsKey( "deleteall" ) ) {
            deleteAll( params, output );
            return;
        }

        output.write( "<html>".getBytes() );
        output.write( "<head>".getBytes() );
        output.write( "<link rel=\"stylesheet\" type=\"text/css\" href=\"?init=scheduler&stylesheet=default.css\">"
                .getBytes() );
        output.write( "</head>".getBytes() );
        output.write( "<body>".getBytes() );
        // Shows the cache type name and getTotalPageSize in bytes above the report table.
        output.write( ( "<table>" + "<tr>" + "<td>Cache type" + "&nbsp;" + "&nbsp;" + "&nbsp;" + "&nbsp;"
                + "&nbsp;" + "&nbsp;" + "&nbsp;" + "&nbsp;" + "</td>" + "<td>"
                + CacheConfig.getCacheTypeName( Cache.getCache().getType() ) + "</td>" + "</tr>"
                + "<tr><td>Memory usage</td><td>" + Cache.getCache().getTotalPageSize() + " byte</td></tr>"
                + "</table>" + "<br>" ).getBytes() );
        output.write( "<a href=\"?init=cacheviewer&deleteall=true\">Clear cache</a><br/>".getBytes() );
        HtmlTableBuilder tb = new HtmlTableBuilder();
        // Ten columns; every row array built below must list its cells in this same order.
        tb.setHeaders( new String[]{ "report", "format", "parameter", "in process schedule report",
                "schedulereport", "finish", "pages", "size in KB", "&nbsp;", "&nbsp;"} );

        tb.setAttribute( "width", "100%" );

        // The cluster branch catches failures per cell and shows empty or "E" values, while the
        // other branch lets any cache exception end the page part-way.
        if( Cache.isTypeClusterCache() ) {
            // Keys read directly from the static Cache.cache field; a row whose key is found here
            // is shown in bold.
            ReportCacheKey[] queuedPages = Cache.cache.getReports();

            ReportCacheKey[] keys = Cache.getCache().getReports();

            Arrays.sort( keys, KeyComparator.getInstance() );

            for( int i = 0; i < keys.length; i++ ) {
                ReportCacheKey rck = keys[i];
                // A key gets a new id the first time it is seen, so ids stay stable across page
                // loads; contains uses ReportCacheKey.equals, which compares report, parameter,
                // format and schedule flag but not vGen.
                if( !knownKeys.contains( rck ) ) {
                    knownKeys.add( rck );
                    keyIds.addElement( nextKeyId++ );
                }
                // Example: a first listing of keys A and B gives ids 0 and 1; after A is deleted a
                // new key C gets 2, and B keeps 1.
                int id = keyIds.elementAt( knownKeys.indexOf( rck ) );
                boolean finished = Cache.getCache().isFinished( rck );

                String page = "";
                String pageSize = "";
                if( finished ) {
                    // Page count and size are fetched only for finished reports, and any failure
                    // leaves both cells empty.
                    try {
                        // Waits up to 600000 ms for the count; a radix of 0 is outside the allowed
                        // range, so Integer.toString falls back to base 10.
                        page = Integer.toString( Cache.getCache().getPageCountAndWait( rck, 600000 ),
                                0 );

                        // Size in KB is bytes / 1024 + 1, so 0 bytes shows 1, 1500 shows 2 and
                        // 2048 shows 3.
                        pageSize = Integer.toString( Cache.getCache().getTotalPageSizeAndWait( rck,
                                600000 ) / 1024 + 1, 0 );
                    } catch( Throwable t ) {
                    }
                }

                // The parameter string is appended to the query as it stands after escaping; in
                // this branch an empty format adds no init, while the non-cluster branch uses
                // init=java.
                String show = "<a href=\"?report="
                        + encodeHtml( rck.getReport() )
                        + ( rck.getFormat().equals( "" ) ? "" : "&amp;init=" + encodeHtml( rck.getFormat() ) ) + "&amp;"
                        + encodeHtml( rck.getParameter() ) + "\">show</a>";
                // Linear scan of queuedPages using ReportCacheKey.equals.
                boolean isLoadingNow = false;
                for( int j = 0; j < queuedPages.length; j++ ) {
                    if( queuedPages[j].equals( rck ) ) {
                        isLoadingNow = true;
                        break;
                    }
                }

                String engineScheduleInProcess;
                try {
                    engineScheduleInProcess = Cache.getCache().isScheduleReport( rck )
                            ? greenBallImage()
                            : redBallImage();
                } catch( Throwable t ) {
                    // "E" marks a cell whose status query threw.
                    engineScheduleInProcess = "E";
                }

                String cacheScheduleInProcess;
                try {
                    cacheScheduleInProcess = rck.isRequestScheduleInProcessReport() ? greenBallImage()
                            : redBallImage();
                } catch( Throwable t ) {
                    cacheScheduleInProcess = "E";
                }

                // The two rows differ only in the bold report name.
                if( isLoadingNow ) {
                    tb.addRow( new String[]{ "<b>" + encodeHtml( rck.getReport() ) + "</b>", encodeHtml( rck.getFormat() ),
                            encodeHtml( rck.getParameter() ), cacheScheduleInProcess, engineScheduleInProcess,
                            ( finished ) ? greenBallImage() : redBallImage(), page, pageSize, show,
                            deleteLink( id )} );
                } else {
                    tb.addRow( new String[]{ encodeHtml( rck.getReport() ), encodeHtml( rck.getFormat() ), encodeHtml( rck.getParameter() ),
                            cacheScheduleInProcess, engineScheduleInProcess,
                            ( finished ) ? greenBallImage() : redBallImage(), page, pageSize, show,
                            deleteLink( id )} );
                }
            }
        } else {
            // No exception handling here: a failing cache call stops the loop after the header was
            // already written.
            ReportCacheKey[] keys = Cache.getCache().getReports();

            Arrays.sort( keys, KeyComparator.getInstance() );

            for( int i = 0; i < keys.length; i++ ) {
                ReportCacheKey rck = keys[i];
                if( !knownKeys.contains( rck ) ) {
                    knownKeys.add( rck );
                    keyIds.addElement( nextKeyId++ );
                }
                int id = keyIds.elementAt( knownKeys.indexOf( rck ) );
                boolean finished = Cache.getCache().isFinished( rck );

                String page = "";
                String pageSize = "";
                if( finished ) {
                    // A radix of 0 falls back to base 10, and the size again follows bytes / 1024
                    // + 1.
                    page = Integer.toString( Cache.getCache().getPageCountAndWait( rck, 600000 ), 0 );
                    pageSize = Integer.toString( Cache.getCache().getTotalPageSizeAndWait( rck, 600000 ) / 1024 + 1, 0 );
                }

                String show = "<a href=\"?report="
                        + encodeHtml( rck.getReport() )
                        + ( rck.getFormat().equals( "" ) ? "&amp;init=java" : "&amp;init=" + encodeHtml( rck.getFormat() ) )
                        + "&amp;" + encodeHtml( rck.getParameter() ) + "\">show</a>";
                tb.addRow( new String[]{ encodeHtml( rck.getReport() ), encodeHtml( rck.getFormat() ), encodeHtml( rck.getParameter() ),
                        rck.isRequestScheduleInProcessReport() ? greenBallImage() : redBallImage(),
                        Cache.getCache().isScheduleReport( rck ) ? greenBallImage() : redBallImage(),
                        ( finished ) ? greenBallImage() : redBallImage(), page, pageSize, show,
                        deleteLink( id )} );
            }

        }
        // The table is written only after every row has been built, so a failure in the loop
        // leaves the table out entirely.
        output.write( tb.toHtml().getBytes() );

        output.write( "</body></html>".getBytes() );
    }

    /**
     * Besides answering, this may rewrite and strip entries in params, which later handlers then
     * see.
     */
    public boolean acceptsRequest( Properties params ) {
        Object init = params.getProperty( "init" );

        if( "cacheviewer".equals( init ) ) {
            return true;
        } else if( "init".equals( params.getProperty( "cacheviewer" ) ) ) {
            if( params.containsKey( "report" ) ) {
                if( params.containsKey( "password" ) ) {
                    // The password is URL-decoded by EncodingUtils, then has HTML entities
                    // unescaped, then goes through xorString.
                    params.put( "password",
                            xorString( ScheduleUtils.unescapeHtmlEntities( EncodingUtils.decode( params.getProperty( "password" ) ) ) ) );
                }
                params.remove( "cacheviewer" );
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each output char is the input char XORed with the running value, which then becomes the
     * input char itself, since xorValue ^ (xorValue ^ c) equals c. The first char is XORed with
     * 69, and each later char with the char before it in the input. Length is kept, and null
     * returns null.
     */
    static String xorString( String str ) {
        if( str == null ) {
            return null;
        }

        char[] chars = new char[str.length()];
        char xorValue = 69;
        for( int i = 0; i < str.length(); i++ ) {
            chars[i] = ( (char) ( xorValue ^ str.charAt( i ) ) );
            xorValue ^= chars[i];
        }
        return new String( chars );
    }


}

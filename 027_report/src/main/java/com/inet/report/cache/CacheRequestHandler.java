/*
 * Renders an HTML page listing the cache's reports and handles the delete links on that page.
 * handleRequest sorts the cached keys by report name and writes one table row per key with its
 * flags, page count, size, a show link and a delete link. Each key gets a row id the first time it
 * is listed, kept in two parallel lists on this handler instance. A later delete request maps that
 * id back to its key through the same lists, so deleting depends on the listing having run first
 * on this instance. acceptsRequest picks the requests this handler serves and rewrites some of the
 * others.
 */
package com.inet.report.cache;

import com.inet.report.RequestHandler;
import com.inet.report.ReportLogger;
import com.inet.report.list.IntList;
import com.inet.report.schedule.ScheduleUtils;
import com.inet.report.schedule.server.HtmlTable;
import com.inet.report.serverutilities.ServerStringUtils;

import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

/**
 * Display Cache entries.
 * <p>
 */
public class CacheRequestHandler implements RequestHandler {

    /**
     * Parallel to keys: the id at position i belongs to the key at position i. Ids come from
     * nextRowIndex, which only grows, so a key keeps the same id across page loads and ids are not
     * handed out twice.
     */
    private IntList keyRowIndex = new IntList();
    private ArrayList keys = new ArrayList();
    private int nextRowIndex = 0;

    /**
     * Return a HTML text for a image tag with ball_r.gif(red).
     */
    private static String redBallImage() {
        return "<img src=\"?init=scheduler&picture=ball_r.gif\">";
    }

    /**
     * Return a HTML text for a image tag with ball_g.gif(green).
     */
    private static String greenBallImage() {
        return "<img src=\"?init=scheduler&picture=ball_g.gif\">";
    }

    /**
     * Resolves the row id from the delete parameter to a key, removes it from the cache and from
     * both lists, then answers with a page that reloads the viewer.
     */
    private void handleDelete( Properties request, OutputStream out ) throws Exception {
        Cache cache = Cache.getCache();
        // Integer.valueOf throws NumberFormatException if the delete parameter is not a number.
        int keyIndex = Integer.valueOf(request.getProperty("delete")).intValue();
        ReportCacheKey key = (ReportCacheKey)keys.get(keyRowIndex.indexOf(keyIndex));
        if (cache.exists(key) ) {
            // The schedule flag is cleared before the delete, so the entry is no longer marked as
            // a schedule report.
            cache.setSchedule(key, false);
            cache.delete(key);
            keys.remove(key);
            keyRowIndex.remove(keyIndex);
        } else {
            ReportLogger.logWarning("key does not exist");
        }
        // Whether or not the key existed, the browser gets an immediate refresh back to the list
        // without the delete parameter, so a reload does not repeat the delete.
        out.write("<html>".getBytes());
        out.write("<head>".getBytes());
        out.write("<meta http-equiv=\"refresh\" content=\"0; URL=?init=cacheviewer\">".getBytes());
        out.write("</head>".getBytes());
        out.write("<body></body>".getBytes());
        out.write("</html>".getBytes());
    }

    private static String deleteLink( int keyIndex ) {
        return "<a href=\"?init=cacheviewer&delete="+keyIndex+"\">delete</a>";
    }

    /**
     * Escapes the five HTML-special characters; for example a&b<c becomes a&amp;b&lt;c. Report
     * names, formats and parameters go through this before they are placed in cells or link
     * targets.
     */
    private static String encodeHtml( String text ) {
        StringBuffer sb = new StringBuffer(text.length());
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt(i);
            switch( c ) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.RequestHandler#handleRequest(java.net.Socket,
     * java.lang.Object, java.lang.Object, java.io.OutputStream,
     * java.util.Properties)
     */
    public void handleRequest( Socket socket, Object handler, Object engine, OutputStream out, Properties request ) throws Exception {
        if (request.containsKey("delete") ) {
            handleDelete(request, out);
            return;
        }

        out.write("<html>".getBytes());
        out.write("<head>".getBytes());
        out.write("<link rel=\"stylesheet\" type=\"text/css\" href=\"?init=scheduler&stylesheet=default.css\">".getBytes());
        out.write("</head>".getBytes());
        out.write("<body>".getBytes());

        // Summary table above the list: the cache type name and the total cached bytes reported by
        // the cache.
        out.write(("<table><tr><td>Cache type&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td><td>"+ReportLogger.cacheTypeName(Cache.getCache().getType())+"</td></tr>"+"<tr><td>Memory usage</td><td>"+Cache.getCache().getTotalCachedBytes()+" byte</td></tr></table><br>").getBytes());

        HtmlTable table = new HtmlTable();
        table.setHeaders(new String[]{ "report", "format", "parameter", "in process schedule report", "schedulereport", "finish", "pages", "size in KB", "&nbsp;", "&nbsp;" });
        table.setAttribute("width", "100%");

        // In cluster mode each row is also checked against the primary cache, and failures while
        // reading a row's data are caught so the rest of the table still renders.
        if (Cache.isTypeClusterCache() ) {
            ReportCacheKey[] keysCachePrimary = Cache.primaryCache.getReports();
            ReportCacheKey[] keys = Cache.getCache().getReports();
            Arrays.sort(keys, KeyComparator.getInstance());

            for (int rowCnt = 0; rowCnt < keys.length; rowCnt++) {
                ReportCacheKey key = keys[rowCnt];

                // A key seen for the first time gets the next row id; keys already listed keep
                // theirs.
                if (!this.keys.contains(key) ) {
                    this.keys.add(key);
                    keyRowIndex.add(nextRowIndex++);
                }

                int keyIndex = keyRowIndex.get(this.keys.indexOf(key));

                boolean finished = Cache.getCache().isFinished(key);
                String pages = "";
                String sizeKB = "";

                if (finished ) {
                    try {
                        // Radix 0 is outside the allowed range, so Integer.toString falls back to
                        // base 10. A failure here leaves pages and size empty for that row.
                        pages = Integer.toString(Cache.getCache().getPageCountAndWait(key), 0);
                        // Integer division rounds down and 1 is added: 2048 bytes gives 3, 0 bytes
                        // gives 1.
                        sizeKB = Integer.toString(Cache.getCache().getTotalPageSizeAndWait(key)/1024+1, 0);
                    } catch( Throwable ex ) {
                    }
                }

                // An empty format adds no init parameter to the show link in this branch.
                String show = "<a href=\"?report="+encodeHtml(key.getReport())+(key.getFormat().equals("") ? "" : "&init="+encodeHtml(key.getFormat()))+"&"+encodeHtml(key.getParameter())+"\">show</a>";

                // Keys that are also held by the primary cache have their report name printed in
                // bold.
                boolean isPrimary = false;
                for( int i = 0; i < keysCachePrimary.length; i++ ) {
                    if (keysCachePrimary[i].equals(key) ) {
                        isPrimary = true;
                        break;
                    }
                }

                String scheduledReport;
                // If a flag cannot be read for a key, the cell shows "E" instead of a ball image.
                try {
                    scheduledReport = Cache.getCache().isScheduleReport(key) ? greenBallImage() : redBallImage();
                } catch( Throwable ex ) {
                    scheduledReport = "E";
                }

                String inProcessReport;
                try {
                    inProcessReport = key.isRequestScheduleInProcessReport() ? greenBallImage() : redBallImage();
                } catch( Throwable ex ) {
                    inProcessReport = "E";
                }

                if (isPrimary ) {
                    table.addRow(new String[]{ "<b>"+encodeHtml(key.getReport())+"</b>", encodeHtml(key.getFormat()), encodeHtml(key.getParameter()), inProcessReport, scheduledReport, finished ? greenBallImage() : redBallImage(), pages, sizeKB, show, deleteLink(keyIndex) });
                } else {
                    table.addRow(new String[]{ encodeHtml(key.getReport()), encodeHtml(key.getFormat()), encodeHtml(key.getParameter()), inProcessReport, scheduledReport, finished ? greenBallImage() : redBallImage(), pages, sizeKB, show, deleteLink(keyIndex) });
                }
            }
        } else {
            ReportCacheKey[] keys = Cache.getCache().getReports();
            Arrays.sort(keys, KeyComparator.getInstance());

            for (int rowCnt = 0; rowCnt < keys.length; rowCnt++) {
                ReportCacheKey key = keys[rowCnt];

                if (!this.keys.contains(key) ) {
                    this.keys.add(key);
                    keyRowIndex.add(nextRowIndex++);
                }
                int keyIndex = keyRowIndex.get(this.keys.indexOf(key));

                boolean finished = Cache.getCache().isFinished(key);
                String pages = "";
                String sizeKB = "";

                if (finished ) {
                    pages = Integer.toString(Cache.getCache().getPageCountAndWait(key), 0);
                    sizeKB = Integer.toString(Cache.getCache().getTotalPageSizeAndWait(key)/1024+1, 0);
                }

                // Unlike the cluster branch, an empty format here sends init=java in the show
                // link.
                String show = "<a href=\"?report="+encodeHtml(key.getReport())+(key.getFormat().equals("") ? "&init=java" : "&init="+encodeHtml(key.getFormat()))+"&"+encodeHtml(key.getParameter())+"\">show</a>";

                // This branch catches nothing, so an exception from any cache call ends the whole
                // page.
                table.addRow(new String[]{ encodeHtml(key.getReport()), encodeHtml(key.getFormat()), encodeHtml(key.getParameter()), key.isRequestScheduleInProcessReport() ? greenBallImage() : redBallImage(), Cache.getCache().isScheduleReport(key) ? greenBallImage() : redBallImage(), finished ? greenBallImage() : redBallImage(), pages, sizeKB, show, deleteLink(keyIndex) });
            }
        }

        out.write(table.toHtml().getBytes());

        out.write("</body></html>".getBytes());
    }

    /*
     * (non-Javadoc)
     * @see
     * com.inet.report.RequestHandler#acceptsRequest(java.util.Properties)
     */
    public boolean acceptsRequest( Properties request ) {
        // Accepts init=cacheviewer. The reverse form, cacheviewer=init, is accepted only when no
        // report is given. With a report, the request is rewritten for other handlers and refused
        // here.
        if ("cacheviewer".equals(request.getProperty("init")) )
            return true;

        if ("init".equals(request.getProperty("cacheviewer")) ) {
            if (request.containsKey("report") ) {
                if (request.containsKey("password") ) {
                    // The password value is URL-decoded, HTML-unescaped and passed through
                    // xorString before it is stored back.
                    request.put("password", xorString(ScheduleUtils.unescapeHtml(ServerStringUtils.decode(request.getProperty("password")))));
                }

                // Removing the marker makes later acceptsRequest calls on this request fall
                // through to false.
                request.remove("cacheviewer");
                return false;
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * compares two key
     * <p>
     */
    final static class KeyComparator implements Comparator {
        private final static Comparator INSTANCE = new KeyComparator();

        private KeyComparator() {
            // make singelton
        }

        /**
         * get a comparator object
         * @return the object
         */
        public static Comparator getInstance() {
            return INSTANCE;
        }

        /**
         * Orders by report name only; format and parameter play no part. Arrays.sort on objects is
         * stable, so keys with equal names stay in the order getReports returned them.
         */
        public final int compare( Object o1, Object o2 ) {
            ReportCacheKey key1 = (ReportCacheKey)o1;
            ReportCacheKey key2 = (ReportCacheKey)o2;
            return key1.getReport().compareTo(key2.getReport());
        }
    }

    /**
     * XOR a String.
     * @param string the String
     * @return the encrypted string.
     */
    static String xorString( String string ) {
        // Each output char is the current key XOR the input char. The new key is output XOR old
        // key, which is the input char itself. For input chars a, b: out0 = 0x45^a, then the key
        // becomes a, so out1 = a^b.
        if (string == null)
            return null;
        char[] crypted = new char[string.length()];
        int key = 0x45;
        for( int i = 0; i < string.length(); i++ ) {
            crypted[i] = (char)(key^string.charAt(i));
            key = crypted[i]^key;
        }
        return new String(crypted);
    }
}

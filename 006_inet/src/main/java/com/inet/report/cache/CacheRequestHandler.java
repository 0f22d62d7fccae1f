/*
 * Serves a browser page for inspecting and clearing the report cache. handleRequest either deletes
 * one or all cached reports and answers with a page that reloads the viewer at once, or renders a
 * table of every cached key, sorted by report name, with status balls, page counts, sizes and
 * show/delete links. Delete links carry small integer ids instead of keys. keys and keyIds are
 * parallel lists filled while rendering, so a delete request resolves only ids issued by an
 * earlier render on the same handler instance. acceptsRequest claims viewer requests and, for
 * report requests marked with cacheviewer=init, decodes the password in place.
 */
package com.inet.report.cache;

import com.inet.lib.list.IntList;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.RequestHandler;
import com.inet.report.schedule.ScheduleUtils;
import com.inet.report.schedule.server.HtmlTable;
import com.inet.report.util.StringDecoder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * RequestHandler, who display a html page with the cache
 */

public class CacheRequestHandler implements RequestHandler{

    /**
     * Parallel to keys: the id at index i belongs to the key at index i, so every add or remove
     * must touch both lists.
     */
    private IntList keyIds = new IntList();
    private ArrayList keys = new ArrayList();
    /**
     * Only ever grows, so ids are never reused; a key that is deleted and cached again gets a
     * fresh id.
     */
    private int nextKeyId = 0;

    private static String deleteLink(int keyId){
        return "<a href=\"?init=cacheviewer&delete="+ keyId+"\">delete</a>";
    }

    /**
     * Deletes each report the cache still lists, then empties both id lists, so ids from earlier
     * pages no longer resolve.
     */
    private void deleteAll(Properties prop, OutputStream out) throws Exception {
        Cache c = Cache.getCache();
        ReportCacheKey reports[]=c.getReports();
        for (int i = 0, len = reports.length; i < len; i++) {
            if (c.exists(reports[i]))
                removeFromCache(c, 0, reports[i]);
        }
        keys.clear();
        keyIds.clear();
        writeRedirectPage(out);
    }

    private void deleteOne(Properties prop, OutputStream out) throws Exception {
        Cache c = Cache.getCache();
        // The delete parameter must be a decimal id; a non-numeric value makes Integer.valueOf
        // throw out of handleRequest.
        int keyId=Integer.valueOf(prop.getProperty("delete")).intValue();
        // The key is found through the position of its id in keyIds, which equals its position in
        // keys.
        ReportCacheKey key=(ReportCacheKey)keys.get(keyIds.indexOf(keyId));
        if (c.exists(key)) {
            removeFromCache(c, keyId, key);
            // keys.remove matches by equality and removeElement by value, which keeps the two
            // lists aligned.
            keys.remove(key);
            keyIds.removeElement(keyId);
        } else {
            BaseUtils.error("key does not exist");
        }
        writeRedirectPage(out);
    }

    private void removeFromCache(Cache c, int keyId, ReportCacheKey key) throws ReportException {
        // The schedule flag is cleared before the entry itself is deleted.
        c.setSchedule(key,false);
        c.delete(key);
    }

    /**
     * A zero-second meta refresh sends the browser to the plain viewer URL, so reloading the
     * result does not repeat the delete.
     */
    private void writeRedirectPage(OutputStream out) throws IOException {
        out.write("<html>".getBytes());
        out.write("<head>".getBytes());
        out.write("<meta http-equiv=\"refresh\" content=\"0; URL=?init=cacheviewer\">".getBytes());
        out.write("</head>".getBytes());
        out.write("<body></body>".getBytes());
        out.write("</html>".getBytes());
    }

    /**
     * Escapes the five HTML-special characters, e.g. a<b&"c" becomes a&lt;b&amp;&quot;c&quot;;
     * null passes through as null.
     */
    private static String encodeHTML(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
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

    private String greenBallImage() {
        return "<img src=\"remote/configmanager/com/inet/report/schedule/server/webTemplates/ball_g.gif\">";
    }

    private String redBallImage() {
        return "<img src=\"remote/configmanager/com/inet/report/schedule/server/webTemplates/ball_r.gif\">";
    }

    private String yellowBallImage() {
        return "<img src=\"remote/configmanager/com/inet/report/schedule/server/webTemplates/ball_y.gif\">";
    }

    /**
     * A delete parameter wins over deleteall; both answer with the redirect page only.
     */
    public void handleRequest(Socket s, HttpServletRequest request, HttpServletResponse response, OutputStream out, Properties prop) throws Exception {

        if (prop.containsKey("delete")){
            deleteOne(prop, out);
            return;
        }

        if (prop.containsKey("deleteall")){
            deleteAll(prop, out);
            return;
        }

        out.write("<html>".getBytes());
        out.write("<head>".getBytes());
        out.write("<link rel=\"stylesheet\" type=\"text/css\" href=\"remote/configmanager/com/inet/report/schedule/server/webTemplates/default.css\">".getBytes());
        out.write("</head>".getBytes());
        out.write("<body>".getBytes());
        out.write(("<table><tr><td>Cache type&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td><td>"+CacheTypeNames.getTypeName(Cache.getCache().getType())+"</td></tr>" +
                "<tr><td>Memory usage</td><td>"+Cache.getCache().getMemoryUsage()+" byte</td></tr></table><br>").getBytes() );
        out.write("<a href=\"?init=cacheviewer&deleteall=true\">Clear cache</a><br/>".getBytes());
        HtmlTable table=new HtmlTable();
        table.setColumns(new String[]{"report","format","parameter",
                "in process schedule report","schedulereport","finish","pages","size in KB","&nbsp;","&nbsp;"});
        table.setAttribute("width", "100%");

        ReportCacheKey[] reportArray= Cache.getCache().getReports();
        // Arrays.sort on objects is stable, so keys with the same report name keep the order
        // getReports returned.
        Arrays.sort(reportArray, ReportNameComparator.getInstance());

        for (int i = 0; i < reportArray.length; i++) {
            ReportCacheKey key=reportArray[i];
            int keyId;
            // A key seen for the first time takes nextKeyId, e.g. with nextKeyId 3 it gets id 3
            // and the counter becomes 4; a known key reuses its stored id.
            if (!keys.contains(key)) {
                keys.add(key);
                keyId = nextKeyId++;
                keyIds.addElement(keyId);
            }
            else
                keyId=keyIds.elementAt(keys.indexOf(key));

            boolean finish=Cache.getCache().isFinished(key);
            boolean finishWithError=false;
            String pageCount="";
            String kbTotalSize= "";
            // Page count and size are queried only for finished reports; unfinished rows show
            // empty cells.
            if (finish) {
              pageCount = Integer.toString(Cache.getCache().getPageCountAndWait(key, 1), 0);
              // A radix of 0 is out of range, so Integer.toString falls back to base 10. The size
              // is rounded by integer division plus one, e.g. 2048 bytes gives 3 and 100 bytes
              // gives 1.
              kbTotalSize = Integer.toString((Cache.getCache().getTotalPageSizeAndWait(key,1) / 1024) + 1, 0);
              // A finished report whose page limit was exceeded gets a yellow ball instead of
              // green.
              finishWithError=Cache.getCache().isPageLimitExceeded(key);
            }

            // An empty format maps to init=java. The whole query is HTML-escaped because it sits
            // inside an attribute.
            String showlink="<a href=\"" + encodeHTML("?report="+key.getReport() +(key.getFormat().equals("") ? "&init=java" : "&init="+key.getFormat()) +"&"+key.getParameter()) +"\">show</a>";

            table.addRow(new String[]{encodeHTML(key.getReport()), encodeHTML(key.getFormat()), encodeHTML(key.getParameter()),
                    key.isRequestScheduleInProcessReport() ? greenBallImage() : redBallImage(),
                    Cache.getCache().isScheduleReport(key) ? greenBallImage() : redBallImage(),
                    finish ? (finishWithError?yellowBallImage():greenBallImage()) : redBallImage(),
                    pageCount, kbTotalSize,showlink,deleteLink(keyId)});
        }
        out.write(table.toHtml().getBytes());

        out.write("</body></html>".getBytes());
    }

    /**
     * Returns true for init=cacheviewer, and for cacheviewer=init when no report is given. With a
     * report, it decodes the password, drops the marker and returns false, so another handler
     * serves the report.
     */
    public boolean acceptsRequest(Properties prop) {
        // add for init cacheviewer method to launch the viewer
        if("cacheviewer".equals(prop.getProperty("init"))) {
            return true;
        }
        if("init".equals(prop.getProperty("cacheviewer"))) {
            if(prop.containsKey("report")) {
                if(prop.containsKey("password")) {
                    // Decoding runs StringDecoder.decode first, then decodeHTML, then xorDecode.
                    prop.put("password", xorDecode(ScheduleUtils.decodeHTML(StringDecoder.decode(prop.getProperty("password")))));
                }
                prop.remove("cacheviewer");
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * De/encrypts a string with a simple chained XOR operation.
     *
     * @param string the string to de/encrypt
     */

    static String xorDecode(String string) {
        if (string == null) { return null; }
        char[] text = new char[(int)string.length()];
        char encryption = 0x45;
        for (int i = 0; i < string.length(); i++) {
            // With inputs c0, c1, c2: out0 = 0x45^c0, and the key becomes 0x45^out0 = c0; out1 =
            // c0^c1 and the key becomes c1. From the second character on, each output is the input
            // XOR the previous input character.
            text[i] = (char)(encryption ^ string.charAt(i));
            encryption ^= text[i];
        }
        return new String(text);
    }

    //sorting

    static class ReportNameComparator implements Comparator {

        /**
         * Stateless, so one shared instance serves every sort.
         */
        private static final Comparator REPORT_NAME_ORDER = new ReportNameComparator();

        private ReportNameComparator() {}

        public static Comparator getInstance() { return REPORT_NAME_ORDER; }


        public int compare(Object o1, Object o2)
        {
            ReportCacheKey a= (ReportCacheKey)o1;
            ReportCacheKey b=(ReportCacheKey) o2;
            // Plain String.compareTo, so ordering is case-sensitive and uppercase names sort
            // before lowercase ones.
            return  a.getReport().compareTo(b.getReport());
        }

    }
}

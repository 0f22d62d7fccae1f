/*
 * Fetches the bytes of one report page and replays them as drawing calls on a ReportCanvas. run
 * only loads the bytes through the RenderCallback. It prefers the cached copy unless a refresh is
 * forced, retries once after showing prompts when the server asks for them, reports other errors
 * through the callback, and finally notifies threads waiting on the callback. Drawing happens in
 * setPageData: it brackets the work with beginPage and endPage, and initCanvas sets default paint
 * and background before parseResponse walks the blocks that handleBlock decodes by id. Text blocks
 * add their GlyphRun to prompts unless suppressPrompts is set.
 */
package com.inet.viewer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Vector;

import javax.imageio.ImageIO;

import com.inet.viewer.i18n.Messages;

/**
 * A Runnable whose run loads and caches the page bytes; the decoding into drawing calls is done
 * separately by setPageData.
 */
class PageRenderer extends ResponseTask implements Runnable {
    
    /**
     * Receives the drawing, clip, style and link calls decoded from the page bytes.
     */
    private final ReportCanvas canvas;

    /**
     * Supplies the report data, page number and cache, and receives prompts, errors and the final
     * notifyAll from run.
     */
    private final RenderCallback callback;
    
    /**
     * When true, run fetches through refreshPageData and ignores the cached copy.
     */
    private final boolean refresh;

    /**
     * When true, text blocks (ids 31 and 110) are still drawn, but their GlyphRun is not collected
     * into prompts.
     */
    private final boolean suppressPrompts;
    
    public PageRenderer(ReportCanvas canvas, RenderCallback callback, boolean refresh, boolean suppressPrompts) {
        this.canvas = canvas;
        this.callback = callback;
        this.refresh = refresh;
        this.suppressPrompts = suppressPrompts;
    }
    
    /**
     * beginPage is called for any argument, but rendering and endPage only happen for non-null
     * data, so a null argument gets beginPage without a matching endPage.
     */
    void setPageData(byte[] data) {
        canvas.beginPage();
        if (data != null) {
            // Replaces the inherited data buffer before initCanvas starts parsing it.
            this.data = data;
            initCanvas();
            canvas.endPage();
        }
    }
    
    @Override
    public void run() {
        // Reads the data source and page once, so the retry after prompts asks for the same page.
        RenderData reportData = callback.getReportData();
        int page = callback.getPage();

        try {
            try {
                if(refresh) { // If forced refresh, set the data.
                    // refreshPage is called only after refreshPageData returned without throwing.
                    data = reportData.refreshPageData(page);
                    callback.refreshPage();
                } else {
                    
                    // use the cached page if there is one
                    data = callback.getCachedPageData();

                    // The server is asked only when the cache has no bytes for this page.
                    if(data == null)
                        data = reportData.getPageData(page);
                }
                // Null data is never cached, so a later run without refresh asks reportData again.
                if(data != null)
                    callback.cachePageData(data);
            } catch (ViewerException e) {
                // Only prompt requests are recovered here; any other ViewerException is rethrown
                // to the outer handler below.
                if (e.isNeedPrompts()) {
                	// Returns once prompts were shown or once a prompt already pending elsewhere
                	// is no longer pending.
                	handlePrompts(e);
                    // The prompt-on-refresh flag and the promptonrefresh property are saved and
                    // turned off for the single retry; the finally block restores both even when
                    // the retry throws.
                    boolean promptOnRefresh = reportData.isPromptOnRefresh();
                    String refreshStr = reportData.getProperties().getProperty("promptonrefresh");
                    if(refreshStr != null)
                    	reportData.getProperties().remove("promptonrefresh");
                	reportData.setPromptOnRefresh(false);
                	try {
	                	data = reportData.getPageData(page);
	                	// Repeated here because in the refresh branch refreshPageData threw before
	                	// refreshPage could be called.
	                	if(refresh) {
                            callback.refreshPage();
                        }
	                    if(data != null)
	                        callback.cachePageData(data);
                	} finally {
                		reportData.setPromptOnRefresh(promptOnRefresh);
                		if(refreshStr != null)
                			reportData.getProperties().put("promptonrefresh", refreshStr);
                	}
                } else {
                    // Goes to the outer catch, which decides whether the error is shown.
                    throw e;
                }
            }
        } catch (Exception e) {
            
            // Interrupted threads and stopped renders are dropped without a message; e.g. a
            // message containing "Rendering was stopped" is never passed to showError.
            boolean interrupted = Thread.currentThread().isInterrupted();
            // an exception without message is treated like a stopped rendering
            boolean stopped = e.getMessage() == null || e.getMessage().indexOf("interrupted") != -1 || e
                    .getMessage().indexOf("Rendering was stopped") != -1;
            
            if (!interrupted && !stopped) {
                // With a subreport_ondemand property the error is wrapped in the localized
                // subreport message, with the original exception as cause.
                if (reportData.getReportProperty("subreport_ondemand") == null) {
                    callback.showError(e);
                } else {
                    callback.showError(new ViewerException(Messages.getMsg("error.subreport"), e));
                }
            }
        } finally {
            // wakeup any waiting threads.
            synchronized (callback) {
                // Runs in finally, so a thread waiting on callback wakes after success, failure or
                // a dropped error alike.
                callback.notifyAll();
            }
        }
    }

    /**
     * If a prompt is already pending, it yields in a loop until that prompt is no longer pending
     * and shows nothing itself; otherwise it hands the exception's prompts to the callback.
     */
    private void handlePrompts(ViewerException e) {
        if(e.isNeedPrompts()) {
            if(callback.isPromptPending()) { // do not show two times at same time
                // but wait for further refresh result
                while(callback.isPromptPending()) {
                    Thread.yield();
                }
            } else {
                callback.showPrompts(e.getPrompts());
            }
        }
    }
    
    /**
     * Starts every page from fully transparent white background and black paint, because the
     * colour blocks only change these when sent.
     */
    private void initCanvas() {
        canvas.setBackground(new Color(0x00ffffff,true));
        canvas.setPaint(Color.BLACK);
        parseResponse();
    }
    
    /**
     * Decodes one block by id, reading its fields in wire order, and forwards them to canvas.
     * Returns true when handled, false when the callback rejects a section or style, and passes
     * unknown ids to ResponseTask. Each read advances the inherited position, so the reads in a
     * case must match the sender's field order exactly.
     */
    @Override
    protected boolean handleBlock(int id) {

        switch (id) {
            case 5: {
                // option bits, followed by the terms and two texts
                SearchOptions options = new SearchOptions();
                // Each bit maps to one option; e.g. flags 0x21 sets caseSensitive and highlightAll
                // and leaves the rest false.
                int flags = readVarInt();
                options.caseSensitive = (flags & 1) > 0;
                options.wholeWord = (flags & 2) > 0;
                options.regularExpression = (flags & 4) > 0;
                options.backward = (flags & 8) > 0;
                options.fromStart = (flags & 0x10) > 0;
                options.highlightAll = (flags & 0x20) > 0;
                options.includeSubreports = (flags & 0x40) > 0;
                options.allPages = (flags & 0x80) > 0;
                options.markResults = (flags & 0x100) > 0;
                // A count followed by that many strings.
                int count = readVarInt();
                options.terms = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    options.terms.add(readString());
                }
                options.searchText = readString();
                options.replaceText = readString();
                // A rejected section returns false before anything is drawn.
                if (!callback.acceptSection(options)) {
                    return false;
                }
                canvas.drawSection(options);
                
                break;
            }
            
            case 6: {
                ElementStyle style = new ElementStyle();
                // Fields arrive as x, y, width, height, thickness, pattern, flags, alpha, then a
                // long timestamp; the setter order here must match.
                style.setX(readVarInt());
                style.setY(readVarInt());
                style.setWidth(readVarInt());
                style.setHeight(readVarInt());
                style.setThickness(readVarInt());
                style.setPattern(readVarInt());
                style.setFlags(readVarInt());
                style.setAlpha(readVarInt());
                style.setTimestamp(readLong());
                // A rejected style returns false and the canvas keeps its current style.
                if (!callback.acceptStyle(style)) {
                    return false;
                }
                canvas.applyElementStyle(style);
                
                break;
            }
            
            case 10: {
                // aggregated strings.
                
                int nc = 0;
                // Loops over entries until pos reaches the end of this block; each entry carries
                // its own size.
                while (pos < blockStart + blockSize) {
                    
                    int sid = readVarInt();
                    int stringSize = readVarInt();
                    // vp marks the position after the size, so pos = vp + stringSize moves to the
                    // next entry whatever was read; e.g. vp 40 and stringSize 25 put the next
                    // entry at 65.
                    int vp = pos;
                    String text = readString();
                    int l = readVarInt();
                    int t = readVarInt();

                    int fontId = readVarInt();
                    int fontSize = readVarInt();

                    // A positive font id and size draw through a font looked up by the callback;
                    // otherwise drawString draws the text.
                    if(fontId > 0 && fontSize > 0) {
                        Font font = callback.findFont(fontId, fontSize);
                        canvas.drawFontText(font, l, t);
                    } else {
                        canvas.drawString(text, l, t);
                    }

                    pos = vp + stringSize;
                    nc++;
                }
                
                break;
            }
            
            case 12: {
                
                // Uses the same size-prefixed loop as the strings block, with each entry holding
                // eight varints for one Box.
                while (pos < blockStart + blockSize) {
                    
                    int sid = readVarInt();
                    int size = readVarInt();
                    int vp = pos;
                    Box box =
                            new Box(readVarInt(), readVarInt(), readVarInt(), readVarInt(), readVarInt(), readVarInt(),
                                    readVarInt(), readVarInt());
                    
                    canvas.drawBox(box);
                    // Skips to the entry end given by its size prefix, as in the strings block.
                    pos = vp + size;
                }
                
                break;
            }
            
            case 16: {
                int lineStyle = readVarInt();
                canvas.setLineStyle(lineStyle);
                
                break;
            }
            
            case 17:
                
                // The int is read as 32-bit ARGB, and hasAlpha true keeps its alpha byte.
                canvas.setPaint(new Color(readInt(), true));
                break;
            
            case 18:
                
                canvas.setBackground(new Color(readInt(), true));
                break;
            
            case 19: {
                int fillStyle = readVarInt();
                canvas.setFillStyle(fillStyle);
                
                break;
            }
            
            case 20:
                
                // Gradient and texture paints replace the solid colour for paint (ids 20 and 22)
                // or background (ids 21 and 23).
                canvas.setPaint(readGradientPaint());
                
                break;
            
            case 21:
                
                canvas.setBackground(readGradientPaint());
                
                break;
            
            case 22:
                
                canvas.setPaint(readTexturePaint());
                
                break;
            
            case 23:
                
                canvas.setBackground(readTexturePaint());
                
                break;
            
            case 28:
                canvas.resetState();
                
                break;
            
            case 29: {
                
                // Reads a link rectangle, a type and two strings. Type 1 is a URL link, type 2 a
                // subreport link with a reorder parameter, type 0 goes straight to the subreport
                // handling, and other types are ignored.
                int l = readVarInt();
                int t = readVarInt();
                int r = readVarInt();
                int b = readVarInt();

                int linkType = readVarInt();
                URL url;
                String urlStr = readString();
                String toolTip = readString();

                switch (linkType) {

                    case 0: {

                        // Leaves the inner switch and goes on to the subreport link below.
                        break;
                    }

                    case 1: {

                        url = null;
                        try {
                            // A malformed URL drops the link but still returns true, so the rest
                            // of the page is handled.
                            url = new URL(urlStr);
                        } catch (MalformedURLException e) {
                            return true;
                        }
                        canvas.addUrlLink(new PageClip(l, t, r, b, linkType, url));
                        // The tooltip becomes a separate plain clip next to the URL link.
                        if (toolTip != null) {
                            canvas.addPageClip(new PageClip(l, t, r, b, toolTip));
                        }
                        return true;
                    }

                    case 2: {

                        // e.g. "x&reorder=5&y" becomes "reorder=5"; with no reorder parameter the
                        // whole string gets "reorder=" prefixed.
                        if (!urlStr.startsWith("reorder=")) {
                            urlStr = "reorder=" + getUrlParam(urlStr, "reorder", true);
                        }
                        break;
                    }

                    default: {
                        return true;
                    }
                }

                // tabName is null when absent; subReport falls back to the whole link string, so
                // the decode below always gets text.
                String tabName = getUrlParam(urlStr, "tabname", false);
                String subReport = getUrlParam(urlStr, "subreport_ondemand", true);

                try {
                    // Every Java platform supports UTF-8, so the catch only logs.
                    subReport = URLDecoder.decode(subReport, "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    ViewerUtils.error(ex.toString());
                }

                canvas.addSubReportLink(new PageClip(l, t, r, b, linkType, subReport, toolTip, tabName));
                break;
            }
            
            case 30: {
                
                // The tooltip region and the clip share the same four coordinates; the tooltip
                // clip is only added when a text was sent.
                int l = readCoordinate();
                int t = readCoordinate();
                int r = readCoordinate();
                int b = readCoordinate();
                String toolTip = readString();

                if (toolTip != null) {
                    canvas.addPageClip(new PageClip(l, t, r, b, toolTip));
                }

                canvas.setClip(l, t, r, b);
                
                break;
            }
            
            case 31: {
                
                int l = readCoordinate();
                int t = readCoordinate();

                int coord = readVarInt();
                int dataLength = readVarInt();
                
                // dataLength packs two values; e.g. 1030 gives whip 1030 / 512 = 2 and length 1030
                // % 512 = 6.
                int whip = dataLength/512;
                int length = dataLength%512;
                
                int rotation = readCoordinate();
                int bookmark = readCoordinate();
                
                String text = readString();
                
                // Null or empty text skips both the drawing and the prompt.
                if (text != null && text.length() != 0) {
                    canvas.drawTextBlock(text, l, t, length, coord, whip, rotation, bookmark);
                    if(!suppressPrompts)
                        addPrompt(canvas.drawTextWithPrompt(text, l, t, length, whip));
                }
                
                
                break;
            }
            
            case 32:
                
                // Java evaluates arguments left to right, so the four coordinates are read in
                // parameter order.
                canvas.drawLine(readCoordinate(), readCoordinate(), readCoordinate(), readCoordinate());
                
                break;
            
            case 33:
                
                canvas.drawRect(readCoordinate(), readCoordinate(), readCoordinate(), readCoordinate());
                
                break;
            
            case 34:
                
                canvas.drawDashedRect(readCoordinate(), readCoordinate(), readCoordinate(), readCoordinate());
                
                break;
            
            case 35:
                
                canvas.fillRect(readCoordinate(), readCoordinate(), readCoordinate(), readCoordinate());
                
                break;
            
            case 36: {
                
                int l = readCoordinate();
                int t = readCoordinate();
                int r = readCoordinate();
                int b = readCoordinate();
                
                // Margins arrive as left, top, bottom, right; the draw position is offset by the
                // left and top margins.
                int ml = readCoordinate();
                int mt = readCoordinate();
                int mb = readCoordinate();
                int mr = readCoordinate();
                
                int rotation = readCoordinate();
                byte[] imageData = readByteArray();

                // A block without image bytes draws nothing.
                if(imageData != null) {
                    canvas.drawImageData(imageData, l + ml, t + mt, r - ml - mt, b - mr - mb, 0, rotation);
                }
                
                break;
            }
            
            case 38: {
                Polygon poly = readPolygon();
                canvas.drawPolygon(poly);
                
                break;
            }
            
            case 39: {
                Polygon poly = readPolygon();
                canvas.fillPolygon(poly);
                
                break;
            }
            
            case 40: {
                
                // Two polygons follow: the first is outlined, the second filled.
                Polygon poly = readPolygon();
                canvas.drawPolygon(poly);
                poly = readPolygon();
                canvas.fillPolygon(poly);
                
                break;
            }
            
            case 41:
                
                canvas.drawOval(readCoordinate(), readCoordinate(), readCoordinate(), readCoordinate());
                
                break;
            
            case 42:
                
                canvas.fillOval(readCoordinate(), readCoordinate(), readCoordinate(), readCoordinate());
                
                break;
            
            case 43:
                
                // The last two varints are the start angle and the extent.
                canvas.drawArc(readCoordinate(), readCoordinate(), readCoordinate(), readCoordinate(), readVarInt(),
                        readVarInt());
                
                break;
            
            case 44:
                
                canvas.fillArc(readCoordinate(), readCoordinate(), readCoordinate(), readCoordinate(), readVarInt(),
                        readVarInt());
                
                break;
            
            case 45:
                
                canvas.drawImage(readCoordinate(), readCoordinate(), readCoordinate(), readCoordinate(), readVarInt(),
                        readCoordinate());
                
                break;
            
            case 46:
                
                canvas.drawRoundRect(readCoordinate(), readCoordinate(), readCoordinate(), readCoordinate(),
                        readCoordinate(), readCoordinate());
                
                break;
            
            case 47:
                
                canvas.fillRoundRect(readCoordinate(), readCoordinate(), readCoordinate(), readCoordinate(),
                        readCoordinate(), readCoordinate());
                
                break;
            
            case 48: {
                
                int l = readCoordinate();
                int t = readCoordinate();
                int r = readCoordinate();
                int b = readCoordinate();
                
                // The true argument asks for the filled variant.
                canvas.drawRectWithBorder(l, t, r, b, true);
                
                break;
            }

            // ---- Java 2D API --- //
            case 100: {
                int quality = readVarInt();
                canvas.setRenderingQuality(quality);
                break;
            }
            case 101: {
                // Passes the canvas's own dispose on; later blocks still go to the same canvas.
                canvas.dispose();
                break;
            }
            case 102: {
                int hint = readVarInt();
                canvas.setInterpolation(hint);
                break;
            }
            case 103: {
                AffineTransform transform = readAffineTransform();
                canvas.transform(transform);
                break;
            }
            case 104: {
                AffineTransform transform = readAffineTransform();
                canvas.setTransform(transform);
                break;
            }
            case 105: {
                Shape shape = readShape();
                canvas.setClip(shape);
                break;
            }
            case 106: {
                Shape shape = readShape();
                canvas.draw(shape);
                break;
            }
            case 107: {
                Shape shape = readShape();
                canvas.fill(shape);
                break;
            }
            case 108: {
                // Arguments follow BasicStroke's constructor order, width, cap, join, miter limit,
                // dash array, dash phase, and are read left to right.
                BasicStroke  stroke = new BasicStroke(readFloat(),readVarInt(), readVarInt(), readFloat(), readFloatArray(), readFloat());
                canvas.setStroke(stroke);
                break;
            }
            case 109: {
                // AlphaComposite.getInstance throws IllegalArgumentException for an unknown rule
                // or an alpha outside 0 to 1.
                AlphaComposite composite = AlphaComposite.getInstance(readVarInt(), readFloat());
                canvas.setComposite(composite);
                break;
            }
            case 110: {
                // Draws text at a float position and angle; a prompt run is collected only for
                // text that is not blank, with zero length and width.
                float x = readFloat();
                float y = readFloat();
                float angle = readFloat();
                String text = readString();

                canvas.drawTextAt(text, x, y, angle);

                if(!suppressPrompts && text != null && text.trim().length() > 0) {
                    addPrompt(canvas.drawTextWithPrompt(text, x, y, 0, 0));
                }
            } break;

            default:

                // Ids not listed here are handled by ResponseTask.
                return super.handleBlock(id);
        }
        
        return true;
    }

    /**
     * Finds "&param=" and returns the text up to the next '&' or the end. Example:
     * "a&tabname=T1&b=2" with tabname gives "T1". If the parameter is missing, the result is null,
     * or the whole string when mandatory. A match at index 0 is not counted.
     */
    private static String getUrlParam(String url, String param, boolean mandatory) {
        
        String str = "&" + param + '=';
        int p = url.indexOf(str);
        
        String p1 = null;
        if (p > 0) {
            p += str.length();
            int pEnd = url.indexOf('&', p);
            
            if (pEnd < 0) {
                pEnd = url.length();
            }
            
            p1 = url.substring(p, pEnd);
            
        } else if (mandatory) {
            
            p1 = url;
            
        }
        
        return p1;
    }
    
    /** The list of prompts. */
    final Vector prompts = new Vector();

    private void addPrompt(GlyphRun prompt) {
        // Duplicates are skipped by Vector.contains, which compares with equals.
        if(!prompts.contains(prompt)) {
            prompts.add(prompt);
        }
    }

    /**
     * Read a TexturePaint from the received bytes.
     * @return a TexturePaint.
     */
    private TexturePaint readTexturePaint() {
        // The anchor rectangle arrives as x, y, width and height floats before the image bytes.
        Rectangle2D r = new Rectangle2D.Double((double)readFloat(), (double)readFloat(), (double)readFloat(), (double)readFloat());
        byte[] data = readByteArray();

        BufferedImage readImage;
		try {
			readImage = ImageIO.read(new ByteArrayInputStream(data));
		} catch (IOException e) {
			// On an IOException the stack trace is logged and null is returned instead of a paint.
			ViewerUtils.printStackTrace(e);
			return null;
		}
		return new TexturePaint(readImage, r);
    }

}

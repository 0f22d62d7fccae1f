/*
 * Serves ad hoc report previews as an Echo2 web service. Each request reads the wizard workspace
 * and the render data from the HTTP session, exports in the requested format and writes the bytes
 * to the response: one page for image types, every page for any other type. Session attributes
 * hold the shared state: render state, render data, page counter and thread, prompt values and
 * errors. A request that finds the state started marks it active and may start a background
 * page-count thread, which later resets the state to inactive. Failures are not thrown to the
 * caller; they are stored on the session through recordError.
 */
package com.inet.remote.gui.modules.adhoc;

import com.inet.adhoc.io.IRequestFactory;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.viewer.AdHocRenderData;
import com.inet.adhoc.viewer.AdHocRenderDataCommunicatorImpl;
import com.inet.adhoc.viewer.WrapException;
import com.inet.remote.gui.SessionHelper;
import com.inet.report.BaseUtils;
import com.inet.viewer.RenderData;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.webrender.Connection;
import nextapp.echo2.webrender.Service;

/**
 * Shared through INSTANCE; the context field is set by setContext and used by setDownloadHeaders
 * for MIME lookup, and while it is null the content type falls back to application/<type>.
 */
public class AdHocRenderService implements Service {

    /**
     * The Enum RenderState.
     */
    public static enum RenderState {

        /** The inactive. */
        inactive,
    /** The started. */
    started,
    /** The active. */
    active,
    /** The waiting for prompts. */
    waitingForPrompts,
    /** The prompt. */
    prompt,
    /** The prompts set. */
    promptsSet,
    /** The rendering. */
    rendering,
    /** The page done. */
    pageDone,
    /** The error. */
    error;
    };

    /** The Constant INSTANCE. */
    public static final AdHocRenderService INSTANCE = new AdHocRenderService();

    /** The side servlet's ServletContext. */
    private ServletContext context;

    /** The Constant imageTypes. */
    private static final List<String> imageTypes = new ArrayList<String>() {
        {
            // Lower-case export types treated as images: for these only the requested page is
            // returned and a background export property is added, while every other type is
            // exported page by page into one response.
            add("jpg");
            add("png");
            add("bmp");
            add("gif");
        }
    };

    /**
     * Helper to enable render service state to be stored/retrieved from the
     * session.
     *
     * @param session
     *            the HttpSession
     * @param newState
     *            the new state
     */
    public static void setRenderState(HttpSession session, RenderState newState) {
        // A null state is stored as inactive, so this setter never leaves a null under
        // ahRenderState.
        session.setAttribute("ahRenderState", newState != null ? newState : RenderState.inactive);
    }

    /**
     * Helper to enable render service state to be stored/retrieved from the
     * session.
     *
     * @param session
     *            the HttpSession
     * @return the current render service state
     */
    public static RenderState getRenderState(HttpSession session) {
        // A missing attribute reads as inactive; a value of another type under this key would
        // throw ClassCastException.
        RenderState state = (RenderState)session.getAttribute("ahRenderState");
        return state != null ? state : RenderState.inactive;
    }

    /**
     * Gets the current render data or null if none is available on the current
     * context/session.
     *
     * @return render data or maybe null
     */
    public static RenderData getRenderData() {
        // Returns null when the calling thread has no active Echo2 application instance, when no
        // session is found, or when ahRenderData holds no RenderData.
        ApplicationInstance app = ApplicationInstance.getActive();
        if (app == null) {
            return null;
        }

        HttpSession session = SessionHelper.getSession(app);
        if (session == null) {
            return null;
        }
        Object rdata = session.getAttribute("ahRenderData");
        return (rdata instanceof RenderData) ? (RenderData)rdata : null;
    }

    /**
     * Instantiates a new ad hoc render service.
     */
    public AdHocRenderService() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
        return "adhoc.preview";
    }

    /**
     * {@inheritDoc}
     */
    public int getVersion() {
        return 0;
    }

    /**
     * Save the servlet context for reuse.
     *
     * @param context
     *            side servlets
     */
    public void setContext(ServletContext context) {
        this.context = context;
    }

    /**
     * Accessor for the side servlets ServletContext.
     *
     * @return ServletContext.
     */
    public ServletContext getContext() {
        return this.context;
    }

    /**
     * {@inheritDoc}
     */
    public void service(Connection conn) throws IOException {

        HttpSession session = conn.getUserInstance().getSession();

        try {
            Object daw = session.getAttribute("ahWizard");
            // Only a request that finds the state started counts as the ready request; it switches
            // the state to active at once, so later requests in the session do not also count as
            // ready, and only it may start a page count or mark pageDone.
            boolean isDawReady = getRenderState(session) == RenderState.started;
            if (isDawReady) {
                setRenderState(session, RenderState.active);
            }

            // Without an AdhocWorkspace under ahWizard nothing is written, but a ready request
            // still reaches the pageDone step at the end.
            if (daw instanceof AdhocWorkspace) {
                AdhocWorkspace workspace = (AdhocWorkspace)daw;

                int page = -1;
                HttpServletRequest hreq = conn.getRequest();
                String pageParam = hreq.getParameter("page");
                // A missing, empty or non-numeric page parameter leaves page at -1, meaning no
                // specific page.
                if (pageParam != null && pageParam.length() > 0) {
                    try {
                        page = Integer.parseInt(pageParam);
                    } catch (NumberFormatException ignored) {
                    }
                }

                boolean regenerate = false;
                AdHocRenderData renderData;
                Object ahRenderData = session.getAttribute("ahRenderData");
                // Existing render data is reused, and a request without a positive page (for
                // example page=-1) asks for a regenerated snapshot while page=3 does not;
                // otherwise new render data is built from the workspace's request handler and
                // factory and stored so later requests share it.
                if (ahRenderData instanceof AdHocRenderData) {
                    renderData = (AdHocRenderData)ahRenderData;
                    regenerate = (page <= 0);
                } else {
                    IRequestHandler handler = workspace.getConfig().getReqHandler();
                    IRequestFactory factory = workspace.getConfig().getReqFactory();
                    AdHocRenderDataCommunicatorImpl communicator = new AdHocRenderDataCommunicatorImpl(handler, factory);

                    renderData = new AdHocRenderData(communicator);
                    session.setAttribute("ahRenderData", renderData);
                }

                String type = "pdf";
                String typeParam = hreq.getParameter("type");
                if (typeParam != null && typeParam.length() > 0) {
                    // Lower-cased so that, for example, "PNG" matches imageTypes and is passed on
                    // as the export format.
                    type = typeParam.toLowerCase();
                }
                boolean returnPage = true;
                // Non-image types ignore any page parameter and stream the whole document.
                if (!imageTypes.contains(type)) {
                    page = -1;
                    returnPage = false;
                }

                String title = renderData.getReportTitle();
                if (title == null || title.length() < 0) {
                    title = "AdHoc";
                }
                // Headers are set here, before any bytes are written to the response below.
                setDownloadHeaders(conn, type, title);

                // add any export properties
                Properties exportProperties = new Properties();
                exportProperties.put("export_fmt", type);
                if (imageTypes.contains(type)) {
                    exportProperties.put("background", "0xffffff");
                }

                // Prompting on refresh is the default; it is switched off below when newly
                // submitted prompt values are used.
                renderData.setPromptOnRefresh(true);

                // use newly set prompt properties if available, otherwise reuse the current ones
                Properties promptProps = null;
                Object promptPropsObj = session.getAttribute("promptProperties");
                // Newly submitted prompt values take priority: they are copied into the export,
                // kept as ahPromptsCurrent for later requests, prompting is switched off and
                // regeneration is cancelled; otherwise the last stored values are reused. Either
                // way promptProperties is removed next, so one submission is applied only once.
                if (promptPropsObj instanceof Properties && ((Properties)promptPropsObj).size() > 0) {
                    promptProps = (Properties)promptPropsObj;
                    exportProperties.putAll(promptProps);
                    session.setAttribute("ahPromptsCurrent", promptProps);
                    renderData.setPromptOnRefresh(false);
                    regenerate = false;
                } else {
                    promptPropsObj = session.getAttribute("ahPromptsCurrent");
                    if (promptPropsObj instanceof Properties) {
                        exportProperties.putAll(((Properties)promptPropsObj));
                    }
                }
                session.removeAttribute("promptProperties");

                exportProperties.setProperty("locale", hreq.getLocale().toString());

                // pass the server location and contexts to the export
                URL requestUrl = new URI(hreq.getRequestURL().toString()).toURL();
                String context = hreq.getContextPath();
                String ajaxPeerGuess = (String)session.getAttribute("ahRemoteServiceLocation");
                setServerPort(exportProperties, requestUrl, context);
                setApplicationContext(exportProperties, hreq.getServletPath());
                setAjaxPeer(exportProperties, context, ajaxPeerGuess);

                if (BaseUtils.isParanoid()) {
                    BaseUtils.paranoid("RenderService: START, type=" + type);
                }

                try {
                    // The chunk count picks the path: 1 means an existing page is available, 0
                    // means the page count is not available.
                    int chunks = renderData.getExportChunkCount(exportProperties);
                    boolean exisitingPageAvailable = chunks == 1;
                    boolean pageCountUnavailable = chunks == 0;
                    byte[] data = null;
                    // A refresh happens only when regeneration was asked for and there is not
                    // exactly one chunk; the refreshed page (at least page 1) is kept in data and
                    // reused for an image response.
                    if (regenerate && !exisitingPageAvailable) {
                        // get refreshed snapshot page
                        BaseUtils.debug("RenderService: REFRESH, type=" + type);
                        data = renderData.refreshPageData(page >= 1 ? page : 1);
                        exisitingPageAvailable = true;
                    }

                    Thread thread = null;
                    AtomicInteger pageCount = null;
                    // A new page count starts only for the ready request, and only when a page
                    // exists or the count is unknown; otherwise the counter and thread from an
                    // earlier request are used.
                    if ((exisitingPageAvailable || pageCountUnavailable) && isDawReady) {
                        // start a new page count task, otherwise just use whatever we have
                        if (isDawReady) {
                            setRenderState(session, RenderState.rendering);
                        }

                        pageCount = new AtomicInteger(0);
                        thread = new Thread(new PageCountTask(session, renderData, pageCount));

                        // The attributes are set together under the session lock that
                        // PageCountTask also takes, so the task never sees half of them;
                        // ahPagesThread marks which counting thread is current.
                        synchronized (session) {
                            session.setAttribute("ahPageCount", 0);
                            session.setAttribute("ahPages", pageCount);
                            session.setAttribute("ahPagesThread", thread);
                        }
                        thread.start();
                    } else {
                        // The thread may be null here, and a missing counter becomes 0, which is
                        // treated below as an unknown count.
                        pageCount = (AtomicInteger)session.getAttribute("ahPages");
                        thread = (Thread)session.getAttribute("ahPagesThread");
                        if (pageCount == null) {
                            pageCount = new AtomicInteger();
                        }
                    }

                    OutputStream out;
                    // Image clients get a single page; every other type gets all pages written one
                    // after another.
                    if (returnPage) {
                        // html img client
                        if (data == null) {
                            // not refreshed, fetch the requested page
                            data = renderData.getPageData(page > 0 ? page : 1);
                        }
                        if (data != null) {
                            out = conn.getOutputStream();
                            out.write(data);
                        }
                    } else {
                        // pdf client - so get all pages
                        // wait for the page count
                        if (thread != null) {
                            // Waits for the page count; returns at once if the counting thread has
                            // already finished.
                            thread.join();
                        }
                        int max = pageCount.intValue();
                        // A failed count is stored as -1, in which case the loop body never runs
                        // and nothing is written.
                        if (max == 0) {
                            // unknown page count
                            max = Integer.MAX_VALUE;
                        }
                        for (int i = 1; i <= max; i++) {
                            data = renderData.getPageData(i);
                            if (data != null) {
                                out = conn.getOutputStream();
                                out.write(data);
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Export failures return at once, skipping the pageDone step; recordError sets
                    // either waitingForPrompts or error.
                    recordError(session, e);
                    return;
                }
            }

            if (isDawReady) {
                // Holding the session lock keeps this from interleaving with PageCountTask; if
                // counting already finished and set inactive, the state stays inactive instead of
                // pageDone.
                synchronized (session) {
                    // only mark as done if the state was not reset meanwhile
                    if (getRenderState(session) != RenderState.inactive) {
                        setRenderState(session, RenderState.pageDone);
                    }
                }
            }
        } catch (Throwable e) {
            recordError(session, e);
        }
    }

    /**
     * Sets the download headers.
     *
     * @param conn
     *            the connection
     * @param extension
     *            the extension
     * @param title
     *            the title
     */
    private void setDownloadHeaders(Connection conn, String extension, String title) {
        // For example title "Sales" and type "pdf" give the header value
        // inline;filename=Sales.pdf.
        String filename = title + "." + extension;
        String disposition = "inline;" + //
            "filename=" + filename;
        try { // may fail on an unsupported encoding
            // A title such as "Q1 Sales" encodes to Q1+Sales.pdf, which differs from the plain
            // name, so filename*=UTF-8''Q1+Sales.pdf is appended; if the encoding fails only the
            // plain name is sent.
            String encoded = URLEncoder.encode(filename, "UTF8");
            if (!filename.equals(encoded)) {
                // the filename contains characters that need encoding, add the encoded form
                disposition += ";filename*=UTF-8''" + encoded;
            }
        } catch (UnsupportedEncodingException e1) {
        }
        conn.getResponse().setHeader("Content-Disposition", disposition);

        // The MIME type comes from the servlet context by file name; without a context or a match
        // it falls back to, for example, application/png.
        if (context != null) {
            String mimetype = context.getMimeType(filename);
            if (mimetype != null) {
                conn.getResponse().setContentType(mimetype);
            } else {
                conn.getResponse().setContentType("application/" + extension);
            }
        } else {
            conn.getResponse().setContentType("application/" + extension);
        }
    }

    /**
     * Send the webengine the name of the http server we are running on.
     *
     * @param exportProperties
     * @param requestUrl
     * @param context
     */
    private void setServerPort(Properties exportProperties, URL requestUrl, String context) {
        String httpServerPort = requestUrl.getProtocol() + "://" + requestUrl.getHost()
            + (requestUrl.getPort() > 0 ? ":" + requestUrl.getPort() : "") + //
            context;
        if (httpServerPort.endsWith("/")) {
            httpServerPort = httpServerPort.substring(0, httpServerPort.length() - 1);
        }
        exportProperties.setProperty("http_server_port", httpServerPort);
    }

    /**
     * Set the parameter value for ajax peer we used to find this page.
     *
     * @param exportProperties
     * @param context
     * @param ajaxPeerGuess
     */
    private void setAjaxPeer(Properties exportProperties, String context, String ajaxPeerGuess) {
        // Nothing is set when there is no guess. With context "/app" and guess "app/remote", the
        // context becomes "app", the guess becomes "/remote" and then "remote"; with a null
        // context the guess is used unchanged.
        if (ajaxPeerGuess != null) {
            if (context != null) {
                context = context.startsWith("/") ? context.substring(1) : context;
                if (ajaxPeerGuess.startsWith(context)) {
                    // strip the context path
                    ajaxPeerGuess = ajaxPeerGuess.substring(context.length());
                }
                if (ajaxPeerGuess.startsWith("/")) {
                    ajaxPeerGuess = ajaxPeerGuess.substring(1);
                }
            }
            exportProperties.setProperty("ajaxpeer", ajaxPeerGuess);
        }
    }

    /**
     * Send the webengine the name of the Application (if any)
     *
     * @param exportProperties
     * @param context
     */
    private void setApplicationContext(Properties exportProperties, String context) {
        String application_context = "";
        // Only a servlet path with more than one slash yields a value: "/reports/adhoc/" is
        // trimmed to "/reports/adhoc" and gives "/reports", while "/adhoc" or null gives the empty
        // string.
        if (context != null && context.lastIndexOf('/') != context.indexOf('/')) {
            if (context.endsWith("/")) {
                context = context.substring(0, context.length() - 1);
            }
            application_context = context.substring(0, context.lastIndexOf('/'));
        }
        exportProperties.setProperty("application_context", application_context);
    }

    /**
     * Records the error on the session.
     *
     * @param session
     *            the session
     * @param e
     *            the e
     */
    private void recordError(HttpSession session, Throwable e) {
        // The error is always stored; a WrapException that needs prompts also stores its prompt
        // page and moves to waitingForPrompts without printing a stack trace.
        session.setAttribute("ahRenderError", e);
        if (e instanceof WrapException && ((WrapException)e).isNeedPrompts()) {
            session.setAttribute("ahPromptsPage", ((WrapException)e).getPromptPage());
            setRenderState(session, RenderState.waitingForPrompts);
        } else {
            e.printStackTrace();
            setRenderState(session, RenderState.error);
        }
    }

    /**
     * Runs on its own thread to compute the total page count and publish it through the shared
     * AtomicInteger and the session.
     */
    private static class PageCountTask implements Runnable {

        private final HttpSession session;

        private final AdHocRenderData renderData;

        private final AtomicInteger pageCount;

        /**
         * Instantiates a new page count task.
         *
         * @param session
         *            the session
         * @param renderData
         *            the render data
         * @param pageCount
         *            receives the page count
         */
        public PageCountTask(HttpSession session, AdHocRenderData renderData, AtomicInteger pageCount) {
            this.session = session;
            this.renderData = renderData;
            this.pageCount = pageCount;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            Thread.currentThread().setName("PageCounter");

            int pages = 0;
            try {
                pages = renderData.getPageCount();
            } catch (Throwable e) {
                // A failed count becomes -1 and the error is stored; the publishing step below
                // still runs.
                pages = -1;
                session.setAttribute("ahRenderError", e);
                e.printStackTrace();
            }

            synchronized (session) {
                // Only the thread still registered as ahPagesThread publishes, so a task replaced
                // by a newer one drops its result; publishing sets the count, clears pending
                // prompt values, unregisters the thread and resets the state to inactive.
                if (session.getAttribute("ahPagesThread") == Thread.currentThread()) {
                    session.setAttribute("ahPageCount", pages);
                    session.removeAttribute("promptProperties");
                    session.removeAttribute("ahPagesThread");
                    pageCount.set(pages);
                    setRenderState(session, RenderState.inactive);
                }
                // The page-limit flag is set whether or not this task is the current one.
                if (renderData.isPageLimitExceeded()) {
                    session.setAttribute("ahPageLimit", Boolean.TRUE);
                }
            }
        }
    }

}

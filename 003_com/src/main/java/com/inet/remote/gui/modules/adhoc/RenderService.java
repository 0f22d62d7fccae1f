package com.inet.remote.gui.modules.adhoc;

import com.inet.adhoc.io.IRequestFactory;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.viewer.AdHocRenderData;
import com.inet.adhoc.viewer.AdHocRenderDataCommunicatorImpl;
import com.inet.adhoc.viewer.WrapException;
import com.inet.report.BaseUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import nextapp.echo2.webrender.Connection;
import nextapp.echo2.webrender.Service;

/**
 * Service used for AdHoc-rendering.
 * 
 *
 */
public class RenderService implements Service {

    /**
     * Render states.
     *
     */
    public enum RenderState {
        /**
         * Inactive
         */
        inactive,
        /**
         * Started, about to be active
         */
        started,
        /**
         * Active
         */
        active,
        /**
         * A prompt error was raised, prompts required.
         */
        waitingForPrompts,
        /**
         * Prompts are being retrieved from the user.
         * (never set from here)
         */
        prompt,
        /**
         * Prompts have been set.
         */
        promptsSet,
        /**
         * Rendering has been started.
         */
        rendering,
        /**
         * A PageDone-event should happen soon.
         */
        pageDone,
        /**
         * An error has ocurred.
         */
        error
    };
    
    /**
     * The instance of this service.
     */
    public static final RenderService INSTANCE = new RenderService();

    /**
     * The key in the java-session containing the render data.
     */
    public static final String KEY_RENDERDATA = "ahRenderData";
    
    /**
     * The key in the java session containing the number of pages.
     */
    public static final String KEY_PAGECOUNT = "ahPageCount";
    
    /**
     * The key in the java session containing the current render-state.
     */
    public static final String KEY_RENDER_STATE = "ahRenderState";
    
    /**
     * The key in the java session containing the last render-error.
     */
    public static final String KEY_RENDER_ERROR = "ahRenderError";
    
    /**
     * The key in the java session containing the prompts-page (if prompts are required).
     */
    public static final String KEY_PROMPTS_PAGE = "ahPromptsPage";
    
    /**
     * The key in the java session containing the current set prompts.
     */
    public static final String KEY_PROMPTS_CURRENT = "ahPromptsCurrent";

    /**
     * The key in the java session containing the thread to count the pages.
     */
    public static final String KEY_PAGES_THREAD = "ahPagesThread";
    /**
     * The key in the java session containing the pages counter, which is set by
     * the worker thread that counts in the background.
     */
    public static final String KEY_PAGES = "ahPages";
    
    /**
     * The key in the java session containing indication of a page limit, to customize info message.
     */
    public static final String KEY_PAGE_LIMIT = "ahPageLimit";

	/**
	 *  The key in the java session containing the remote-service-location.
	 */
	public static final String KEY_SERVICE_URL = "ahRemoteServiceLocation";
  
    public static void setRenderState(HttpSession session, RenderState status) {
        session.setAttribute(KEY_RENDER_STATE, status != null ? status : RenderState.inactive);
    }
    public static RenderState getRenderState(HttpSession session) {
        RenderState state = (RenderState)session.getAttribute(KEY_RENDER_STATE);
        return state != null ? state : RenderState.inactive;
    }   
    /**
     * Private servlet context. Cached during setContext()
     */
    private ServletContext servletContext = null;
    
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
    @Override
    public int getVersion() {
        return 0;
    }
    
    /**
     * Set the servlet context used to look up mime types.
     *
     * @param servletContext the servlet context
     */
    public void setContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }
    /**
     * Return private servlet context
     *
     * @return private servlet context
     */
    public ServletContext getContext() {
        return servletContext;
    }
    
    
    private static final List<String> IMAGE_FORMATS = new ArrayList<String>() {
        {
            add("jpg");
            add("png");
            add("bmp");
            add("gif");
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void service(final Connection conn) throws IOException {
        final HttpSession session = conn.getUserInstance().getSession();
        try {
            final Object wiz = session.getAttribute("ahWizard");
            final boolean renderActive = getRenderState(session) == RenderState.started;
            if (renderActive) {
                setRenderState(session, RenderState.active);
            }
            if (wiz instanceof AdHocPanel) {
                final AdHocPanel wizard = (AdHocPanel)wiz;

                AdHocRenderData pageData = null;
                boolean first = false;
                int page = -1;
                Object renderData = session.getAttribute(KEY_RENDERDATA);
                HttpServletRequest request = conn.getRequest();
                String pageStr = request.getParameter("page");
                if (pageStr!=null && pageStr.length()>0 ) {
                    try {
                        page = Integer.parseInt(pageStr);
                    } catch ( NumberFormatException e) {
                    }
                }
                if (renderData instanceof AdHocRenderData) {
                    pageData = (AdHocRenderData)renderData;
                    first = page <= 0;
                } else {
                    IRequestHandler requestHandler = wizard.getConfig().getReqHandler();
                    IRequestFactory requestFactory = wizard.getConfig().getReqFactory();
                    final AdHocRenderDataCommunicatorImpl communicator = new AdHocRenderDataCommunicatorImpl(requestHandler, requestFactory);
                    pageData = new AdHocRenderData(communicator);
                    session.setAttribute(KEY_RENDERDATA, pageData);
                }
                
                String expFormat = "pdf";
                String type = request.getParameter("type");
                if (type!=null && type.length()>0) {
                    expFormat = type.toLowerCase();
                }
                boolean image = true;
                if (!IMAGE_FORMATS.contains(expFormat)) {
                    page = -1;
                    image = false;
                }
                
                String filename = pageData.getReportTitle();
                if (filename==null || filename.length()==0) {
                    filename = "AdHoc";
                }
                // add download headers
                setDownloadHeaders(conn, expFormat, filename);

                // create properties
                Properties properties = new Properties();
                properties.put("export_fmt", expFormat);
                if (IMAGE_FORMATS.contains(expFormat)) {
                    properties.put("background", "0xffffff");
                }
                pageData.setPromptOnRefresh(true);
                Properties prompts = null;
                Object obj = session.getAttribute(PromptDialogService.KEY_PROMPPROPERTIES);
                if (obj instanceof Properties && ((Properties)obj).size()>0) {
                    prompts = (Properties)obj;
                    properties.putAll(prompts);
                    session.setAttribute(KEY_PROMPTS_CURRENT,  prompts);
                    pageData.setPromptOnRefresh(false);
                    first   = false;
                } else {
                    obj = session.getAttribute(KEY_PROMPTS_CURRENT);
                    if (obj instanceof Properties) {
                        properties.putAll((Properties)obj);
                    }
                }
                session.removeAttribute( PromptDialogService.KEY_PROMPPROPERTIES);
                
                Locale requestLocale = request.getLocale();
                properties.setProperty("locale", requestLocale.toString());
                URL baseurl = new URI(request.getRequestURL().toString()).toURL();
                String context = request.getContextPath();
				String url = (String)session.getAttribute(KEY_SERVICE_URL);

                setServerPort(properties, baseurl, context);
                setApplicationContext(properties, request.getServletPath());    
                setAjaxPeer(properties, context, url);
                
                if (BaseUtils.isParanoid()) {
                    BaseUtils.paranoid("RenderService: START, type="+expFormat);
                }
                try {
                    int chunks = pageData.getExportChunkCount(properties);
                    boolean simple = chunks == 1;
                    boolean failure = chunks  == 0;
                    
                    byte[] data = null;
                    if (first && !simple) {
                        BaseUtils.debug("RenderService: REFRESH, type="+expFormat);
                        data = pageData.refreshPageData(page >= 1 ? page : 1);
                        simple = true;
                    }
                    AtomicInteger pageCount = null;
                    Thread pageCountThread = null;
                    if ( (!simple && !failure) || !renderActive) {
                        pageCount = (AtomicInteger)session.getAttribute(KEY_PAGES);
                        pageCountThread = (Thread)session.getAttribute(KEY_PAGES_THREAD);
                        if (pageCount == null) {
                            pageCount = new AtomicInteger();
                        }
                    } else {
                        if (renderActive) {
                            setRenderState(session, RenderState.rendering);
                        }
                        pageCount = new AtomicInteger(0);
                        pageCountThread = new Thread(new PageCounter(session, pageData, pageCount));
                        synchronized (session) {
                            session.setAttribute(KEY_PAGECOUNT, 0);
                            session.setAttribute(KEY_PAGES, pageCount);
                            session.setAttribute(KEY_PAGES_THREAD, pageCountThread);
                        }
                        pageCountThread.start();
                     }
                    if (image) {
                        if (data == null) {
                            data = pageData.getPageData(page <= 0 ? 1 : page);
                        }
                        if (data != null) {
                            conn.getOutputStream().write(data);
                        }
                    } else {
                        if (pageCountThread != null) {
                            pageCountThread.join();
                        }
                        int count = pageCount.intValue();
                        if (count == 0) {
                            count = Integer.MAX_VALUE;
                        }
                        for (int i=1;i<=count;i++) {
                            data = pageData.getPageData(i);
                            if (data != null) {
                                conn.getOutputStream().write(data);
                            }
                        }
                    }
                } catch (Throwable t) {
                    recordError(session, t);
                    return;
                } 
            }
            if (renderActive) {
                synchronized (session) {
                        if (getRenderState(session) != RenderState.inactive) {
                        setRenderState(session, RenderState.pageDone);
                    }
                }
            }
        } catch (Throwable t) {
            recordError(session, t);
        }
    }

    /**
     * Set the download headers for the data. The data is sent inline.
     *
     * @param conn used for accessing the servlet instance
     * @param expFormat file extension of the data in bytes
     * @param filename name of exported file
     */
    private void setDownloadHeaders(Connection conn, String expFormat, String filename) {
        // add download headers
        conn.getResponse().setHeader("Content-Disposition", "inline;filename=" + filename + "." + expFormat);
        if(servletContext != null) {
            String mimeType = servletContext.getMimeType("file." + expFormat);
            if(mimeType != null) {
                conn.getResponse().setContentType(mimeType);
            } else {
                conn.getResponse().setContentType("application/" + expFormat);
            }
        } else {
            conn.getResponse().setContentType("application/" + expFormat);
        }
    }

    /**
     * Sets the http_server_port property in the report properties.
     * 
     * @param properties the report properties
     * @param baseurl the request url
     * @param context the context path
     */
    private void setServerPort(Properties properties, URL baseurl, String context) {
        StringBuilder buf = new StringBuilder();
        buf.append(baseurl.getProtocol());
        buf.append("://");
        buf.append(baseurl.getHost());
        if (baseurl.getPort() > 0) {
            buf.append(':').append(baseurl.getPort());
        }
        buf.append(context);    
        String url = buf.toString();
        if (url.endsWith("/")) {
            url = url.substring(0, url.length()-1);
        }
        properties.setProperty("http_server_port", url);
    }
    /**
     * Set the ajaxpeer property for Report, relative to the context path.
     * @param properties the report properties
     * @param context the context path
     * @param ajaxPeer the remote service location
     */
    private void setAjaxPeer(Properties properties, String context, String ajaxPeer) {
        if (ajaxPeer != null) {
            if (context != null) {
                if (context.startsWith("/")) {
                    context = context.substring(1);
                }
                if (ajaxPeer.startsWith(context)) {
                    ajaxPeer = ajaxPeer.substring(context.length());
                }
                if (ajaxPeer.startsWith("/")) {
                    ajaxPeer = ajaxPeer.substring(1);
                }
            }
            properties.setProperty("ajaxpeer", ajaxPeer);
        }
    }
    
    /**
     * Sets the application_context property in the report properties.
     * 
     * @param properties the report properties
     * @param servletPath the servlet path
     */
    private void setApplicationContext(Properties properties, String servletPath) {
        String applicationContext = "";
        if (servletPath!=null && servletPath.lastIndexOf('/') != servletPath.indexOf('/')) {
            if (servletPath.endsWith("/")) {
                servletPath = servletPath.substring(0, servletPath.length()-1);
            }
            applicationContext = servletPath.substring(0, servletPath.lastIndexOf('/'));
        }
        properties.setProperty("application_context", applicationContext);  
    }
    
    /**
     * Record an error during rendering.
     * 
     * @param session the session
     * @param t the error
     */
    private void recordError(HttpSession session, Throwable t) {
        session.setAttribute(KEY_RENDER_ERROR, t);
        if (t instanceof WrapException && ((WrapException)t).isNeedPrompts()) {
            session.setAttribute(KEY_PROMPTS_PAGE, ((WrapException)t).getPromptPage());
            setRenderState(session, RenderState.waitingForPrompts);
        } else {
            t.printStackTrace();
            setRenderState(session, RenderState.error);
        }
    }

    /**
     * Runnable to count pages of report. Runs in background and sets session obj KEY_PAGECOUNT. 
     *
     */
    private static class PageCounter implements Runnable {

    	private final HttpSession session;
    	private final AdHocRenderData renderData;
    	private final AtomicInteger pageCounter;
    	
    	public PageCounter(HttpSession session, AdHocRenderData renderData, AtomicInteger pageCounter) {
    		this.session = session;
    		this.renderData = renderData;
    		this.pageCounter = pageCounter;
    	}

        @Override
        public void run() {
            Thread.currentThread().setName("PageCounter");
            int count = 0;
            try {
            	count = renderData.getPageCount();
            } catch (Throwable t) {
                session.setAttribute(KEY_RENDER_ERROR, t);
                t.printStackTrace();
                count = -1;
            }
        	synchronized (session) {
        		//check in case another thread snuck in 
                Object thread = session.getAttribute(KEY_PAGES_THREAD);
                if (thread == Thread.currentThread()) {
					session.setAttribute(KEY_PAGECOUNT, count);
					session.removeAttribute(PromptDialogService.KEY_PROMPPROPERTIES);
					session.removeAttribute(KEY_PAGES_THREAD);
        			pageCounter.set(count);
		        	setRenderState(session, RenderState.inactive);
            	}
        		if (renderData.isPageLimitExceeded()) {
        			session.setAttribute(KEY_PAGE_LIMIT, Boolean.TRUE);
        		}
        	}
        }
    }
}

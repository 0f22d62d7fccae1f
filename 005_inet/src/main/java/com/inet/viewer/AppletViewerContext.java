/*
 * Adapts another ViewerContext for an applet. Export, print, error, info, status and prompt calls
 * go straight to the wrapped delegate, while URL and help display are handled here. showUrl builds
 * a query string from the parameters with UTF-8 encoded values and the stacktrace entry moved to
 * the end. It caps the URL at 2048 characters and passes it to openInBrowser, which tries the
 * desktop browse method first and otherwise asks the applet context to show the document in a new
 * window. showHelp resolves a help page against the applet's document base and reuses showUrl.
 */
package com.inet.viewer;

import java.applet.Applet;
import java.awt.Component;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Context specific for the applet version of the viewer.
 */
public class AppletViewerContext implements ViewerContext {

    private final Applet applet;

    private final ViewerContext delegate;

    AppletViewerContext(ViewerContext delegate, Applet applet) {
        this.delegate = delegate;
        this.applet = applet;
    }

    @Override
    public ExportProgress export(ReportView view) {
        return delegate.export(view);
    }

    @Override
    public Progress print(ReportView view) {
        return delegate.print(view);
    }

    @Override
    public void showError(Throwable error, Object component) {
        delegate.showError(error, component);
    }

    @Override
    public void showInfo() {
        delegate.showInfo();
    }

    @Override
    public void showStatusMessage(ReportView view, String message, boolean warning) {
        delegate.showStatusMessage(view, message, warning);
    }

    @Override
    public void showUrl(String url, Properties parameters) throws MalformedURLException {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url);
        if (parameters != null && parameters.size() > 0) {
            urlBuilder.append('?');
            boolean first = true;
            // add stacktrace at end
            String stacktrace = (String) parameters.remove("stacktrace");
            for (Enumeration e = parameters.keys(); e.hasMoreElements();) {
                // The first flag keeps '&' out before the first pair; keys are appended as given,
                // and only values are URL-encoded.
                if (first)
                    first = false;
                else
                    urlBuilder.append('&');
                String key = (String) e.nextElement();
                urlBuilder.append(key);
                urlBuilder.append('=');
                try {
                    urlBuilder.append(URLEncoder.encode(parameters.getProperty(key), "UTF-8"));
                } catch (UnsupportedEncodingException e1) {
                    // should work
                }
            }
            if (stacktrace != null) {
                urlBuilder.append("&stacktrace=");
                try {
                    urlBuilder.append(URLEncoder.encode(stacktrace, "UTF-8"));
                } catch (UnsupportedEncodingException e1) {
                    // should work
                }
            }
        }
        // Example: a 2100-character URL is cut to 2048; if it then ends in "%4", the '%' is at
        // index 2046, which is above 2045, so the length drops to 2046 and the broken escape is
        // removed.
        if (urlBuilder.length() > 2048) {
            urlBuilder.setLength(2048);
            // drop an incomplete escape sequence at the end
            int index = urlBuilder.lastIndexOf("%");
            if (index > urlBuilder.length() - 3)
                urlBuilder.setLength(index);
        }
        openInBrowser(urlBuilder.toString());
    }

    /**
     * Open an URL in a browser.
     * @param url the URL to open
     * @throws MalformedURLException if the URL is invalid
     */
    private void openInBrowser(String url) throws MalformedURLException {
        try {
            // Any Throwable from building the URI or from useDesktopMethod, and also a false
            // result, leads to showDocument below, where a malformed URL throws
            // MalformedURLException to the caller.
            if (ViewerUtils.useDesktopMethod("browse", new URI(url)))
                return;
        } catch (Throwable t) {
            // not available
            ViewerUtils.debug( "java.awt.Desktop not available. Attempting showDocument." );
        }
        applet.getAppletContext().showDocument( new URL( url ), "_blank" );
    }

    @Override
    public boolean showPrompts(PromptData[] prompts, RenderData data) {
        return delegate.showPrompts(prompts, data);
    }

    @Override
    public void showHelp(String page, Component parent) {
        // The relative path is resolved against the page holding the applet, so a base ending in
        // /app/viewer/page.html yields /app/help/#/ followed by the page; a malformed result is
        // passed to showError and so to the delegate.
        URL codebase = applet.getDocumentBase();
        String address = "../help/#/" + page;
        try {
            showUrl(new URL(codebase, address).toString(), null);
        } catch (MalformedURLException e1) {
            showError(e1, parent);
        }
    }
}

/*
 * Swing implementation of ViewerContext that turns viewer requests (info and error dialogs,
 * export, print, status messages, prompts and URL opening) into Swing dialogs and report-view
 * calls. It keeps a SwingReportViewer reference set through a constructor or setViewer; showError
 * falls back to printing when that reference is null or the viewer is hidden, while showInfo and
 * showPrompts hand the reference on as it is. The info and error dialogs are shown later through
 * SwingUtilities.invokeLater, whereas the export dialog's result is read as soon as its setVisible
 * call returns. URLs get an encoded query string and are then opened through up to three methods
 * in turn.
 */
package com.inet.viewer;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.SwingUtilities;

public class SwingViewerContext implements ViewerContext {

    /**
     * Creates a swing version of the viewer context. Be aware: this version can not show errors in a dialog,
     * because it has no reference to the Report Viewer.
     * 
     * @deprecated use constructor with Swing Report Viewer as param
     */
    @Deprecated
    public SwingViewerContext() {
        // With no viewer, showError can only print errors.
        setViewer(null);
    }
    
    public SwingViewerContext(SwingReportViewer aviewer) {
        setViewer(aviewer);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.viewer.ViewerContext#showInfo()
     */
    public void showInfo() {
        // Any parent window that is not a Frame is treated as a Dialog.
        Window parent = SwingViewerUtils.getParentWindow(getViewer());
        final VersionInfoDialog dialog;
        if(parent instanceof Frame) 
            dialog = new VersionInfoDialog((Frame)parent);
        else
            dialog = new VersionInfoDialog((Dialog)parent);
        // The dialog is built on the calling thread but shown later on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dialog.setVisible(true);
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.viewer.ViewerContext#showError(java.lang.Throwable, java.lang.Object)
     */
    public void showError(final Throwable error, Object source) {
        // Checked in order: no viewer only logs and prints, a hidden viewer only prints, and an
        // error from a SwingReportView whose controller suppresses errors is dropped silently.
        if (getViewer() == null) {
            ViewerUtils
                    .error("can not show error dialog because ViewerContext does not have a reference to the viewer! When creating a SwingViewerContext, you should pass in the Report Viewer in the constructor!");
            ViewerUtils.printStackTrace(error);
            return;
        }
        if (!getViewer().isVisible()) {
            ViewerUtils.printStackTrace(error);
            return;
        }
        if (source instanceof SwingReportView ) {
            ReportDocument controller = (ReportDocument)((SwingReportView) source).getController();
            if (controller.isErrorSuppressed()) {
                return;
            }
        }

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JErrorDialog.showError(getViewer(), error);
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.viewer.ViewerContext#export(com.inet.viewer.ReportView)
     */
    public void export(ReportView reportView) {
        reportView.export();
    }

    /**
     * Assumes parent is a Frame; a dialog status of 200 returns null and starts no export.
     */
    public Progress export(Component parent, RenderData data, PropertyChangeListener pcl) {
        com.inet.viewer.exportdlg.ExportDialog dlg = new com.inet.viewer.exportdlg.ExportDialog(
                (Frame) parent, this, null, null, new Properties());
        dlg.setVisible(true);

        if (dlg.getStatus() == 200) {
            return null;
        }

        Properties props = dlg.getResultProperties();
        String expfmt = (String) props.get("export_fmt");
        // The format is lowercased before the checks, so "DATA" becomes "csv" and "PS2" becomes
        // "ps2" and then "ps".
        expfmt = expfmt.toLowerCase();
        if (expfmt.equals("data")) {
            expfmt = "csv";
        }
        if (expfmt.startsWith("ps")) {
            expfmt = "ps";
        }
        props.put("export_fmt", expfmt);

        // The listener is attached before startProgress so it is in place when the export begins.
        Progress export = new ExportProgress(null, this, data, props);

        if (pcl != null) {
            export.addPropertyChangeListener(pcl);
        }
        export.startProgress();
        return export;
    }

    public Progress export(Component parent, RenderData data) {
        return export(parent, data, null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.viewer.ViewerContext#print(com.inet.viewer.ReportView)
     */
    public void print(ReportView reportView) {
        reportView.print(1, -1, true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.viewer.ViewerContext#showStatusMessage(com.inet.viewer.ReportView, java.lang.String, boolean)
     */
    public void showStatusMessage(ReportView reportView, String message, boolean isError) {

        // Relies on the report view supplying a status bar.
        reportView.getStatusBar().setStatusMessage(message, isError);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.viewer.ViewerContext#showUrl(java.lang.String, java.util.Properties)
     */
    public void showUrl(String url, Properties additionalParams) throws MalformedURLException {
        // Builds base?k1=v1&k2=v2 with each value UTF-8 encoded and keys appended as they are;
        // "stacktrace" is removed from the caller's Properties first and always placed last, so
        // params a="b c" and stacktrace "S" give "?a=b+c&stacktrace=S".
        StringBuffer sb = new StringBuffer();
        sb.append(url);
        if (additionalParams != null && additionalParams.size() > 0) {
            String st = (String) additionalParams.remove("stacktrace");
            sb.append('?');
            Enumeration enu = additionalParams.keys();
            // The first parameter is written without a leading '&'; each later one gets one.
            if (enu.hasMoreElements()) {
                appendParameter(sb, additionalParams, enu);
            }
            while (enu.hasMoreElements()) {
                sb.append('&');
                appendParameter(sb, additionalParams, enu);
            }
            if (st != null) {
                // If stacktrace was the only entry, the map is now empty and no '&' is written
                // before it.
                sb.append(additionalParams.isEmpty() ? "stacktrace=" : "&stacktrace=");
                try {
                    sb.append(URLEncoder.encode(st, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // ignore
                }
            }
        }
        URL yurl = new URL(sb.toString());
        openUrl(yurl);
    }

    /**
     * Consumes exactly one key from the enumeration, so the caller must check hasMoreElements
     * first.
     */
    private void appendParameter(StringBuffer sb, Properties p, Enumeration enu) {
        String key = (String) enu.nextElement();
        String value = null;
        try {
            value = URLEncoder.encode(p.getProperty(key), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // ignore
        }
        sb.append(key);
        sb.append('=');
        sb.append(value);
    }

    /**
     * Created on first use and then reused for every later URL.
     */
    private PageBrowserFrame fallbackBrowser;

    private  SwingReportViewer viewer;
    
    
    /**
     * A desktop browse that returns true ends here; a false result or any Throwable falls through
     * to the older method, and if that also throws, the internal browser frame is used.
     */
    private void openUrl(URL yurl) {
        // first try the desktop browse method
        try {
            if(ViewerUtils.useDesktopMethod("browse", new URI(yurl.toString()))) {
                return;
            }
        } catch (Throwable e) {
            // ignore
        }
        // then the older method, finally the internal browser frame
        try {
            ViewerUtils.showDocumentOldMethod(yurl);
            return;
        } catch (Throwable e1) {
        }
        if(fallbackBrowser == null) {
            fallbackBrowser = new PageBrowserFrame();
        }
        fallbackBrowser.navigateTo(yurl);
    }


    public void setViewer( SwingReportViewer viewer) {
        this.viewer = viewer;
    }

    public SwingReportViewer getViewer() {
        return viewer;
    }

    /**
     * Returns false only when the dialog was cancelled; the viewer is passed twice, for both of
     * the first two arguments.
     */
    public boolean showPrompts(PromptData[] prompts, RenderData renderData) {
        SwingPromptDialog sp = new SwingPromptDialog();
        sp.execute(getViewer(), getViewer(), prompts, renderData);
        if(sp.wasCanceled()) {
            return false;
        }
        return true;
    }

}

/*
 * Applet front end that creates the Swing report viewer, configures it from applet parameters and
 * opens one report. The constructor checks the Java version and Swing support, sets the system
 * look and feel, and either creates the viewer by reflection or shows an AWT error label. init
 * reads parameters that hide toolbar button groups and disable the matching actions, sets prompt,
 * cookie, auto-refresh and zoom options, then adds a report view for the ReportName URL. stop
 * closes the views and stops the render data, ignoring viewer errors.
 */
package com.inet.viewer;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Label;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * ViewerApplet implements an Applet interface for the report viewer using swing user interface.
 *
 */
public class ViewerApplet extends Applet
{
    /**
     * Field initializers run before the constructor body, so the support check and look-and-feel
     * setup happen before the viewer is created.
     */
    private final boolean swingSupported = isJavaSupported();
    private ReportViewer rv;
    private transient URLRenderData renderData;

    public ViewerApplet() throws Exception
    {
        if (swingSupported)
        {
            rv = createViewer(null);
        }
        else
        {
            showVersionError();
        }
    }

    private final ReportViewer createViewer(ViewerContext vc) throws Exception
    {
        try
        {
            // Created by class name via reflection; a failing constructor arrives as
            // InvocationTargetException, whose target's stack trace is printed before the
            // exception is rethrown.
            ReportViewer v = (ReportViewer) Class.forName("com.inet.viewer.SwingReportViewer").getDeclaredConstructor().newInstance();
            if (vc != null)
            {
                v.setViewerContext(vc);
            }
            return v;
        }
        catch (InvocationTargetException ite)
        {
            if (ite.getTargetException() != null)
            {
                ite.getTargetException().printStackTrace();
            }
            throw ite;
        }
    }

    private final void showVersionError() throws Exception
    {
        String errorMsg = "Java VM 1.4 or higher is required to run this report viewer.";
        System.out.println(errorMsg);
        // Uses an AWT Label because this path is taken when Swing may be unavailable.
        super.add(new Label(errorMsg));
    }

    @Override
    public void init()
    {
        // Repeats the check (and the look-and-feel setup); when it fails rv was never created, so
        // no parameters are read.
        if (!isJavaSupported())
        {
            return;
        }
        initFromParameters();
    }

    private void initFromParameters()
    {
        setLayout(new BorderLayout());
        AppletSupport.attach(this, rv);

        // Only the literal value false, in any letter case, changes a setting here and in the
        // checks below; a missing parameter leaves the default.
        if ("false".equalsIgnoreCase(getParameter("HasLoggingEnabled"))) SwingReportViewer.setLoggingStream(null);


        SwingReportViewer srv = (SwingReportViewer) rv;

        renderData = new URLRenderData(getParameter("ReportName"));
        if ("false".equalsIgnoreCase(getParameter("HasToolBar")))
        {
            rv.getToolBar().setVisible(false);
        }
        if ("false".equalsIgnoreCase(getParameter("HasStatusBar")))
        {
            rv.setHasStatusBar(false);
        }
        if ("false".equalsIgnoreCase(getParameter("HasRefreshButton")))
        {
            // Each hidden button group is paired with disabling its action id (6 with 16, 5 with
            // 13, 8 with 15, 3 with 7 and 8, 7 with 14); ViewerAction.setEnabled(false) keeps the
            // action inactive even when later state would enable it.
            rv.getToolBar().setButtonsVisible(6, false);
            srv.getActionPool().getViewerAction(16).setEnabled(false);
        }
        if ("false".equalsIgnoreCase(getParameter("HasPrintButton")))
        {
            rv.getToolBar().setButtonsVisible(5, false);
            srv.getActionPool().getViewerAction(13).setEnabled(false);
        }
        if ("false".equalsIgnoreCase(getParameter("HasTextSearchControls")))
        {
            rv.getToolBar().setButtonsVisible(8, false);
            srv.getActionPool().getViewerAction(15).setEnabled(false);
        }
        if ("false".equalsIgnoreCase(getParameter("HasZoomControl")))
        {
            rv.getToolBar().setButtonsVisible(3, false);
            srv.getActionPool().getViewerAction(7).setEnabled(false);
            srv.getActionPool().getViewerAction(8).setEnabled(false);
        }
        // PromptOnRefresh accepts true/false as well as 1/0
        if ("false".equalsIgnoreCase(getParameter("PromptOnRefresh")) || "0".equals(getParameter("PromptOnRefresh")))
        {
            // When the parameter is missing or has any other value, neither branch runs and the
            // render data keeps its own default.
            renderData.setPromptOnRefresh(false);
        }
        if ("true".equalsIgnoreCase(getParameter("PromptOnRefresh")) || "1".equals(getParameter("PromptOnRefresh")))
        {
            renderData.setPromptOnRefresh(true);
        }
        if ("false".equalsIgnoreCase(getParameter("HasExportButton")))
        {
            rv.getToolBar().setButtonsVisible(7, false);
            srv.getActionPool().getViewerAction(14).setEnabled(false);
        }
        if ("false".equalsIgnoreCase(getParameter("HasGroupTree")))
        {
            rv.setHasGroupTree(false);
        }
        renderData.setCookie(getParameter("Cookie"));
        // The report view is added only after every option above has been set on the render data
        // and viewer.
        ReportView rView = rv.addNewReportView(renderData);
        String al = getParameter("AutoRefresh");
        // Missing or "0" skips auto-refresh; a non-number such as "abc" is logged and ignored.
        if (al != null && !"0".equals(al))
        {
            try
            {
                int autorefresh = Integer.valueOf(al);
                rView.setAutoRefresh(autorefresh);
            }
            catch (NumberFormatException nfe)
            {
                ViewerUtils.error("when parsing autorefresh value: " + nfe.toString());
            }
        }
        String zoomString = getParameter("DefaultZoom");
        if (zoomString != null)
        {
            try
            {
                // For example "1.5" sets a zoom factor of 1.5; an unparsable value is logged and
                // the view's zoom is left alone.
                float zoom = Float.valueOf(zoomString);
                rView.setZoomFactor(zoom);
            }
            catch (NumberFormatException nfe)
            {
                ViewerUtils.error("when parsing defaultzoom value: " + nfe.toString());
            }
        }
        try
        {
            // In case a parent is a Frame within the same VM, set the window
            // icon.
            //
            Component parent = getParent();
            // Walks every ancestor, so each enclosing Frame gets the icon, not only the nearest
            // one; any failure is swallowed.
            while (parent != null)
            {
                if (parent instanceof Frame) ((Frame) parent).setIconImage(ViewerUtils.getImageIcon("cc_16.gif").getImage());
                parent = parent.getParent();
            }
        }
        catch (Throwable t)
        {
            // ignored
        }
    }

    boolean isJavaSupported()
    {
        try
        {
            setLookAndFeel();
            // Plain string comparison of the version against "1.4"; for example "17.0.1" passes
            // because '7' sorts after '.'.
            return System.getProperty("java.version").compareTo("1.4") >= 0;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    private void setLookAndFeel()
    {
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception ex)
        {
            System.out.println("problem setting System L&F");
            ex.printStackTrace();
        }

        new JPanel();  // fails if Swing is not available
    }

    /**
     * Stops the ViewerApplet by closing all open report views of the ReportViewer
     * and stopping the render data.
     */
    @Override
    public void stop()
    {
        // Either field can be null when construction or init did not get that far, hence the
        // checks; viewer errors during shutdown are ignored.
        super.stop();
        if (rv != null)
        {
            try
            {
                rv.closeAllReportViews();
            }
            catch (ViewerException e)
            {
                // ignored
            }
        }
        if (renderData != null)
        {
            try
            {
                renderData.stop();
            }
            catch (ViewerException e)
            {
                // ignored
            }
        }
    }

}

/*
 * Hosts a Swing report viewer as an applet and sets it up from applet parameters. A field
 * initializer checks the Java version, which also applies the system look and feel. The
 * constructor then either builds the viewer by reflection or shows an error label. init checks
 * again and runs setupViewer, which applies ViewerConfigurer, applies the toolbar, status bar,
 * group tree, prompt and cookie parameters, and then opens one report view fed by a URLRenderData.
 * destroy closes the views and stops the render data.
 */
package com.inet.viewer;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Label;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JPanel;
import javax.swing.UIManager;

public class ViewerApplet extends Applet {
	/**
	 * Field initializers run before the constructor body, so the version check and look-and-feel
	 * setup happen before the viewer is created.
	 */
	private final boolean supported = checkJavaVersion();

	private ReportViewer viewer;

	private transient URLRenderData renderData;

	public ViewerApplet() throws Exception {
		if (supported) {
			viewer = createReportViewer(null);
		} else {
			showJavaVersionError();
		}
	}

	private final ReportViewer createReportViewer(ViewerContext context)
			throws Exception {
		try {
			Class clazz = null;
			// The class is loaded by name. If its constructor throws, the underlying cause is
			// printed and the wrapping exception is thrown again.
			clazz = Class.forName("com.inet.viewer.SwingReportViewer");
			ReportViewer result = (ReportViewer) clazz.getDeclaredConstructor()
					.newInstance();
			if (context != null) {
				result.setViewerContext(context);
			}
			return result;
		} catch (InvocationTargetException e) {
			if (e.getTargetException() != null) {
				ViewerUtils.printStackTrace(e.getTargetException());
			}
			throw e;
		}
	}

	private final void showJavaVersionError() throws Exception {
		String message = "Java VM 1.4 or higher is required to run this report viewer.";
		System.out.println(message);
		Label label = new Label(message);
		super.add(label);
	}

	public void init() {
		// When the version is unsupported, viewer was never created, so setupViewer must not run.
		if (!checkJavaVersion()) {
			return;
		}

		setupViewer();
	}

	private void setupViewer() {

		setLayout(new BorderLayout());

		// The configurer runs first, and the parameters below then override what it set.
		ViewerConfigurer.configure(this, viewer);

		String log = getParameter("HasLoggingEnabled");
		if ("false".equalsIgnoreCase(log)) {
			SwingReportViewer.setLoggingStream(null);
		}
		// createReportViewer always builds a SwingReportViewer, so this cast holds.
		SwingReportViewer swingViewer = (SwingReportViewer) viewer;

		String reportName = getParameter("ReportName");
		renderData = new URLRenderData(reportName);

		String toolbar = getParameter("HasToolBar");
		if ("false".equalsIgnoreCase(toolbar)) {
			viewer.getToolBar().setVisible(false);
		}

		String statusbar = getParameter("HasStatusBar");
		if ("false".equalsIgnoreCase(statusbar)) {
			viewer.setHasStatusBar(false);
		}

		String refresh = getParameter("HasRefreshButton");
		if ("false".equalsIgnoreCase(refresh)) {
			// Each hidden toolbar button also has its action disabled through setEnabled, so later
			// calls to updateActiveState cannot bring it back. Only a value of "false", in any
			// case, hides a button; a missing parameter leaves it shown.
			viewer.getToolBar().setButtonsVisible(6, false);
			swingViewer.getActionPool()
					.getViewerAction(ActionPool.REFRESH).setEnabled(false);
		}

		String print = getParameter("HasPrintButton");
		if ("false".equalsIgnoreCase(print)) {
			viewer.getToolBar().setButtonsVisible(5, false);
			swingViewer.getActionPool().getViewerAction(ActionPool.PRINT)
					.setEnabled(false);
		}

		String search = getParameter("HasTextSearchControls");
		if ("false".equalsIgnoreCase(search)) {
			viewer.getToolBar().setButtonsVisible(8,
					false);
			swingViewer.getActionPool().getViewerAction(ActionPool.SEARCH)
					.setEnabled(false);
		}

		String zoom = getParameter("HasZoomControl");
		if ("false".equalsIgnoreCase(zoom)) {
			viewer.getToolBar().setButtonsVisible(3, false);
			swingViewer.getActionPool().getViewerAction(ActionPool.ZOOM_IN)
					.setEnabled(false);
			swingViewer.getActionPool().getViewerAction(ActionPool.ZOOM_OUT)
					.setEnabled(false);
		}

		String promptOnRefresh = getParameter("PromptOnRefresh");
		// Only "false"/"0" and "true"/"1" change the setting; a missing or other value keeps the
		// render data's default.
		if ("false".equalsIgnoreCase(promptOnRefresh)
				|| "0".equals(promptOnRefresh)) {
			renderData.setPromptOnRefresh(false);
		}
		if ("true".equalsIgnoreCase(promptOnRefresh)
				|| "1".equals(promptOnRefresh)) {
			renderData.setPromptOnRefresh(true);
		}

		String export = getParameter("HasExportButton");
		if ("false".equalsIgnoreCase(export)) {
			viewer.getToolBar().setButtonsVisible(7, false);
			swingViewer.getActionPool().getViewerAction(ActionPool.EXPORT)
					.setEnabled(false);
		}

		String groupTree = getParameter("HasGroupTree");
		if ("false".equalsIgnoreCase(groupTree)) {
			viewer.setHasGroupTree(false);
		}
		String cookie = getParameter("Cookie");

		renderData.setCookie(cookie);

		// The render data must be fully set up before this call, because the new view is built
		// from it.
		ReportView reportView = viewer.addNewReportView(renderData);

		String autoRefresh = getParameter("AutoRefresh");
		// A missing value or "0" leaves auto refresh off. A value that is not a number is logged
		// and does not stop setup.
		if (autoRefresh != null && !"0".equals(autoRefresh)) {
			try {
				reportView.setAutoRefresh(Integer.valueOf(autoRefresh));
			} catch (NumberFormatException e) {
				ViewerUtils.error("when parsing autorefresh value: "
						+ e.toString());
			}
		}

		String defaultZoom = getParameter("DefaultZoom");
		if (defaultZoom != null) {
			try {
				reportView.setZoomFactor(Float.valueOf(defaultZoom));
			} catch (NumberFormatException e) {
				ViewerUtils.error("when parsing defaultzoom value: "
						+ e.toString());
			}
		}

		// The icon is set on every Frame among the ancestors, and any failure here is ignored.
		try {
			Container comp = getParent();
			while (comp != null) {
				if (comp instanceof Frame) {
					((Frame) comp)
							.setIconImage(ViewerUtils.getImageIcon("cc_16.gif")
									.getImage());
				}
				comp = comp.getParent();
			}
		} catch (Throwable t) {
		}
	}

	boolean checkJavaVersion() {
		try {
			setSystemLookAndFeel();
			String version = System.getProperty("java.version");
			// This compares the strings character by character: "1.8.0" passes, and "11" passes
			// too because '1' sorts after '.'. Any exception, including a missing property, counts
			// as unsupported.
			return version.compareTo("1.4") >= 0;
		} catch (Throwable t) {
			return false;
		}
	}

	private void setSystemLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			System.out.println("problem setting System L&F");
			ViewerUtils.printStackTrace(e);
		}
		new JPanel();
	}

	/**
	 * ViewerExceptions are swallowed so that stopping the render data still runs after closing the
	 * views fails.
	 */
	public void destroy() {
		super.destroy();
		if (viewer != null) {
			try {
				viewer.closeAllReportViews();
			} catch (ViewerException e1) {
			}
		}
		if (renderData != null) {
			try {
				renderData.stop();
			} catch (ViewerException e) {
			}
		}
	}
}

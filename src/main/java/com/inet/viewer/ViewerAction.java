/*
 * Each action wraps one viewer command, picked by its action id, and runs it against the report
 * view it is attached to. The action pool or viewer passes the current view in through
 * reportViewChanged. actionPerformed then dispatches on the id to that view or its viewer context,
 * and any error is sent to showError. Whether an action can fire depends on two things: an enabled
 * flag the caller sets, and an active state that updateActiveState derives from the view's loading
 * status, zoom, current page and print job info.
 */
package com.inet.viewer;

import com.inet.viewer.archive.ArchiveRenderData;
import com.inet.viewer.i18n.MessageLookup;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class ViewerAction extends AbstractAction {
	/**
	 * The enabled state the caller asked for, kept apart from Swing's own enabled state so that
	 * setActive can never switch on an action the caller has disabled.
	 */
	private boolean enabled = true;
	private int type;
	/**
	 * The public constructors set no id, so this stays -1 for them.
	 */
	private int actionId = -1;

	/**
	 * While this is null, actionPerformed does nothing and updateActiveState turns off every
	 * view-dependent action.
	 */
	ReportView reportView; // set via reportViewChanged()

	public ViewerAction() {
	}

	public ViewerAction(String name, Icon icon) {
		super(name, icon);
	}

	public ViewerAction(String name) {
		super(name);
	}

	ViewerAction(ReportViewer viewer, String nameKey, String iconkey,
			int keyStroke, int type, int actionId, ActionPool actionPool) {
		// A key code of 0 means no accelerator; any other code is joined with the platform's menu
		// shortcut mask.
		this(
				viewer,
				nameKey,
				iconkey,
				keyStroke == 0 ? null : KeyStroke.getKeyStroke(keyStroke,
						ViewerUtils.getMenuShortcutMask()), type, actionId,
				actionPool);
	}

	ViewerAction(ReportViewer viewer, String nameKey, String iconKey,
			KeyStroke keyStroke, int type, int actionId, ActionPool actionPool) {
		this(nameKey, iconKey);

		if (keyStroke != null) {
			putValue(Action.ACCELERATOR_KEY, keyStroke);
			String shortcut = ViewerUtils.keyStrokeToString(keyStroke);
			// The tooltip becomes the localized name followed by the shortcut text in parentheses.
			putValue(Action.SHORT_DESCRIPTION, getValue(Action.NAME) + " ("
					+ shortcut + ")");
		}

		// New actions start inactive and stay so until a view is attached and updateActiveState
		// runs; the enabled flag stays true.
		setActive(false);

		this.type = type;
		this.actionId = actionId;
	}

	ViewerAction(String nameKey, String iconKey) {
		super(MessageLookup.getMessage(nameKey), ViewerUtils
				.getImageIcon(iconKey));
		putValue(Action.SHORT_DESCRIPTION, MessageLookup.getMessage(nameKey));
		// The untranslated name key is the action command. SwingViewerUtils uses it as the button
		// name, and sortButtons matches button names against it.
		putValue(Action.ACTION_COMMAND_KEY, nameKey);
	}

	public void actionPerformed(ActionEvent e) {

		if (reportView == null) {
			return; // ignore
		}

		// Any Throwable from the dispatch goes to the viewer context's showError instead of
		// reaching the Swing event thread.
		try {

			switch (actionId) {
			case ActionPool.HAND_TOOL:
				reportView.setMouseActionMode(ReportView.MODE_HAND);
				break;
			case ActionPool.TEXT_SELECT:
				reportView.setMouseActionMode(ReportView.MODE_TEXT);
				break;
			case ActionPool.IMAGE_SELECT:
				reportView.setMouseActionMode(ReportView.MODE_SNAPSHOT);
				break;

			case ActionPool.ZOOM_IN:
				((SwingReportView) reportView).setPreviewMode(true);
				break;
			case ActionPool.ZOOM_OUT:
				((SwingReportView) reportView).setPreviewMode(false);
				break;
			case ActionPool.PRINT:
				// Printing runs on its own thread so the event thread is not blocked. The finally
				// block puts back the earlier cursor even when printing fails.
				new Thread(new Runnable() {

							public void run() {
								ReportViewer viewer2 = reportView
										.getReportViewer();
								Cursor startCursor = viewer2.getComponent()
										.getCursor();
								viewer2.getComponent().setCursor(
										Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								try {
									viewer2.getViewerContext().print(reportView);
								} catch (Throwable ex) {
									viewer2.getViewerContext().showError(ex,
											reportView);
								} finally {
									viewer2.getComponent().setCursor(
											startCursor);
								}
							}
						}).start();
				break;

			case ActionPool.EXPORT:
				ReportViewer viewer2 = reportView.getReportViewer();
				viewer2.getViewerContext().export(reportView);
				break;
			case ActionPool.SEARCH:
				NavigationView navView = reportView.getNavigationView();
				int index = navView
						.getNavigationTabIndex(SearchView.TAB_SEARCH);
				// The search tab is built the first time it is used. Its index is read again after
				// it is added so that the tab can be shown.
				if (index == -1) {
					SwingSearchView searchView = new SwingSearchView(
							(SwingNavigationView) reportView
									.getNavigationView());
					String name = SearchView.TAB_SEARCH;
					navView.addNavigationTab(name, searchView);
					index = navView
							.getNavigationTabIndex(SearchView.TAB_SEARCH);
					searchView.init(((SwingReportView) reportView)
							.getReportPanel().getReportData());
					navView.setVisible(true);
				}
				navView.showNavigationTab(index);
				break;
			case ActionPool.REFRESH:
				reportView.refresh();
				break;
			}

		} catch (Throwable ex) {
			ViewerContext context = reportView.getReportViewer()
					.getViewerContext();
			context.showError(ex, reportView);
		}
	}

	/**
	 * The flag is stored first because setActive ANDs with it. After setEnabled(false), for
	 * example, setActive(true) still leaves the action disabled.
	 */
	public void setEnabled(boolean state) {
		enabled = state;
		setActive(state);
	}

	void setActive(boolean state) {
		super.setEnabled(state && enabled);
	}

	public void reportViewChanged(ReportView reportView) {
		this.reportView = reportView;
		updateActiveState();
	}

	/**
	 * When there is no view, or the loading status is 0, each listed action is deactivated. Any
	 * other id keeps its state.
	 */
	void updateActiveState() {
		if (reportView == null) {
			switch (actionId) {
			case ActionPool.HAND_TOOL:
			case ActionPool.TEXT_SELECT:
			case ActionPool.IMAGE_SELECT:
			case ActionPool.ZOOM_IN:
			case ActionPool.ZOOM_OUT:
			case ActionPool.PRINT:
			case ActionPool.EXPORT:
			case ActionPool.SEARCH:
			case ActionPool.REFRESH:
				setActive(false);
				break;
			}
			return;
		}
		int loadingStatus = ((SwingReportView) reportView).getLoadingStatus();
		float zoom = reportView.getZoomFactor();
		PrintJobInfo info = ((SwingReportView) reportView).getReportPanel()
				.getReportInfo();
		if (loadingStatus == 0) {
			switch (actionId) {
			case ActionPool.HAND_TOOL:
			case ActionPool.TEXT_SELECT:
			case ActionPool.IMAGE_SELECT:
			case ActionPool.ZOOM_IN:
			case ActionPool.ZOOM_OUT:
			case ActionPool.PRINT:
			case ActionPool.EXPORT:
			case ActionPool.SEARCH:
			case ActionPool.REFRESH:
				setActive(false);
				break;
			}
			return;
		}
		switch (actionId) {
		case ActionPool.HAND_TOOL:
		case ActionPool.TEXT_SELECT:
		case ActionPool.IMAGE_SELECT:
			setActive(true);
			break;
		case ActionPool.ZOOM_IN:
			// Zoom in works only below a factor of 128 and only when the current page is above 0.
			// Zoom out has the same page rule with a floor of 0.01.
			setActive(!(zoom >= 128.0F)
					&& reportView.getCurrentPage() > 0);
			break;
		case ActionPool.ZOOM_OUT:
			setActive(!(zoom <= 0.01F)
					&& reportView.getCurrentPage() > 0);
			break;
		case ActionPool.PRINT:
			// Printing needs job info that allows printing and has rows.
			setActive(info != null && info.printingAllowed
					&& !info.noRows);
			break;
		case ActionPool.EXPORT:
			// Archived render data can be neither exported nor refreshed.
			if (reportView.getReportData() instanceof ArchiveRenderData) {
				setActive(false);
			} else {
				setActive(reportView.isExportEnabled() && info != null
						&& !info.noRows);
			}
			break;
		case ActionPool.SEARCH:
			// Search stays available for every loading status except -1, and refresh for every
			// status except 1.
			setActive(loadingStatus != -1);
			break;
		case ActionPool.REFRESH:
			if (reportView.getReportData() instanceof ArchiveRenderData) {
				setActive(false);
			} else {
				setActive(loadingStatus != 1);
			}
			break;
		}
	}

	int getActionId() {
		return actionId;
	}

	int getType() {
		return type;
	}

}

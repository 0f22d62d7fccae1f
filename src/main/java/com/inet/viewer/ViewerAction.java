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
	private boolean enabled = true;
	private int type;
	private int actionId = -1;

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
			putValue(Action.SHORT_DESCRIPTION, getValue(Action.NAME) + " ("
					+ shortcut + ")");
		}

		setActive(false);

		this.type = type;
		this.actionId = actionId;
	}

	ViewerAction(String nameKey, String iconKey) {
		super(MessageLookup.getMessage(nameKey), ViewerUtils
				.getImageIcon(iconKey));
		putValue(Action.SHORT_DESCRIPTION, MessageLookup.getMessage(nameKey));
		putValue(Action.ACTION_COMMAND_KEY, nameKey);
	}

	public void actionPerformed(ActionEvent e) {

		if (reportView == null) {
			return; // ignore
		}

		try {

			switch (actionId) {
			case 0:
				reportView.setMouseActionMode(1);
				break;
			case 1:
				reportView.setMouseActionMode(2);
				break;
			case 2:
				reportView.setMouseActionMode(3);
				break;

			case 7:
				((SwingReportView) reportView).setPreviewMode(true);
				break;
			case 8:
				((SwingReportView) reportView).setPreviewMode(false);
				break;
			case 13:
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

			case 14:
				ReportViewer viewer2 = reportView.getReportViewer();
				viewer2.getViewerContext().export(reportView);
				break;
			case 15:
				NavigationView navView = reportView.getNavigationView();
				int index = navView
						.getNavigationTabIndex(SearchView.TAB_SEARCH);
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
			case 16:
				reportView.refresh();
				break;
			}

		} catch (Throwable ex) {
			ViewerContext context = reportView.getReportViewer()
					.getViewerContext();
			context.showError(ex, reportView);
		}
	}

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

	void updateActiveState() {
		if (reportView == null) {
			switch (actionId) {
			case 0:
			case 1:
			case 2:
			case 7:
			case 8:
			case 13:
			case 14:
			case 15:
			case 16:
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
			case 0:
			case 1:
			case 2:
			case 7:
			case 8:
			case 13:
			case 14:
			case 15:
			case 16:
				setActive(false);
				break;
			}
			return;
		}
		switch (actionId) {
		case 0:
		case 1:
		case 2:
			setActive(true);
			break;
		case 7:
			setActive(!(zoom >= 128.0F)
					&& reportView.getCurrentPage() > 0);
			break;
		case 8:
			setActive(!(zoom <= 0.01F)
					&& reportView.getCurrentPage() > 0);
			break;
		case 13:
			setActive(info != null && info.printingAllowed
					&& !info.noRows);
			break;
		case 14:
			if (reportView.getReportData() instanceof ArchiveRenderData) {
				setActive(false);
			} else {
				setActive(reportView.isExportEnabled() && info != null
						&& !info.noRows);
			}
			break;
		case 15:
			setActive(loadingStatus != -1);
			break;
		case 16:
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

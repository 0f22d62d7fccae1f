/*
 * Builds the ad hoc report editor's toolbar as a split pane. One side holds action buttons:
 * download the report file, download or upload a dump, store or delete stored settings, report
 * properties and, in embedded templates only, a help toggle. The other side holds the page
 * navigation buttons, then the render button and a spinner. actionPerformed handles the action
 * buttons itself and passes any other click, including page and render clicks, to the external
 * listener. The workspace controller sets the toolbar state through update, updateButtonStates,
 * setRendering and onLayoutChanged. The inner dialogs send their requests through that same
 * controller, and the name kept by onLayoutChanged prefills the save dialog.
 */
package com.inet.remote.gui.modules.adhoc;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.model.NumberVO;
import com.inet.adhoc.base.model.ReportInfoVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.AHConstants;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableByteArray;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Request;
import com.inet.remote.gui.RemoteApplication;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.echo2.HeightDetermineButton;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.components.ReportPropertiesDialog;
import com.inet.remote.gui.modules.adhoc.page.AdhocPage;
import com.inet.remote.gui.modules.adhoc.page.ReportPage;
import com.inet.remote.gui.style.AdHocStyle;
import com.inet.remote.gui.template.ContentTemplate;

import echopointng.Separator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.TooManyListenersException;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.button.AbstractButton;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.filetransfer.Download;
import nextapp.echo2.app.filetransfer.DownloadProvider;
import nextapp.echo2.app.filetransfer.UploadEvent;
import nextapp.echo2.app.filetransfer.UploadListener;
import nextapp.echo2.app.filetransfer.UploadSelect;
import nextapp.echo2.app.layout.ColumnLayoutData;
import nextapp.echo2.app.layout.RowLayoutData;
import nextapp.echo2.app.layout.SplitPaneLayoutData;

/**
 * Defines a toolbar to navigate between the page types and to
 * render and store/restore the report data (tools outside of the page content)
 */
public class ReportToolbar extends ContentPane implements ActionListener {

	/**
	 * the icon for the render button
	 */
	public static final ImageReference refreshIcon = AdhocModule.loadImage("toolbar/refresh.png");

	/**
	 * the icon for the when rendering is in progress
	 */
	public static final ImageReference refreshRunIcon = AdhocModule.loadImage("toolbar/refresh_run.gif");

	/**
	 * the icon for the option to stop rendering
	 */
	public static final ImageReference stopIcon = AdhocModule.loadImage("toolbar/stop.png");

	/**
	 * the icon for the disabled render button
	 */
	public static final ImageReference refreshDisabledIcon = AdhocModule.loadImage("toolbar/refresh_disabled.png");

	private static final ImageReference saveIcon = AdhocModule.loadImage("save.png");

	private static final ImageReference saveDisabledIcon = AdhocModule.loadImage("save_disabled.png");

	private static final ImageReference deleteIcon = AdhocModule.loadImage("delete.png");

	private static final ImageReference deleteDisabledIcon = AdhocModule.loadImage("delete_disabled.png");

	private static final ImageReference infoIcon = AdhocModule.loadImage("info.png");

	private static final ImageReference helpIcon = AdhocModule.loadImage("help_16.png");

	private static final ImageReference uploadIcon = AdhocModule.loadImage("actions/upload_16.gif");

	private static final ImageReference uploadDisabledIcon = AdhocModule.loadImage("actions/upload_16_disabled.gif");

	private static final ImageReference downloadIcon = AdhocModule.loadImage("actions/download_16.gif");

	private static final ImageReference downloadDisabledIcon = AdhocModule.loadImage("actions/download_16_disabled.gif");

	private static final ImageReference downloadReportIcon = AdhocModule.loadImage("actions/download_rpt_16.gif");

	private static final ImageReference downloadReportDisabledIcon = AdhocModule.loadImage("actions/download_rpt_16_disabled.gif");

	/**
	 * the container for the page buttons (navigation)
	 */
	private Row pageButtonRow;

	private final MessageBundle messages;

	/**
	 * the optional listener to react on render/etc. button clicks
	 */
	private ActionListener externalListener;

	/**
	 * Workspace that answers the feature flags for storing, report download and dump download,
	 * owns the pages and sends every request built in this class; the listeners passed with each
	 * request run the follow-up steps.
	 */
	private final AdhocWorkspace controller;

	/**
	 * the render button
	 */
	private HeightDetermineButton renderButton;

	/**
	 * Animated icon placed after the render button; hidden until setRendering(true) shows it.
	 */
	private Label spinnerLabel;

	private Button saveDumpButton;

	private Button loadDumpButton;

	private Button saveButton;

	private Button infoButton;

	/**
	 * Holds the action buttons; it is added to the split pane before pageButtonRow, so it fills
	 * the first pane.
	 */
	private Row helperRow;

	private SplitPane splitPane;

	private Button deleteButton;

	/**
	 * Name of the stored report last recorded by onLayoutChanged, used to prefill the save dialog;
	 * null when no stored layout is known, or after a switch to another layout that is not stored.
	 */
	private String storeName;

	/**
	 * Layout ID recorded together with storeName; starts at 0, and only a STORED layout change
	 * overwrites it.
	 */
	private int layoutId;

	private Button saveReportButton;

	/**
	 * Only created when the content template is embedded; otherwise it stays null, and its branch
	 * in actionPerformed cannot match a click.
	 */
	private Button helpButton;

	/**
	 * @param messages message bundle to show translated messages
	 * @param controller executing controller for display actions/status change
	 */
	public ReportToolbar(MessageBundle messages, AdhocWorkspace controller) {
		this.messages = messages;
		this.controller = controller;
		/*
		 * contains background image for page buttons when page button wraps
		 */
		ContentPane mainPane = new ContentPane();
		// This outer pane carries the toolbar background image, so the page buttons stay on the
		// background when their row wraps.
		mainPane.setStyleName(AdHocStyle.toolbarBgImage.getName());

		splitPane = new SplitPane(4);
		splitPane.setStyleName(AdHocStyle.toolbarHelperSplit.getName());

		pageButtonRow = new Row();
		pageButtonRow.setStyleName(AdHocStyle.toolbarRow.getName());

		SplitPaneLayoutData ld = new SplitPaneLayoutData();
		ld.setAlignment(new Alignment(5, 7));
		pageButtonRow.setLayoutData(ld);

		helperRow = new Row();
		helperRow.setStyleName(AdHocStyle.toolbarHelperRow.getName());
		// The child order sets the panes: helperRow goes into the first pane and pageButtonRow
		// into the second.
		splitPane.add(helperRow);
		splitPane.add(pageButtonRow);
		mainPane.add(splitPane);

		// Page buttons and the render button are built before the action buttons.
		// createActionButtons reads ApplicationInstance.getActive(), so the toolbar must be
		// constructed on a thread where an Echo2 application is active.
		addPageButtons();
		createActionButtons();
		add(mainPane);
	}

	/**
	 * Adds the action buttons to helperRow in display order, with separators grouping report
	 * download, dump download and upload, and store, delete and info. The info and help buttons
	 * get no tooltip and no disabled icon.
	 */
	private void createActionButtons() {
		saveReportButton = new Button(downloadReportIcon);
		saveReportButton.setDisabledIcon(downloadReportDisabledIcon);
		saveReportButton.addActionListener(this);
		saveReportButton.setToolTipText(messages.getMsg("Action.saveReport"));
		helperRow.add(saveReportButton);
		Separator separator = new Separator();
		helperRow.add(separator);

		saveDumpButton = new Button(downloadIcon);
		saveDumpButton.setDisabledIcon(downloadDisabledIcon);
		saveDumpButton.addActionListener(this);
		saveDumpButton.setToolTipText(messages.getMsg("Action.saveDump"));
		helperRow.add(saveDumpButton);

		loadDumpButton = new Button(uploadIcon);
		loadDumpButton.setDisabledIcon(uploadDisabledIcon);
		loadDumpButton.addActionListener(this);
		loadDumpButton.setToolTipText(messages.getMsg("Action.loadDump"));
		helperRow.add(loadDumpButton);

		Separator separator1 = new Separator();
		helperRow.add(separator1);

		saveButton = new Button(saveIcon);
		saveButton.setDisabledIcon(saveDisabledIcon);
		saveButton.addActionListener(this);
		saveButton.setToolTipText(messages.getMsg("store.save.btnSaveTooltip"));
		helperRow.add(saveButton);

		deleteButton = new Button(deleteIcon);
		deleteButton.setDisabledIcon(deleteDisabledIcon);
		deleteButton.addActionListener(this);
		deleteButton.setToolTipText(messages.getMsg("store.save.btnDeleteTooltip"));
		helperRow.add(deleteButton);

		infoButton = new Button(infoIcon);
		infoButton.addActionListener(this);
		helperRow.add(infoButton);

		saveButton.setStyleName(AdHocStyle.buttonSmall.getName());
		deleteButton.setStyleName(AdHocStyle.buttonSmall.getName());
		infoButton.setStyleName(AdHocStyle.buttonSmall.getName());

		RemoteApplication application = (RemoteApplication)ApplicationInstance.getActive();
		ContentTemplate contentTemplate = application.getTemplateState().getContentTemplate();
		// The help button exists only for embedded content templates; its click toggles that
		// template's edit mode.
		if (contentTemplate.isEmbedded()) {
			helpButton = new Button(helpIcon);
			helpButton.addActionListener(this);
			helperRow.add(helpButton);

			helpButton.setStyleName(AdHocStyle.buttonSmall.getName());
		}
	}

	/**
	 * Update the activation/visibility of the action buttons
	 */
	public void update() {
		// Visibility follows the controller's feature flags, while the report download, dump
		// download and save buttons are disabled here until updateButtonStates enables them again.
		// Load-dump visibility uses the dump-download flag, and neither load-dump nor delete has
		// its enabled state changed here.
		saveReportButton.setVisible(controller.isDownloadRptActive());
		saveReportButton.setEnabled(false);
		saveDumpButton.setVisible(controller.isDownloadDumpActive());
		saveDumpButton.setEnabled(false);
		loadDumpButton.setVisible(controller.isDownloadDumpActive());
		saveButton.setVisible(controller.isStoreActive());
		saveButton.setEnabled(false);
		deleteButton.setVisible(controller.isStoreActive());
	}

	/**
	 * @param button adds a button to the render toolbar (under the optional page
	 *            buttons)
	 */
	public void addToolbarButton(Button button) {
		// Every button added here gets the plain toolbar style; updateButtonStates later swaps
		// page buttons between this and the active style.
		button.setStyleName(AdHocStyle.buttonToolbar.getName());
		pageButtonRow.add(button);
	}

	/**
	 * add the toolbar buttons (initially disabled)
	 */
	protected void addPageButtons() {
		// Creates one button for each PageType constant at index 0 to 11, so the enum needs at
		// least twelve constants. The index also names the icon files, for example toolbar/3.png
		// and toolbar/3_disabled.png for the fourth constant. The render button is appended after
		// them.
		for (int i = 0; i <= 11; i++) {
			createPageButton(PageType.values()[i], i);
		}
		addRenderButton();
	}

	private void createPageButton(PageType pageType, int i) {
		Button button = new Button(AdhocModule.loadImage("toolbar/" + i + ".png"));
		// Page buttons start hidden and disabled; updateButtonStates shows and enables them from
		// its lists.
		button.setVisible(false);
		button.setEnabled(false);
		button.addActionListener(this);
		button.setDisabledIcon(AdhocModule.loadImage("toolbar/" + i + "_disabled.png"));
		// updateButtonStates turns this back into a PageType with PageType.valueOf, so it must
		// stay the exact constant name.
		button.setActionCommand(pageType.name()); // for later reference
		button.setToolTipText(messages.getMsg("PageType." + pageType)); //sets the hovering text 
		button.setRenderId("page" + pageType.name());
		addToolbarButton(button);
	}

	private void addRenderButton() {
		// Starts hidden but enabled; updateButtonStates reveals it once the Report page holds user
		// choices. actionPerformed handles none of its clicks itself, so they go to the external
		// listener.
		renderButton = new HeightDetermineButton(null);
		renderButton.setIcon(refreshIcon);
		renderButton.setDisabledIcon(refreshDisabledIcon);
		renderButton.setVisible(false);
		renderButton.setEnabled(true);
		renderButton.addActionListener(this);

		renderButton.setDisabledIcon(refreshDisabledIcon);
		renderButton.setActionCommand("ACTION_FINISH"); // for later reference
		renderButton.setToolTipText(messages.getMsg("toolbar.render"));
		renderButton.setRenderId("toolbarBtnRender");

		// spacer before the render button
		Label spacer = new Label();
		// A 32-pixel spacer separates the render button from the page buttons.
		RowLayoutData rld = new RowLayoutData();
		rld.setWidth(new Extent(32, Extent.PX));
		rld.setAlignment(new Alignment(5, 4));
		spacer.setLayoutData(rld);
		pageButtonRow.add(spacer);
		addToolbarButton(renderButton);

		// Sits right after the render button and is shown only while rendering.
		spinnerLabel = new Label(refreshRunIcon);
		spinnerLabel.setVisible(false);
		pageButtonRow.add(spinnerLabel);
	}

	/**
	 * The state of the rendering process (render or stop button appearance)
	 * 
	 * @param isRendering if true the stop button is visible
	 */
	public void setRendering(boolean isRendering) {
		// Only the icon and spinner change; the action command stays ACTION_FINISH, so a click
		// during rendering reaches the external listener with the same command as a render click.
		renderButton.setIcon(isRendering ? stopIcon : refreshIcon);
		spinnerLabel.setVisible(isRendering);
	}

	/**
	 * @param pageTypes the visible {@link PageType}s
	 * @param enabledPages {@link PageType}s that can be switched to
	 * @param currentPage the {@link PageType} to select
	 */
	public void updateButtonStates(List<PageType> pageTypes, List<PageType> enabledPages, PageType currentPage) {
		// Only AbstractButton children are checked, so the spacer and spinner labels are skipped.
		// A button whose command is not a PageType name makes valueOf throw
		// IllegalArgumentException; the catch drops it, and that button keeps its state. A null
		// list hides or disables every page button.
		Component[] buttons = pageButtonRow.getComponents();
		for (Component c : buttons) {
			if (c instanceof AbstractButton) {
				try {
					PageType pt = PageType.valueOf(((AbstractButton)c).getActionCommand());
					c.setVisible(pageTypes != null && pageTypes.contains(pt));
					c.setEnabled(enabledPages != null && enabledPages.contains(pt));
					((AbstractButton)c).setStyleName(pt == currentPage ? AdHocStyle.buttonToolbarActive.getName()
							: AdHocStyle.buttonToolbar.getName());
				} catch (IllegalArgumentException e) {
					// ignore
				}
			}
		}

		// This method can only make the render button visible, never hide it. It becomes visible
		// once the Report page exists and holds user choices.
		if (!renderButton.isVisible() && controller.getPage(PageType.Report) != null
				&& controller.getPage(PageType.Report).getUserChoices() != null) {
			renderButton.setVisible(true);
		}
		AdhocPage activePage = controller.getCurrentPage();
		// Off the Report page, or with no current page, the three save-type buttons follow the
		// controller flags and delete is disabled.
		if (activePage == null || activePage.getPageType() != PageType.Report) {
			saveButton.setEnabled(controller.isStoreActive());
			saveReportButton.setEnabled(controller.isDownloadRptActive());
			saveDumpButton.setEnabled(controller.isDownloadDumpActive());
			deleteButton.setEnabled(false);
		} else {
			// On the Report page the save-type buttons are enabled only when user choices exist;
			// otherwise they keep their state, which after update() is disabled.
			VO userChoices = activePage.getUserChoices();
			if (userChoices != null) {
				saveButton.setEnabled(controller.isStoreActive());
				saveReportButton.setEnabled(controller.isDownloadRptActive());
				saveDumpButton.setEnabled(controller.isDownloadDumpActive());
			}
			// Delete is enabled only for a NumberVO choice whose number maps to LayoutType.STORED,
			// and then only if storing is active. A null choice or any other VO type disables it.
			if (!(userChoices instanceof NumberVO)
					|| AHConstants.LayoutType.getType(((NumberVO)userChoices).getNumber().intValue()) != AHConstants.LayoutType.STORED) {
				deleteButton.setEnabled(false);
			} else {
				deleteButton.setEnabled(controller.isStoreActive());
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Dump download: flushes the current page, requests report info for a CSVData page, and in
		// the callback offers the ReportInfoVO's zipped XML as the report name plus .adhocsave. A
		// null byte array skips the download. The casts require a ReportInfoVO in the response and
		// an existing Report page.
		if (e.getSource() == saveDumpButton) {
			flushPageState();
			Request request = new Request(AHCommand.ReportInfo, new Page(PageType.CSVData, null, null), null);
			ActionListener listener = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					IResponse response = (IResponse)e.getSource();
					VO userChoices = response.getCurrentPage().getUserChoices();
					byte[] data = ((ReportInfoVO)userChoices).getZippedXmlData();
					if (data != null) {
						String reportName = ((ReportPage)controller.getPage(PageType.Report)).getReportName();
						DownloadData dd = new DownloadData(reportName + "." + "adhocsave",
								"application/zip", data);
						ApplicationInstance.getActive().enqueueCommand(new Download(dd, true));
					}
				}
			};
			controller.sendRequest(request, listener, AHCommand.ReportInfo.name(), false);
		} else if (e.getSource() == saveReportButton) {
			// Report download: sends CreateEngine with an empty property map, and the callback
			// offers the KEY_ENGINE_DATA bytes as the report name plus .rpt. A missing property
			// means no download.
			flushPageState();
			Request request = new Request(AHCommand.CreateEngine, null, new HashMap<String, XMLSerializable>());
			ActionListener listener = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					IResponse response = (IResponse)e.getSource();
					XMLSerializableByteArray xBytes = (XMLSerializableByteArray)response.getProperties().get("KEY_ENGINE_DATA");
					if (xBytes != null) {
						byte[] data = xBytes.getValue();
						String reportName = ((ReportPage)controller.getPage(PageType.Report)).getReportName();
						DownloadData dd = new DownloadData(reportName + ".rpt", "application/clearreports.report", data);
						ApplicationInstance.getActive().enqueueCommand(new Download(dd, true));
					}
				}
			};
			controller.sendRequest(request, listener, AHCommand.ReportInfo.name(), false);
		} else if (e.getSource() == loadDumpButton) {
			// Unlike the two downloads and save, loading a dump and deleting do not call
			// flushPageState first.
			DumpLoadDialog dialog = new DumpLoadDialog();
			ApplicationInstance.getActive().getDefaultWindow().getContent().add(dialog);
		} else if (e.getSource() == saveButton) {
			flushPageState();
			SaveReportDialog dialog = new SaveReportDialog();
			ApplicationInstance.getActive().getDefaultWindow().getContent().add(dialog);
		} else if (e.getSource() == deleteButton) {
			final DeleteReportDialog dialog = new DeleteReportDialog();
			ApplicationInstance.getActive().getDefaultWindow().getContent().add(dialog);
		} else if (e.getSource() == infoButton) {
			final ReportPropertiesDialog dialog = new ReportPropertiesDialog(controller, messages);
			// Modal, so the rest of the window is blocked while the properties are shown.
			dialog.setModal(true);
			ApplicationInstance.getActive().getDefaultWindow().getContent().add(dialog);
		} else if (e.getSource() == helpButton) {
			RemoteApplication application = (RemoteApplication)ApplicationInstance.getActive();
			ContentTemplate contentTemplate = application.getTemplateState().getContentTemplate();
			contentTemplate.setEditMode(!contentTemplate.isEditMode());
		} else if (externalListener != null) {
			externalListener.actionPerformed(e);
		}
	}

	/**
	 * Navigates again to the page type already shown, and does nothing when no page is current.
	 * Save, report download and dump download call it before building their requests.
	 */
	private void flushPageState() {
		if (controller.getCurrentPage() != null) {
			controller.navigateTo(controller.getCurrentPage().getPageType());
		}
	}

	/**
	 * @param externalListener the listener to react when buttons a clicked
	 */
	public void setExternalListener(ActionListener externalListener) {
		this.externalListener = externalListener;
	}

	/**
	 * @return the render button
	 */
	public HeightDetermineButton getRenderButton() {
		return renderButton;
	}

	/**
	 * DownloadProvider over an in-memory byte array: the size is the array length and writeFile
	 * writes the whole array in one call. The data must be non-null, which both callers check
	 * before creating it.
	 */
	private class DownloadData implements DownloadProvider {

		private final String name;

		private final String type;

		private final byte[] data;

		public DownloadData(String name, String type, byte[] data) {
			this.name = name;
			this.type = type;
			this.data = data;
		}

		@Override
		public String getContentType() {
			return type;
		}

		@Override
		public String getFileName() {
			return name;
		}

		@Override
		public int getSize() {
			return data.length;
		}

		@Override
		public void writeFile(OutputStream out) throws IOException {
			out.write(data);
		}
	}

	/**
	 * Upload dialog for a dump file. The file is read fully into memory, with a 1 MiB cap, and
	 * sent as a LoadDump request. When the response arrives, the dialog body is replaced by a
	 * result message.
	 */
	private class DumpLoadDialog extends WindowPane implements UploadListener {

		public DumpLoadDialog() {
			setStyleName(AdHocStyle.windowDialog.getName());
			setTitle(messages.getMsg("loadDump.title"));
			setHeight(new Extent(145));
			setWidth(new Extent(500));

			Column column = new Column();
			column.setInsets(new Insets(10));
			column.setCellSpacing(new Extent(5));

			UploadSelect upload = new UploadSelect();
			upload.setStyleName(AdHocStyle.pageBackground.getName());
			upload.setHeight(new Extent(40));
			upload.setWidth(new Extent(99, Extent.PERCENT));
			try {
				upload.addUploadListener(this);
			} catch (TooManyListenersException e) {
				// not possible
			}
			column.add(createLabel(messages.getMsg("loadDump.selectFile")));
			column.add(upload);
			add(column);
		}

		private Label createLabel(String text) {
			Label label = new Label(text);
			label.setStyleName(AdHocStyle.labelOnPageBG.getName());
			return label;
		}

		@Override
		public void fileUpload(UploadEvent e) {
			InputStream in = e.getInputStream();
			// Starts the buffer at the size the upload event reports, so a file within that size
			// needs no buffer growth while copying.
			ByteArrayOutputStream bout = new ByteArrayOutputStream(e.getSize());
			long uploadSize = 0;
			byte[] buffer = new byte[1024 * 16];
			try {
				int len;
				// read in
				while ((len = in.read(buffer)) >= 0) {
					uploadSize += len;
					if (uploadSize > 1024 * 1024) {
						// size limit reached
						new MessageDialog(messages.getMsg("loadDump.error.title"),
								messages.getMsg("error.upload.tooLarge"), null, 2);
						return;
					}
					bout.write(buffer, 0, len);
				}
				// close resources
				in.close();
				bout.close();
			} catch (IOException ex) {
				// On a read error the message shows the exception text, the stream is closed with
				// any close error ignored, and no request is sent.
				new MessageDialog(messages.getMsg("loadDump.error.title"),
						messages.getMsg("loadDump.error.general", ex.getMessage()), ex, 2);
				try {
					e.getInputStream().close();
				} catch (IOException ex2) {
					// ignore
				}
				return;
			}

			// send upload request
			IRequest request = new Request(AHCommand.LoadDump, new Page(PageType.ReportInfo, null, new ReportInfoVO(
					bout.toByteArray(), "dump")), new HashMap<String, XMLSerializable>());
			controller.sendRequest(request, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The dialog switches to its result view first, then the same event goes to
					// the controller's own response listener so the workspace also processes the
					// LoadDump response.
					showResult();
					controller.getResponseListener().actionPerformed(e);
				}
			}, AHCommand.LoadDump.name(), false);
		}

		private void showResult() {
			// Replaces the upload form with a result label and an OK button that closes the
			// dialog; the OK row sits in the 30-pixel first pane of the split.
			removeAll();
			SplitPane split = new SplitPane(6, new Extent(30));
			split.setStyleName(AdHocStyle.splitDefault.getName());
			Column column = new Column();
			column.setCellSpacing(new Extent(5));
			column.setInsets(new Insets(10));

			column.add(createLabel(messages.getMsg("loadDump.result")));
			Button okButton = new Button(messages.getMsg("OK"));
			okButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					userClose();
				}
			});
			okButton.setStyleName(AdHocStyle.buttonSmall.getName());
			Row row = new Row();
			row.setCellSpacing(new Extent(5));
			ColumnLayoutData cld = new ColumnLayoutData();
			cld.setAlignment(new Alignment(4, 4));
			row.setLayoutData(cld);
			row.add(okButton);
			Column okColumn = new Column();
			okColumn.add(row);
			split.add(okColumn);
			split.add(column);
			add(split);
		}

		@Override
		public void invalidFileUpload(UploadEvent e) {
			// Only empty uploads get a message here; other invalid uploads are ignored without
			// feedback.
			if (e.getSize() == 0) {
				new MessageDialog(messages.getMsg("loadDump.error.title"),
						messages.getMsg(ErrorCodes.uploadEmpty.getI18nKey()), 2);
				try {
					e.getInputStream().close();
				} catch (IOException ex) {
					// ignore
				}
			}
		}
	}

	/**
	 * Confirms removal of the current page's stored settings; Cancel gets the initial focus.
	 */
	private class DeleteReportDialog extends WindowPane implements ActionListener {

		private Button okButton;

		private Button cancelButton;

		/**
		 * Default Constructor
		 */
		public DeleteReportDialog() {
			setStyleName(AdHocStyle.windowDialog.getName());
			setTitle(messages.getMsg("store.save.delete.title"));
			setHeight(new Extent(140));
			setWidth(new Extent(460));

			Column column = new Column();
			column.setInsets(new Insets(5));
			column.setCellSpacing(new Extent(5));

			ColumnLayoutData cld = new ColumnLayoutData();
			cld.setAlignment(new Alignment(3, 4));
			// The dialog shows "---" when the current page is not the Report page; otherwise it
			// shows that page's report name, shortened.
			String reportName = "---";
			AdhocPage page = controller.getCurrentPage();
			if (page != null && page.getPageType() == PageType.Report) {
				reportName = ((ReportPage)page).getReportName();
			}
			Label info = new Label(messages.getMsg("store.save.delete.confirm", shortenName(reportName)));
			info.setStyleName(AdHocStyle.labelOnPageBG.getName());
			info.setLayoutData(cld);
			column.add(info);

			ColumnLayoutData rowCLD = new ColumnLayoutData();
			rowCLD.setAlignment(new Alignment(4, 4));

			okButton = new Button(messages.getMsg("OK"));
			okButton.addActionListener(this);
			okButton.setStyleName(AdHocStyle.buttonSmall.getName());

			cancelButton = new Button(messages.getMsg("Cancel"));
			cancelButton.addActionListener(this);
			cancelButton.setStyleName(AdHocStyle.buttonSmall.getName());

			Column buttonColumn = new Column();
			Row row = new Row();
			row.setCellSpacing(new Extent(5));
			row.setLayoutData(rowCLD);
			row.add(okButton);
			row.add(cancelButton);

			buttonColumn.add(row);

			SplitPane split = new SplitPane(6, new Extent(26));
			split.add(buttonColumn);
			split.add(column);
			add(split);

			ApplicationInstance.getActive().setFocusedComponent(cancelButton);
		}

		private String shortenName(String reportName) {
			// Names longer than 15 characters become their first 12 characters plus "...", so
			// "QuarterlySalesSummary" (21 characters) shows as "QuarterlySal...". Names of 15
			// characters or fewer stay unchanged, and null passes through.
			if (reportName != null && reportName.length() > 15) {
				return reportName.substring(0, 12) + "...";
			}
			return reportName;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == cancelButton) {
				userClose();
			} else if (e.getSource() == okButton) {
				// Sends RemoveSettings with the current page's type and user choices, so a page
				// must be current when OK is pressed. On a valid response the dialog closes, the
				// controller's showPage(null, true) runs, and a current ReportPage is told through
				// onSettingsRemoved. An invalid response leaves the dialog open.
				AdhocPage page = controller.getCurrentPage();
				Page removePage = new Page(page.getPageType(), page.getUserChoices(), null);
				IRequest request = new Request(AHCommand.RemoveSettings, removePage, new HashMap<String, XMLSerializable>());
				controller.sendRequest(request, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						IResponse response = (IResponse)e.getSource();
						if (response.isValidResponse()) {
							userClose();
							controller.showPage(null, true);
							AdhocPage page = controller.getCurrentPage();
							if (page instanceof ReportPage) {
								((ReportPage)page).onSettingsRemoved();
							}
						}
					}
				}, AHCommand.StoreSettings.name(), false);
			}
		}
	}

	/**
	 * Asks for a name and stores the settings under it. After a valid response the same window
	 * switches to a success view whose OK button closes it.
	 */
	private class SaveReportDialog extends WindowPane implements ActionListener {

		private TextField nameField;

		private Button okButton;

		private Button cancelButton;

		private Button closeButton;

		private Column messageColumn;

		private Column buttonColumn;

		public SaveReportDialog() {
			setStyleName(AdHocStyle.windowDialog.getName());
			setTitle(messages.getMsg("store.saveDlg.title"));
			setHeight(new Extent(140));

			messageColumn = new Column();
			messageColumn.setInsets(new Insets(5));

			ColumnLayoutData cld = new ColumnLayoutData();
			cld.setAlignment(new Alignment(3, 4));
			Label message = new Label(messages.getMsg("store.saveDlg.request"));
			message.setLayoutData(cld);
			message.setStyleName(AdHocStyle.labelOnPageBG.getName());
			messageColumn.add(message);

			ColumnLayoutData rowCLD = new ColumnLayoutData();
			rowCLD.setAlignment(new Alignment(4, 4));

			nameField = new TextField();
			nameField.setWidth(new Extent(99, Extent.PERCENT));
			nameField.setLayoutData(rowCLD);
			// Pressing Enter in the text field fires an action that is handled like the OK button.
			nameField.addActionListener(this);
			nameField.setStyleName(AdHocStyle.textFieldDefault.getName());
			// Prefilled with the name last recorded by onLayoutChanged, so saving a report opened
			// from a stored layout suggests its name.
			if (storeName != null) {
				nameField.setText(storeName);
			}

			// buttons
			cld = new ColumnLayoutData();
			cld.setAlignment(new Alignment(3, 4));
			okButton = new Button(messages.getMsg("OK"));
			okButton.setStyleName(AdHocStyle.buttonSmall.getName());
			okButton.addActionListener(this);
			cancelButton = new Button(messages.getMsg("Cancel"));
			cancelButton.setStyleName(AdHocStyle.buttonSmall.getName());
			cancelButton.addActionListener(this);

			// finish dialog layout: no buttons in text row
			buttonColumn = new Column();
			Row row = new Row();
			row.setCellSpacing(new Extent(5));
			row.setLayoutData(rowCLD);
			row.add(okButton);
			row.add(cancelButton);

			messageColumn.add(nameField);
			buttonColumn.add(row);

			SplitPane split = new SplitPane(6, new Extent(26));
			split.add(buttonColumn);
			split.add(messageColumn);
			add(split);

			ApplicationInstance.getActive().setFocusedComponent(nameField);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == cancelButton) {
				userClose();
			}
			// The name is sent as KEY_STORE_NAME exactly as typed, with no check here, so empty
			// text is sent too. A valid response shows the success view and calls resetLastUpdate
			// on the controller; otherwise the dialog stays as it is.
			if (e.getSource() == okButton || e.getSource() == nameField) {
				IRequest request = new Request(AHCommand.StoreSettings, null, new HashMap<String, XMLSerializable>());
				request.getProperties().put("KEY_STORE_NAME", new XMLSerializableString(nameField.getText()));
				controller.sendRequest(request, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						IResponse response = (IResponse)e.getSource();
						if (response.isValidResponse()) {
							showSuccess();
							controller.resetLastUpdate();
						}
					}
				}, AHCommand.StoreSettings.name(), false);
			}
			// closeButton exists only after showSuccess, so this branch can match only in the
			// success view. When the Report page is current, showPage(null, true) runs before the
			// dialog closes.
			if (e.getSource() == closeButton) {
				// report successfully stored
				if (controller.getCurrentPage().getPageType() == PageType.Report) {
					controller.showPage(null, true);
				}
				userClose();
			}
		}

		private void showSuccess() {
			// Clearing both columns drops the name field and the OK and Cancel buttons, so no
			// second store request can be sent from this window.
			messageColumn.removeAll();
			buttonColumn.removeAll();
			ColumnLayoutData cld = new ColumnLayoutData();
			cld.setAlignment(new Alignment(4, 4));
			Label message = new Label(messages.getMsg("store.saveDlg.success"));
			message.setLayoutData(cld);
			messageColumn.add(message);
			closeButton = new Button(messages.getMsg("OK"));
			closeButton.addActionListener(this);
			Row row = new Row();
			row.add(closeButton);
			row.setLayoutData(cld);
			buttonColumn.add(row);
			ApplicationInstance.getActive().setFocusedComponent(closeButton);
		}

	}

	/**
	 * @param layoutId the new current layout ID
	 * @param layoutTypeNr the layout type number (STORED allows saving to
	 *            backend)
	 */
	public void onLayoutChanged(int layoutId, int layoutTypeNr) {
		// Only STORED layouts update storeName and layoutId, reading the name from the Report
		// page, which must exist. For other types the name is cleared only when the ID differs
		// from the recorded one. After stored layout 7, a non-stored change with ID 7 keeps the
		// name, while ID 8 clears it and layoutId stays 7.
		if (AHConstants.LayoutType.getType(layoutTypeNr) == AHConstants.LayoutType.STORED) {
			// remember the stored report name and layout ID
			this.storeName = ((ReportPage)controller.getPage(PageType.Report)).getReportName();
			this.layoutId = layoutId;
		} else if (this.layoutId != layoutId) {
			// another layout: forget the stored name
			this.storeName = null;
		}
	}
}

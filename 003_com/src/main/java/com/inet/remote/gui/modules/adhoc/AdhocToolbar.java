package com.inet.remote.gui.modules.adhoc;

import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.model.NumberVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.AHConstants.LayoutType;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Request;
import com.inet.remote.gui.RemoteGuiApplication;
import com.inet.remote.gui.echo2.HeightDetermineButton;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.components.SettingsBrowserDialog;
import com.inet.remote.gui.modules.adhoc.page.AdhocPage;
import com.inet.remote.gui.modules.adhoc.page.ReportPage;
import com.inet.remote.gui.style.AdHocStyle;
import com.inet.remote.gui.template.TemplateLayout;

import java.util.HashMap;
import java.util.List;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.CheckBox;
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
import nextapp.echo2.app.layout.ColumnLayoutData;
import nextapp.echo2.app.layout.RowLayoutData;
import nextapp.echo2.app.layout.SplitPaneLayoutData;

/**
 * The toolbar for the Adhoc ContentPanel.
 */
public class AdhocToolbar extends ContentPane implements ActionListener
{
    /**
     * The default height of the dialogs;
     */
    private static final int DEFAULT_HEIGHT       = 140;

    /**
     * The default width of the dialogs;
     */
    private static final int DEFAULT_WIDTH        = 460;

    /**
     * The default gap between components.
     */
    private static final int DEFAULT_GAP          = 5;

    /**
     * The default height of the buttons.
     */
    private static final int BUTTON_HEIGHT        = 26;

    /**
     * The default toolbar refresh icon.
     */
    public static final ImageReference refreshIcon  = AdhocModule.getImageReference("toolbar/refresh.png");

    /**
     * The toolbar stop icon.
     */
    public static final ImageReference stopIcon  = AdhocModule.getImageReference("toolbar/stop.png");

    /**
     * The default toolbar refresh icon, when disabled.
     */
    public static final ImageReference refreshDisabledIcon  = AdhocModule.getImageReference("toolbar/refresh_disabled.png");

    /**
     * The save button icon.
     */
    private static final ImageReference saveIcon    = AdhocModule.getImageReference("save.png");

    /**
     * The save button icon, when disabled.
     */
    private static final ImageReference saveDisabledIcon = AdhocModule.getImageReference("save_disabled.png");

    /**
     * The delete button icon.
     */
    private static final ImageReference deleteIcon  = AdhocModule.getImageReference("delete.png");

    /**
     * The delete button icon, when disabled.
     */
    private static final ImageReference deleteDisabledIcon = AdhocModule.getImageReference("delete_disabled.png");

    /**
     * The info button icon.
     */
    private static final ImageReference infoIcon    = AdhocModule.getImageReference("info.png");

    /**
     * The help button icon.
     */
    private static final ImageReference helpIcon    = AdhocModule.getImageReference("help_16.png");

    /**
     * A serial version UID for serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The Row that holds the toolbar components.
     */
    private Row                 toolbarRow;

    /**
     * The ActionListener to forward events.
     */
    private ActionListener      externalListener;

    /**
     * The MessageBundle for the localized texts.
     */
    private final MessageBundle messages;

    /**
     * The Button used to re-render the report.
     */
    private HeightDetermineButton          renderButton;

    /**
     * The SplitPane that separates the toolbar and the helper buttons.
     */
    private SplitPane           splitPane;

    /**
     * A layout row to contain the helper buttons, such as 'save' or 'delete'.
     */
    private Row                 helperRow;

    /**
     * The button that triggers the save 'dialog'.
     */
    private Button              saveButton;

    /**
     * The button that triggers the delete 'dialog'.
     */
    private Button              deleteButton;

    /**
     * The button that triggers the info dialog.
     */
    private Button              infoButton;

    /**
     * The help button to show help on the current page.
     */
    private Button              helpButton;

    /**
     * The page controller.
     */
    private final AdHocPanel        controller;

    /**
     * Kept on the toolbar, not in a SaveDialog, so the checkbox state survives between dialogs;
     * every SaveDialog event writes it back.
     */
    private boolean overwriteFlag = false;

    /**
     * Name shown as the default in the next SaveDialog; set when a stored layout is chosen and
     * cleared when a different layout key is chosen.
     */
    private String storedName;

    /**
     * Key of the layout that storedName belongs to; starts at 0 until a stored layout is chosen.
     */
    private int storedLayoutKey;

    /**
     * Create a new toolbar object.
     *
     * @param messages the MessageBundle to get the button descriptions from.
     */
    public AdhocToolbar(final MessageBundle messages, final AdHocPanel controller)
    {
        this.messages = messages;
        this.controller = controller;
        ContentPane contentPane = new ContentPane();
        contentPane.setStyleName(AdHocStyle.toolbarBgImage.getName());
        // The helper row is added first and the toolbar row second, so the order of the two add
        // calls decides which side each row takes in the split.
        splitPane = new SplitPane(4);
        splitPane.setStyleName(AdHocStyle.toolbarHelperSplit.getName());
        toolbarRow = new Row();
        toolbarRow.setStyleName(AdHocStyle.toolbarRow.getName());
        SplitPaneLayoutData spld = new SplitPaneLayoutData();
        spld.setAlignment(new Alignment(Alignment.RIGHT, Alignment.BOTTOM));
        toolbarRow.setLayoutData(spld);
        helperRow = new Row();
        helperRow.setStyleName(AdHocStyle.toolbarHelperRow.getName());
        splitPane.add(helperRow);
        splitPane.add(toolbarRow);
        contentPane.add(splitPane);
        // Page buttons must exist before the first updateButtonStates call, which finds them by
        // their action command in toolbarRow.
        initPageButtons();
        initStoreButtons();
        add(contentPane);
    }

    /**
     * Initializes the 'store' buttons.
     */
    private void initStoreButtons() {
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

        // The help button is only created in embedded mode, so helpButton stays null otherwise; in
        // actionPerformed a null source never matches it.
        if (((RemoteGuiApplication)ApplicationInstance.getActive()).getMainView().getTemplateLayout().isEmbedded()) {
            helpButton = new Button(helpIcon);
            helpButton.addActionListener(this);
            helperRow.add(helpButton);
            helpButton.setStyleName(AdHocStyle.buttonSmall.getName());
        }
    }

    /**
     * Updates the state of the buttons, depending on whether storing is active.
     */
    public void update()
    {
        // Saving starts disabled; only updateButtonStates enables it once the current page state
        // allows storing.
        saveButton.setVisible(controller.isStoreActive());
        saveButton.setEnabled(false);
        deleteButton.setVisible(controller.isStoreActive());

    }

    /**
     * Add a button to the row.
     *
     * @param toAdd the button to add.
     */
    public void addButton(final Button toAdd)
    {
        // Every toolbar button gets the inactive style here; updateButtonStates swaps in the
        // active style for the selected page.
        toAdd.setStyleName(AdHocStyle.buttonToolbar.getName());
        toolbarRow.add(toAdd);
    }

    /**
     * Initialize all buttons with default values.
     */
    protected void initPageButtons()
    {
        // create the buttons for the first twelve page types
        for (int i = 0; i <= 11; i++) {
            // Uses the first twelve PageType constants by ordinal, so the enum must keep at least
            // twelve values and their order must match the icon files 0.png to 11.png.
            addPageButton(PageType.values()[i], i);
        }
        initRenderButton();
    }

    private void addPageButton(PageType pageType, int i) {
        // Icon files are chosen by position, e.g. i = 3 loads toolbar/3.png and
        // toolbar/3_disabled.png.
        Button button = new Button(AdhocModule.getImageReference("toolbar/" + i + ".png"));
        button.setVisible(false);
        button.setEnabled(false);
        button.addActionListener(this);
        button.setDisabledIcon(AdhocModule.getImageReference("toolbar/" + i + "_disabled.png"));
        // The enum name as the action command lets updateButtonStates map a button back to its
        // PageType with valueOf.
        button.setActionCommand(pageType.name());
        button.setToolTipText(messages.getMsg("PageType." + pageType));
        // Register the button globally as a named component.
        button.setRenderId("page" + pageType.name());
        addButton(button);
    }

    /**
     * Init the render button to update the report view.
     */
    private void initRenderButton() {
        // "ACTION_FINISH" is not a PageType name, so updateButtonStates leaves this button's
        // visibility to its own rule.
        renderButton = new HeightDetermineButton(null);
        renderButton.setIcon(refreshIcon);
        renderButton.setVisible(false);
        // Starts hidden but enabled, so once it is made visible it can be clicked without a
        // further enable call.
        renderButton.setEnabled(true);
        renderButton.addActionListener(this);
        renderButton.setDisabledIcon(refreshDisabledIcon);
        renderButton.setActionCommand("ACTION_FINISH");
        renderButton.setToolTipText(messages.getMsg("toolbar.render"));
        // Register the button globally as a named component.
        renderButton.setRenderId( "toolbarBtnRender" );

        // insert a blank label to make gap to other buttons
        Label filler = new Label();
        RowLayoutData fillerData = new RowLayoutData();
        // A 32-pixel fixed gap keeps the render button apart from the page buttons.
        fillerData.setWidth(new Extent(32, 1));
        fillerData.setAlignment(new Alignment(Alignment.RIGHT, Alignment.CENTER));
        filler.setLayoutData(fillerData);
        toolbarRow.add(filler);
        addButton(renderButton);
    }

    /**
     * Update the toolbar to represent the current page state. Hide all buttons but the ones defined by the parent page object.
     *
     * @param visible the PageType list to make visible.
     * @param enabled the PageType list to enable.
     * @param selected the PageType to highlight as selected.
     */
    public void updateButtonStates(List<PageType> visible, List<PageType> enabled, PageType selected)
    {
        for (Component c : toolbarRow.getComponents()) {
            if (c instanceof AbstractButton) {
                try {
                    // valueOf throws IllegalArgumentException for commands like "ACTION_FINISH";
                    // the catch skips those buttons. A null command would throw
                    // NullPointerException instead, so every button added here needs a command.
                    PageType type = PageType.valueOf(((AbstractButton)c).getActionCommand());
                    // A null list hides or disables every page button.
                    c.setVisible(visible != null && visible.contains(type));
                    c.setEnabled(enabled != null && enabled.contains(type));
                    ((AbstractButton)c).setStyleName(type==selected ?
                                                     AdHocStyle.buttonToolbarActive.getName() :
                                                     AdHocStyle.buttonToolbar.getName());
                }
                catch (IllegalArgumentException e) {
                    continue; // the action command is not of type PageType
                }
            }
        }

        // set render button state to active if there is any result configuration available
        if (!renderButton.isVisible() && controller.getPage(PageType.Report) != null
            && controller.getPage(PageType.Report).getUserChoices() != null) {
            renderButton.setVisible(true);
        }

        // update the state of the store buttons depending on the report state
        if ( controller.isStoreActive() )
        {
            AdhocPage reportPage = controller.getCurrentPage();
            if ( reportPage != null && reportPage.getPageType() == PageType.Report )
            {
                VO choices = reportPage.getUserChoices();
                if ( choices != null )
                {
                    saveButton.setEnabled(true);
                }
                // Delete is only allowed when the report choices point to a stored layout, because
                // only stored layouts can be removed.
                if ( choices instanceof NumberVO &&
                     LayoutType.getType(((NumberVO)choices).getNumber().intValue()) == LayoutType.STORED )
                {
                    deleteButton.setEnabled(true);
                }
                else
                {
                    deleteButton.setEnabled(false);
                }
            }
            else
            {
                // On pages other than the report, saving is always allowed and deleting never is.
                saveButton.setEnabled(true);
                deleteButton.setEnabled(false);
            }
        }
    }

    /**
     * Handles the helper buttons and forwards other events.
     *
     * @param event the ActionEvent to handle.
     */
    @Override
    public void actionPerformed(final ActionEvent event)
    {
        // handle the helper buttons
        if ( event.getSource() == saveButton )
        {
            // Showing the current page again before saving makes sure its latest choices have been
            // applied.
            if ( controller.getCurrentPage() != null ) {
                controller.showPage(controller.getCurrentPage().getPageType());
            }
            SaveDialog saveDialog = new SaveDialog();
            // Dialogs are added to the window's content pane so they float above the whole
            // application, not inside the toolbar.
            ApplicationInstance.getActive().getDefaultWindow().getContent().add(saveDialog);
        }
        else if ( event.getSource() == deleteButton )
        {
            DeleteConfirmDialog confirmDialog = new DeleteConfirmDialog();
            ApplicationInstance.getActive().getDefaultWindow().getContent().add(confirmDialog);
        }
        else if ( event.getSource() == infoButton )
        {
            SettingsBrowserDialog settingsDialog = new SettingsBrowserDialog( controller, messages );
            ApplicationInstance.getActive().getDefaultWindow().getContent().add(settingsDialog);
        }
        else if ( event.getSource() == helpButton )
        {
            TemplateLayout layout = ((RemoteGuiApplication)ApplicationInstance.getActive()).getMainView().getTemplateLayout();
            // Toggles the help panel; each click flips it to the opposite state.
            layout.setHelpVisible( !layout.isHelpVisible() );
        }
        // forward remaining events to the parent page
        else if ( externalListener != null )
        {
            // Page buttons and the render button reach the page through here; with no listener
            // set, their clicks are ignored.
            externalListener.actionPerformed(event);
        }
    }

    /**
     * Sets the listener to forward remaining events to.
     *
     * @param listener the ActionListener to notify of events from the page buttons.
     */
    public void setListener(final ActionListener listener)
    {
        this.externalListener = listener;
    }

    /**
     * Returns the render button component.
     *
     * @return the Button to start rendering the report.
     */
    public HeightDetermineButton getRenderButton()
    {
        return renderButton;
    }

    /**
     * The dialog that allows to store the current page settings.
     */
    private class SaveDialog extends WindowPane implements ActionListener
    {
        private TextField nameField;

        private CheckBox overwriteCheck;

        private Button okButton;

        private Button cancelButton;

        private Button closeButton;

        private Column contentColumn;

        private Column buttonColumn;

        public SaveDialog()
        {
            setStyleName(AdHocStyle.windowDialog.getName());
            setTitle(messages.getMsg("store.saveDlg.title"));
            // Only the height is fixed; the width stays at the WindowPane default.
            setHeight(new Extent(170));
            contentColumn = new Column();
            contentColumn.setInsets(new Insets(DEFAULT_GAP));
            ColumnLayoutData labelLayout = new ColumnLayoutData();
            labelLayout.setAlignment(new Alignment(Alignment.LEFT, Alignment.CENTER));
            Label requestLabel = new Label(messages.getMsg("store.saveDlg.request"));
            requestLabel.setLayoutData(labelLayout);
            requestLabel.setStyleName(AdHocStyle.labelOnPageBG.getName());
            contentColumn.add(requestLabel);
            ColumnLayoutData textLayout = new ColumnLayoutData();
            textLayout.setAlignment(new Alignment(Alignment.CENTER, Alignment.CENTER));
            nameField = new TextField();
            nameField.setWidth(new Extent(99, 2));

            // restore saved state if any
            nameField.setLayoutData(textLayout);
            nameField.addActionListener(this);
            nameField.setStyleName(AdHocStyle.textFieldDefault.getName());
            // Puts the last stored layout name in the field so that saving again overwrites it by
            // default.
            if (storedName != null) {
                nameField.setText(storedName);
            }

            ColumnLayoutData labelLayout2 = new ColumnLayoutData();
            labelLayout2.setAlignment(new Alignment(Alignment.LEFT, Alignment.CENTER));
            overwriteCheck = new CheckBox();
            overwriteCheck.setText(messages.getMsg("store.save.Overwrite"));
            overwriteCheck.setLayoutData(labelLayout2);
            overwriteCheck.setWidth(new Extent(99, 2));
            overwriteCheck.setStyleName(AdHocStyle.checkBox.getName());
            // restore saved state if any
            overwriteCheck.setSelected(overwriteFlag);

            okButton = new Button(messages.getMsg("OK"));
            okButton.setStyleName(AdHocStyle.buttonSmall.getName());
            okButton.addActionListener(this);
            cancelButton = new Button(messages.getMsg("Cancel"));
            cancelButton.setStyleName(AdHocStyle.buttonSmall.getName());
            cancelButton.addActionListener(this);
            buttonColumn = new Column();
            Row buttonRow = new Row();
            buttonRow.setCellSpacing(new Extent(DEFAULT_GAP));
            buttonRow.setLayoutData(textLayout);
            buttonRow.add(okButton);
            buttonRow.add(cancelButton);

            contentColumn.add(nameField);
            contentColumn.add(overwriteCheck);

            buttonColumn.add(buttonRow);

            // The pane holds the buttons in a fixed BUTTON_HEIGHT strip, and the content fills the
            // rest.
            SplitPane splitPane = new SplitPane(6, new Extent(BUTTON_HEIGHT));
            splitPane.add(buttonColumn);
            splitPane.add(contentColumn);
            add(splitPane);
            ApplicationInstance.getActive().setFocusedComponent(nameField);
        }

        @Override
        public void actionPerformed(final ActionEvent event)
        {
            // Saved before the event is handled so the choice survives even when the dialog is
            // cancelled.
            overwriteFlag = overwriteCheck.isSelected(); // store the overwrite flag
            if (event.getSource() == cancelButton) {
                userClose();
            }
            // Pressing Enter in the name field works like clicking OK.
            if ( event.getSource() == okButton || event.getSource() == nameField )
            {
                IRequest request = new Request(AHCommand.StoreSettings, null, new HashMap<String, XMLSerializable>());

                request.getProperties().put("KEY_STORE_NAME",
                                            new XMLSerializableString(nameField.getText()));
                request.getProperties().put("KEY_STORE_OVERWRITE",
                                            new XMLSerializableBoolean(overwriteCheck.isSelected()));

                controller.sendRequest(request, new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        if (((IResponse)e.getSource()).isValidResponse())
                        {
                            showSaveSuccess();
                            // Runs only on a valid response; after a failed response the dialog
                            // stays as it was.
                            controller.resetLastUpdate();
                        }
                    }

                }, AHCommand.StoreSettings.name(), false);
            }
            // closeButton exists only after showSaveSuccess, so until then this is only true if
            // the event source is null.
            if ( event.getSource() == closeButton )
            {
                // Assumes a current page exists; a null page here would throw.
                if ( controller.getCurrentPage().getPageType() == PageType.Report )
                {
                    // Refreshes the report page after a successful save so the list of stored
                    // layouts shows the new entry.
                    controller.refreshPage(null, true);
                }
                userClose();
            }
        }

        /**
         * Shows a success message in the dialog after saving a report.
         */
        private void showSaveSuccess()
        {
            // hide previous dialog content
            contentColumn.removeAll();
            // The same window is reused for the success message, so the old fields and buttons are
            // removed first.
            buttonColumn.removeAll();

            ColumnLayoutData labelLayout = new ColumnLayoutData();
            labelLayout.setAlignment(new Alignment(Alignment.CENTER, Alignment.CENTER));
            Label requestLabel = new Label(messages.getMsg("store.saveDlg.success"));
            requestLabel.setLayoutData(labelLayout);
            contentColumn.add(requestLabel);

            closeButton = new Button(messages.getMsg("OK"));
            closeButton.addActionListener(this);
            Row buttonRow = new Row();
            buttonRow.add(closeButton);
            buttonRow.setLayoutData(labelLayout);
            buttonColumn.add(buttonRow);
            ApplicationInstance.getActive().setFocusedComponent(closeButton);
        }

    }

    /**
     * A dialog that asks the user to confirm the deletion of a report.
     */
    private class DeleteConfirmDialog extends WindowPane implements ActionListener
    {
        /**
         * The length of the report name after which truncation occurs.
         */
        private static final int NAME_TRIM_LENGTH = 15;

        /**
         * To be displayed when the name is not known.
         */
        private static final String DEFAULT_NAME  = "---";

        private Button okButton;
        private Button cancelButton;

        public DeleteConfirmDialog()
        {
            setStyleName(AdHocStyle.windowDialog.getName());
            setTitle(messages.getMsg("store.save.delete.title"));
            setHeight(new Extent(DEFAULT_HEIGHT));
            setWidth(new Extent(DEFAULT_WIDTH));

            Column contentColumn = new Column();
            contentColumn.setInsets(new Insets(DEFAULT_GAP));
            contentColumn.setCellSpacing(new Extent(DEFAULT_GAP));
            ColumnLayoutData labelLayout = new ColumnLayoutData();
            labelLayout.setAlignment(new Alignment(Alignment.LEFT, Alignment.CENTER));
            // Used when the current page is not the report page; a null name from the report page
            // stays null and is passed through trimName unchanged.
            String reportName = DEFAULT_NAME;
            AdhocPage reportPage = controller.getCurrentPage();
            if ( reportPage != null && reportPage.getPageType() == PageType.Report )
            {
                reportName = ((ReportPage)reportPage).getSelectedReportName();
            }
            Label requestLabel = new Label(messages.getMsg("store.save.delete.confirm", trimName(reportName)));
            requestLabel.setStyleName(AdHocStyle.labelOnPageBG.getName());
            requestLabel.setLayoutData(labelLayout);
            contentColumn.add(requestLabel);

            ColumnLayoutData buttonLayout = new ColumnLayoutData();
            buttonLayout.setAlignment(new Alignment(Alignment.CENTER, Alignment.CENTER));

            okButton = new Button(messages.getMsg("OK"));
            okButton.addActionListener(this);
            okButton.setStyleName(AdHocStyle.buttonSmall.getName());
            cancelButton = new Button(messages.getMsg("Cancel"));
            cancelButton.addActionListener(this);
            cancelButton.setStyleName(AdHocStyle.buttonSmall.getName());
            Column buttonColumn = new Column();
            Row buttonRow = new Row();
            buttonRow.setCellSpacing(new Extent(DEFAULT_GAP));
            buttonRow.setLayoutData(buttonLayout);
            buttonRow.add(okButton);
            buttonRow.add(cancelButton);
            buttonColumn.add(buttonRow);

            SplitPane splitPane = new SplitPane(6, new Extent(BUTTON_HEIGHT));
            splitPane.add(buttonColumn);
            splitPane.add(contentColumn);

            add(splitPane);
            // Focus goes to Cancel so that pressing Enter does not delete by accident.
            ApplicationInstance.getActive().setFocusedComponent(cancelButton);
        }

        /**
         * Trims the input if it is larger than {@link #NAME_TRIM_LENGTH}.
         *
         * @param  input the name to trim, may be null.
         * @return the trimmed name.
         */
        private String trimName(final String input)
        {
            if ( input != null && input.length() > NAME_TRIM_LENGTH)
            {
                // Keeps 12 characters and adds "...", so the result is exactly 15 long, e.g.
                // "QuarterlySalesReport" becomes "QuarterlySal...".
                return input.substring(0,NAME_TRIM_LENGTH-3)+"...";
            }
            return input;
        }

        @Override
        public void actionPerformed(final ActionEvent event)
        {
            if ( event.getSource() == cancelButton )
            {
                userClose();
            }
            else if ( event.getSource() == okButton )
            {
                // send request to remove-settings
                AdhocPage reportPage = controller.getCurrentPage();

                // Assumes a current page exists; the page type and choices tell the server which
                // stored layout to remove.
                Page page = new Page(reportPage.getPageType(), reportPage.getUserChoices(), null);
                Request request = new Request(AHCommand.RemoveSettings, page, new HashMap<String, XMLSerializable>());

                controller.sendRequest(request, new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent event)
                    {
                        if ( ((IResponse)event.getSource()).isValidResponse() )
                        {
                            // The dialog is closed first, then the page is refreshed so the
                            // deleted entry disappears from the list.
                            userClose();
                            // re-show the current page to see that the report list is updated
                            controller.refreshPage(null, true);
                            // re-show the report node in the tree if available
                            AdhocPage activePage = controller.getCurrentPage();
                            if ( activePage instanceof ReportPage )
                                ((ReportPage)activePage).selectStoredDirectory();
                        }
                    }
                }, AHCommand.StoreSettings.name(), false);
            }
        }

    }

    /**
     * Remembers the name of a stored layout, or forgets it if another layout was chosen.
     *
     * @param layoutKey the key of the current layout.
     * @param layoutType the type of the current layout.
     */
    public void onLayoutTypeChanged(int layoutKey, int layoutType)
    {
        // Choosing a stored layout records its name and key; choosing a different key afterwards
        // clears the name, while going back to the same key keeps it.
        if (LayoutType.getType(layoutType) == LayoutType.STORED) {
            storedName = ((ReportPage)controller.getPage(PageType.Report)).getSelectedReportName();
            storedLayoutKey = layoutKey;
        }
        else if (storedLayoutKey != layoutKey ) {
            // If the key has not changed, the name is kept, so saving again targets the same
            // stored layout.
            storedName = null; // current choices is a new configuration, not the one previously saved
        }
    }

}

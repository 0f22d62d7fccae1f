package com.inet.remote.gui.echo2;

import com.inet.remote.gui.i18n.MessageBundle;

import echopointng.LabelEx;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.CheckBox;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.TextArea;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.text.TextComponent;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webrender.ClientProperties;

import java.util.TreeSet;

/**
 * A simple InputDialog for String values
 * 
 */
public class InputDialog {

    private int result = 0;
    private int flags = 0;
    private String enteredText = null;
    private final boolean editPermissions;
    private CheckBox visibleBox;
    private CheckBox writeBox;
    private CheckBox executeBox;
    private UserGroupsEntry value;
    private NameInputVerifier verifier;
    private boolean verifyNoWildcard;
    private TextComponent input;
    private SelectField userSelect;

    public InputDialog(final String title, final String boxTitle, final String text, int flags, boolean multiline, WindowPaneListener listener) {
        // The permission checkboxes exist only after the delegated constructor, so flags are
        // applied after it; at that point the OK listener already reads the boxes.
        this(title, boxTitle, text, true, multiline, listener);
        this.setFlags(flags);
    }

    public InputDialog(final String title, final String boxTitle, final String text, boolean multiline, WindowPaneListener listener) {
        this(title, boxTitle, text, false, multiline, listener);
    }

    public InputDialog(final String title, final String boxTitle, final String text, boolean editPermissions, boolean multiline, WindowPaneListener listener) {
        this.editPermissions = editPermissions;
        result = 0;

        final MessageBundle resources = new MessageBundle(ApplicationInstance.getActive().getLocale(), "com.inet.remote.gui.i18n.LanguageResources");
        // Height grows for multi-line input (300 instead of 200) and for the permission boxes
        // (plus 80), e.g. both give 380 pixels.
        final WindowPane frame = new WindowPane(title, new Extent(450), new Extent((multiline ? 300 : 200) + (editPermissions ? 80 : 0)));
        frame.setModal(true);
        frame.setResizable(true);
        frame.setDefaultCloseOperation(WindowPane.DISPOSE_ON_CLOSE);
        frame.setInsets(new Insets(10));

        Grid grid = new Grid(1);
        grid.setInsets(new Insets(5));
        grid.setWidth(new Extent(100, Extent.PERCENT));
        grid.setHeight(new Extent(100, Extent.PERCENT));

        LabelEx labelBoxTitle = new LabelEx(boxTitle);
        labelBoxTitle.setIntepretNewlines(true);
        grid.add(labelBoxTitle);

        final Label errorLabel = new Label();
        if (multiline) {
            input = new TextArea();
            input.setHeight(new Extent(150, Extent.PX));
        } else {
            input = new TextField();
        }
        if (text != null) {
            input.setText(text);
        }
        input.setWidth(new Extent(100, Extent.PERCENT));
        grid.add(input);
        grid.add(errorLabel);

        if (editPermissions) {
            MessageBundle localizer = new MessageBundle(ApplicationInstance.getActive().getLocale(), "com.inet.report.config.i18n.LanguageResources");
            visibleBox = new CheckBox(localizer.getText("Permission.visible"));
            grid.add(visibleBox);
            writeBox = new CheckBox(localizer.getText("Permission.write"));
            grid.add(writeBox);
            executeBox = new CheckBox(localizer.getText("Permission.execute"));
            grid.add(executeBox);
            // Applies the current flags, which are 0 here; the four-argument-plus-flags
            // constructor applies the real value afterwards.
            setFlags(this.flags);
        }

        // some buttons to choose
        Row buttonRow = new Row();
        buttonRow.setAlignment(Alignment.ALIGN_CENTER);
        buttonRow.setCellSpacing(new Extent(5));
        grid.add(buttonRow);

        if (listener != null) {
            frame.addWindowPaneListener(listener);
        }

        // take the enter button for the text input too
        final Button okButton = new Button(resources.getText("gui.label.ok"));
        // Shared by OK and Enter in the input so both confirm the dialog.
        ActionListener oklistener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                String error = check(userSelect != null ? String.valueOf(userSelect.getSelectedItem()) : input.getText());
                if (error != null) {
                    errorLabel.setText(error);
                    return;
                }
                result = 1;
                String text = input.getText();
                // Blank or whitespace-only input leaves enteredText null even though the result is
                // 1; non-blank text is stored untrimmed.
                if (text.trim().length() > 0) {
                    enteredText = text;
                    value = new UserGroupsEntry(text, text);
                }
                // Flags are rebuilt from the boxes on every confirm; without permission editing
                // they stay 0 even if flags were passed in.
                InputDialog.this.flags = 0;
                if (InputDialog.this.editPermissions) {
                    // visible = 4, write = 2, execute = 1
                    if (visibleBox.isSelected()) {
                        // Bits add up to 0..7, e.g. visible and execute give 5.
                        InputDialog.this.flags += 4;
                    }
                    if (writeBox.isSelected()) {
                        InputDialog.this.flags += 2;
                    }
                    if (executeBox.isSelected()) {
                        InputDialog.this.flags += 1;
                    }
                }
                frame.userClose();
            }
        };
        input.addActionListener(oklistener);
        okButton.addActionListener(oklistener);

        Button cancelButton = new Button(resources.getText("gui.label.cancel"));
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                result = 0;
                // Cancel resets text and flags so callers cannot read stale values.
                enteredText = null;
                InputDialog.this.flags = 0;
                frame.userClose();
            }
        });

        ClientProperties properties = ((ContainerContext) ApplicationInstance.getActive().getContextProperty(ContainerContext.CONTEXT_PROPERTY_NAME)).getClientProperties();
        // Windows clients get OK before Cancel; others get Cancel first. Assumes the client
        // reports a navigatorPlatform string.
        if (properties.getString("navigatorPlatform").toLowerCase().startsWith("win")) {
            buttonRow.add(okButton);
            buttonRow.add(cancelButton);
        } else {
            buttonRow.add(cancelButton);
            buttonRow.add(okButton);
        }

        frame.add(grid);
        ApplicationInstance applicationInstance = ApplicationInstance.getActive();
        applicationInstance.getDefaultWindow().getContent().add(frame);
        // Focus goes to the input so Enter confirms at once.
        applicationInstance.setFocusedComponent(input);
        frame.setVisible(true);
    }

    public int getResult() {
        return result;
    }

    public String getEnteredText() {
        return enteredText;
    }

    private void setFlags(int flags) {
        this.flags = flags;
        if (editPermissions) {
            // Each box mirrors one bit of flags; the boxes exist only when editPermissions is set.
            visibleBox.setSelected((flags & 4) == 4);
            writeBox.setSelected((flags & 2) == 2);
            executeBox.setSelected((flags & 1) == 1);
        }
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Creates a dialog to choose a user or group and its permissions.
     *
     * @param title the title of the dialog
     * @param boxTitle the text above the choice
     * @param flags the permissions to show first: visible = 4, write = 2, execute = 1
     * @param users the users and groups to choose from
     * @param listener gets the close of the dialog
     * @param editMode true if an existing entry is edited: the choice is fixed to the first user
     */
    public InputDialog(final String title, final String boxTitle, int flags, TreeSet<UserGroupsEntry> users, WindowPaneListener listener, boolean editMode) {
        this(title, boxTitle, null, true, false, listener);
        this.setFlags(flags);
        final SelectField select = new SelectField(users.toArray());
        if (!users.isEmpty()) {
            select.setSelectedIndex(0);
        }
        select.setEnabled(!editMode);
        input.getParent().add(select, input.getParent().indexOf(input));
        input.getParent().remove(input);
        userSelect = select;
    }

    /**
     * Creates a dialog to enter a text, e.g. a pattern or a URL, optional with permissions.
     *
     * @param title the title of the dialog
     * @param boxTitle the text above the input
     * @param multiline true for an input with several lines
     * @param listener gets the close of the dialog
     * @param editPermissions true if the permissions are edited too
     */
    public InputDialog(final String title, final String boxTitle, boolean multiline, WindowPaneListener listener, boolean editPermissions) {
        this(title, boxTitle, null, editPermissions, multiline, listener);
    }

    /**
     * The chosen user or group, or for a text input an entry whose key and value are the entered text.
     *
     * @return the value, null if the dialog was cancelled
     */
    public UserGroupsEntry getValue() {
        if (result != 1) {
            return null;
        }
        if (userSelect != null) {
            return (UserGroupsEntry)userSelect.getSelectedItem();
        }
        return value;
    }

    /**
     * The permissions chosen in the dialog.
     *
     * @return the permissions: visible = 4, write = 2, execute = 1
     */
    public int getPermissions() {
        return flags;
    }

    /**
     * Sets a check of the entered name; an invalid name keeps the dialog open.
     *
     * @param verifier the check
     */
    public void setImputVerifier(NameInputVerifier verifier) {
        this.verifier = verifier;
    }

    /**
     * Sets whether the entered name must not contain the wildcards * and ?.
     *
     * @param verify true to refuse wildcards
     */
    public void setVerifyThatNoWildcard(boolean verify) {
        this.verifyNoWildcard = verify;
    }

    /**
     * Checks the entered text with the verifier and the wildcard check.
     *
     * @param text the entered text
     * @return null if valid, else the error
     */
    private String check(String text) {
        if (verifyNoWildcard && text != null && (text.indexOf('*') >= 0 || text.indexOf('?') >= 0)) {
            return "* ?";
        }
        return verifier == null ? null : verifier.verify(text);
    }
}

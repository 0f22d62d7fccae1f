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
import nextapp.echo2.app.Row;
import nextapp.echo2.app.TextArea;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.text.TextComponent;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webrender.ClientProperties;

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

        final TextComponent input;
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
                result = 1;
                String text = input.getText();
                // Blank or whitespace-only input leaves enteredText null even though the result is
                // 1; non-blank text is stored untrimmed.
                if (text.trim().length() > 0) {
                    enteredText = text;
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
}

package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.remote.gui.i18n.MessageBundle;

import echopointng.LabelEx;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webrender.ClientProperties;

/**
 * Base class for the modal OK/Cancel dialogs. Subclasses override buildContent, getValue and the
 * pane sizes. buildContent runs from this constructor, so subclass fields that are set in a
 * subclass constructor are not yet assigned when it runs.
 */
public class InputDialog
{
    private TextField textField;

    private final String message;

    private final String initValue;

    private ActionListener okListener;

    private WindowPane window;

    private Button okButton;

    /**
     * Creates a new instance of the dialog.
     * 
     * @param title Title of the dialog.
     * @param message Message for the user.
     * @param initValue Initial value for the {@link TextField}.
     * @param validator {@link Validator} to check the user input.
     */
    public InputDialog(String title, String message, String initValue, final Validator validator)
    {
        this.message = message;
        this.initValue = initValue;

        // This requires an active ApplicationInstance and fails otherwise.
        final MessageBundle messages = new MessageBundle(ApplicationInstance.getActive().getLocale(),
                                                         "com.inet.remote.gui.i18n.LanguageResources");

        // getPaneWidth and getPaneHeight are overridable and are called during construction.
        // Overrides must not depend on subclass fields.
        window = new WindowPane(title, this.getPaneWidth(), this.getPaneHeight());
        /** The window is modal */
        window.setModal(true);
        window.setResizable(true);
        // The value 2 is passed as the default close operation.
        window.setDefaultCloseOperation(2);
        window.setInsets(new Insets(10));

        /** Creates a vertical orientated SplitPane */
        SplitPane splitPane = new SplitPane(6, new Extent(30));

        /** Creates a Row to center the buttons */
        Row buttonRow = new Row();
        buttonRow.setAlignment(Alignment.ALIGN_CENTER);
        buttonRow.setCellSpacing(new Extent(5));

        splitPane.add(buttonRow);

        okButton = new Button(messages.getMsg("gui.label.ok"));
        // The default OK action validates the value and closes the dialog only when the validator
        // returns null. A null validator accepts any value.
        okListener = new ActionListener()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(final ActionEvent e)
            {
                Object value = getValue();
                if (validator != null)
                {
                    String errorMsg = validator.validate(value);
                    if (errorMsg != null)
                    {
                        new com.inet.remote.gui.dialogs.MessageDialog(messages.getMsg("gui.label.error"), errorMsg,
                                                                      2);
                        return;
                    }
                }
                window.userClose();
            }
        };
        okButton.addActionListener(okListener);
        Button cancelButton = new Button(messages.getMsg("gui.label.cancel"));
        cancelButton.addActionListener(new ActionListener()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                window.userClose();
            }
        });
        ApplicationInstance app = ApplicationInstance.getActive();
        // This assumes the Echo2 web container context and client properties are present. A
        // missing "navigatorPlatform" property would fail on toLowerCase.
        ContainerContext contextProperty = (ContainerContext)app.getContextProperty(ContainerContext.CONTEXT_PROPERTY_NAME);
        ClientProperties clientProperties = contextProperty.getClientProperties();
        String platform = clientProperties.getString("navigatorPlatform").toLowerCase();
        // On Windows clients OK is placed before Cancel. On other platforms the order is reversed.
        if (platform.startsWith("win"))
        {
            buttonRow.add(okButton);
            buttonRow.add(cancelButton);
        }
        else
        {
            buttonRow.add(cancelButton);
            buttonRow.add(okButton);
        }

        ContentPane contentPane = new ContentPane();
        contentPane.setInsets(new Insets(10));

        // Overridden buildContent runs before the subclass constructor body.
        buildContent(contentPane);

        splitPane.add(contentPane);

        window.add(splitPane);

        app = ApplicationInstance.getActive();

        ContentPane content = app.getDefaultWindow().getContent();

        content.add(window);
        // textField is only set by the default buildContent. Subclasses that replace it pass null
        // here.
        app.setFocusedComponent(textField);
        window.setVisible(true);
    }

    /**
     * Returns the height of the whole dialog.
     * 
     * @return Default: 200px.
     */
    protected Extent getPaneHeight()
    {
        return new Extent(200);
    }

    /**
     * Returns the width of the whole dialog.
     * 
     * @return Default: 450px.
     */
    protected Extent getPaneWidth()
    {
        return new Extent(450);
    }

    /**
     * Returns the value which will be verified by the {@link Validator}
     * after pressing OK.
     * 
     * @return {@link Object}
     */
    protected Object getValue()
    {
        String name = textField.getText();
        // Input that is empty or only whitespace yields null. Otherwise the text is returned
        // untrimmed.
        if (name.trim().length() > 0)
        {
            return name;
        }
        return null;
    }

    /**
     * @return the initValue
     */
    protected String getInitValue()
    {
        return initValue;
    }

    /**
     * @return the message
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * Adds components to the {@link ContentPane}. It should contain all
     * components for the dialog except the OK and Cancel buttons, which are
     * added by default. The standard implementation adds a {@link Grid} with:
     * <ul>
     * <li>a label with an info message</li>
     * <li>an text field to enter a name.</li>
     * </ul>
     * 
     * @param contentPane Pane to add the components.
     */
    protected void buildContent(ContentPane contentPane)
    {
        Grid grid = new Grid(1);
        grid.setWidth(new Extent(99, Extent.PERCENT));
        grid.setHeight(new Extent(99, Extent.PERCENT));

        LabelEx messageOutputField = new LabelEx(message);
        messageOutputField.setIntepretNewlines(true);
        grid.add(messageOutputField);

        textField = new TextField();
        if (initValue != null)
        {
            textField.setText(initValue);
        }
        textField.setWidth(new Extent(99, Extent.PERCENT));
        // Pressing Enter in the field triggers the OK listener that exists at this point. A
        // listener set later through setOkListener is only attached to the button.
        textField.addActionListener(okListener);
        grid.add(textField);

        contentPane.add(grid);
    }

    /**
     * @return the okListener
     */
    public ActionListener getOkListener()
    {
        return okListener;
    }

    /**
     * @param okListener the okListener to set
     */
    public void setOkListener(ActionListener okListener)
    {
        // The previous listener is removed so that a click no longer runs the default
        // validate-and-close step as well as the new one.
        if (this.okListener != null)
        {
            okButton.removeActionListener(this.okListener);
        }
        this.okListener = okListener;
        okButton.addActionListener(this.okListener);
    }

    /**
     * @param windowHeight the windowHeight to set
     */
    protected void setWindowHeight(Extent windowHeight)
    {
        window.setHeight(windowHeight);
    }

    /**
     * @return the windowHeight
     */
    public Extent getWindowHeight()
    {
        return window.getHeight();
    }

    /**
     * @return the window
     */
    public WindowPane getWindow()
    {
        return window;
    }

}

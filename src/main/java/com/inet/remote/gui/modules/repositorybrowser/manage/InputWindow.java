package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.Msg;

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
import nextapp.echo2.webrender.ClientProperties;
import nextapp.echo2.webcontainer.ContainerContext;

/**
 * Simple input dialog implementation.
 */
public class InputWindow
{

    private TextField textField;

    private final String message;

    private String initialValue;

    private ActionListener submitListener;

    private WindowPane window;

    private Button okButton;

    /**
     * Create a new InputWindow.
     * 
     * @param title the window title
     * @param message the message to display
     * @param initialValue the value to initialize the input field with.
     * @param validator checks the entered value, may be null
     */
    public InputWindow( final String title, final String message, final String initialValue,
                        final PermissionValidator validator )
    {
        this.message = message;
        this.initialValue = initialValue;
        // Messages are loaded for the locale of the active application instance, so construction
        // must happen on a thread with an active instance.
        final Msg msg = new Msg( ApplicationInstance.getActive().getLocale(),
                                 "com.inet.remote.gui.i18n.LanguageResources",
                                 this.getClass().getClassLoader() );

        // Create WindowPane.
        window = new WindowPane( title, getWidth(), getHeight() );
        window.setModal( true );
        window.setResizable( true );
        // Close operation 2 disposes the window when it is closed.
        window.setDefaultCloseOperation( 2 );
        window.setInsets( new Insets( 10 ) );

        // The first component added forms the fixed 30 pixel pane for the buttons and the second
        // fills the rest with content; orientation 6 decides where the button pane sits.
        SplitPane splitPane = new SplitPane( 6, new Extent( 30 ) );

        Row buttonRow = new Row();
        buttonRow.setAlignment( Alignment.ALIGN_CENTER );
        buttonRow.setCellSpacing( new Extent( 5 ) );
        splitPane.add( buttonRow );

        ActionListener cancelListener;
        okButton = new Button( msg.getMsg( "gui.label.ok" ) );
        submitListener = new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    Object userEntered = getValue();
                    if( validator != null )
                    {
                        // A non-null message means the value is rejected; the error is shown and
                        // the window stays open.
                        String message = validator.validate( userEntered );
                        if( message != null )
                        {
                            new MessageDialog( msg.getMsg( "gui.label.error" ), message, 2 );
                            return;
                        }
                    }
                    // The window closes only after validation passed or when there is no
                    // validator.
                    window.userClose();
                }
            };
        okButton.addActionListener( submitListener );
        cancelListener = new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    window.userClose();
                }
            };
        Button cancelButton = new Button( msg.getMsg( "gui.label.cancel" ) );
        cancelButton.addActionListener( cancelListener );

        // Check if the OS is Windows OS
        ClientProperties clientProperties = ( (ContainerContext)ApplicationInstance.getActive().getContextProperty(
                                                                                                              ContainerContext.CONTEXT_PROPERTY_NAME ) ).getClientProperties();
        // Windows clients get OK before Cancel, other platforms Cancel before OK, matching the
        // usual order of each platform.
        String navigatorPlatform = clientProperties.getString( "navigatorPlatform" ).toLowerCase();
        boolean isWindowsArea = navigatorPlatform.startsWith( "win" );
        if( isWindowsArea )
        {
            buttonRow.add( okButton );
            buttonRow.add( cancelButton );
        }
        else
        {
            buttonRow.add( cancelButton );
            buttonRow.add( okButton );
        }

        ContentPane contentPane = new ContentPane();
        contentPane.setInsets( new Insets( 10 ) );
        // buildContent must run after submitListener is set because it attaches that listener to
        // the text field for the Enter key.
        buildContent( contentPane );
        splitPane.add( contentPane );

        window.add( splitPane );

        ApplicationInstance app = ApplicationInstance.getActive();
        ContentPane c = app.getDefaultWindow().getContent();
        c.add( window );
        // Focus is set only after buildContent has created the text field.
        app.setFocusedComponent( textField );

        // make sure the window is visible
        window.setVisible( true );
    }

    /**
     * Returns the ok button
     * 
     * @return the ok button
     */
    public Button getOkButton()
    {
        return okButton;
    }

    /**
     * get the initial height of the window
     * @return the height
     */
    protected Extent getHeight()
    {
        return new Extent( 200 );
    }

    /**
     * get the initial width of the window
     * @return the width
     */
    protected Extent getWidth()
    {
        return new Extent( 450 );
    }

    /**
     * Get the value entered in the field
     * @return the entered text, or null if it is blank
     */
    protected Object getValue()
    {
        String s = textField.getText();
        // Input made only of spaces counts as no input and yields null, while other input is
        // returned untrimmed.
        if( s.trim().length() > 0 )
        {
            return s;
        }
        return null;
    }

    /**
     * get the initial text of the textfield
     * @return the initial text
     */
    protected String getInitialValue()
    {
        return initialValue;
    }

    /**
     * Set the initial text of the textfield
     * @param value the initial text
     */
    public void setInitialValue( String value )
    {
        this.initialValue = value;
    }

    /**
     * get the message shown in front of the textfield
     * @return the message
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * build the ui dialog
     * @param contentPane the pane to fill
     */
    protected void buildContent( ContentPane contentPane )
    {
        Grid contentGrid = new Grid( 1 );
        contentGrid.setWidth( new Extent( 99, Extent.PERCENT ) );
        contentGrid.setHeight( new Extent( 99, Extent.PERCENT ) );

        LabelEx messageLabel = new LabelEx( message );
        messageLabel.setIntepretNewlines( true );
        contentGrid.add( messageLabel );

        textField = new TextField();
        if( initialValue != null )
        {
            textField.setText( initialValue );
        }
        textField.setWidth( new Extent( 99, Extent.PERCENT ) );
        // Pressing Enter in the field triggers the same validation as the OK button;
        // setSubmitListener later replaces it only on the button.
        textField.addActionListener( submitListener );
        contentGrid.add( textField );

        contentPane.add( contentGrid );

    }

    /**
     * get the ActionListener dealing with okbutton actions
     * @return the listener
     */
    public ActionListener getSubmitListener()
    {
        return submitListener;
    }

    /**
     * set the ActionListener who deals with okbutton actions
     * @param value the listener
     */
    public void setSubmitListener( ActionListener value )
    {
        // The old listener is removed first so the button never fires both.
        if( submitListener != null )
        {
            okButton.removeActionListener( submitListener );
        }
        submitListener = value;
        okButton.addActionListener( submitListener );
    }

    /**
     * Set the height of the window
     * @param height the height
     */
    protected void setWindowHeight( Extent height )
    {
        window.setHeight( height );
    }

    /**
     * Get the height of the window
     * @return the height
     */
    public Extent getWindowHeight()
    {
        return window.getHeight();
    }

    /**
     * get the window
     * @return the window
     */
    public WindowPane getWindow()
    {
        return window;
    }

}

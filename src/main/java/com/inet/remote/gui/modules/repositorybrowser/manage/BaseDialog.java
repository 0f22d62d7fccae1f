package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.dialogs.MessageDialog;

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

/**
 * Base dialog for user input.
 *
 */
public class BaseDialog {

    /**
     * Only the default buildContent creates this field, so it stays null in the subclasses here
     * that override buildContent.
     */
    private TextField inputField;

    private final String message;

    private final String initValue;

    private ActionListener okListener;

    private Button okButton;

    private WindowPane window;

    /**
     * Create new instance and show the window.
     * 
     * @param title window title
     * @param message dialog message
     * @param initValue value to preset
     * @param validator the validator to use, can be null
     */
    public BaseDialog( String title, String message, String initValue, final Validator validator )
    {
        this.message = message;
        this.initValue = initValue;
        final MessageBundle resources =
            new MessageBundle( ApplicationInstance.getActive().getLocale(),
                               "com.inet.remote.gui.i18n.LanguageResources" );
        // Width and height come from overridable getters. They are called before subclass fields
        // are initialized, so overrides must return constants.
        window = new WindowPane( title, getDefaultWidth(), getDefaultHeight() );
        window.setModal( true );
        window.setResizable( true );
        // userClose notifies the window listeners and then disposes the window. The upload dialog
        // relies on that closing event.
        window.setDefaultCloseOperation( WindowPane.DISPOSE_ON_CLOSE );
        window.setInsets( new nextapp.echo2.app.Insets( 10 ) );
        // The button row is added first, so it takes the 30 px part of the split and the content
        // fills the rest.
        SplitPane controllerPane = new SplitPane( 6, new Extent( 30 ) );
        Row row = new Row();
        row.setAlignment( Alignment.ALIGN_CENTER );
        row.setCellSpacing( new Extent( 5 ) );
        controllerPane.add( row );

        // add the buttons
        okButton = new Button( resources.getMsg( "gui.label.ok" ) );
        // This must exist before buildContent runs, because the default content registers it on
        // the input field so that Enter acts like OK.
        okListener = new ActionListener()
        {

            // A non-null validator result shows an error and keeps the dialog open. The dialog
            // closes only when there is no validator or validation passes.
            public void actionPerformed( ActionEvent e )
            {
                Object value = getValue();
                if( validator != null )
                {
                    String validated = validator.validate( value );
                    if( validated != null )
                    {
                        new MessageDialog( resources.getMsg( "gui.label.error" ), validated, 2 );
                        return;
                    }
                }
                window.userClose();
            }
        };
        okButton.addActionListener( okListener );
        Button cancel = new Button( resources.getMsg( "gui.label.cancel" ) );
        cancel.addActionListener( new ActionListener()
        {

            public void actionPerformed( ActionEvent e )
            {
                window.userClose();
            }
        } );
        // order of Buttons on dlg depending on the platform they use
        ContainerContext container =
            (ContainerContext)ApplicationInstance.getActive().getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME );
        // Button order follows the client platform: OK comes first on Windows (e.g. "Win32") and
        // Cancel first elsewhere. The check ignores case.
        String userAgent = container.getClientProperties().getString( "navigatorPlatform" ); //$NON-NLS-1$
        boolean isRunOnWindowsNavigator = userAgent.toLowerCase().startsWith( "win" ); //$NON-NLS-1$
        if( isRunOnWindowsNavigator )
        {
            row.add( okButton );
            row.add( cancel );
        }
        else
        {
            row.add( cancel );
            row.add( okButton );
        }

        ContentPane content = new ContentPane();
        content.setInsets( new nextapp.echo2.app.Insets( 10 ) );
        // This runs after message and initValue are assigned, so overrides may read them. Subclass
        // fields are not initialized yet, and subclass constructor bodies have not run.
        buildContent( content );
        controllerPane.add( content );
        window.add( controllerPane );
        ApplicationInstance app = ApplicationInstance.getActive();
        // The dialog becomes visible by being added to the content of the main window.
        app.getDefaultWindow().getContent().add( window );
        app.setFocusedComponent( inputField );
        window.setVisible( true );
    }

    /**
     * @return the default height of the dialog
     */
    protected Extent getDefaultHeight()
    {
        return new Extent( 200 );
    }

    protected Extent getDefaultWidth()
    {
        return new Extent( 450 );
    }

    /**
     * Get value from {@link #inputField} if is not empty.
     * 
     * @return the value or null
     */
    protected Object getValue()
    {
        String value = inputField.getText();
        // Blank text gives null. Otherwise the untrimmed text is returned, e.g. " a " stays " a ".
        if( value.trim().length() > 0 )
            return value;
        else
            return null;
    }

    /**
     * @return value to preset.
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
     * Builds the gui for the dialog. The default adds the message and {@link #inputField}.
     * 
     * @param content to add
     */
    protected void buildContent( ContentPane content )
    {
        Grid grid = new Grid( 1 );
        grid.setWidth( new Extent( 99, Extent.PERCENT ) );
        grid.setHeight( new Extent( 99, Extent.PERCENT ) );
        LabelEx label = new LabelEx( message );
        label.setIntepretNewlines( true );
        grid.add( label );

        inputField = new TextField();
        if( initValue != null )
        {
            inputField.setText( initValue );
        }
        inputField.setWidth( new Extent( 99, Extent.PERCENT ) );
        inputField.addActionListener( okListener );
        grid.add( inputField );
        content.add( grid );
    }

    /**
     * @return the the listener, can be null
     */
    public ActionListener getOkListener()
    {
        return okListener;
    }

    /**
     * Set listener for ok button.
     * 
     * @param okListener to set
     */
    public void setOkListener( ActionListener okListener )
    {
        // Only the OK button is rewired. A listener already registered elsewhere, such as the one
        // on the input field, stays in place.
        if( this.okListener != null )
        {
            okButton.removeActionListener( this.okListener );
        }
        this.okListener = okListener;
        okButton.addActionListener( this.okListener );
    }

    /**
     * @param height the height to set
     */
    protected void setHeight( Extent height )
    {
        window.setHeight( height );
    }

    /**
     * @return the current height
     */
    public Extent getHeight()
    {
        return window.getHeight();
    }

    public WindowPane getWindow()
    {
        return window;
    }

}

package com.inet.remote.gui.echo2;

import echopointng.LabelEx;

import java.util.Set;

import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.CheckBox;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.TextArea;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.list.DefaultListModel;
import nextapp.echo2.app.text.TextComponent;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webrender.ClientProperties;

/**
 * Input dialog
 *
 *
 */
public class InputDialog {
    /**
     * This is 1 after OK is pressed and 0 after cancel. It stays 0 if the window is closed any
     * other way before OK.
     */
    private int result = 0;
    /**
     * The permission bits are 4 for visible, 2 for write and 1 for execute. For example, visible
     * plus execute gives 5.
     */
    private int flags = 0;
    private String value = null;
    private final boolean showPermissions;
    private CheckBox visibleBox;
    private CheckBox writeBox;
    private CheckBox executeBox;
    private boolean patternForbidden = false;

    private MessageBundle messages;

    public interface InputValidator {

        public String validate( String value );

    }

    private InputValidator validator;

    /**
     * Create new InputDialog with single line text box and permission check boxes.
     *
     * @param title The title for the window.
     * @param message The message that describes input.
     * @param initialValue The initial value of the field.
     * @param permissions The initially selected permission flags.
     * @param selectedUsers List of already known user roles. These can be
     * selected from a combo box to make authentication easier.
     * @param listener The window pane listener for events.
     */
    public InputDialog( String title, String message, String initialValue, int permissions, Set<String> selectedUsers, WindowPaneListener listener ) {
        this( title, message, initialValue, true, false, selectedUsers, listener );
        // The flags are applied after the main constructor because the check boxes only exist once
        // it has run. The dialog is already showing at that point.
        applyFlags( permissions );
    }


    /**
     * Create new InputDialog with permission check boxes.
     *
     * @param title The title for the window.
     * @param message The message that describes input.
     * @param initialValue The initial value of the field.
     * @param permissions The initially selected permission flags.
     * @param multiLine multi line
     * @param listener The window pane listener for events.
     */
    public InputDialog( String title, String message, String initialValue, int permissions, boolean multiLine, WindowPaneListener listener ) {
        this( title, message, initialValue, true, multiLine, null, listener );
        applyFlags( permissions );
    }

    /**
     * Create new InputDialog
     *
     * @param title The title for the window.
     * @param message The message that describes input.
     * @param initialValue The initial value of the field.
     * @param multiLine single line or multi line
     * @param listener The window pane listener for events.
     */
    public InputDialog( String title, String message, String initialValue, boolean multiLine, WindowPaneListener listener ) {
        this( title, message, initialValue, false, multiLine, null, listener );
    }

    /**
     * Create new InputDialog
     *
     * @param title The title for the window.
     * @param message The message that describes input.
     * @param initialValue The initial value of the field.
     * @param promtPermissions Whether to prompt for permissions.
     * @param multiLine single line or multi line
     * @param selectedUsers List of already known user roles. These can be
     * selected from a combo box to make authentication easier.
     * @param listener The window pane listener for events.
     */
    public InputDialog( String title, String message, String initialValue, boolean promtPermissions, boolean multiLine, Set<String> selectedUsers,
                      WindowPaneListener listener ) {
        showPermissions = promtPermissions;
        ApplicationInstance app = ApplicationInstance.getActive();
        result = 0;

        // The window height is 200 px, plus 100 for a multi-line field, 80 for the permission
        // boxes and 30 for the known-users combo (single line only). For example, a single-line
        // field with permissions and known users gives 310.
        MessageBundle msg = new MessageBundle( ApplicationInstance.getActive().getLocale(), "com.inet.remote.gui.i18n.LanguageResources" );

        // create WindowPane
        WindowPane window = new WindowPane( title, new Extent( 450 ), new Extent( 200 + (multiLine ? 100 : 0) + (promtPermissions ? 80 : 0) + (selectedUsers!=null && selectedUsers.size()>0 && !multiLine? 30 : 0) ) );
        window.setModal( true );
        window.setResizable( true );
        window.setDefaultCloseOperation( WindowPane.DISPOSE_ON_CLOSE );
        window.setInsets( new Insets( 10 ) );

        Grid div = new Grid( 1 );
        div.setInsets( new Insets( 5 ) );
        div.setWidth( new Extent( 100, Extent.PERCENT ) );
        div.setHeight( new Extent( 100, Extent.PERCENT ) );

        LabelEx label = new LabelEx( message );
        label.setIntepretNewlines( true );
        div.add( label );

        TextComponent input;
        if ( multiLine ) {
            input = new TextArea();
            ((TextArea)input).setHeight( new Extent( 150, Extent.PX ) );
        } else {
            input = new TextField();
        }
        if ( initialValue != null )
            input.setText( initialValue );
        input.setWidth( new Extent( 100, Extent.PERCENT ) );
        input.setRenderId( "inputDialogTxtField" );

        // combo box to pick one of the known users
        if ( selectedUsers != null && selectedUsers.size() > 0 && !multiLine ) {
            // The combo only appears for a single-line field with at least one known user.
            // Choosing an entry copies its text into the field and moves focus there.
            final SelectField knownUsers = new SelectField();
            knownUsers.setWidth( new Extent( 100, Extent.PERCENT ) );
            DefaultListModel model = new DefaultListModel( selectedUsers.toArray( new String[selectedUsers.size()] ) );
            knownUsers.setModel( model );
            knownUsers.addActionListener( new ActionListener() {

                public void actionPerformed( ActionEvent e ) {
                    input.setText( knownUsers.getSelectedItem().toString());
                    ApplicationInstance app = ApplicationInstance.getActive();
                    app.getDefaultWindow().getContent().add( window );
                    app.setFocusedComponent( input );
                }

            } );
            Grid knownUserGrid = new Grid();
            knownUserGrid.setWidth( new Extent( 100, Extent.PERCENT ) );
            knownUserGrid.setColumnWidth( 0, new Extent( 10, Extent.PERCENT ) );
            LabelEx knownUsersLabel = new LabelEx( msg.getMsg( "Permission.knownUsers" ) );
            GridLayoutData layout = new GridLayoutData();
            layout.setInsets( new Insets( 0, 0, 5, 0 ) );
            knownUsersLabel.setLayoutData( layout );
            knownUserGrid.add( knownUsersLabel );
            knownUserGrid.add( knownUsers );
            div.add( knownUserGrid );
        }

        div.add( input );

        // The permission texts come from this second bundle. msg supplies the button labels, the
        // error title and the known-users label.
        messages = new MessageBundle( ApplicationInstance.getActive().getLocale(), "com.inet.report.config.i18n.LanguageResources" );
        if ( promtPermissions ) {
            visibleBox = new CheckBox( messages.getMsg( "Permission.visible" ) );
            div.add( visibleBox );
            writeBox = new CheckBox( messages.getMsg( "Permission.write" ) );
            div.add( writeBox );
            executeBox = new CheckBox( messages.getMsg( "Permission.execute" ) );
            div.add( executeBox );
            // flags is still 0 here, so all boxes start unchecked. The permission constructors set
            // them afterwards.
            applyFlags( flags );
        }

        // div for the buttons
        Row buttons = new Row();
        buttons.setAlignment( Alignment.ALIGN_CENTER );
        buttons.setCellSpacing( new Extent( 5 ) );
        div.add( buttons );

        if ( listener != null ) {
            window.addWindowPaneListener( listener );
        }

        Button ok = new Button( msg.getMsg( "gui.label.ok" ) );
        ActionListener oka = new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {
                MessageDialog error = null;
                String na = ((TextComponent)input).getText();

                // The checks run in this order and stop at the first failure: an empty role (only
                // when permissions are prompted), then the validator on the trimmed text, then the
                // pattern rule on the untrimmed text.
                if ( na.trim().length() == 0 && promtPermissions ) {
                    error = new MessageDialog( msg.getMsg( "gui.label.error" ), messages.getMsg( "Permission.UserRoleIsEmty" ), 2 );
                    return;
                }
                if ( validator != null ) {
                    String errorMsg = validator.validate( na.trim() );
                    if ( errorMsg != null ) {
                        error = new MessageDialog( msg.getMsg( "gui.label.error" ), errorMsg, 2 );
                        return;
                    }
                }
                // A lone "*" passes, while "a*" or "**" is rejected.
                if ( patternForbidden && na.indexOf( "*" ) >= 0 && !na.equals( "*" ) ) {
                    error = new MessageDialog( msg.getMsg( "gui.label.error" ), messages.getMsg( "Permission.nopatternallowed" ), 2 );
                    return;
                }
                result = 1;
                // The stored value is untrimmed, even though the checks above used the trimmed
                // text.
                value = na;
                // The flags are rebuilt from the boxes. Without the permission prompt they stay 0.
                flags = 0;
                if ( promtPermissions ) {
                    if ( visibleBox.isSelected() ) {
                        flags += 4;
                    }

                    if ( writeBox.isSelected() ) {
                        flags += 2;
                    }

                    if ( executeBox.isSelected() ) {
                        flags += 1;
                    }

                }

                // Hide the window.
                window.userClose();
            }
        };
        ((TextComponent)input).addActionListener( oka );
        // The same listener is attached to the text component, so its action event confirms the
        // dialog just like OK.
        ok.addActionListener( oka );

        // add cancel button
        final Button cancel = new Button( msg.getMsg( "gui.label.cancel" ) );
        cancel.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent e ) {
                    // Cancel clears the value and flags, so a later read does not return earlier
                    // input.
                    result = 0;

                    value = null;
                    flags = 0;

                    // Hide the window.
                    window.userClose();
                }
            }
        );

        // add ok/ cancel buttons in the correct order
        ContainerContext cc = (ContainerContext)app.getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME );
        ClientProperties cp = cc.getClientProperties();
        String platform = cp.getString( "navigatorPlatform" ).toLowerCase();
        // Windows gets OK before Cancel; every other platform gets Cancel first.
        if ( platform.startsWith( "win" ) ) {
            // Windows
            buttons.add( ok );
            buttons.add( cancel );
        } else {
            // Mac & Linux
            buttons.add( cancel );
            buttons.add( ok );
        }

        window.add( div );

        // Add the window to the default window.
        app = ApplicationInstance.getActive();
        app.getDefaultWindow().getContent().add( window );
        app.setFocusedComponent( input );

        // Show the window.
        window.setVisible( true );
    }

    /**
     * Get the result.
     *
     */
    public int getResult() {
        // Read this after the window has closed.
        return result;
    }

    /**
     * Sets the validator to validate the input.
     *
     * @param inputValidator InputValidator to use.
     */
    public void setValidator( InputValidator inputValidator ) {
        validator = inputValidator;
    }

    /**
     * Get the input value.
     *
     */
    public String getValue() {
        return value;
    }

    private void applyFlags( int flags ) {
        this.flags = flags;
        // The bits are only mapped onto the boxes when they exist; otherwise only the field keeps
        // them.
        if ( showPermissions ) {
            visibleBox.setSelected( (flags & 4) == 4 );
            writeBox.setSelected( (flags & 2) == 2 );
            executeBox.setSelected( (flags & 1) == 1 );
        }
    }

    /**
     * Get the permissions.
     *
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Sets whether input containing "*" (other than "*" alone) is rejected.
     */
    public void setPatternForbidden( boolean b ) {
        patternForbidden = b;
    }
}

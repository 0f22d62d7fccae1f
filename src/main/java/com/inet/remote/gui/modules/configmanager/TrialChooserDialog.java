/*
 * Shows a modal Echo2 window where the user picks one of two trial kinds by radio button, and
 * keeps that pick once the window closes. The constructor does all the work. It lays out a
 * two-column grid of radio buttons and explanatory labels, attaches the optional listener, adds
 * the window to the active application's default window and makes it visible. OK stores the
 * selected kind in a field and Cancel stores none, and both then close the window, so code
 * reacting to the close can read the result through getChoosenType.
 */
package com.inet.remote.gui.modules.configmanager;

import java.util.Locale;

import echopointng.LabelEx;

import com.inet.remote.gui.i18n.MessageBundle;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.RadioButton;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.button.ButtonGroup;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webrender.ClientProperties;

public class TrialChooserDialog {

    /**
     * Values returned by getChoosenType; TRIAL_NONE stands for a cancelled dialog or no selection.
     */
    public static final int TRIAL_NONE = 0;
    public static final int TRIAL_DEFAULT = 1;
    public static final int TRIAL_PLUS = 2;

    /**
     * Written only by the OK and Cancel handlers, so it stays TRIAL_NONE until one of them runs.
     */
    private int type = TRIAL_NONE;
    private ButtonGroup choiceGroup;
    private RadioButton defaultRadio;
    private RadioButton plusRadio;

    public TrialChooserDialog( MessageBundle msgBundle, WindowPaneListener dialogListener ) {
        super();

        // The OK and Cancel captions come from this bundle for the active locale, while all other
        // text uses the msgBundle passed in.
        String inetRemote_core = "com.inet.remote.gui.i18n.LanguageResources";
        Locale defaultLocale = ApplicationInstance.getActive().getLocale();
        MessageBundle defaultMsgBundle = new MessageBundle( defaultLocale, inetRemote_core );

        final WindowPane window = new WindowPane( msgBundle.getMsg( "trialchooser.title" ), new Extent( 500 ), new Extent( 300 ) );
        window.setModal( true );
        window.setResizable( true );
        window.setDefaultCloseOperation( WindowPane.DISPOSE_ON_CLOSE );
        window.setInsets( new Insets( 10 ) );

        // One shared instance makes both the headline and the button row span both grid columns.
        GridLayoutData longDataRow = new GridLayoutData();
        longDataRow.setColumnSpan( 2 );

        // Keeps each radio button at the top of its cell when the description beside it wraps onto
        // several lines.
        GridLayoutData firstCellDataRow = new GridLayoutData();
        firstCellDataRow.setAlignment( new Alignment( Alignment.LEFT, Alignment.TOP ) );

        Grid mainGrid = new Grid( 2 );
        mainGrid.setInsets( new Insets( 5 ) );
        mainGrid.setWidth( new Extent( 100, Extent.PERCENT ) );
        mainGrid.setHeight( new Extent( 100, Extent.PERCENT ) );

        // The headline's "<br>" markers are turned into newlines, which setIntepretNewlines then
        // renders as line breaks.
        LabelEx headline = new LabelEx( msgBundle.getMsg( "trialchooser.subtitle" ).replace( "<br>", "\n" ) );
        headline.setIntepretNewlines( true );
        headline.setLayoutData( longDataRow );
        mainGrid.add( headline );

        choiceGroup = new ButtonGroup();

        defaultRadio = new RadioButton( msgBundle.getMsg( "trialchooser.choice.default" ) );
        defaultRadio.setLineWrap( false );
        defaultRadio.setLayoutData( firstCellDataRow );
        defaultRadio.setGroup( choiceGroup );
        // Preselected, and the group allows only one selected button, so OK normally yields
        // TRIAL_DEFAULT rather than TRIAL_NONE.
        defaultRadio.setSelected( true );
        mainGrid.add( defaultRadio );

        // The surrounding html tags are stripped so the label shows only the message text.
        LabelEx defaultInfo = new LabelEx( msgBundle.getMsg( "trialchooser.information.default" ).replace( "<html>", "" ).replace( "</html>", "" ) );
        defaultInfo.setLineWrap( true );
        defaultInfo.setIntepretNewlines( true );
        mainGrid.add( defaultInfo );

        plusRadio = new RadioButton( msgBundle.getMsg( "trialchooser.choice.plus" ) );
        plusRadio.setLineWrap( false );
        plusRadio.setLayoutData( firstCellDataRow );
        plusRadio.setGroup( choiceGroup );
        mainGrid.add( plusRadio );

        LabelEx plusInfo = new LabelEx( msgBundle.getMsg( "trialchooser.information.plus" ).replace( "<html>", "" ).replace( "</html>", "" ) );
        plusInfo.setLineWrap( true );
        plusInfo.setIntepretNewlines( true );
        mainGrid.add( plusInfo );

        Row buttonRow = new Row();
        buttonRow.setAlignment( Alignment.ALIGN_CENTER );
        buttonRow.setCellSpacing( new nextapp.echo2.app.Extent( 5, nextapp.echo2.app.Extent.PX ) );
        buttonRow.setLayoutData( longDataRow );
        mainGrid.add( buttonRow );

        if( dialogListener != null ) {
            window.addWindowPaneListener( dialogListener );
        }

        final Button closeButton = new Button( defaultMsgBundle.getMsg( "gui.label.ok" ) );
        closeButton.addActionListener( new ActionListener() {

            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent th ) {
                // Reset first, so if neither radio is selected OK leaves TRIAL_NONE.
                type = TRIAL_NONE;
                if( defaultRadio.isSelected() ) {
                    type = TRIAL_DEFAULT;

                } else if( plusRadio.isSelected() ) {
                    type = TRIAL_PLUS;

                }

                // Closing through userClose goes through the window's close handling, so a
                // registered listener hears about it after type is set, and DISPOSE_ON_CLOSE then
                // removes the window.
                window.userClose();
            }
        } );

        final Button cancelButton = new Button( defaultMsgBundle.getMsg( "gui.label.cancel" ) );
        cancelButton.addActionListener( new ActionListener() {

            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent th ) {
                type = TRIAL_NONE;
                window.userClose();
            }
        } );

        // Windows clients show OK before Cancel, other platforms the other way round
        ClientProperties props = ((ContainerContext)ApplicationInstance.getActive().getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME )).getClientProperties();
        String navigatorPlatform = props.getString( "navigatorPlatform" );
        // A platform string such as "Win32" lowercases to "win32" and matches, which puts OK
        // first.
        if( navigatorPlatform.toLowerCase().startsWith( "win" ) ) {
            buttonRow.add( closeButton );
            buttonRow.add( cancelButton );

        } else {
            buttonRow.add( cancelButton );
            buttonRow.add( closeButton );

        }

        window.add( mainGrid );

        final ApplicationInstance app = ApplicationInstance.getActive();
        // Needs an active ApplicationInstance, as do the locale and client-property lookups above;
        // the dialog is shown at once, with focus on the default choice.
        app.getDefaultWindow().getContent().add( window );

        app.setFocusedComponent( defaultRadio );
        window.setVisible( true );

    }

    /**
     * Reading this before a button is pressed returns TRIAL_NONE; closing through the window's own
     * close control leaves the value unchanged.
     */
    public int getChoosenType() {
        return type;
    }

}

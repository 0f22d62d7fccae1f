package com.inet.remote.gui.echo2;

import com.inet.remote.gui.i18n.MessageBundle;

import echopointng.LabelEx;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneListener;

public class MessageDialog {

    /**
     * Style constant identifiying an error, shows an OK button
     */
    public final static int TYPE_ERROR = 0x00;

    /**
     * Style constant identifiying an information, shows an OK button
     */
    public final static int TYPE_INFORMATION = 0x01;

    /**
     * Style constant identifiying a question, shows yes and no buttons
     */
    public final static int TYPE_QUESTION = 0x02;

    /**
     * Result constant identifying "NO" was pressed.
     */
    public final static int RESULT_NO = 0x00;

    /**
     * Result constant identifying "YES" was pressed.
     */
    public final static int RESULT_YES = 0x01;

    /**
     * Starts as no, so closing the window any other way counts as no.
     */
    private int result = RESULT_NO;

    /**
     * Constructor of the dialog
     * 
     * @param title dialog title
     * @param message text of the dialog
     * @param dialogType style of the dialog. One of error, question, information.
     * @param panelWidth the width of the panel (px).
     * @param windowListener optional listener that is added to the dialog window.
     */
    public MessageDialog( final String title, final String message, final int dialogType, final int panelWidth, final WindowPaneListener windowListener ) {
        this( title, message, dialogType, panelWidth, 190, windowListener );
    }

    /**
     * Constructor of the dialog
     * 
     * @param title dialog title
     * @param message text of the dialog
     * @param dialogType style of the dialog. One of error, question, information.
     * @param panelWidth the width of the panel (px).
     * @param windowListener optional listener that is added to the dialog window.
     * @param panelHeight the height of the panel (px).
     */
    public MessageDialog( final String title, final String message, final int dialogType, final int panelWidth, final int panelHeight, final WindowPaneListener windowListener ) {
        result = RESULT_NO;
        // Button labels come from this bundle in the active locale, independent of the caller's
        // messages.
        MessageBundle b = new MessageBundle( ApplicationInstance.getActive().getLocale(), "com.inet.remote.gui.i18n.LanguageResources" );
        final WindowPane dialog = new WindowPane( title, new Extent( panelWidth ), new Extent( panelHeight ) );
        // The dialog is modal but the constructor returns immediately; the result is only
        // meaningful once the window listener reports closing.
        dialog.setModal( true );
        dialog.setResizable( true );
        dialog.setDefaultCloseOperation( WindowPane.DISPOSE_ON_CLOSE );
        dialog.setInsets( new Insets( 10 ) );
        Grid g = new Grid( 1 );
        g.setInsets( new Insets( 5 ) );
        g.setWidth( new Extent( 100, Extent.PERCENT ) );
        g.setHeight( new Extent( 100, Extent.PERCENT ) );
        LabelEx message2 = new LabelEx( message );
        message2.setIntepretNewlines( true );
        g.add( message2 );
        Row row = new Row();
        row.setAlignment( Alignment.ALIGN_CENTER );
        row.setCellSpacing( new Extent( 5 ) );
        g.add( row );

        if( windowListener != null )
            dialog.addWindowPaneListener( windowListener );
        // Unknown dialog types get no buttons and can only be closed via the window frame.
        switch( dialogType ) {
            case TYPE_ERROR:
            case TYPE_INFORMATION:
                Button okButton = new Button( b.getMsg( "gui.label.ok" ) );

                okButton.addActionListener( new ActionListener() {

                    private static final long serialVersionUID = 1L;

                    @Override
                    public void actionPerformed( ActionEvent e ) {
                        dialog.userClose();
                    }
                } );
                row.add( okButton );
                break;

            case TYPE_QUESTION:
                Button btYes = new Button( b.getMsg( "gui.label.yes" ) );
                btYes.addActionListener( new ActionListener() {

                    private static final long serialVersionUID = 1L;

                    @Override
                    public void actionPerformed( ActionEvent e ) {
                        // remember that the dialog was closed with yes
                        result = RESULT_YES;

                        dialog.userClose();
                    }
                } );
                row.add( btYes );
                Button btNo = new Button( b.getMsg( "gui.label.no" ) );
                btNo.addActionListener( new ActionListener() {

                    private static final long serialVersionUID = 1L;

                    @Override
                    public void actionPerformed( ActionEvent e ) {
                        // remember that the dialog was closed with no
                        result = RESULT_NO;
                        dialog.userClose();
                    }
                } );
                row.add( btNo );
                break;
            default:
                break;

        }
        dialog.add( g );

        // Attaches to the active application's default window content, so it must be called within
        // an active Echo2 request.
        ApplicationInstance.getActive().getDefaultWindow().getContent().add( dialog );
        dialog.setVisible( true );
    }

    /**
     * Constructor of the dialog
     * 
     * @param title dialog title
     * @param message text of the dialog
     * @param dialogType style of the dialog. One of error, question, information.
     * @param windowListener optional listener that is added to the dialog window.
     */
    public MessageDialog( final String title, final String message, final int dialogType, final WindowPaneListener windowListener ) {
        this( title, message, dialogType, 450, windowListener );
    }

    /**
     * Get the result of the dialog
     * 
     * @return {@link #RESULT_YES} if yes was pressed, {@link #RESULT_NO} if not
     */
    public int getResult() {
        return result;
    }
}

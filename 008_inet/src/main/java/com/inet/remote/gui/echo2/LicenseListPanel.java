/*
 * Maintains an editable list of license keys in a two-column grid, with a multi-select list box on
 * the left and import, paste and delete buttons stacked to its right. Keys come in two ways:
 * addLicenses takes a comma-separated string, and addPastedText takes multi-line text from the
 * paste and import dialogs. getLicenses returns the list as a comma-separated string. The delete
 * button's enabled state follows the list selection. Deletions and pastes notify the close
 * listener of the supplied CategorySelectPane when one is set.
 */
package com.inet.remote.gui.echo2;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.configmanager.CategorySelectPane;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.ListBox;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.list.DefaultListModel;
import nextapp.echo2.app.list.ListSelectionModel;

public class LicenseListPanel extends Grid
{

    final MessageBundle translator;

    private Button importButton;

    private Button pasteButton;

    private Button deleteButton;

    private ListBox listBox;

    private DefaultListModel listModel;

    /**
     * Only its close listener is used here, notified after a delete or a non-blank paste or
     * import.
     */
    private final CategorySelectPane configIcons;

    public LicenseListPanel( CategorySelectPane configIcons, MessageBundle translator )
    {
        this.configIcons = configIcons;
        this.translator = translator;
        setWidth( new Extent( 100, Extent.PERCENT ) );
        setInsets( new Insets( 0, 0 ) );
        // Column 0 holds the list box and column 1 the buttons; because the list box spans three
        // rows, the three buttons added after it fill column 1 one per row.
        setColumnWidth( 0, new Extent( 95, Extent.PERCENT ) );
        setColumnWidth( 1, new Extent( 5, Extent.PERCENT ) );
        GridLayoutData myLayoutData = new GridLayoutData();
        myLayoutData.setRowSpan( 3 );
        listModel = new DefaultListModel();
        listBox = new ListBox( listModel );
        listBox.setSelectionMode( ListSelectionModel.MULTIPLE_SELECTION );
        listBox.setLayoutData( myLayoutData );
        listBox.setHeight( new Extent( 100, Extent.PERCENT ) );
        add( listBox );

        importButton = new Button( CategorySelectPane.getIcon( "openFile.gif" ) );
        importButton.setToolTipText( translator.getText( "license.import.title" ) );
        add( importButton );

        pasteButton = new Button( CategorySelectPane.getIcon( "pattern_add_16.gif" ) );
        pasteButton.setToolTipText( translator.getText( "license.paste.title" ) );
        pasteButton.setDisabledIcon( CategorySelectPane.getIcon( "pattern_add_16_disabled.gif" ) );
        add( pasteButton );

        deleteButton = new Button( CategorySelectPane.getIcon( "delete_16.gif" ) );
        deleteButton.setDisabledIcon( CategorySelectPane.getIcon( "delete_16_disabled.gif" ) );
        deleteButton.setToolTipText( translator.getText( "license.delete.title" ) );
        add( deleteButton );

        initListeners();
        // Nothing is selected yet, so this starts the delete button disabled.
        updateDeleteButton();
    }

    /**
     * Splits on commas and adds each non-blank part as its own entry; parts are not trimmed, so
     * "A, B" stores "A" and " B". A null argument adds nothing, and existing entries are kept
     * rather than replaced.
     */
    public void addLicenses( String licensesString )
    {
        if( licensesString != null )
        {
            //comma separated licenses are allowed.
            String[] licenses = licensesString.split( "," );
            for( int i = 0; i < licenses.length; i++ )
            {
                //if it contains only whitespaces, dont add them.
                if( licenses[i].trim().length() != 0 )
                    listModel.add( licenses[i] );
            }
        }
    }

    /**
     * Joins entries in list order with ", ", so entries "A" and "B" give "A, B"; an empty list
     * gives an empty string.
     */
    public String getLicenses()
    {
        String licenses = new String();
        for( int i = 0; i < listModel.size(); i++ )
        {
            if( i > 0 )
            {
                licenses += ", ";
            }
            licenses += listModel.get( i );
        }
        return licenses;
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        // The delete button is recomputed here, but its state depends only on the list selection,
        // not on the enabled flag just set.
        updateDeleteButton();
    }

    private void initListeners()
    {
        // Runs when the list box fires an action, keeping the delete button in step with the
        // selection.
        listBox.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent arg0 )
            {
                updateDeleteButton();
            }
        } );

        deleteButton.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent arg0 )
            {
                Object[] selectedValues = listBox.getSelectedValues();
                if( selectedValues != null )
                {
                    for( Object o : selectedValues )
                    {
                        listModel.remove( o );
                    }
                }
                // Clearing first makes the following update disable the delete button, since no
                // selection remains.
                listBox.getSelectionModel().clearSelection();
                updateDeleteButton();
                if( configIcons.getCloseListener() != null )
                {
                    configIcons.getCloseListener().close();
                }
            }
        } );

        pasteButton.addActionListener( new ActionListener()
        {
            // Held in a field so the closing callback below can read the result of the dialog
            // created by the latest click.
            private InputDialog pasteDialog;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                pasteDialog = new InputDialog( translator.getText( "license.paste.title" ), translator
                        .getText( "license.paste.msg" ), null, true, new WindowPaneListener()
                {
                    @Override
                    public void windowPaneClosing( WindowPaneEvent event )
                    {
                        // result 1 means the dialog was confirmed
                        if( pasteDialog.getResult() == 1 )
                        {
                            String pasteString = pasteDialog.getEnteredText();
                            addPastedText( pasteString );
                        }
                    }
                } );
            }
        } );

        importButton.addActionListener( new ActionListener()
        {
            FileImportDialog importDialog;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                importDialog = new FileImportDialog( translator, new WindowPaneListener()
                {
                    @Override
                    public void windowPaneClosing( WindowPaneEvent arg0 )
                    {
                        // A null result adds nothing and leaves the close listener untouched.
                        String result = importDialog.getResult();
                        if( result != null )
                        {
                            addPastedText( result );
                        }
                    }
                } );
            }
        } );
    }

    private void updateDeleteButton()
    {
        deleteButton.setEnabled( !listBox.getSelectionModel().isSelectionEmpty() );
    }

    /**
     * Turns multi-line text into one license entry. Lines are trimmed, blank lines and lines
     * starting with "#" are dropped, and the rest are joined with no separator. For "# key\nAB12\n
     * CD34 \n" the entry is "AB12CD34". Null or blank input does nothing at all. If every line is
     * a comment, no entry is added but the close listener is still notified.
     */
    public void addPastedText( String pasteString )
    {
        if( pasteString != null && pasteString.trim().length() > 0 )
        {
            // Only "\n" separates lines; a trailing "\r" on a line is removed by the trims below.
            String[] stringArray = pasteString.split( "\n" );
            StringBuffer entryString = new StringBuffer();
            for( String s : stringArray )
            {
                if( !s.trim().startsWith( "#" ) && s.trim().length() > 0 )
                {
                    entryString.append( s.trim() );
                }
            }
            if( entryString.length() > 0 )
            {
                listModel.add( entryString.toString() );
            }
            if( configIcons.getCloseListener() != null )
            {
                configIcons.getCloseListener().close();
            }
        }
    }
}

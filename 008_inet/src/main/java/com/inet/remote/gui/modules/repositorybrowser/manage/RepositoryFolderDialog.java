package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.directorytree.DirectoryTree;
import com.inet.report.repository.RepositoryFolder;

import echopointng.LabelEx;

import java.util.HashMap;
import java.util.Map;

import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.layout.GridLayoutData;

/**
 * Dialog to choose a repository folder
 * 
 */
public class RepositoryFolderDialog
    extends EditDialog
{
    private DirectoryTree directoryTree;

    private LabelEx titleLabel;

    private MessageBundle i18n;

    private LabelEx descriptionLabel;

    private TextField nameField;


    /**
     * Creates a new instance
     * 
     * @param title the title of the dialog
     * @param dialogTitle the title text
     * @param description the description of the text field (optional)
     * @param i18n the language bundle for I18N support
     * @param defaultValue the default name of the new file (optional)
     * @param validator the validator for the dialog
     */
    public RepositoryFolderDialog( String title, String dialogTitle, String description, MessageBundle i18n,
                                   String defaultValue, Validator validator )
    {
        super( title, dialogTitle, defaultValue, validator );
        this.i18n = i18n;
        titleLabel.setText( dialogTitle );
        // The description label only exists when a default name was given, so without one the
        // description is ignored.
        if( description != null && descriptionLabel != null )
        {
            descriptionLabel.setText( description );
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected Object getValue()
    {
        // The result map always holds "path"; "name" is present only when the dialog was created
        // with a default name.
        Map ret = new HashMap();
        ret.put( "path", directoryTree.getSelectedPath() );
        if( nameField != null )
        {
            ret.put( "name", nameField.getText().trim() );
        }
        return ret;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildContent( ContentPane contentPane )
    {
        // A non-null default value both sets the starting name and decides whether the name field
        // is shown at all.
        String hasNameField = getInitialValue();
        SplitPane mainSplitPane =
            new SplitPane( 5, new Extent( hasNameField != null ? 60 : 30 ) );
        Grid grid = new Grid( 2 );
        grid.setInsets( new Insets( 5, 0, 5, 5 ) );
        GridLayoutData gl = new GridLayoutData();
        gl.setColumnSpan( 2 );
        titleLabel = new LabelEx();
        titleLabel.setIntepretNewlines( true );
        titleLabel.setLayoutData( gl );
        grid.add( titleLabel );
        if( hasNameField != null )
        {
            descriptionLabel = new LabelEx();
            descriptionLabel.setIntepretNewlines( false );
            grid.add( descriptionLabel );
            nameField = new TextField();
            nameField.setText( hasNameField );
            nameField.setWidth( new Extent( 98, Extent.PERCENT ) );
            grid.add( nameField );
        }
        mainSplitPane.add( grid );
        directoryTree = new DirectoryTree( null, false, i18n );
        mainSplitPane.add( directoryTree.getComponent() );
        directoryTree.setMode( 2 );
        contentPane.add( mainSplitPane );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected Extent getDefaultHeight()
    {
        return new Extent( 400, Extent.PX );
    }


    /**
     * Set the current repository folder in the directory tree
     * 
     * @param folder the folder to show in the directory tree
     */
    public void setRepositoryItem( RepositoryFolder folder )
    {
        // Needs buildContent to have run, which the base constructor does, so directoryTree is
        // set.
        directoryTree.setSelection( folder, folder );
    }
}

package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.directorytree.DirectoryTreePane;
import com.inet.report.repository.CCFolder;

import echopointng.LabelEx;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.layout.GridLayoutData;

/**
 * Dialog to select a folder and optionally enter a name.
 */
public class FolderInputPane extends InputWindow {

    private DirectoryTreePane directoryTree;

    private LabelEx titleLabel;

    private LabelEx descriptionLabel;

    private TextField nameField;

    /**
     * Initializes the folder input window.
     * 
     * @param title The title of the window.
     * @param message The text which should be shown to provide some usages for the input field.
     * @param description The text which is shown before the input field to describe the name.
     * @param defaultValue The default value of the field or null if the name should not be asked.
     * @param validator The callback which validates that the input is a valid input.
     */
    public FolderInputPane( String title, String message, String description, String defaultValue,
                            PermissionValidator validator )
    {
        // The super constructor calls buildContent, so titleLabel and the optional name controls
        // exist before they are used here.
        super( title, message, defaultValue, validator );
        titleLabel.setText( message );
        // descriptionLabel is created only when a default name was given, so it is null for
        // folder-only selection.
        if( description != null && descriptionLabel != null )
        {
            descriptionLabel.setText( description );
        }
    }

    @Override
    protected Object getValue()
    {
        Map<String, Object> result = new HashMap<>();
        // The map always contains "path". It holds "name", trimmed, only when the dialog asks for
        // a name.
        result.put( "path", directoryTree.getSelectedFolder() );
        if( nameField != null )
        {
            result.put( "name", nameField.getText().trim() );
        }
        return result;
    }

    @Override
    protected void buildContent( ContentPane content )
    {
        // A null initial value means no name is asked; it decides whether the name row is created
        // at all.
        String name = getInitialValue();
        // The top pane grows from 30 to 60 pixels when the extra name row is shown.
        SplitPane split = new SplitPane( SplitPane.ORIENTATION_VERTICAL, new Extent( name == null ? 30 : 60 ) );
        Grid grid = new Grid( 2 );
        grid.setInsets( new Insets( 5, 0, 5, 5 ) );

        // title
        GridLayoutData layoutData = new GridLayoutData();
        layoutData.setColumnSpan( 2 );
        titleLabel = new LabelEx();
        titleLabel.setIntepretNewlines( true );
        titleLabel.setLayoutData( layoutData );
        grid.add( titleLabel );

        if( name != null )
        {
            // name
            descriptionLabel = new LabelEx();
            descriptionLabel.setIntepretNewlines( false );
            grid.add( descriptionLabel );
            nameField = new TextField();
            nameField.setText( name );
            nameField.setWidth( new Extent( 98, Extent.PERCENT ) );
            grid.add( nameField );
        }
        // folder
        split.add( grid );

        ApplicationInstance instance = ApplicationInstance.getActive();
        Locale locale = instance == null ? Locale.getDefault() : instance.getLocale();
        Msg messages = new Msg( locale, "com.inet.remote.gui.modules.repositorybrowser.LanguageResources",
                                getClass().getClassLoader() );
        directoryTree = new DirectoryTreePane( null, false, messages );
        split.add( directoryTree.getTree() );
        // Opens the first two levels of the tree so that the top folders are visible without
        // clicking.
        directoryTree.expandToLevel( 2 );
        content.add( split );
    }

    @Override
    protected Extent getHeight()
    {
        return new Extent( 400, Extent.PX );
    }

    /**
     * @param selectedFolder the selected folder
     */
    public void setFolder( CCFolder selectedFolder )
    {
        // The same folder is passed as both arguments to select it in the tree.
        directoryTree.onFolderAction( selectedFolder, selectedFolder );
    }

}

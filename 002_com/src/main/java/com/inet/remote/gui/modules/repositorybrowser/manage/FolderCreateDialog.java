/*
 * Shows a modal dialog that lets the user pick a parent folder in a directory tree and, when an
 * initial value is given, type a new folder name. The base constructor calls buildContent first,
 * so the optional name row exists only if the preset value is non-null, and both the constructor
 * and getValue check for it. getValue returns a map with the selected folder under path and the
 * trimmed name under name.
 */
package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.directorytree.DirectoryTreePanel;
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
 * Dialog for creating a new folder in the folder tree.
 * 
 */
public class FolderCreateDialog extends BaseDialog
{

    private DirectoryTreePanel folderTree;

    private LabelEx pathLabel;

    private LabelEx initLabel;

    private TextField nameField;

    /**
     * @param title window title
     * @param message message for {@link #pathLabel}
     * @param initName message for {@link #initLabel} or null to disable
     * @param initValue initial value for {@link #nameField} or null to disable
     * @param validator the validator to use
     */
    public FolderCreateDialog( String title, String message, String initName, String initValue, Validator validator )
    {
        // Builds the widgets through buildContent, so pathLabel is set and initLabel exists only
        // for a non-null initValue.
        super( title, message, initValue, validator );
        pathLabel.setText( message );
        if( initName != null && initLabel != null )
        {
            initLabel.setText( initName );
        }
    }

    @Override
    protected Object getValue()
    {
        // For example, a selected folder X and the typed text "  Reports " give path X and name
        // Reports; without the name row the map holds only path.
        Map<String, Object> value = new HashMap<String, Object>();
        value.put( "path", folderTree.getSelectedFolder() );
        if( nameField != null )
        {
            value.put( "name", nameField.getText().trim() );
        }
        return value;
    }

    @Override
    protected void buildContent( ContentPane content )
    {
        String initValue = getInitValue();
        // The first pane is 30 px when it holds only the message and 60 px when the name row is
        // added.
        SplitPane controllerPane =
            new SplitPane( 5, new Extent( initValue == null ? 30 : 60 ) );

        Grid grid = new Grid( 2 );
        grid.setInsets( new Insets( 5, 0, 5, 5 ) );
        GridLayoutData layoutData = new GridLayoutData();
        layoutData.setColumnSpan( 2 );
        pathLabel = new LabelEx();
        pathLabel.setIntepretNewlines( true );
        pathLabel.setLayoutData( layoutData );
        grid.add( pathLabel );

        if( initValue != null )
        {
            // add row for folder name
            initLabel = new LabelEx();
            initLabel.setIntepretNewlines( false );
            grid.add( initLabel );
            nameField = new TextField();
            nameField.setText( initValue );
            nameField.setWidth( new Extent( 98, Extent.PERCENT ) );
            grid.add( nameField );
        }
        controllerPane.add( grid );

        ApplicationInstance app = ApplicationInstance.getActive();
        // Falls back to the JVM default locale when no application instance is active.
        MessageBundle resources =
            new MessageBundle( app == null ? Locale.getDefault() : app.getLocale(),
                               "com.inet.remote.gui.modules.repositorybrowser.LanguageResources" );
        folderTree = new DirectoryTreePanel( null, false, resources );
        controllerPane.add( folderTree.getTree() );
        folderTree.expandToLevel( 2 );

        content.add( controllerPane );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.remote.gui.modules.repositorybrowser.manage.BaseDialog#getDefaultHeight()
     */
    @Override
    protected Extent getDefaultHeight()
    {
        // Taller than the 200 base default to fit the folder tree.
        return new Extent( 400, Extent.PX );
    }

    /**
     * Select and expand folder in tree.
     * 
     * @param folder to select
     */
    public void selectFolder( CCFolder folder )
    {
        // folderTree is created in buildContent, so this can be called once the constructor has
        // returned.
        folderTree.onFolderUpdated( folder, folder );
    }

}

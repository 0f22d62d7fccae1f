package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.directorytree.DirectoryTreePane;
import com.inet.report.repository.CCFolder;

import echopointng.LabelEx;
import echopointng.TextFieldEx;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.SplitPane;

/**
 * Window to select a folder and enter a folder name, integrating the {@link DirectoryTreePane}.
 */
public class FolderEditPane extends InputWindow {

    /** The {@link DirectoryTreePane} instance. */
    private DirectoryTreePane folderTree;
    /** The label with the selected path. */
    private LabelEx pathLabel;
    /** The information label. */
    private LabelEx infoLabel;
    /** The textfield with the folder name. */
    private TextFieldEx nameField;
    /** Hashmap with values from the DirectoryTreePane:<br>
     * - "path" : contains the selected folder<br>
     * - "name" : contains the name of the folder<br>
     */
    private Map<String, Object> values = new HashMap<String, Object>();

    /**
     * Constructor
     *
     * @param title window title
     * @param path initial selected path
     * @param name the name appended to the default name in the name field
     * @param defaultName the leading part of the initial folder name
     * @param permission which determines if the operation is permitted or not
     * @param info a information text
     */
    public FolderEditPane( String title, String path, String name, String defaultName, String info,
            PermissionValidator permission ) {
        // pathLabel, infoLabel and nameField are only assigned in buildContent, so these calls
        // rely on the superclass constructor having already run buildContent.
        super( title, path, null, permission );
        pathLabel.setText( path );
        infoLabel.setText( info );
        // A null defaultName or name becomes the text "null". For example, "New" and "Folder" give
        // "New Folder".
        nameField.setText( defaultName + ' ' + name );
    }

    /**
     * @see com.inet.remote.gui.modules.repositorybrowser.manage.InputWindow#getValue()
     */
    @Override
    protected Object getValue() {
        // The same map is reused and overwritten on every call, so callers holding an earlier
        // result see the latest values.
        values.put( "path", folderTree.getSelectedFolder() );
        // Surrounding blanks are trimmed, so a name of only spaces comes back as an empty string.
        values.put( "name", nameField.getText().trim() );
        return values;
    }

    /**
     * Create the content of the window.
     */
    @Override
    protected void buildContent( final ContentPane content ) {
        SplitPane topPane = new SplitPane( 5, new Extent( 30 ) );
        SplitPane leftPane = new SplitPane( 5, new Extent( 30 ) );
        SplitPane rightPane = new SplitPane( 3, new Extent( 120 ) );
        pathLabel = new LabelEx(); // Label to diplay the path
        pathLabel.setIntepretNewlines( true );
        infoLabel = new LabelEx();
        nameField = new TextFieldEx();
        nameField.setWidth( new Extent( 98, Extent.PERCENT ) );
        ApplicationInstance app = ApplicationInstance.getActive();
        // There is no active application outside a UI request, so the JVM default locale is used
        // instead.
        Locale loc = app == null ? Locale.getDefault() : app.getLocale();
        Msg messages =
            new Msg( loc,
                "com.inet.remote.gui.modules.repositorybrowser.LanguageResources", getClass().getClassLoader() ); //$NON-NLS-1$
        // The tree needs the localized messages, so it is created after the Msg instance.
        folderTree = new DirectoryTreePane( null, false, messages );
        rightPane.add( infoLabel );
        rightPane.add( nameField );
        topPane.add( rightPane );
        leftPane.add( pathLabel );
        leftPane.add( folderTree.getTree() );
        // This runs after the tree is added to leftPane, so the first two levels are visible when
        // the window opens.
        folderTree.expandToLevel( 2 );
        topPane.add( leftPane );
        content.add( topPane );
    }

    @Override
    protected Extent getHeight() {
        return new Extent( 400, Extent.PX );
    }

    /**
     * Sets the preselected folder.
     * 
     * @param folder a CCFolder object
     */
    public void setFolder( CCFolder folder ) {
        // The same folder is passed as both arguments to select it as the current folder.
        folderTree.onFolderAction( folder, folder );
    }
}

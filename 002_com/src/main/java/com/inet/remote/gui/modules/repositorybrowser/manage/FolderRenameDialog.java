/*
 * Shows a modal dialog with a directory tree and a name field preset to the prefix, a space and
 * the old folder name. The base constructor builds the widgets through buildContent before this
 * constructor's body fills their texts. getValue stores the selected folder under path and the
 * trimmed name under name in one map, which it reuses and returns on each call.
 */
package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.directorytree.DirectoryTreePanel;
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
 * Dialog for renaming a folder.
 * 
 */
public class FolderRenameDialog extends BaseDialog
{

    private DirectoryTreePanel folderTree;

    private LabelEx messageLabel;

    private LabelEx prefixLabel;

    private TextFieldEx nameField;

    /**
     * Initialized after the super constructor returns, which works because buildContent never
     * touches it; each getValue call overwrites its entries and returns this same instance.
     */
    private Map<String, Object> map = new HashMap<>();

    /**
     * @param title window title
     * @param message message for {@link #messageLabel}
     * @param folderName the original folder name
     * @param prefix text put before the folder name in {@link #nameField}
     * @param prefixLabel message for {@link #prefixLabel}
     * @param validator the validator to use
     */
    public FolderRenameDialog( String title, String message, String folderName, String prefix, String prefixLabel,
                               Validator validator )
    {
        // No preset value is passed to the base class; the name text is set below instead.
        super( title, message, null, validator );
        messageLabel.setText( message );
        this.prefixLabel.setText( prefixLabel );
        // For example, the prefix Copy of and the folder name Sales give Copy of Sales.
        nameField.setText( prefix + " " + folderName );
    }

    @Override
    protected Object getValue()
    {
        map.put( "path", folderTree.getSelectedFolder() );
        map.put( "name", nameField.getText().trim() );
        return map;
    }

    @Override
    protected void buildContent( ContentPane content )
    {
        // Nested panes: the outer one holds innerSplit, with the prefix label in a 120 px pane and
        // then the name field, followed by controllerInner, with the message in a 30 px pane and
        // then the tree.
        SplitPane controllerPane = new SplitPane( 5, new Extent( 30 ) );
        SplitPane controllerInner = new SplitPane( 5, new Extent( 30 ) );
        SplitPane innerSplit = new SplitPane( 3, new Extent( 120 ) );

        messageLabel = new LabelEx();
        messageLabel.setIntepretNewlines( true );
        prefixLabel = new LabelEx();
        nameField = new TextFieldEx();
        nameField.setWidth( new Extent( 98, Extent.PERCENT ) );

        ApplicationInstance app = ApplicationInstance.getActive();
        MessageBundle resources =
            new MessageBundle( app == null ? Locale.getDefault() : app.getLocale(),
                               "com.inet.remote.gui.modules.repositorybrowser.LanguageResources" );
        folderTree = new DirectoryTreePanel( null, false, resources );

        innerSplit.add( prefixLabel );
        innerSplit.add( nameField );
        controllerPane.add( innerSplit );

        controllerInner.add( messageLabel );
        controllerInner.add( folderTree.getTree() );
        folderTree.expandToLevel( 2 );
        controllerPane.add( controllerInner );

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
        // folderTree is created in buildContent, so this works once the constructor has returned.
        folderTree.onFolderUpdated( folder, folder );
    }

}

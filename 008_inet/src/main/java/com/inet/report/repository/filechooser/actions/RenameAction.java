/*
 * Renames the ChooserState's current folder through an InputDialog prefilled with its name. The
 * rename itself runs inside the InputValidator. validate returns null on success and an error text
 * otherwise, so the dialog can show the problem and ask again. On success the chooser is notified
 * so its views reflect the new name.
 */
package com.inet.report.repository.filechooser.actions;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.filechooser.ChooserState;
import com.inet.report.repository.filechooser.i18n.Messages;
import com.inet.report.repository.filechooser.manage.InputDialog;
import com.inet.report.repository.filechooser.manage.InputValidator;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

/**
 * Rename the current folder.
 */
public class RenameAction extends AbstractAction
{

    private final ChooserState chooser;

    /**
     * Init action
     * 
     * @param chooser The { @link ChooserState }
     */
    public RenameAction( ChooserState chooser )
    {
        this.chooser = chooser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue( String key )
    {
        if( Action.SHORT_DESCRIPTION.equals( key ) )
        {
            return Messages.getText( "rename.dir.tooltip" );
        }
        if( Action.SMALL_ICON.equals( key ) )
        {
            return new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/rename_16.gif" ) );
        }
        return super.getValue( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        // Declared final so the anonymous validator can use it.
        final DavFolder folder = chooser.getCurrentFolder();
        if( folder == null )
        {
            return;
        }
        Object source = e.getSource();
        Component comp = null;
        // From a popup menu item, the input dialog is anchored to the menu's invoker.
        if( ( (Component)source ).getParent() instanceof JPopupMenu )
        {
            JPopupMenu menue = (JPopupMenu)( (Component)source ).getParent();
            comp = menue.getInvoker();

        }
        else
        {
            comp = (Component)source;
        }

        new InputDialog( Messages.getText( "rename.dir.dialog.head" ), Messages.getText( "rename.dir.dialog.text" ), folder.getName(), comp,
            new InputValidator() {

                @Override
                public String validate( Object value )
                {
                    if( value instanceof String )
                    {
                        // Surrounding blanks are removed before checking, so "  Reports " is
                        // handled as "Reports" and a name of only spaces is rejected as empty.
                        String name = ( (String)value ).trim();
                        if( name.length() == 0 )
                        {
                            return Messages.getText( "error.enter.name.folder" );
                        }
                        DavFolder parentFolder = folder.getParent();
                        // A sibling with the same name in the parent folder blocks the rename; a
                        // folder without a parent skips this check.
                        if( parentFolder != null && parentFolder.getFolder( name ) != null )
                        {
                            return Messages.getText( "error.notcreate.folder" );
                        }

                        boolean successful = folder.rename( name );
                        if( !successful )
                        {
                            return Messages.getText( "error.notrename" );
                        }
                        if( parentFolder != null )
                        {
                            // The renamed folder is looked up again in the parent by its new name
                            // and passed along with the parent.
                            chooser.notifyFolderAction( parentFolder, parentFolder.getFolder( name ) );
                        }
                        else
                        {
                            // Without a parent folder, the folder itself is passed as both
                            // arguments.
                            chooser.notifyFolderAction( folder, folder );
                        }
                        return null;
                    }
                    // Values other than Strings are rejected with a generic message.
                    return Messages.getText( "error.notvalide" );
                }
            }, chooser );
    }
}

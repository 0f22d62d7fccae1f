/*
 * Deletes the resources selected in the ChooserState after a single yes/no confirmation, then
 * refreshes the view. A single selection and a multiple selection take separate branches that
 * differ only in where the parent folder is read and in the loop. A search result folder is
 * refreshed by running its search again through SearchAction. Any other folder is refreshed by
 * clearing the parent's cache and making the parent the current folder.
 */
package com.inet.report.repository.filechooser.actions;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.ChooserState;
import com.inet.report.repository.filechooser.i18n.Messages;
import com.inet.report.repository.filechooser.search.SearchFolder;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Delete the selected resource after a confirmation dialog.
 */
public class DeleteResourceAction extends AbstractAction
{

    private final ChooserState chooser;

    /**
     * Start the action.
     * 
     * @param chooser The { @link ChooserState }
     */
    public DeleteResourceAction( ChooserState chooser )
    {
        this.chooser = chooser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue( String key )
    {
        // Unlike the folder actions, this one also supplies NAME, reusing the dialog heading text,
        // so components built from the action show that text.
        if( Action.NAME.equals( key ) )
        {
            return Messages.getText( "delete.res.dialog.head" );
        }
        if( Action.SHORT_DESCRIPTION.equals( key ) )
        {
            return Messages.getText( "delete.res.tooltip" );
        }
        if( Action.SMALL_ICON.equals( key ) )
        {
            return new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/delete_16.gif" ) );
        }
        return super.getValue( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        DavResource[] resources = chooser.getCurrentResources();
        // A null selection returns before the source is inspected; an empty array returns just
        // after.
        if( resources == null )
        {
            return;
        }
        Object source = e.getSource();
        Component comp = null;
        // For a popup menu item, the dialogs are anchored to the menu's invoker instead of the
        // item itself.
        if( ( (Component)source ).getParent() instanceof JPopupMenu )
        {
            JPopupMenu menue = (JPopupMenu)( (Component)source ).getParent();
            comp = menue.getInvoker();

        }
        else
        {
            comp = (Component)source;
        }
        if( resources.length == 0 )
        {
            return;
        }
        else if( resources.length == 1 )
        {
            DavResource resource = resources[0];
            if( resource != null )
            {
                if( JOptionPane.showConfirmDialog( comp, Messages.getText( "delete.res.dialog.text" ), Messages.getText( "delete.res.dialog.head" ),
                    JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
                {
                    // A missing resource only produces a message; the delete below is still
                    // attempted and its failure is reported separately.
                    if( !resource.exists() )
                    {
                        // error
                        JOptionPane.showMessageDialog( comp, Messages.getText( "error.resource.missing" ), Messages.getText( "gui.label.error" ),
                            JOptionPane.ERROR_MESSAGE );
                    }
                    // The parent is taken before the delete so it can be reloaded afterwards.
                    DavFolder parent = resource.getParent();
                    boolean success = resource.delete();
                    if( !success )
                    {
                        // error
                        JOptionPane.showMessageDialog( comp, Messages.getText( "error.notdelete.resource" ), Messages.getText( "gui.label.error" ),
                            JOptionPane.ERROR_MESSAGE );
                    }
                    // Passing the SearchFolder as the event source makes SearchAction reuse that
                    // folder's stored criteria and skip the search dialog, so the result list is
                    // rebuilt.
                    if( chooser.getCurrentFolder() instanceof SearchFolder )
                    {
                        SearchFolder folder = (SearchFolder)chooser.getCurrentFolder();
                        new SearchAction( chooser ).actionPerformed( new ActionEvent( folder, 0, null ) );
                    }
                    else
                    {
                        // The cache is cleared first, so making the parent current does not rely
                        // on cached content from before the delete.
                        parent.clearCache();
                        chooser.setCurrentFolder( parent );
                    }
                }
            }
        }
        else
        {
            // The parent of the first resource stands for the whole selection. With 3 resources
            // from one folder, that folder is reloaded once, after all three deletes.
            DavFolder parent = resources[0].getParent();
            if( JOptionPane.showConfirmDialog( comp, Messages.getText( "delete.res.dialog.text" ), Messages.getText( "delete.res.dialog.head" ),
                JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
            {
                // Only one confirmation was asked for, but each resource gets its own error
                // messages, so several failures show several dialogs.
                for( DavResource resource : resources )
                {
                    if( !resource.exists() )
                    {
                        // error
                        JOptionPane.showMessageDialog( comp, Messages.getText( "error.resource.missing" ), Messages.getText( "gui.label.error" ),
                            JOptionPane.ERROR_MESSAGE );
                    }
                    boolean success = resource.delete();
                    if( !success )
                    {
                        // error
                        JOptionPane.showMessageDialog( comp, Messages.getText( "error.notdelete.resource" ), Messages.getText( "gui.label.error" ),
                            JOptionPane.ERROR_MESSAGE );
                    }
                }
                // The same refresh as in the single case, run once after the loop.
                if( chooser.getCurrentFolder() instanceof SearchFolder )
                {
                    SearchFolder folder = (SearchFolder)chooser.getCurrentFolder();
                    new SearchAction( chooser ).actionPerformed( new ActionEvent( folder, 0, null ) );
                }
                else
                {
                    parent.clearCache();
                    chooser.setCurrentFolder( parent );
                }
            }
        }
    }
}

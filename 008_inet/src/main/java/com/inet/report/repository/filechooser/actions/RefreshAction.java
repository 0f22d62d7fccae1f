/*
 * Reloads the chooser by clearing the current folder's cache and announcing the root of its tree
 * as opened through the ChooserState; with no current folder it does nothing.
 */
package com.inet.report.repository.filechooser.actions;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.filechooser.ChooserState;
import com.inet.report.repository.filechooser.i18n.Messages;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

/**
 * Loads the resources and web dav folders from the server and refresh the attached views.
 */
public class RefreshAction extends AbstractAction
{

    private final ChooserState chooser;

    /**
     * Init action
     * 
     * @param chooser The { @link ChooserState }
     */
    public RefreshAction( ChooserState chooser )
    {
        this.chooser = chooser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue( String key )
    {
        // The tooltip and icon are built on each lookup; other keys use the values stored in the
        // action.
        if( Action.SHORT_DESCRIPTION.equals( key ) )
        {
            return Messages.getText( "refresh.dir.tooltip" );
        }
        if( Action.SMALL_ICON.equals( key ) )
        {
            return new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/refresh_16.gif" ) );
        }
        return super.getValue( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        DavFolder folder = chooser.getCurrentFolder();
        if( folder == null )
        {
            return;
        }
        folder.clearCache();
        // Only the current folder's cache is cleared, but listeners receive the tree's root rather
        // than the folder itself.
        chooser.notifyFolderOpened( folder.getRoot() );
    }
}

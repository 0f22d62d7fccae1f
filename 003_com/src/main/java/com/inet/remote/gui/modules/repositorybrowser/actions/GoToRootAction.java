package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.report.repository.Folder;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * opens the root folder of the current selected folder in the browser
 *
 */
public class GoToRootAction implements ActionListener
{

    /**
     * auto generated serial number
     */
    private static final long serialVersionUID = 1L;

    private final RepositoryBrowserState browser;

    /**
     * creates the action
     *
     * @param browser the repository browser
     */
    public GoToRootAction( RepositoryBrowserState browser )
    {
        this.browser = browser;
    }

    /**
     * opens the root folder
     *
     * @param e the action event
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        Folder folder = browser.getRepository();
        if( folder != null )
        {
            // Listeners are told about the repository root, not the selected folder. The browser
            // selection itself is not set here.
            browser.notifyRepositoryChanged( folder.getRepository().getRootFolder() );
        }
    }
}

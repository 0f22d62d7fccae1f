/*
 * Builds the history back and forward buttons plus the new-folder and reload buttons, and keeps
 * those two folder actions enabled to match the chooser's current folder. The history buttons pass
 * clicks to the chooser's history and are handed to it. Folder changes and tag-mode events all end
 * in updateActionStates, which recomputes enablement from the tool bar's enabled flag and the
 * remembered folder.
 */
package com.inet.report.repository.filechooser.toolbar;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.ChooserState;
import com.inet.report.repository.filechooser.TagListener;
import com.inet.report.repository.filechooser.actions.NewFolderAction;
import com.inet.report.repository.filechooser.actions.RefreshAction;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Tool bar with the history, new folder and reload buttons.
 */
public class NavigationToolBar extends ToolBarBase implements TagListener {

    /**
     * Set in buildToolBar, which the superclass constructor calls; no initializer is declared, so
     * the value set there survives the end of construction.
     */
    private NewFolderAction createFolderAction;
    private RefreshAction reloadAction;
    /**
     * Last folder passed to folderChanged; while it is null both folder actions stay disabled.
     */
    private DavFolder currentFolder;

    /**
     *
     * @param chooser the corresponding chooser state
     */
    public NavigationToolBar(ChooserState chooser) {
        super(chooser);
    }

    public void tagsChanged(List newTags) {
        // Tag mode clears the tool bar's enabled flag, which disables both actions whatever the
        // folder.
        setEnabled(false);
        updateActionStates();
    }

    public void onClose() {
        // Leaving tag mode restores the flag, so the actions follow the current folder again.
        setEnabled(true);
        updateActionStates();
    }

    private void updateActionStates() {
        // New folder needs a known folder that exists and is writable; reload only needs a known
        // folder. Example: an existing read-only folder enables reload but not new folder.
        createFolderAction.setEnabled(isEnabled() && currentFolder != null && currentFolder.exists() && currentFolder.isWritable());
        reloadAction.setEnabled(isEnabled() && currentFolder != null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildToolBar(){

        // Go back...
        JButton back = new JButton(
                new ImageIcon(this.getClass().getResource(
                        "/com/inet/report/repository/filechooser/images/history_previous_16.gif")));
        back.addActionListener(new AbstractAction(){

            /**
             * {@inheritDoc}
             */
            public void actionPerformed(ActionEvent e) {
                NavigationToolBar.this.getChooser().getHistory().back();
            }
        });
        this.addButton(back);
        // The button is registered with the history, and this class does not change the button's
        // state afterwards.
        this.getChooser().getHistory().setBackButton(back);

        // Go forward...
        JButton forward = new JButton(
                new ImageIcon(this.getClass().getResource(
                        "/com/inet/report/repository/filechooser/images/history_next_16.gif")));
        forward.addActionListener(new AbstractAction(){

            /**
             * {@inheritDoc}
             */
            public void actionPerformed(ActionEvent e) {
                NavigationToolBar.this.getChooser().getHistory().forward();
            }
        });
        this.addButton(forward);
        this.getChooser().getHistory().setForwardButton(forward);

        this.addComponent(Box.createHorizontalStrut(20));

        // New folder...
        createFolderAction = new NewFolderAction(this.getChooser());
        JButton createFolder = new JButton(createFolderAction);
        this.addButton(createFolder);

        // Reload the current folder
        reloadAction = new RefreshAction(this.getChooser());
        JButton reload = new JButton(reloadAction);
        this.addButton(reload);
    }

    /**
     * {@inheritDoc}
     */
    public void folderChanged(DavFolder newfolder) {
        currentFolder = newfolder;
        updateActionStates();
    }

    /**
     * {@inheritDoc}
     */
    public void resourcesChanged(DavResource... list) {
        // The selected resources play no part in this tool bar's actions.
        return;
    }
}

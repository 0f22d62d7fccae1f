/*
 * Provides the toolbar of folder actions, each button wired to one folder action bound to the
 * shared model. BaseToolbar's constructor calls buildButtons, and this constructor then also
 * subscribes to list changes. The folder reported by onFolderSelected and the toolbar's own
 * enabled flag together decide each button's state in updateButtonStates. A list change disables
 * the whole toolbar, a refresh enables it again, and each of these transitions recomputes the
 * buttons.
 */
package com.inet.remote.gui.modules.repositorybrowser.toolbar;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.FileListListener;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserModule;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryModel;
import com.inet.remote.gui.modules.repositorybrowser.actions.CopyFolderAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.DeleteFolderAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.MoveFolderAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.NewFolderAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.ParentFolderAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.RenameFolderAction;
import com.inet.report.repository.RepositoryFolder;
import com.inet.report.repository.RepositoryItem;

import java.util.List;

import nextapp.echo2.app.Button;

/**
 * Toolbar for directory actions.
 */
public class DirectoryToolbar extends BaseToolbar implements FileListListener
{

    /**
     * Assigned inside buildButtons, which runs during the superclass constructor. These fields
     * have no initializers, and adding one such as = null would overwrite the buttons once that
     * constructor returns.
     */
    private Button newDirectoryButton;

    private Button renameDirectoryButton;

    private Button deleteDirectoryButton;

    private Button duplicateDirectoryButton;

    private Button moveDirectoryButton;

    private Button refreshDirectoryButton;

    /**
     * Last folder passed to onFolderSelected; it is null until then, which keeps every button
     * disabled.
     */
    private RepositoryFolder currentRepository;


    /**
     * Creates a new instance of <code>DirectoryToolbar</code>.
     *
     * @param browser   The RepositoryModel.
     * @param resources the message resources
     */
    public DirectoryToolbar( RepositoryModel browser, MessageBundle resources )
    {
        super( browser, resources );
        // BaseToolbar has already subscribed to selection events; this adds list-change events,
        // which drive the disabling and re-enabling below.
        browser.addListListener( this );
    }

    /**
     * Creates the buttons.
     */
    @Override
    protected void buildButtons()
    {
        // Each button gets a normal and a disabled icon, a translated tooltip and one action
        // listener bound to the shared model and resources.
        newDirectoryButton = new Button( RepositoryBrowserModule.createImageReference( "new_directory_16.gif" ) );
        newDirectoryButton.setDisabledIcon( RepositoryBrowserModule.createImageReference( "new_directory_16_disabled.gif" ) );
        newDirectoryButton.setToolTipText( getResources().getText( "new.dir.tooltip" ) );
        newDirectoryButton.addActionListener( new NewFolderAction( getBrowser(), getResources() ) );
        addButton( newDirectoryButton );

        renameDirectoryButton = new Button( RepositoryBrowserModule.createImageReference( "rename_16.gif" ) );
        renameDirectoryButton.setDisabledIcon( RepositoryBrowserModule.createImageReference( "rename_16_disabled.gif" ) );
        renameDirectoryButton.setToolTipText( getResources().getText( "rename.dir.tooltip" ) );
        renameDirectoryButton.addActionListener( new RenameFolderAction( getBrowser(), getResources() ) );
        addButton( renameDirectoryButton );

        deleteDirectoryButton = new Button( RepositoryBrowserModule.createImageReference( "delete_16.gif" ) );
        deleteDirectoryButton.setDisabledIcon( RepositoryBrowserModule.createImageReference( "delete_16_disabled.gif" ) );
        deleteDirectoryButton.setToolTipText( getResources().getText( "delete.dir.tooltip" ) );
        deleteDirectoryButton.addActionListener( new DeleteFolderAction( getBrowser(), getResources() ) );
        addButton( deleteDirectoryButton );

        duplicateDirectoryButton =
            new Button( RepositoryBrowserModule.createImageReference( "duplicate_directory_16.gif" ) );
        duplicateDirectoryButton.setDisabledIcon( RepositoryBrowserModule.createImageReference( "duplicate_directory_16_disabled.gif" ) );
        duplicateDirectoryButton.setToolTipText( getResources().getText( "copy.dir.tooltip" ) );
        duplicateDirectoryButton.addActionListener( new CopyFolderAction( getBrowser(), getResources() ) );
        addButton( duplicateDirectoryButton );

        moveDirectoryButton = new Button( RepositoryBrowserModule.createImageReference( "move_directory_16.gif" ) );
        moveDirectoryButton.setDisabledIcon( RepositoryBrowserModule.createImageReference( "move_directory_16_disabled.gif" ) );
        moveDirectoryButton.setToolTipText( getResources().getText( "move.dir.tooltip" ) );
        moveDirectoryButton.addActionListener( new MoveFolderAction( getBrowser(), getResources() ) );
        addButton( moveDirectoryButton );

        refreshDirectoryButton = new Button( RepositoryBrowserModule.createImageReference( "refresh_16.gif" ) );
        refreshDirectoryButton.setDisabledIcon( RepositoryBrowserModule.createImageReference( "refresh_16_disabled.gif" ) );
        refreshDirectoryButton.setToolTipText( getResources().getText( "refresh.dir.tooltip" ) );
        refreshDirectoryButton.addActionListener( new ParentFolderAction( getBrowser() ) );
        addButton( refreshDirectoryButton );
    }

    /**
     * Enables or disables the buttons according to the selected entries.
     */
    private void updateButtonStates()
    {
        // Every button needs the toolbar itself enabled and a folder present, so after
        // onListChanged all stay off until onRefresh. New needs isHidden and isEmpty; rename and
        // delete also need a writable folder; duplicate needs isHidden, a writable folder and
        // isModified; move needs all four; refresh needs only a folder. A SearchRepository reports
        // isHidden as false, so in an enabled toolbar only refresh stays active for it.
        newDirectoryButton.setEnabled( isEnabled() && currentRepository != null && currentRepository.isHidden()
            && currentRepository.isEmpty() );
        renameDirectoryButton.setEnabled( isEnabled() && currentRepository != null && currentRepository.isHidden()
            && !currentRepository.isReadOnly() && currentRepository.isEmpty() );
        deleteDirectoryButton.setEnabled( isEnabled() && currentRepository != null && currentRepository.isHidden()
            && !currentRepository.isReadOnly() && currentRepository.isEmpty() );
        duplicateDirectoryButton.setEnabled( isEnabled() && currentRepository != null && currentRepository.isHidden()
            && !currentRepository.isReadOnly() && currentRepository.isModified() );
        moveDirectoryButton.setEnabled( isEnabled() && currentRepository != null && currentRepository.isHidden()
            && !currentRepository.isReadOnly() && currentRepository.isEmpty()
            && currentRepository.isModified() );
        refreshDirectoryButton.setEnabled( isEnabled() && currentRepository != null );
    }

    /**
     * {@inheritDoc}
     */
    public void onFolderSelected( RepositoryFolder folder )
    {
        // Stores the folder, null included, before recomputing, because updateButtonStates reads
        // this field.
        currentRepository = folder;
        updateButtonStates();
    }

    /**
     * {@inheritDoc}
     */
    public void onResourceSelected( RepositoryItem item )
    {
        // not relevant
    }

    /**
     * {@inheritDoc}
     */
    public void onListChanged( List files )
    {
        // disable all
        setEnabled( false );
        // setEnabled(false) must come first so that the isEnabled() check in updateButtonStates
        // turns every button off.
        updateButtonStates();
    }

    /**
     * {@inheritDoc}
     */
    public void onRefresh()
    {
        // enable all
        setEnabled( true );
        // Enables the toolbar before recomputing, so the buttons again follow the selected folder.
        updateButtonStates();
    }

}

/*
 * Imports a configuration from a file, either directly or after the user picks one. The
 * constructor does all the work, so creating an instance starts the dialogs. A readable regular
 * file at the given location is imported at once. Otherwise a file chooser opens. The import asks
 * for the name, description and scope in a modal NewConfigurationDialog, then passes them with the
 * file and the select dialog to ConfigurationImportChecker.
 */
package com.inet.report.config.gui.swing;

import java.awt.Cursor;
import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import com.inet.report.config.i18n.Messages;

/**
 * Lets the user choose a properties file and imports it as a new configuration.
 */
public class ImportConfigurationDialog
{
  private Window owner;

  private int scope;

  private ConfigurationSelectDialog selectDialog = null;

  /**
   * @param owner
   *          The parent window of the shown dialogs.
   */
  public ImportConfigurationDialog( Window owner, int scope, String location, ConfigurationSelectDialog parent )
  {
    this.owner = owner;
    this.scope = scope;
    selectDialog = parent;
    if( location != null )
    {
      File file = new File(location);
      // All three checks must pass. A directory, a missing file or an unreadable path falls back
      // to the chooser instead of failing.
      if( file.exists() && file.isFile() && file.canRead() )
        importFile( file );
      else
        showImportChooser();
    }else
      showImportChooser();
  }

  private void showImportChooser()
  {
    final JFileChooser fc = new JFileChooser();
    fc.setDialogTitle( Messages.getMsg( "filechooser.title.import" ) );
    fc.setDialogType( JFileChooser.OPEN_DIALOG );
    fc.setFileSelectionMode( JFileChooser.FILES_ONLY );
    fc.setMultiSelectionEnabled( false );
    fc.setAcceptAllFileFilterUsed( true );
    fc.setFileFilter( new FileFilter()
        {
          @Override
          public String getDescription()
          {
            return "Properties (*.properties)";
          }

          @Override
          public boolean accept( File file )
          {
            // Directories are accepted so the user can browse into them. The accept-all filter is
            // also enabled, so files with other endings can still be chosen.
            return file.isDirectory() || file.getName().endsWith( ".properties" );
          }
        } );
    int result = fc.showDialog( owner, Messages.getMsg( "filechooser.button.import" ) );

    // Only APPROVE_OPTION leads to an import. Cancel or an error closes the chooser without a
    // message.
    switch( result )
    {
      case JFileChooser.APPROVE_OPTION:
        File file = fc.getSelectedFile();
        // The user can type a file name that does not exist, so existence is checked again here.
        if( file != null && file.exists() )
          importFile( file );
        else // file does not exist
          JOptionPane.showMessageDialog( owner, Messages.getMsg( "configimport.import.error.noFile.msg" ),
                                         Messages.getMsg( "configimport.import.error.noFile.title" ), JOptionPane.ERROR_MESSAGE );
        break;
    }
  }

  private void importFile( File file )
  {
    String name = file.getName();
    // The suggested name is cut at the first dot, so "sales.test.properties" becomes "sales". A
    // leading dot gives index 0, so ".properties" is kept whole.
    if( name.indexOf( "." ) > 0 )
      name = name.substring( 0, name.indexOf( "." ) );
    NewConfigurationDialog newConfigDialog = null;
    // Only a Main owner that reports isApplication sets this flag. NewConfigurationDialog uses it
    // to decide whether to offer the temporary scope.
    boolean isApplication = ( owner != null && owner instanceof Main ) && ( (Main)owner ).isApplication();
    if( owner instanceof JFrame )
      newConfigDialog = new NewConfigurationDialog( (JFrame)owner, scope, name, isApplication );
    if( owner instanceof JDialog )
      newConfigDialog = new NewConfigurationDialog( (JDialog)owner, scope, name, isApplication );
    // This covers an owner that is null or neither a JFrame nor a JDialog; the dialog is then
    // created without an owner.
    if( newConfigDialog == null )
      newConfigDialog = new NewConfigurationDialog( (JFrame)null, scope, name, isApplication );

    if( owner != null )
      owner.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );

    // showDialog blocks until the modal dialog is hidden.
    if( newConfigDialog.showDialog() == NewConfigurationDialog.BUTTON_OK )
    {
      String newConfigName = newConfigDialog.getConfigurationName();
      String newConfigDescription = newConfigDialog.getConfigurationDescription();
      // The user may have changed the scope, so the import uses the dialog's scope rather than the
      // field.
      int newConfigScope = newConfigDialog.getScopeNumber();
      new ConfigurationImportChecker( owner, newConfigScope, newConfigName, newConfigDescription, file, selectDialog, true );
      newConfigDialog.dispose();
    } else
    {
      newConfigDialog.dispose();
    }
    if( owner != null )
      owner.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
  }
}

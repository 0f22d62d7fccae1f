/*
 * Lets the user pick a .properties file through a text field and a "..." button that opens a file
 * chooser limited to such files. A chosen path is written into the field only when the file
 * exists, and getPropertyName returns the field text as typed. isValidated checks in turn that the
 * text is non-empty, names an existing file, ends in ".properties" and loads into at least one
 * property. It reports the first failure through the owning panel's emitError and returns the
 * field. setEnabled also switches the field and the button.
 */
package com.inet.setup.panels.widget;

import com.inet.setup.panels.AbstractPanel;
import com.izforge.izpack.installer.InstallerFrame;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

public class PropertiesImportPanel extends JPanel implements Selectable {

  private final InstallerFrame parent;

  private JTextField txtSelectedProperty;

  private JButton btnDirChooser;

  private final AbstractPanel absPanel;

  public PropertiesImportPanel( InstallerFrame parent, boolean showBorder, AbstractPanel absPanel )
  {
    this.parent = parent;
    this.absPanel = absPanel;

    setLayout( new BorderLayout() );

    if( showBorder ) {
      setBorder( new TitledBorder( parent.langpack.getString( "CCPropertiesPanel.prop_select" ) ) );
    }

    add( createPropertiesSelectionDialogPanel(), BorderLayout.CENTER );
  }

  private JPanel createPropertiesSelectionDialogPanel()
  {
    JPanel pnlPropSelectDialog = new JPanel( new GridBagLayout() );
    pnlPropSelectDialog.setName( "pnlPropSelectDialog" );

    txtSelectedProperty = new JTextField();
    txtSelectedProperty.setName( "txtSelectedProperty" );

    JLabel dummyLabel = new JLabel( parent.langpack.getString( "CCPropertiesPanel.prop_location" ) );
    dummyLabel.setLabelFor( txtSelectedProperty );

    btnDirChooser = new JButton( "..." );
    btnDirChooser.setName( "btnDirChooser" );
    btnDirChooser.setMargin( new Insets( 0, 3, 0, 3 ) );
    btnDirChooser.addActionListener( new ActionListener()
    {

      @Override
      public void actionPerformed( ActionEvent e ) {
        // The chooser opens at the path currently typed in the field.
        JFileChooser chooser = new JFileChooser( txtSelectedProperty.getText() );
        chooser.setLocale( Locale.getDefault() );
        chooser.updateUI();
        chooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
        // With the accept-all filter removed, the .properties filter is the only choice;
        // directories still pass it so the user can navigate.
        chooser.setAcceptAllFileFilterUsed( false );
        chooser.setFileFilter( new FileFilter()
        {

          @Override
          public boolean accept( File f )
          {
            // The extension test is case-sensitive, so "app.PROPERTIES" is not listed.
            return f.isDirectory() || f.getName().endsWith( ".properties" );
          }

          @Override
          public String getDescription()
          {
            return "Properties (*.properties)";
          }
        } );
        // The dialog is parented to the inner panel, not to the installer frame.
        int returnVal = chooser.showOpenDialog( pnlPropSelectDialog );
        if( returnVal == JFileChooser.APPROVE_OPTION ) {
          File testFile = chooser.getSelectedFile();
          // A name typed in the dialog that does not exist leaves the field unchanged.
          if( testFile.exists() ) {
            txtSelectedProperty.setText( testFile.getAbsolutePath() );
          }
        }
      }
    } );

    pnlPropSelectDialog.add( txtSelectedProperty, new GridBagConstraints( 0, 0, 1, 1, 1, 0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    pnlPropSelectDialog.add( btnDirChooser, new GridBagConstraints( 1, 0, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    return pnlPropSelectDialog;
  }

  /**
   * get current property
   * 
   * @return property
   */
  public String getPropertyName()
  {
    return this.txtSelectedProperty.getText();
  }

  public void setPropertyName( String property )
  {
    txtSelectedProperty.setText( property );
  }

  @Override
  public void setEnabled( boolean enabled )
  {
    // Passed on to the field and button because disabling a JPanel does not disable its children.
    super.setEnabled( enabled );

    txtSelectedProperty.setEnabled( enabled );
    btnDirChooser.setEnabled( enabled );
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.inet.setup.panels.widget.Selectable#isValidated()
   */
  @Override
  public JComponent isValidated()
  {
    // The checks stop at the first failure, e.g. an existing "conf/app.txt" passes the existence
    // check and fails the extension check with not_a_property; visibility is not consulted here.
    if( this.getPropertyName().length() == 0 ) {
      this.absPanel.emitError( null,
          parent.langpack.getString( "CCPropertiesPanel.no_property" ) );
      return this.txtSelectedProperty;
    }

    if( !new File( this.getPropertyName() ).exists() ) {
      this.absPanel.emitError( null,
          parent.langpack.getString( "CCPropertiesPanel.properties_not_found" ) );
      return this.txtSelectedProperty;
    }

    if( !this.getPropertyName().endsWith( ".properties" ) ) {
      this.absPanel.emitError( null,
          parent.langpack.getString( "CCPropertiesPanel.not_a_property" ) );
      return this.txtSelectedProperty;
    }

    if( this.getPropertyName().endsWith( ".properties" ) ) {
      Properties properties = new Properties();
      FileInputStream fis = null;
      try {
        fis = new FileInputStream( this.getPropertyName() );
        // A file that parses but defines no key, e.g. one holding only comments, produces the
        // empty_property error.
        properties.load( fis );

        if( properties.isEmpty() ) {
          this.absPanel.emitError( null,
              parent.langpack.getString( "CCPropertiesPanel.empty_property" ) );
          return this.txtSelectedProperty;
        }
      } catch( Throwable e ) {
        // Any failure while opening or parsing, unchecked errors included, is reported as
        // not_a_property.
        this.absPanel.emitError( null,
            parent.langpack.getString( "CCPropertiesPanel.not_a_property" ) );
        return this.txtSelectedProperty;
      } finally {
        // The stream is closed on every exit, the early returns above included, and a failure to
        // close is ignored.
        try {
          if( fis != null ) {
            fis.close();
          }
        } catch( IOException e ) {}
      }
    }

    return null;
  }
}

/*
 * Builds a titled row with a label, an editable install-path field and a folder button that opens
 * a directory-only chooser and writes the chosen absolute path back into the field. The label text
 * and an optional italic hint line come from the installer language pack under keys prefixed with
 * the owning panel's simple class name, so one widget shows different texts on different panels.
 * getPath strips a trailing separator, and isValidated reports an empty path through the owning
 * panel's emitError and returns the field that needs attention. The widget can be hidden for
 * remote installations, and a hidden widget passes validation.
 */
package com.inet.setup.panels.widget;

import com.inet.setup.GUIUtils;
import com.inet.setup.panels.AbstractPanel;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.ResourceManager;
import com.izforge.izpack.installer.ResourceNotFoundException;
import com.izforge.izpack.util.OsVersion;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/** Reusable panel widget for installation path management. */
public class PathPanel extends JPanel implements Selectable {

  private InstallerFrame parent;

  private JLabel lblInstallPath;

  private JTextField txtInstallPath;

  private JButton btnDirChooser;

  private String defaultInstallPath;

  /**
   * Owning panel: its simple class name prefixes the language keys, and it receives the validation
   * errors.
   */
  private AbstractPanel absPanel;

  private JLabel lblPathInfo;

  public PathPanel( InstallerFrame parent, String defaultInstallPath, AbstractPanel absPanel )
  {
    this.parent = parent;
    this.defaultInstallPath = defaultInstallPath;
    this.absPanel = absPanel;

    setLayout( new BorderLayout() );

    add( createPathPanel(), BorderLayout.CENTER );
  }

  /**
   * Hides the widget only when the argument equals "true" ignoring case; any other value, null
   * included, makes it visible, because the constant is the receiver of equalsIgnoreCase.
   */
  public void isRemoteInstallation( String isRemoteInstallation )
  {
    setVisible( !"true".equalsIgnoreCase( isRemoteInstallation ) );
  }

  private JPanel createPathPanel()
  {
    JPanel pnl = new JPanel();
    pnl.setLayout( new GridBagLayout() );
    pnl.setBorder( BorderFactory.createTitledBorder(
        parent.langpack.getString( "ServletPanel.installPath" ) ) );

    // In headless mode the hint text is appended to the label itself, giving "<installPath text>
    // <pathInfo text>:" with the "win" suffix on the hint key on Windows; with a display the label
    // carries only the installPath text and the hint gets its own label below.
    lblInstallPath = new JLabel(
        ( GraphicsEnvironment.isHeadless()
                ? parent.langpack.getString( absPanel.getClass().getSimpleName() + ".installPath" )
                    + " "
                    + parent.langpack.getString( absPanel.getClass().getSimpleName() + ".pathInfo"
                        + ( OsVersion.IS_WINDOWS ? "win" : "" ) )
                : parent.langpack.getString(
                    absPanel.getClass().getSimpleName() + ".installPath" ) )
            + ":" );
    lblInstallPath.setName( "lblInstallPath" );
    txtInstallPath = new JTextField( defaultInstallPath );
    txtInstallPath.setName( "txtInstallPath" );
    lblInstallPath.setLabelFor( txtInstallPath );
    btnDirChooser = new JButton();
    // If the folder icon cannot be loaded, whichever exception is thrown, the button shows "..."
    // instead so it is never blank.
    try {
      btnDirChooser.setIcon( ResourceManager.getInstance().getImageIconResource(
          "com/inet/setup/images/folder_open_16.png" ) );
    } catch( ResourceNotFoundException e1 ) {
      btnDirChooser.setText( "..." );
    } catch( IOException e1 ) {
      btnDirChooser.setText( "..." );
    }
    btnDirChooser.setName( "btnDirChooser" );
    btnDirChooser.setMargin( new Insets( 0, 3, 0, 3 ) );
    btnDirChooser.addActionListener( new ActionListener()
    {

      @Override
      public void actionPerformed( ActionEvent e ) {
        // Starts the chooser at the typed path and passes no heading, so the dialog title falls
        // back to the install-path text; a cancelled dialog returns null and leaves the field
        // unchanged.
        File path = getDirectoryFileFromChooser( new File( txtInstallPath.getText() ), null );

        if( path != null ) {
          String absolutePath = path.getAbsolutePath();
          // Drops one trailing separator so the field shows the same form getPath returns, e.g.
          // "/opt/app/" becomes "/opt/app".
          if( absolutePath.endsWith( String.valueOf( File.separatorChar ) ) ) {
            absolutePath = absolutePath.substring( 0,
                absolutePath.length() - String.valueOf( File.separatorChar ).length() );
          }
          txtInstallPath.setText( absolutePath );
        }
      }
    } );

    // Grid columns: label at 0 with no horizontal weight, field at 1 taking all extra width,
    // button at 2.
    pnl.add( lblInstallPath, new GridBagConstraints( 0, 0, 1, 1, 0, 1, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 0, 0 ) );
    pnl.add( txtInstallPath,
        new GridBagConstraints( 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            GUIUtils.removeGap( GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 3, 10 ), 0, 0 ) );
    pnl.add( btnDirChooser,
        new GridBagConstraints( 2, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            GUIUtils.removeGap( GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 1, 10 ), 0, 0 ) );

    // the info label is only shown if the language pack has a text for the key
    String text = parent.langpack.getString( absPanel.getClass().getSimpleName() + ".pathInfo"
        + ( OsVersion.IS_WINDOWS ? "win" : "" ) );
    // An entry counts as missing when the lookup returns its own key, compared ignoring case;
    // otherwise the hint goes into row 1, spanning the field and button columns.
    if( !text
        .equalsIgnoreCase( absPanel.getClass().getSimpleName() + ".pathInfo"
            + ( OsVersion.IS_WINDOWS ? "win" : "" ) ) ) {
      lblPathInfo = new JLabel( text );
      Font font = lblPathInfo.getFont();
      lblPathInfo.setFont( new Font( font.getName(), Font.ITALIC, font.getSize() ) );
      pnl.add( lblPathInfo,
          new GridBagConstraints( 1, 1, 2, 1, 1, 1, GridBagConstraints.WEST,
              GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 0, 0 ) );
    }

    return pnl;
  }

  /**
   * @return {@link JComponent}s that should be used for width calculation.
   */
  public ArrayList<JComponent> getComponentsForWidthCalculation()
  {
    // Only the label is returned, so callers lining up several widgets size them by label width.
    ArrayList<JComponent> comp = new ArrayList<JComponent>();
    comp.add( lblInstallPath );
    return comp;
  }

  /** @return the entered path without a trailing separator */
  public String getPath()
  {
    // Trims whitespace before cutting one trailing separator, so " C:\app\ " yields "C:\app" on
    // Windows.
    String path = txtInstallPath.getText().trim();
    if( path.endsWith( String.valueOf( File.separatorChar ) ) ) {
      path = path.substring( 0, path.length() - String.valueOf( File.separatorChar ).length() );
    }
    return path;
  }

  public void setPath( String path )
  {
    txtInstallPath.setText( path );
  }

  /** @return the errorComponent */
  @Override
  public JComponent isValidated()
  {
    // A hidden widget, such as one hidden for a remote installation, reports no error component.
    if( !isVisible() ) {
      return null;
    }

    // Only emptiness is checked; existence or writability of the directory is not tested in this
    // method.
    if( getPath().length() == 0 ) {
      absPanel.emitError( null,
          parent.langpack.getString( absPanel.getClass().getSimpleName() + ".noPath" ) );
      return txtInstallPath;
    }

    return null;
  }

  /**
   * @param defaultPath
   * @param chooserHeading
   * @return the selected directory, or null if the dialog was cancelled
   */
  public File getDirectoryFileFromChooser( File defaultPath, String chooserHeading )
  {
    JFileChooser chooser;
    // File.length() is the file's byte size, so the start directory is passed only when that size
    // is positive; otherwise the chooser opens at its own default location.
    if( ( defaultPath != null ) && ( defaultPath.length() > 0 ) ) {
      chooser = new JFileChooser( defaultPath );
      // The UI is re-created after the locale is set so the chooser's texts follow that locale.
      chooser.setLocale( Locale.getDefault() );
      chooser.updateUI();
    } else {
      chooser = new JFileChooser();
      chooser.setLocale( Locale.getDefault() );
      chooser.updateUI();
    }

    chooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );

    if( ( chooserHeading != null ) && ( chooserHeading.length() > 0 ) ) {
      chooser.setDialogTitle( chooserHeading );
    } else {
      chooser.setDialogTitle( parent.langpack.getString( "ServletPanel.installPath" ) );
    }

    // The filter accepts only directories, so plain files are not listed under the
    // directories-only description.
    chooser.setFileFilter( new FileFilter()
    {
      @Override
      public String getDescription()
      {
        return parent.langpack.getString( "ServletPanel.directorys_only" );
      }

      @Override
      public boolean accept( File f )
      {
        if( f.isDirectory() ) {
          return true;
        }

        return false;
      }
    } );

    // Any result other than approval, such as cancel or an error, yields null.
    int returnVal = chooser.showOpenDialog( parent );
    if( returnVal == JFileChooser.APPROVE_OPTION ) {
      return chooser.getSelectedFile();
    } else {
      return null;
    }
  }
}

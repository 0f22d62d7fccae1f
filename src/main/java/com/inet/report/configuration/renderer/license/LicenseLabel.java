/*
 * A focusable Swing label that shows one license key inside a LicensePane, with a shortened text,
 * the full key as a tooltip and an underline drawn in paint. Focus events mark the label and
 * report it to the pane, arrow, Home, End, Delete and Backspace keys hand navigation and removal
 * to the pane, and mouse clicks open a popup with export and delete entries. A menu-shortcut paste
 * asks the pane to add a new license from the clipboard. The marked and valid flags together
 * decide the colors in setMarked, and popupshowing keeps the label marked when focus is lost while
 * the popup is open. Labels built with drawUnderline false get no tooltip, no popup, no color
 * changes and a null license text.
 */
package com.inet.report.configuration.renderer.license;

import com.inet.lib.swing.LaF;
import com.inet.report.config.structure.MsgAdmin;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * component that displays a license
 *
 */
public class LicenseLabel extends JLabel implements FocusListener, KeyListener, MouseListener, ActionListener, PopupMenuListener
{

    private static final long serialVersionUID = 1L;

    /**
     * Built in the constructor with two items named "export" and "delete"; showPopUp opens it only
     * for underlined labels while the pane is enabled.
     */
    private JPopupMenu popup;

    /**
     * the real license
     */
    private String lictext = null;

    /**
     * flag if underline should be drawn
     */
    private boolean drawUnderline = true;

    /**
     * reference to the licensepane
     */
    private LicensePane licensepane;

    /**
     * flag whether a popup is shown or not
     */
    private boolean popupshowing = false;

    /**
     * store marked state
     */
    private boolean marked;

    /**
     * flag whether the license string is valid or not
     */
    private boolean valid = true;

    /**
     * Creates a new LicenseLabel
     * 
     * @param licensepane
     * @param lictext
     * @param drawUnderline
     */
    public LicenseLabel( LicensePane licensepane, String lictext, boolean drawUnderline )
    {
        this.licensepane = licensepane;
        valid = true;
        setOpaque( false );
        addFocusListener( this );
        addKeyListener( this );
        addMouseListener( this );

        // add paste support
        try
        {
            // The menu shortcut mask is the platform's usual modifier, Ctrl on most systems and
            // Command on macOS. The default input map only fires while this label has focus, so
            // the paste shortcut works only on a focused label.
            KeyStroke key = KeyStroke.getKeyStroke( KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() );
            getInputMap().put( key, "LicensePaste" );
        }
        catch( HeadlessException he )
        {
        } // ignore that we are not able to create keymaps in headless environment!

        // The action is registered even when the key binding could not be made, so the binding is
        // the only thing missing in a headless environment.
        getActionMap().put( "LicensePaste", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e )
            {
                try
                {
                    // Reads the clipboard as text and trims surrounding whitespace before any
                    // further checks.
                    String s = Toolkit.getDefaultToolkit().getSystemClipboard().getData( DataFlavor.stringFlavor ).toString().trim();
                    // strip a trailing list separator
                    if( s.endsWith( "," ) || s.endsWith( ";" ) )
                    {
                        // Only one trailing separator is removed; for example "ABC-123;" becomes
                        // "ABC-123", while "ABC;;" becomes "ABC;".
                        s = s.substring( 0, s.length() - 1 );
                    }
                    // A clipboard that is empty after trimming and stripping adds nothing. A
                    // clipboard without text throws UnsupportedFlavorException, which the empty
                    // catch swallows, so nothing is pasted.
                    if( s.length() > 0 )
                    {
                        // The pane returns the newly created label, whose bounds are used to
                        // scroll it into view before listeners are told the license list changed.
                        LicenseLabel label = LicenseLabel.this.licensepane.addNewLicense( s, false );
                        LicenseLabel.this.licensepane.scrollToBounds( label.getBounds(), true );
                        LicenseLabel.this.licensepane.fireLicenseChanged();
                    }
                }
                catch( HeadlessException | UnsupportedFlavorException | IOException ex )
                {
                }
            }
        } );

        // Builds a new Color from the look-and-feel RGB value rather than using the UIManager
        // color object directly.
        setForeground( new Color( UIManager.getColor( "TextField.foreground" ).getRGB() ) );
        setFocusable( true );

        // prepare component for displaying
        this.lictext = lictext;
        // Shortens long keys for display only, after the full text was stored in the field. A
        // 25-character key is shown as its first 18 characters plus "...", 21 characters in all.
        if( lictext.length() > 20 )
        {
            lictext = lictext.substring( 0, 18 ) + "...";
        }
        setText( lictext );
        if( drawUnderline )
        {
            // The icon is a spacer placed after the text (text position LEFT); mouseEntered and
            // mouseExited swap it for an arrow and back.
            setIcon( getIcon( "licensespace.gif" ) );
            setIconTextGap( 2 );
            setHorizontalTextPosition( LEFT );
        }
        this.drawUnderline = drawUnderline;

        // set font
        Font f = UIManager.getFont( "TextField.font" );
        // Uses the text field font's family and size but forces plain style.
        setFont( new Font( f.getFamily(), Font.PLAIN, f.getSize() ) );

        // set tooltip
        if( drawUnderline )
        {
            String toolTipText = "";
            // Keys over 30 characters are split into 30-character HTML lines. For example, a
            // 65-character key gives i = 0, 1, 2 with chunks of 30, 30 and 5 characters, each
            // followed by "<br>".
            if( this.lictext.length() > 30 )
            {
                toolTipText += "<html>";
                for( int i = 0; ( i * 30 ) < this.lictext.length(); i++ )
                {
                    toolTipText += this.lictext.substring( i * 30, Math.min( ( i * 30 ) + 30, this.lictext.length() ) ) + "<br>";
                }
                toolTipText += "</html>";
            }
            else
            {
                toolTipText = this.lictext;
            }
            // Trimming cannot drop the final "<br>", because the HTML string ends with "</html>".
            setToolTipText( toolTipText.trim() );
        }
        else
        {
            // Without an underline the stored key is cleared, so getLictext returns null for such
            // labels.
            this.lictext = null;
        }

        // popup
        popup = new JPopupMenu();
        popup.addPopupMenuListener( this );
        // The item names set here are what actionPerformed compares to choose between export and
        // delete.
        JMenuItem item = new JMenuItem( MsgAdmin.getInstance().getMsg( "license.export" ) );
        item.setName( "export" );
        item.addActionListener( this );
        popup.add( item );
        item = new JMenuItem( MsgAdmin.getInstance().getMsg( "license.delete" ) );
        item.setName( "delete" );
        item.addActionListener( this );
        popup.add( item );

        // set mark
        setMarked( false );
    }

    /**
     * Returns the icon saved in a specified path
     * 
     * @param filename String
     * @return ImageIcon
     */
    private ImageIcon getIcon( String filename )
    {
        // The resource path is absolute on the class path; when it is not found this returns null,
        // and setIcon(null) then shows no icon.
        URL url = getClass().getResource( "/com/inet/report/config/icons/" + filename );
        if( url != null )
        {
            return new ImageIcon( url );
        }
        return null;
    }

    /**
     * @return the content of the license
     */
    public String getLictext()
    {
        return lictext;
    }

    /**
     * Set mark state of this component.
     * 
     * @param marked the current marked state
     */
    public void setMarked( boolean marked )
    {
        // Only underlined labels change state; the marked flag is stored so setLicenseValid can
        // reapply colors with the same selection state.
        if( drawUnderline )
        {
            this.marked = marked;
            if( marked )
            {
                // A marked label takes the pane's selection colors, except that an invalid key
                // always uses dark red text whether marked or not.
                setBackground( new Color( licensepane.getSelectionBackground().getRGB() ) );
                if( valid )
                {
                    setForeground( new Color( licensepane.getSelectionForeground().getRGB() ) );
                }
                else
                {
                    setForeground( LaF.jfcRedDark );
                }
                // Opaque only while marked, so the selection background is painted; unmarked
                // labels let the pane show through.
                setOpaque( true );
            }
            else
            {
                setBackground( licensepane.getBackground() );
                if( valid )
                {
                    setForeground( licensepane.getNonSelectionForeground() );
                }
                else
                {
                    setForeground( LaF.jfcRedDark );
                }
                setOpaque( false );
            }
        }
    }

    /**
     * Draws an underline and the text.
     * 
     * @param g the Graphic object to paint on
     * @see Component#paint(Graphics)
     */
    public void paint( Graphics g )
    {
        // The label's text and icon are painted first, and the underline is drawn on top in the
        // current foreground color, so it follows the marked and invalid colors.
        super.paint( g );
        if( drawUnderline )
        {
            Color col = getForeground();
            Rectangle2D textSize = getFontMetrics( getFont() ).getStringBounds( getText(), g );
            // Places the line below the vertical center by half the text height; for example, a
            // 20-pixel-high label with 14-pixel text gives y = 10 + 7 = 17.
            int y = ( getHeight() / 2 ) + (int)( textSize.getHeight() / 2 );
            int tw = (int)textSize.getWidth();
            // The line starts at x = 0 and spans the text width plus icon width and gap, so it
            // runs under both text and icon.
            int w = getIcon() == null ? 0 : ( getIcon().getIconWidth() + getIconTextGap() );
            g.setColor( col );
            g.drawLine( 0, y, w + tw, y );
        }
    }

    /**
     * @see FocusListener#focusGained(FocusEvent)
     */
    public void focusGained( FocusEvent e )
    {
        // Marks this label, tells the pane it is the selected one, then scrolls it into view.
        setMarked( true );
        licensepane.licenseLabelMarked( this );
        validate();
        licensepane.scrollToBounds( getBounds(), true );
    }

    /**
     * @see FocusListener#focusLost(FocusEvent)
     */
    public void focusLost( FocusEvent e )
    {
        // Keeps the mark while the popup is showing, so the label stays highlighted while its menu
        // is in use.
        setMarked( popupshowing );
        validate();
    }

    /**
     * @see KeyListener#keyTyped(KeyEvent)
     */
    public void keyTyped( KeyEvent e )
    {
    }

    /**
     * @see KeyListener#keyReleased(KeyEvent)
     */
    public void keyReleased( KeyEvent e )
    {
    }

    /**
     * @see KeyListener#keyPressed(KeyEvent)
     */
    public void keyPressed( KeyEvent e )
    {
        // Each key is checked separately; Delete and Backspace both remove the pane's selected
        // license, and End moves to the pane's text field rather than to the last label.
        if( e.getKeyCode() == KeyEvent.VK_LEFT )
        {
            licensepane.markPreviousComponent();
        }
        if( e.getKeyCode() == KeyEvent.VK_RIGHT )
        {
            licensepane.markNextComponent();
        }
        if( e.getKeyCode() == KeyEvent.VK_DELETE )
        {
            licensepane.removeLicenseAtSelectedIndex( true );
        }
        if( e.getKeyCode() == KeyEvent.VK_BACK_SPACE )
        {
            licensepane.removeLicenseAtSelectedIndex( true );
        }
        if( e.getKeyCode() == KeyEvent.VK_HOME )
        {
            licensepane.markComponent( 0 );
        }
        if( e.getKeyCode() == KeyEvent.VK_END )
        {
            licensepane.markTextField();
        }
    }

    /**
     * @see MouseListener#mouseClicked(MouseEvent)
     */
    public void mouseClicked( MouseEvent e )
    {
        // Any completed click, including a plain left click, opens the popup at the click
        // position.
        showPopUp( (Component)e.getSource(), e.getX(), e.getY() );
    }

    /**
     * @see MouseListener#mouseEntered(MouseEvent)
     */
    public void mouseEntered( MouseEvent e )
    {
        if( drawUnderline && licensepane.isEnabled() )
        {
            setIcon( getIcon( "licensearrow.gif" ) );
        }
    }

    /**
     * @see MouseListener#mouseExited(MouseEvent)
     */
    public void mouseExited( MouseEvent e )
    {
        if( drawUnderline && licensepane.isEnabled() )
        {
            setIcon( getIcon( "licensespace.gif" ) );
        }
    }

    /**
     * @see MouseListener#mousePressed(MouseEvent)
     */
    public void mousePressed( MouseEvent e )
    {
        // Taking focus first marks the label and makes it the pane's selection before any popup
        // appears. The popup trigger is checked on both press and release because platforms differ
        // on which of the two events carries it.
        requestFocus();
        if( e.isPopupTrigger() )
        {
            showPopUp( (Component)e.getSource(), e.getX(), e.getY() );
        }
    }

    /**
     * @see MouseListener#mouseReleased(MouseEvent)
     */
    public void mouseReleased( MouseEvent e )
    {
        if( e.isPopupTrigger() )
        {
            showPopUp( (Component)e.getSource(), e.getX(), e.getY() );
        }

    }

    /**
     * Menupopup is displayed on the current position.
     * 
     * @param callingInstance the component on which the popup is shown
     * @param locationX Coordinates.
     * @param locationY Coordinates.
     */
    private void showPopUp( Component callingInstance, int locationX, int locationY )
    {
        // Disabled panes and labels without an underline never show the menu.
        if( drawUnderline && licensepane.isEnabled() )
        {
            popup.show( callingInstance, locationX, locationY );
        }
    }

    /**
     * @see ActionListener#actionPerformed(ActionEvent)
     */
    public void actionPerformed( ActionEvent e )
    {
        // Only menu-item events are handled; the item's name selects the action.
        if( e.getSource() instanceof JMenuItem )
        {
            String name = ( (JMenuItem)e.getSource() ).getName();
            if( name.equals( "export" ) )
            {
                // file chooser for the export target
                JFileChooser sFileChooser = new JFileChooser();
                // This allows to select all file types
                sFileChooser.setAcceptAllFileFilterUsed( true );
                sFileChooser.setDialogType( JFileChooser.SAVE_DIALOG );

                sFileChooser.setDialogTitle( MsgAdmin.getInstance().getMsg( "filechooser.title.export" ) );
                // This allows to select files and folders
                sFileChooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
                // the Desktop folder in the user home
                File defaultFile = new File( System.getProperty( "user.home" ) + File.separator + "Desktop" );
                // setCurrentDirectory is the Desktop
                if( defaultFile.exists() )
                {
                    sFileChooser.setCurrentDirectory( defaultFile );
                }
                sFileChooser.setMultiSelectionEnabled( false );
                // setSelectedFile is the default name
                sFileChooser.setSelectedFile( new File( "LicenseKey.txt" ) );

                // Shows a save-type dialog with a custom approve button text; anything other than
                // approval does nothing.
                int returnVal = sFileChooser.showDialog( this, MsgAdmin.getInstance().getMsg( "filechooser.button.export" ) );
                if( returnVal == JFileChooser.APPROVE_OPTION )
                {
                    // getSelectedFile is the Selected File
                    File targetFile = sFileChooser.getSelectedFile();
                    // Short-circuit evaluation asks about overwriting only when the chosen file
                    // already exists, and writes only on a Yes answer.
                    if( !targetFile.exists() || JOptionPane.showConfirmDialog( this,
                                                                               MsgAdmin.getInstance().getMsg( "filechooser.fileExistsOverwrite.question" ),
                                                                               MsgAdmin.getInstance().getMsg( "filechooser.fileExistsOverwrite.title" ),
                                                                               JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
                    {
                        writeLicenseToFile( targetFile );
                    }
                }
            }
            else if( name.equals( "delete" ) )
            {

                // Marking this label first makes it the pane's selected index, so the following
                // removal deletes this license even though the popup, not the keyboard, started
                // it.
                licensepane.licenseLabelMarked( this );
                licensepane.removeLicenseAtSelectedIndex( true );
            }
        }
    }

    /**
     * Writes the full stored key, trimmed and with no line break, into the chosen file.
     * PrintWriter creates the file or truncates an existing one. If the file cannot be opened, the
     * stack trace goes to standard error and nothing else happens.
     */
    private void writeLicenseToFile( File targetFile )
    {
        try
        {
            PrintWriter printWriter = new PrintWriter( targetFile );
            printWriter.print( getLictext().trim() );
            // Closing flushes the buffered text to the file.
            printWriter.close();
        }
        catch( FileNotFoundException e )
        {
            e.printStackTrace( System.err );
        }
    }

    /**
     * @see javax.swing.event.PopupMenuListener#popupMenuCanceled(javax.swing.event.PopupMenuEvent)
     */
    public void popupMenuCanceled( PopupMenuEvent e )
    {
        popupshowing = true;
    }

    /**
     * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent)
     */
    public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
    {
        // Cleared as the popup closes, so a later focusLost unmarks the label normally.
        popupshowing = false;
    }

    /**
     * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent)
     */
    public void popupMenuWillBecomeVisible( PopupMenuEvent e )
    {
        // Set before the popup appears, so focusLost during popup display keeps the label marked.
        popupshowing = true;
    }

    /**
     * set whether the license string is a valid license or not
     * 
     * @param valid <code>true</code> if license is valid
     */
    public void setLicenseValid( boolean valid )
    {
        // Recomputes colors with the stored mark state so the valid or invalid foreground shows at
        // once.
        this.valid = valid;
        setMarked( marked );
    }

    /**
     * true if the license string is a valid license
     * 
     * @return true if the license string is a valid license
     */
    public boolean isLicenseValid()
    {
        return valid;
    }
}

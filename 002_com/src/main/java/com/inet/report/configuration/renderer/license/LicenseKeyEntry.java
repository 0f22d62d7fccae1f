/*
 * Shows one license key as a focusable, underlined label inside a license panel, with keyboard,
 * mouse and clipboard handling routed back to that panel. Focus drives selection: gaining focus
 * marks the entry, tells the panel which entry is current and scrolls it into view. Arrow, Home,
 * End, Delete and Backspace keys call the panel to move or remove the selection. A decorated entry
 * also has an icon, a multi-line tooltip and a popup for exporting the full key to a file or
 * deleting it. The colours set by setMarked depend on both the marked and the valid flags, so
 * setValid reapplies them.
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
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class LicenseKeyEntry extends JLabel implements ActionListener, FocusListener, KeyListener, MouseListener, PopupMenuListener {

    /**
     * When false, the constructor skips the icon and tooltip, setMarked leaves the colours
     * unchanged, paint draws no line, the popup never shows and the full text is dropped.
     */
    private boolean decorated = true;

    /**
     * Holds the untruncated key text for tooltip and export, while the label shows a shortened
     * form; it is set to null for undecorated entries.
     */
    private String licenseText = null;

    private LicenseKeyPanel licensePanel;

    private JPopupMenu popup;

    /**
     * Read by focusLost so an entry keeps its selected look while its own popup has taken the
     * focus.
     */
    private boolean popupShowing = false;

    /**
     * Switches the foreground to a dark red in setMarked when false.
     */
    private boolean valid = true;

    private boolean marked;

    /**
     * <br>
     * decorated = true -> LicenseKeyEntry with icon and context-menu
     * <br>
     * decorated = false -> LicenseKeyEntry with no icon and no context-menu
     */
    public LicenseKeyEntry( LicenseKeyPanel licensePanel, String licenseText, boolean decorated ) {
        this.licensePanel = licensePanel;
        valid = true;
        setOpaque( false );
        addFocusListener( this );
        addKeyListener( this );
        addMouseListener( this );
        try {
            // The menu shortcut mask is Ctrl or Cmd depending on the platform; without a display
            // the toolkit throws HeadlessException and the paste binding is skipped, leaving the
            // entry usable.
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ), "LicensePaste" );
        } catch( HeadlessException e ) {
        }
        getActionMap().put( "LicensePaste", new AbstractAction() {

            @Override
            public void actionPerformed( ActionEvent e ) {
                try {
                    Object content = Toolkit.getDefaultToolkit().getSystemClipboard().getData( DataFlavor.stringFlavor );
                    // Trailing separators are tolerated: a pasted "KEY-123;" becomes "KEY-123"
                    // before being handed on, but only one trailing comma or semicolon is removed.
                    String text = content.toString().trim();
                    if( text.endsWith( "," ) || text.endsWith( ";" ) ) {
                        text = text.substring( 0, text.length() - 1 );
                    }
                    if( text.length() > 0 ) {
                        // The panel builds the entry for the pasted text; the returned entry is
                        // then scrolled into view and listeners are told the license set changed.
                        // An empty clipboard string does nothing, and clipboard read failures are
                        // ignored.
                        LicenseKeyEntry licenseKeyEntry = LicenseKeyEntry.this.licensePanel.addLicenseKeys( text, false );
                        LicenseKeyEntry.this.licensePanel.scrollToBounds( licenseKeyEntry.getBounds(), true );
                        LicenseKeyEntry.this.licensePanel.fireLicenseChanged();
                    }
                } catch( HeadlessException e1 ) {
                } catch( UnsupportedFlavorException e1 ) {
                } catch( IOException e1 ) {
                }
            }
        } );

        // Wrapping in new Color(...) keeps only the RGB value, so the stored colour is a plain
        // Color and not the subclass the look and feel supplied.
        setForeground( new Color( UIManager.getColor( "TextField.foreground" ).getRGB() ) );
        setFocusable( true );
        this.licenseText = licenseText;
        // Texts longer than 20 characters are shown as their first 18 characters plus "...", so a
        // 25-character key displays as 21 characters; the field keeps the full text.
        if( licenseText.length() > 20 ) {
            licenseText = licenseText.substring( 0, 18 ) + "...";
        }
        setText( licenseText );
        if( decorated ) {
            setIcon( getIcon( "licensespace.gif" ) );
            setIconTextGap( 2 );
            setHorizontalTextPosition( SwingConstants.LEFT );
        }
        this.decorated = decorated;
        Font defaultFont = UIManager.getFont( "TextField.font" );
        // Only family and size are taken from the text field font, forcing a plain style.
        setFont( new Font( defaultFont.getFamily(), Font.PLAIN, defaultFont.getSize() ) );
        String tooltip = "";
        if( decorated ) {
            if( this.licenseText.length() > 30 ) {
                tooltip += "<html>";
                int i = 0;
                // Splits the full key into 30-character lines for an HTML tooltip: a 70-character
                // key gives parts 0-30 and 30-60 in the loop, then 60-70 as the tail. A key of
                // exactly 60 gives one loop part and the tail 30-60, because the condition needs a
                // full chunk remaining after the current one.
                while( i * 30 + 30 < this.licenseText.length() ) {
                    String part = this.licenseText.substring( i * 30, i * 30 + 30 );
                    tooltip += part + "<br>";
                    i++;
                }
                tooltip += this.licenseText.substring( i * 30 );
                tooltip += "</html>";
            } else {
                tooltip = this.licenseText;
            }
            setToolTipText( tooltip.trim() );
        } else {
            // Undecorated entries keep no text, so getLictext returns null for them.
            this.licenseText = null;
        }

        // create the popup to export or remove the license
        popup = new JPopupMenu();

        popup.addPopupMenuListener( this );
        JMenuItem item1 = new JMenuItem( MsgAdmin.getInstance().getMsg( "license.export" ) );
        item1.setName( "export" );
        item1.addActionListener( this );
        popup.add( item1 );

        JMenuItem item2 = new JMenuItem( MsgAdmin.getInstance().getMsg( "license.delete" ) );
        item2.setName( "delete" );
        item2.addActionListener( this );
        popup.add( item2 );

        // Applies the initial unselected colours; this relies on licensePanel already being
        // assigned.
        setMarked( false );
    }

    private ImageIcon getIcon( String resname ) {
        // Returns null when the resource is missing, which setIcon accepts and paint handles by
        // starting the line at x = 0.
        URL urlToRes = getClass().getResource( "/com/inet/report/config/icons/" + resname );
        return urlToRes != null ? new ImageIcon( urlToRes ) : null;
    }

    /**
     * @return Returns the lictext.
     */
    public String getLictext() {
        return licenseText;
    }

    /**
     * @param marked The marked to set.
     */
    public void setMarked( boolean marked ) {
        if( decorated ) {
            this.marked = marked;
            if( marked ) {
                // Selection colours come from the panel so every entry in it looks the same; the
                // label must be opaque for the background to be painted.
                setBackground( new Color( licensePanel.getSelectionBackground().getRGB() ) );
                if( valid ) {
                    setForeground( new Color( licensePanel.getSelectionForeground().getRGB() ) );
                } else {
                    setForeground( LaF.jfcRedDark );
                }
                setOpaque( true );
            } else {
                setBackground( licensePanel.getBackground() );
                if( valid ) {
                    setForeground( licensePanel.getNonSelectionForeground() );
                } else {
                    setForeground( LaF.jfcRedDark );
                }
                setOpaque( false );
            }
        }
    }

    @Override
    public void paint( Graphics g ) {
        super.paint( g );
        if( decorated ) {
            Color linecolor = getForeground();
            // Draws a line under the icon and text at the vertical middle plus half the text
            // height. For a 16-pixel icon, a gap of 2 and text 100 pixels wide, the line runs from
            // x = 0 to x = 118.
            Rectangle2D textbounds = getFontMetrics( getFont() ).getStringBounds( getText(), g );
            int y = getHeight() / 2 + (int) (textbounds.getHeight() / 2);
            int w = (int) textbounds.getWidth();
            int x = getIcon() == null ? 0 : getIcon().getIconWidth() + getIconTextGap();
            g.setColor( linecolor );
            g.drawLine( 0, y, x + w, y );
        }
    }

    @Override
    public void focusGained( FocusEvent e ) {
        setMarked( true );
        // The panel must learn which entry is current, because its remove and navigation methods
        // act on its own selected index and not on the focused component.
        licensePanel.markEntry( this );
        validate();
        licensePanel.scrollToBounds( getBounds(), true );
    }

    @Override
    public void focusLost( FocusEvent e ) {
        // Stays marked only while this entry's popup is showing, so opening the context menu does
        // not clear the highlight.
        setMarked( popupShowing );
        validate();
    }

    @Override
    public void keyPressed( KeyEvent e ) {
        if( e.getKeyCode() == KeyEvent.VK_LEFT ) {
            licensePanel.markPreviousComponent();
        }
        if( e.getKeyCode() == KeyEvent.VK_RIGHT ) {
            licensePanel.markNextComponent();
        }
        if( e.getKeyCode() == KeyEvent.VK_DELETE ) {
            // Delete and Backspace do the same thing: remove the panel's selected entry, which
            // focusGained has set to this one.
            licensePanel.removeLicenseAtSelectedIndex( true );
        }
        if( e.getKeyCode() == KeyEvent.VK_BACK_SPACE ) {
            licensePanel.removeLicenseAtSelectedIndex( true );
        }
        if( e.getKeyCode() == KeyEvent.VK_HOME ) {
            licensePanel.markComponent( 0 );
        }
        if( e.getKeyCode() == KeyEvent.VK_END ) {
            licensePanel.markTextField();
        }
    }

    @Override
    public void keyReleased( KeyEvent e ) {
    }

    @Override
    public void keyTyped( KeyEvent e ) {
    }

    @Override
    public void mouseClicked( MouseEvent e ) {
        // Any click opens the popup, in addition to the platform popup trigger checked in
        // mousePressed and mouseReleased; showPopup applies the decorated and enabled checks.
        showPopup( (Component) e.getSource(), e.getX(), e.getY() );
    }

    @Override
    public void mouseEntered( MouseEvent e ) {
        if( decorated && licensePanel.isEnabled() ) {
            // Hovering swaps the spacer icon for an arrow icon as a hint that the entry has a
            // menu; mouseExited swaps it back.
            setIcon( getIcon( "licensearrow.gif" ) );
        }
    }

    @Override
    public void mouseExited( MouseEvent e ) {
        if( decorated && licensePanel.isEnabled() ) {
            setIcon( getIcon( "licensespace.gif" ) );
        }
    }

    @Override
    public void mousePressed( MouseEvent e ) {
        // Taking focus first runs focusGained, so the entry is marked and registered with the
        // panel before any popup action refers to the selection.
        this.requestFocus();
        if( e.isPopupTrigger() ) {
            showPopup( (Component) e.getSource(), e.getX(), e.getY() );
        }
    }

    @Override
    public void mouseReleased( MouseEvent e ) {
        if( e.isPopupTrigger() ) {
            showPopup( (Component) e.getSource(), e.getX(), e.getY() );
        }
    }

    private void showPopup( Component invoker, int x, int y ) {
        if( decorated && licensePanel.isEnabled() ) {
            popup.show( invoker, x, y );
        }
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        if( e.getSource() instanceof JMenuItem ) {
            String name = ((JMenuItem) e.getSource()).getName();
            if( name.equals( "export" ) ) {
                JFileChooser chooser = new JFileChooser();
                chooser.setAcceptAllFileFilterUsed( true );
                chooser.setDialogType( JFileChooser.SAVE_DIALOG );
                chooser.setDialogTitle( MsgAdmin.getInstance().getMsg( "filechooser.title.export" ) );
                chooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
                // Starts in a Desktop folder under the user's home when one exists, otherwise in
                // the chooser's default directory, with "LicenseKey.txt" proposed as the file
                // name.
                File desktop = new File( System.getProperty( "user.home" ) + File.separator + "Desktop" );
                if( desktop.exists() ) {
                    chooser.setCurrentDirectory( desktop );
                }
                chooser.setMultiSelectionEnabled( false );
                chooser.setSelectedFile( new File( "LicenseKey.txt" ) );
                int returnVal = chooser.showDialog( this, MsgAdmin.getInstance().getMsg( "filechooser.button.export" ) );
                if( returnVal == JFileChooser.APPROVE_OPTION ) {
                    File selectedFile = chooser.getSelectedFile();
                    // An existing file is overwritten only after the user answers yes; a new file
                    // is written without asking.
                    if( !selectedFile.exists() || JOptionPane.showConfirmDialog( this,
                                                                                 MsgAdmin.getInstance().getMsg( "filechooser.fileExistsOverwrite.question" ),
                                                                                 MsgAdmin.getInstance().getMsg( "filechooser.fileExistsOverwrite.title" ),
                                                                                 JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION ) {
                        exportToFile( selectedFile );
                    }
                }
            } else if( name.equals( "delete" ) ) {
                // Marks this entry first so the index-based removal deletes this key rather than
                // whatever the panel had selected.
                licensePanel.markEntry( this );
                licensePanel.removeLicenseAtSelectedIndex( true );
            }
        }
    }

    private void exportToFile( File selectedFile ) {
        try {
            PrintWriter out = new PrintWriter(selectedFile);
            // Writes the trimmed full key text, not the truncated label. A file that cannot be
            // opened is reported only on standard error.
            out.print(getLictext().trim());
            out.close();
        } catch( FileNotFoundException e ) {
            e.printStackTrace( System.err );
        }
    }

    @Override
    public void popupMenuCanceled( PopupMenuEvent e ) {
        popupShowing = true;
    }

    @Override
    public void popupMenuWillBecomeInvisible( PopupMenuEvent e ) {
        popupShowing = false;
    }

    @Override
    public void popupMenuWillBecomeVisible( PopupMenuEvent e ) {
        popupShowing = true;
    }

    /**
     * Set whether the license key is valid or not.
     * 
     * @param valid true if the license key is valid
     */
    public void setValid( boolean valid ) {
        this.valid = valid;
        // Reapplies the current marked state so the foreground switches between the normal and the
        // red colour at once.
        setMarked( marked );
    }

    /**
     * Returns whether the license key is valid or not.
     * 
     * @return true if the license key is valid
     */
    public boolean isLicenseValid() {
        return valid;
    }
}

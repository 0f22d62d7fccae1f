/*
 * A focusable label that shows one license key, or a ", " separator, inside the owning LicensePane
 * and passes its keyboard, mouse, focus and popup events back to that pane. Key labels show a
 * shortened text, a wrapped full-key tooltip, a line drawn under the icon and text, and a popup
 * menu with export and delete. Separator labels clear their stored text, so getLictext returns
 * null for them. The fields marked, valid and popupOpen decide the colors through setMarked. The
 * pane learns which label is marked through licenseLabelMarked.
 */
package com.inet.report.config.gui.widget;

import com.inet.lib.swing.LaF;
import com.inet.report.config.i18n.Messages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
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

/**
 * Label showing a single license key (or the separator) inside a {@link LicensePane}.
 */
public class LicenseLabel extends JLabel implements ActionListener, FocusListener, KeyListener, MouseListener, PopupMenuListener {

    private static final long serialVersionUID = 1L;
    /**
     * True for a key label and false for a separator; it gates the icon, tooltip, popup, hover
     * icon, coloring and painted line.
     */
    private boolean keyLabel = true;
    /**
     * Holds the full, untruncated key; the constructor sets it back to null for separators.
     */
    private String licenseText = null;
    private LicensePane licensePane;
    private JPopupMenu popupMenu;
    /**
     * Set by the popup listener so that focusLost keeps the label marked while its menu is
     * showing.
     */
    private boolean popupOpen = false;
    /**
     * When false, the text is drawn in dark red whether or not the label is marked.
     */
    private boolean valid;
    /**
     * Remembers the last state passed to setMarked, so setValid can reapply the colors.
     */
    private boolean marked;

    public LicenseLabel( LicensePane licensePane, String licenceText, boolean keyLabel ) {
        this.licensePane = licensePane;
        valid = true;
        setOpaque( false );

        addFocusListener( this );
        addKeyListener( this );
        addMouseListener( this );
        try {
            // Binds the platform menu shortcut plus V; a HeadlessException is ignored, so the
            // action below is registered but has no key bound to it.
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ),
                "LicensePaste" );
        } catch( HeadlessException e ) {
        }
        getActionMap().put( "LicensePaste", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e ) {
                // retrieve clipboard
                try {
                    String clipboardText = Toolkit.getDefaultToolkit().getSystemClipboard().getData( DataFlavor.stringFlavor ).toString().trim();
                    // Drops only one trailing separator, e.g. "KEY1,KEY2;" becomes "KEY1,KEY2";
                    // the pane's parser splits the rest.
                    if( clipboardText.endsWith( "," ) || clipboardText.endsWith( ";" ) ) {
                        // remove , or ; from end
                        clipboardText = clipboardText.substring( 0, clipboardText.length() - 1 );
                    }
                    if( clipboardText.length() > 0 ) {
                        // The pasted text goes to the pane no matter which label has focus, with
                        // duplicate warnings enabled (false).
                        LicenseLabel licenseLabel = LicenseLabel.this.licensePane.addNewLicense( clipboardText, false );
                        LicenseLabel.this.licensePane.scrollToBounds( licenseLabel.getBounds(), true );
                        LicenseLabel.this.licensePane.fireLicenseChanged();
                    }
                } catch( HeadlessException | UnsupportedFlavorException | IOException e1 ) {
                }
            }
        } );

        // Wrapping the RGB in a new Color gives a plain Color rather than the instance UIManager
        // returned.
        setForeground( new Color( UIManager.getColor( "TextField.foreground" ).getRGB() ) );

        setFocusable( true );

        // The full key is kept before truncation; text over 20 characters displays its first 18
        // plus "...", e.g. a 25-character key shows 21 characters.
        licenseText = licenceText;
        if( licenceText.length() > 20 ) {
            licenceText = licenceText.substring( 0, 18 ) + "...";
        }
        setText( licenceText );

        if( keyLabel ) {
            // Placeholder icon, swapped for the arrow icon on hover; the text sits to the left of
            // the icon.
            setIcon( getIcon( "licensespace.gif" ) );
            setIconTextGap( 2 );
            setHorizontalTextPosition( SwingConstants.LEFT );
        }
        this.keyLabel = keyLabel;

        // Uses the text field's family and size but always in the plain style.
        Font oldFont = UIManager.getFont( "TextField.font" );
        setFont( new Font( oldFont.getFamily(), Font.PLAIN, oldFont.getSize() ) );

        if( keyLabel ) {
            //line breaks:
            int maxWidth = 30;
            int i = 0;
            String text = "";
            // Keys over 30 characters become an HTML tooltip with a <br> after each 30-character
            // chunk the loop copies; shorter keys use the plain text.
            if( licenseText.length() > maxWidth ) {
                text += "<html>";
                while( (i * maxWidth) + maxWidth < licenseText.length() ) {
                    String sub = licenseText.substring( i * maxWidth, (i * maxWidth) + maxWidth );
                    text += sub + "<br>";
                    i++;

                }
                text += "</html>";
            } else {
                text = licenseText;
            }
            text = text.trim();
            setToolTipText( text ); //tooltip on label
        } else {
            // Clearing the text makes the pane's key collection and validity methods skip
            // separators.
            licenseText = null;
        }
        //popup menu with export and delete menuitems
        popupMenu = new JPopupMenu();
        // Lets this label track the menu's visibility in popupOpen.
        popupMenu.addPopupMenuListener( this );
        JMenuItem menuItem2 = new JMenuItem( Messages.getMsg( "config_select.export" ) );
        // actionPerformed tells the items apart by these names.
        menuItem2.setName( "export" );
        menuItem2.addActionListener( this );
        popupMenu.add( menuItem2 );
        JMenuItem menuItem3 = new JMenuItem( Messages.getMsg( "config_select.delete" ) );
        menuItem3.setName( "delete" );
        menuItem3.addActionListener( this );
        popupMenu.add( menuItem3 );
        // Applies the initial unmarked colors; it has no effect for separators.
        setMarked( false );
    }

    private ImageIcon getIcon( String name ) {
        // Looks up the icon by absolute classpath path and returns null if it is missing; paint
        // then counts the icon width as zero.
        URL url = getClass().getResource( "/com/inet/report/config/icons/" + name );
        return url != null ? new ImageIcon( url ) : null;
    }

    public String getLictext() {
        return licenseText;
    }

    /**
     * Only key labels react; marked labels use the pane's selection colors and become opaque so
     * the background fills, while unmarked ones turn transparent. An invalid label stays dark red
     * in both states.
     */
    public void setMarked( boolean isMarked ) {
        if( keyLabel ) {
            marked = isMarked;
            if( isMarked ) {
                setBackground( new Color( licensePane.getSelectionBackground().getRGB() ) );
                if( valid ) {
                    setForeground( new Color( licensePane.getSelectionForeground().getRGB() ) );
                } else {
                    setForeground( LaF.jfcRedDark );
                }
                setOpaque( true );
            } else {
                setBackground( licensePane.getBackground() );
                if( valid ) {
                    setForeground( licensePane.getNonSelectionForeground() );
                } else {
                    setForeground( LaF.jfcRedDark );
                }
                setOpaque( false );
            }
        }
    }

    /**
     * After the normal painting, key labels get a line from x 0 across the icon, gap and text
     * width. Its y is half the label height plus half the string height, e.g. a height of 20 and a
     * string height of 14 give y 17.
     */
    @Override
    public void paint( Graphics g ) {
        super.paint( g );
        if( keyLabel ) {
            Color color = getForeground();
            Font font = getFont();
            FontMetrics fontMetrics = getFontMetrics( font );
            Rectangle2D rectangle2D = fontMetrics.getStringBounds( getText(), g );
            int middle = getHeight() / 2 + (int)(rectangle2D.getHeight() / 2);

            int textWidth = (int)rectangle2D.getWidth();

            // The icon text gap is counted only when an icon is present.
            int iconWidth = getIcon() == null ? 0 : getIcon().getIconWidth() + getIconTextGap();

            g.setColor( color );
            g.drawLine( 0, middle, iconWidth + textWidth, middle );
        }
    }

    @Override
    public void focusGained( FocusEvent e ) {
        setMarked( true );
        licensePane.licenseLabelMarked( this );
        validate();
        licensePane.scrollToBounds( getBounds(), true );
    }

    @Override
    public void focusLost( FocusEvent e ) {
        // Stays marked while this label's popup is open, since the menu can take focus.
        setMarked( popupOpen );
        validate();
    }

    @Override
    public void keyPressed( KeyEvent e ) {
        // Delete and Backspace remove the label at the pane's marked index, which focusGained set
        // to this label; Home goes to the first label and End to the input field.
        if( e.getKeyCode() == KeyEvent.VK_LEFT ) {
            licensePane.markPreviousComponent();

        }

        if( e.getKeyCode() == KeyEvent.VK_RIGHT ) {
            licensePane.markNextComponent();

        }
        if( e.getKeyCode() == KeyEvent.VK_DELETE ) {
            licensePane.removeLicenseAtSelectedIndex( true );
        }
        if( e.getKeyCode() == KeyEvent.VK_BACK_SPACE ) {
            // same effect like delete
            licensePane.removeLicenseAtSelectedIndex( true );
        }
        if( e.getKeyCode() == KeyEvent.VK_HOME ) {
            licensePane.markComponent( 0 );
        }

        if( e.getKeyCode() == KeyEvent.VK_END ) {
            licensePane.markTextField();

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
        // Any click opens the menu, not only the platform popup trigger; showPopup still filters
        // out separators and a disabled pane.
        showPopup( (Component)e.getSource(), e.getX(), e.getY() );
    }

    @Override
    public void mouseEntered( MouseEvent e ) {
        if( keyLabel && licensePane.isEnabled() ) {
            setIcon( getIcon( "licensearrow.gif" ) );
        }

    }

    @Override
    public void mouseExited( MouseEvent e ) {
        if( keyLabel && licensePane.isEnabled() ) {
            setIcon( getIcon( "licensespace.gif" ) );
        }

    }

    @Override
    public void mousePressed( MouseEvent e ) {
        // Focus is requested first so that focusGained marks this label and updates the pane's
        // index before any popup appears.
        requestFocus();
        if( e.isPopupTrigger() ) {
            showPopup( (Component)e.getSource(), e.getX(), e.getY() );
        }

    }

    /**
     * Shows the popup on platforms where the popup trigger comes with the mouse release.
     * @param e the mouse event
     */
    @Override
    public void mouseReleased( MouseEvent e ) {
        if( e.isPopupTrigger() ) {
            showPopup( (Component)e.getSource(), e.getX(), e.getY() );
        }
    }

    private void showPopup( Component com, int x, int y ) {
        if( keyLabel && licensePane.isEnabled() ) {
            popupMenu.show( com, x, y );
        }
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        // Only menu item events are handled; the item's name chooses between export and delete.
        if( e.getSource() instanceof JMenuItem ) {
            final String propertyName = ((JMenuItem)e.getSource()).getName();
            if( propertyName.equals( "export" ) ) {
                final JFileChooser fileChooser = new JFileChooser();
                fileChooser.setAcceptAllFileFilterUsed( true );
                fileChooser.setDialogType( JFileChooser.SAVE_DIALOG );
                fileChooser.setDialogTitle( Messages.getMsg( "filechooser.title.export" ) );
                fileChooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
                // Starts in the Desktop folder under the user's home directory when it exists and
                // suggests "LicenseKey.txt".
                File desktop = new File( System.getProperty( "user.home" ) + File.separator + "Desktop" );
                if( desktop.exists() ) {
                    fileChooser.setCurrentDirectory( desktop );
                }
                fileChooser.setMultiSelectionEnabled( false );
                fileChooser.setSelectedFile( new File( "LicenseKey.txt" ) );
                if( fileChooser.showDialog( this, Messages.getMsg( "filechooser.button.export" ) ) == JFileChooser.APPROVE_OPTION ) {
                    File file = fileChooser.getSelectedFile();
                    // A confirmation is asked only when the chosen file already exists; declining
                    // skips the export.
                    if( !file.exists() || (JOptionPane.showConfirmDialog( this, Messages.getMsg( "filechooser.fileExistsOverwrite.question" ),
                        Messages.getMsg( "filechooser.fileExistsOverwrite.title" ), JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION) ) {
                        //overwrite file key - save
                        exportToFile( file );
                    }
                }
            } else if( propertyName.equals( "delete" ) ) {
                // Syncs the pane's index to this label first, because the pane removes whatever
                // index it has marked.
                licensePane.licenseLabelMarked( this );
                licensePane.removeLicenseAtSelectedIndex( true );
            }
        }
    }

    private void exportToFile( File file ) {
        PrintWriter printWriter;
        try {
            // The file is created or truncated and receives the trimmed key with no newline; if it
            // cannot be opened, the stack trace is printed and nothing is written.
            printWriter = new PrintWriter( file );
            printWriter.print( getLictext().trim() );
            printWriter.close();
        } catch( FileNotFoundException e ) {
            e.printStackTrace();
        }
    }

    @Override
    public void popupMenuCanceled( PopupMenuEvent e ) {
        popupOpen = true;
    }

    @Override
    public void popupMenuWillBecomeInvisible( PopupMenuEvent e ) {
        popupOpen = false;
    }

    @Override
    public void popupMenuWillBecomeVisible( PopupMenuEvent e ) {
        popupOpen = true;
    }

    /**
     * Set if the license is valid or not
     * @param valid if <code>true</code> the color is standard, or red
     */
    public void setValid( boolean valid ) {
        // Recomputes the colors with the current marked state, so a change in validity shows at
        // once.
        this.valid = valid;
        setMarked( marked );
    }
}

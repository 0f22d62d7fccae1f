/*
 * Displays one license key as a label inside a LicensePane and lets the user mark, navigate,
 * export, delete or paste licenses from it. Editable labels are underlined, show a hover icon and
 * a context menu, and change colours when marked; non-editable labels skip all of that. Focus, key
 * and popup events are passed to the pane, which tracks the selected label and does the actual
 * adding and removing. Colours depend on two flags together: whether the label is marked and
 * whether its license is valid.
 */
package com.inet.report.config.gui.widget;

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
 * This class represents a license JLabel in the LicensePane.
 * 
 */
public class LicenseLabel extends JLabel implements FocusListener, KeyListener, MouseListener, ActionListener, PopupMenuListener

{
    private static final long serialVersionUID = 1L;

    /**
     * whether the label is editable and drawn with an underline
     */
    private boolean drawUnderline = true;

    /**
     * Full, untruncated license text for editable labels. It is set to null for non-editable ones,
     * so getLictext returns null for them.
     */
    private String lictext = null;

    /**
     * the parent pane
     */
    private LicensePane licensepane;

    private JPopupMenu popup;

    /**
     * True while this label's context menu is visible. focusLost reads it so the label stays
     * marked when the popup takes focus.
     */
    private boolean popupshowing = false;

    /**
     * When false, setMarked paints the text dark red whether or not the label is marked.
     */
    private boolean valid = true;

    /**
     * Last marked state that was applied, kept so setValid can repaint with the same state.
     */
    private boolean marked;

    public LicenseLabel( LicensePane licensepane, String text, boolean editable )

    {
        super();
        this.licensepane = licensepane;
        this.valid = true;
        setOpaque( false );
        addFocusListener( this );
        addKeyListener( this );
        addMouseListener( this );
        // getMenuShortcutKeyMask throws in a headless environment. The key binding is then
        // skipped, but the paste action is still registered below.
        try
        {
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ),
                    "LicensePaste" );
        }
        catch( HeadlessException e )
        {
        }
        getActionMap().put( "LicensePaste", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                try
                {
                    // Clipboard text is trimmed and loses one trailing comma or semicolon, so
                    // "ABC-123;" becomes "ABC-123". Failures to read the clipboard are ignored, so
                    // a failed paste does nothing.
                    String text = Toolkit.getDefaultToolkit().getSystemClipboard().getData( DataFlavor.stringFlavor ).toString()
                            .trim();
                    if( text.endsWith( "," ) || text.endsWith( ";" ) )
                    {
                        text = text.substring( 0, text.length() - 1 );
                    }
                    if( text.length() > 0 )
                    {
                        // The new label is scrolled into view before listeners are told the
                        // license list changed.
                        LicenseLabel field = LicenseLabel.this.licensepane.addNewLicense( text, false );
                        LicenseLabel.this.licensepane.scrollToBounds( field.getBounds(), true );
                        LicenseLabel.this.licensepane.fireLicenseChanged();
                    }
                }
                catch( HeadlessException e1 )
                {
                }
                catch( UnsupportedFlavorException e1 )
                {
                }
                catch( IOException e1 )
                {
                }
            }
        } );
        setForeground( new Color( UIManager.getColor( "TextField.foreground" ).getRGB() ) );
        setFocusable( true );

        lictext = text;
        // Texts longer than 20 characters are shown as their first 18 characters plus "...". A
        // 25-character key is therefore displayed as 21 characters.
        if( text.length() > 20 )
        {
            text = text.substring( 0, 18 ) + "...";
        }
        setText( text );
        if( editable )
        {
            setIcon( getIcon( "licensespace.gif" ) );
            setIconTextGap( 2 );
            // Text is placed left of the icon, so the icon appears after the key and is swapped on
            // mouse hover.
            setHorizontalTextPosition( JLabel.LEFT );
        }
        // This flag doubles as the editable flag. It gates the underline, marking colours, the
        // hover icon and the context menu.
        drawUnderline = editable;

        Font f = UIManager.getFont( "TextField.font" );
        setFont( new Font( f.getFamily(), Font.PLAIN, f.getSize() ) );
        if( editable )
        {
            // add the text as tooltip, if it is to long for the textfield
            String tooltip = "";
            // Long keys become an HTML tooltip of 30-character lines. The loop adds a chunk only
            // while more text follows it: for 70 characters, characters 0–29 and 30–59 are added,
            // and the loop stops at i = 2 because 90 is not less than 70.
            if( lictext.length() > 30 )
            {
                tooltip += "<html>";
                int i = 0;
                while( ( i * 30 ) + 30 < lictext.length() )
                {
                    tooltip += lictext.substring( i * 30, ( i * 30 ) + 30 ) + "<br>";
                    i++;
                }
                tooltip += "</html>";
            }
            else
            {
                tooltip = lictext;
            }
            setToolTipText( tooltip.trim() );

        }
        else
        {
            // Non-editable labels do not keep the full text.
            lictext = null;
        }
        // Menu items are identified by their names, which actionPerformed matches against.
        popup = new JPopupMenu();
        popup.addPopupMenuListener( LicenseLabel.this );
        JMenuItem item = new JMenuItem( MsgAdmin.getInstance().getMsg( "config_select.export" ) );
        item.setName( "export" );
        item.addActionListener( LicenseLabel.this );
        popup.add( item );
        JMenuItem item2 = new JMenuItem( MsgAdmin.getInstance().getMsg( "config_select.delete" ) );
        item2.setName( "delete" );
        item2.addActionListener( LicenseLabel.this );
        popup.add( item2 );
        // Applies the unmarked colours from the start; this has an effect only on editable labels.
        setMarked( false );
    }

    private ImageIcon getIcon( String iconname )

    {
        // Icons are loaded from the classpath. A missing resource yields null, which leaves the
        // label without an icon.
        URL url = getClass().getResource( "/com/inet/report/config/icons/" + iconname );
        if( url != null )
        {
            return new ImageIcon( url );
        }
        return null;
    }

    /**
     * @return Returns the lictext.
     */
    public String getLictext()

    {
        return lictext;
    }

    /**
     * marks this component to be under edit
     * 
     * @param marked whether the label is marked
     */
    public void setMarked( boolean marked )

    {
        // Non-editable labels never change colour, and their marked flag stays false.
        if( drawUnderline )
        {
            this.marked = marked;
            if( marked )
            {
                setBackground( new Color( licensepane.getSelectionBackground().getRGB() ) );
                if( valid )
                {
                    setForeground( new Color( licensepane.getSelectionForeground().getRGB() ) );
                }
                else
                {
                    setForeground( LaF.jfcRedDark );
                }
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

    @Override
    public void paint( Graphics g )

    {
        super.paint( g );
        if( drawUnderline )
        {
            Color c = getForeground();
            // The underline sits half the text height below the vertical centre. For example, a
            // height of 20 and a text height of 14 give y = 10 + 7 = 17. Its length is the text
            // width plus the icon width and gap when an icon is present, so the line also runs
            // under the icon.
            Rectangle2D rect2D = getFontMetrics( getFont() ).getStringBounds( getText(), g );
            int y = ( getHeight() / 2 ) + (int)( rect2D.getHeight() / 2.0D );
            int x = (int)rect2D.getWidth();
            int x2 = getIcon() == null ? 0 : getIcon().getIconWidth() + getIconTextGap();
            g.setColor( c );
            g.drawLine( 0, y, x + x2, y );
        }
    }

    /**
     * launched if the component get focus.
     */
    @Override
    public void focusGained( FocusEvent e ) {
        setMarked( true );
        // Tells the pane this label is now selected; the key handlers and delete rely on that
        // selection.
        licensepane.licenseLabelMarked( this );
        validate();
        licensepane.scrollToBounds( getBounds(), true );

    }

    /**
     * launched if the component lost focus.
     */
    @Override
    public void focusLost( FocusEvent e ) {
        // Keeps the label marked if focus was lost to its own open context menu.
        setMarked( popupshowing );
        validate();
    }

    @Override
    public void keyPressed( KeyEvent e ) {
        // Each key is delegated to the pane. Delete and Backspace both remove whichever license
        // the pane has selected, which focusGained has set to this label.
        if( e.getKeyCode() == KeyEvent.VK_LEFT ) {
            licensepane.markPreviousComponent();
        }
        if( e.getKeyCode() == KeyEvent.VK_RIGHT ) {
            licensepane.markNextComponent();
        }
        if( e.getKeyCode() == KeyEvent.VK_DELETE ) {
            licensepane.removeLicenseAtSelectedIndex( true );
        }
        if( e.getKeyCode() == KeyEvent.VK_BACK_SPACE ) {
            licensepane.removeLicenseAtSelectedIndex( true );
        }
        if( e.getKeyCode() == KeyEvent.VK_HOME ) {
            licensepane.markComponent( 0 );
        }
        if( e.getKeyCode() == KeyEvent.VK_END ) {
            licensepane.markTextField();
        }
    }

    @Override
    public void keyReleased( KeyEvent arg0 ) {
    }

    @Override
    public void keyTyped( KeyEvent arg0 ) {
    }

    @Override
    public void mouseClicked( MouseEvent e ) {
        // Any click opens the menu, including a plain left click. mousePressed and mouseReleased
        // additionally handle the platform's popup trigger.
        showPopUp( (Component)e.getSource(), e.getX(), e.getY() );
    }

    @Override
    public void mouseEntered( MouseEvent e ) {
        if( drawUnderline && licensepane.isEnabled() ) {
            setIcon( getIcon( "licensearrow.gif" ) );
        }
    }

    @Override
    public void mouseExited( MouseEvent e ) {
        if( drawUnderline && licensepane.isEnabled() ) {
            setIcon( getIcon( "licensespace.gif" ) );
        }
    }

    @Override
    public void mousePressed( MouseEvent e ) {
        // Requesting focus first makes focusGained mark this label and update the pane's selection
        // before the menu can act.
        requestFocus();
        if( e.isPopupTrigger() ) {
            showPopUp( (Component)e.getSource(), e.getX(), e.getY() );
        }
    }

    @Override
    public void mouseReleased( MouseEvent e ) {
        if( e.isPopupTrigger() ) {
            showPopUp( (Component)e.getSource(), e.getX(), e.getY() );
        }
    }

    /**
     * Shows the context menu, if the label is editable and the pane is enabled.
     * @param x the x position of the menu
     * @param y the y position of the menu
     */
    private void showPopUp( Component component, int x, int y )

    {
        if( drawUnderline && licensepane.isEnabled() ) {
            popup.show( component, x, y );
        }
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        if( e.getSource() instanceof JMenuItem ) {
            String action = ( (JMenuItem)e.getSource() ).getName();
            if( action.equals( "export" ) ) {
                JFileChooser chooser = new JFileChooser();
                chooser.setAcceptAllFileFilterUsed( true );
                chooser.setDialogType( JFileChooser.SAVE_DIALOG );
                chooser.setDialogTitle( MsgAdmin.getInstance().getMsg( "filechooser.title.export" ) );
                chooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );

                // The chooser starts in the user's Desktop folder when that folder exists, and
                // suggests LicenseKey.txt as the file name.
                File desktop = new File( System.getProperty( "user.home" ) + File.separator + "Desktop" );
                if( desktop.exists() ) {
                    chooser.setCurrentDirectory( desktop );
                }
                chooser.setMultiSelectionEnabled( false );
                chooser.setSelectedFile( new File( "LicenseKey.txt" ) );

                int choice = chooser.showDialog( this, MsgAdmin.getInstance().getMsg( "filechooser.button.export" ) );
                if( choice == JFileChooser.APPROVE_OPTION ) {
                    File newfile = chooser.getSelectedFile();
                    boolean write = true;
                    if( newfile.exists() )
                    {
                        // An existing file is overwritten only after the user confirms with Yes.
                        write = JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog( this,
                                MsgAdmin.getInstance().getMsg( "filechooser.fileExistsOverwrite.question" ),
                                MsgAdmin.getInstance().getMsg( "filechooser.fileExistsOverwrite.title" ),
                                JOptionPane.YES_NO_OPTION );
                    }
                    if( write )
                    {
                        writeLicenseToFile( newfile );
                    }
                }
            }
            else if( action.equals( "delete" ) ) {
                // Marking this label in the pane first makes the index-based removal delete this
                // label rather than some other selected one.
                licensepane.licenseLabelMarked( LicenseLabel.this );
                licensepane.removeLicenseAtSelectedIndex( true );
            }
        }

    }

    /**
     * Writes the license text to the given file.
     */
    private void writeLicenseToFile( File dest )
    {
        PrintWriter writer;
        try
        {
            // PrintWriter replaces the file's contents with the trimmed key and no line break. A
            // file that cannot be opened is only reported on standard error, with no message to
            // the user.
            writer = new PrintWriter( dest );
            writer.print( getLictext().trim() );
            writer.close();
        }
        catch( FileNotFoundException e )
        {
            e.printStackTrace( System.err );
        }
    }

    @Override
    public void popupMenuCanceled( PopupMenuEvent e ) {
        popupshowing = true;
    }

    @Override
    public void popupMenuWillBecomeInvisible( PopupMenuEvent e ) {
        popupshowing = false;
    }

    @Override
    public void popupMenuWillBecomeVisible( PopupMenuEvent e ) {
        // Set here and cleared when the menu becomes invisible; focusLost reads it in between.
        popupshowing = true;
    }

    /**
     * @param value whether the license is valid
     */
    public void setValid( boolean value )
    {
        valid = value;
        // Reapplies the current marked state so the colour for the new validity shows immediately.
        setMarked( marked );
    }
}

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
 * A label of the ligense panel.
 */
public class LicenseLabel extends JLabel implements ActionListener, FocusListener, KeyListener, MouseListener,
        PopupMenuListener {
    /**
     * True when this label is interactive.
     */
    private boolean interactive = true;

    /**
     * The full license text.
     */
    private String lictext = null;

    private LicensePane licensePane;

    private JPopupMenu popup;

    private boolean keepMarked = false; // keeps the label marked while its popup menu is open

    private boolean valid = true;

    private boolean marked;

    /**
     * Creates a new LicenseLabel with a LicensePane as parent which contains the logic to process the license
     * Strings.
     *
     * @param licensePane the parent LicensePane which contains the LicenseLabel.
     * @param license the license-Text which is displayed on the JLable field of the LicneseLabel.
     * @param interactive boolean which sets the Licslabel interactive. Interactive labels react on mouse and keyboard
     *            activities and show a popup menu. Static-labels are not interactive and
     *            have no icon displayed.
     */
    public LicenseLabel( final LicensePane licensePane, String license, boolean interactive ) {
        this.licensePane = licensePane;

        valid = true;
        setOpaque( false );
        addFocusListener( this );
        addKeyListener( this );
        addMouseListener( this );
        try {
            getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ),
                               "LicensePaste" );
        } catch( HeadlessException na ) {
            // ignore
        }
        getActionMap().put( "LicensePaste", new AbstractAction() {

            @Override
            public void actionPerformed( ActionEvent e ) {
                try {
                    String license =
                            Toolkit.getDefaultToolkit().getSystemClipboard().getData( DataFlavor.stringFlavor ).toString().trim();
                    if( license.endsWith( "," ) || license.endsWith( ";" ) ) {
                        license = license.substring( 0, license.length() - 1 );
                    }
                    if( license.length() > 0 ) {
                        LicenseLabel newLabel = LicenseLabel.this.licensePane.addNewLicense( license, false );
                        LicenseLabel.this.licensePane.scrollToBounds( newLabel.getBounds(), true );
                        LicenseLabel.this.licensePane.licensesChanged();
                    }
                } catch( HeadlessException | UnsupportedFlavorException | IOException e1 ) {
                    //ignore
                }
            }
        } );

        setForeground( new Color( UIManager.getColor( "TextField.foreground" ).getRGB() ) );

        setFocusable( true );

        lictext = license;
        if( license.length() > 20 ) {
            license = license.substring( 0, 18 ) + "...";
        }
        setText( license );

        if( interactive ) {
            setIcon( getIcon( "licensespace.gif" ) );
            setIconTextGap( 2 );
            setHorizontalTextPosition( LEFT );
        }

        this.interactive = interactive;

        Font f = UIManager.getFont( "TextField.font" );
        setFont( new Font( f.getFamily(), Font.PLAIN, f.getSize() ) );

        if( interactive ) {
            String tooltiptext;
            if( this.lictext.length() > 30 ) {
                tooltiptext = "<html>";
                // split the license text into lines of 30 characters
                for( int i = 0; i * 30 < this.lictext.length(); i++ ) {
                    String tooltipsegment;
                    tooltipsegment = this.lictext.substring( i * 30, Math.min( i * 30 + 30, this.lictext.length() ) );
                    tooltiptext += tooltipsegment + "<br>";
                }
                tooltiptext += "</html>";
            } else {
                tooltiptext = this.lictext;
            }
            setToolTipText( tooltiptext.trim() );
        } else {
            this.lictext = null;
        }

        // create popup menu
        popup = new JPopupMenu();
        popup.addPopupMenuListener( this );

        JMenuItem menuItem = new JMenuItem( MsgAdmin.getInstance().getMsg( "config_select.export" ) );
        menuItem.setName( "export" );
        menuItem.addActionListener( this );
        popup.add( menuItem );
        JMenuItem menuItem2 = new JMenuItem( MsgAdmin.getInstance().getMsg( "config_select.delete" ) );
        menuItem2.setName( "delete" );
        menuItem2.addActionListener( this );
        popup.add( menuItem2 );
        setMarked( false );
    }

    private ImageIcon getIcon( final String name ) {
        URL url = getClass().getResource( "/com/inet/report/config/icons/" + name );
        return url != null ? new ImageIcon( url ) : null;
    }

    /**
     * Gets the license text of this LicenseLabel-Object
     *
     * @return gets the licensetext.
     */
    public String getLictext() {
        return lictext;
    }

    /**
     * Sets the licenseLabel marked. Marking a label sets the selection colors of the license pane, an invalid
     * license is shown in red.
     *
     * @param markedValue boolean which marks the Licslabel as "selected" when true, and "deselected" (normal) when
     *            false.
     */
    public void setMarked( boolean markedValue ) {
        if( interactive ) {
            marked = markedValue;
            if( markedValue ) {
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
     * Paints the label and draws a line below the text of every interactive licenseLabel.
     *
     * @param graphics the graphics to paint on
     */
    @Override
    public void paint( Graphics graphics ) {
        super.paint( graphics );

        if( interactive ) {
            Color color = getForeground();

            Rectangle2D stringBounds = getFontMetrics( getFont() ).getStringBounds( getText(), graphics );
            int lineY = getHeight() / 2 + (int)( stringBounds.getHeight() / 2 );

            int lineToX = (int)stringBounds.getWidth();

            if( getIcon() != null ) {
                lineToX += getIcon().getIconWidth() + getIconTextGap();
            }

            graphics.setColor( color );
            graphics.drawLine( 0, lineY, lineToX, lineY );
        }
    }

    /**
     * Marks this licenseLabel when the focus is set to it, and scrolls its position to its bounds. This method is an
     * event handler which responds to FocusEvents caused by the MainClass FocusListener "addFocusListener".
     *
     * @param event specifies is the focus was set to this element caused by mouse-clicks or keyboard-events.
     */
    public void focusGained( FocusEvent event ) {
        setMarked( true );
        licensePane.licenseLabelMarked( this );
        validate();
        licensePane.scrollToBounds( getBounds(), true );
    }

    /**
     * Unmarks this label when the focus is lost, unless its popup menu is open.
     *
     * @param event specifies is the focus was set to this element caused by mouse-clicks or keyboard-events.
     */
    public void focusLost( FocusEvent event ) {
        setMarked( keepMarked );
        validate();
    }

    /**
     * This event handler is called when keyPresses are done with a focus. It is used to differ between keyPressed
     * characters and to choose the actions in following manner: [LEFT ARROW]: marks the previous component.
     * [RIGHT ARROW]: marks the next component. [DELETE] and [BACKSPACE]: removes the selected license. [HOME]: marks
     * the first component. [END]: marks the text field.
     *
     * @param event specifies which key has been pressed.
     */
    public void keyPressed( KeyEvent event ) {
        if( event.getKeyCode() == KeyEvent.VK_LEFT ) {
            licensePane.markPreviousComponent();
        }
        if( event.getKeyCode() == KeyEvent.VK_RIGHT ) {
            licensePane.markNextComponent();
        }
        if( event.getKeyCode() == KeyEvent.VK_DELETE ) {
            licensePane.removeLicenseAtSelectedIndex( true );
        }
        if( event.getKeyCode() == KeyEvent.VK_BACK_SPACE ) {
            licensePane.removeLicenseAtSelectedIndex( true );
        }
        if( event.getKeyCode() == KeyEvent.VK_HOME ) {
            licensePane.markComponent( 0 );
        }
        if( event.getKeyCode() == KeyEvent.VK_END ) {
            licensePane.markTextField();
        }
    }

    public void keyReleased( KeyEvent event ) {
        //not used
    }

    public void keyTyped( KeyEvent event ) {
        //not used
    }

    /**
     * This event handler is called when the mouse has been clicked on a licenseLabel. It shows the
     * LicenseLabel-options popup.
     *
     * @param event the mouse event with the click position.
     */
    public void mouseClicked( MouseEvent event ) {
        showPopup( (Component)event.getSource(), event.getX(), event.getY() );
    }

    /**
     * @param event specifies wether the mouse has hoovered over this element.
     */
    public void mouseEntered( MouseEvent event ) {
        if( interactive ) {
            if( licensePane.isEnabled() ) {
                setIcon( getIcon( "licensearrow.gif" ) );
            }
        }
    }

    /**
     * @param event specifies wether the mouse has hoovered over this element.
     */
    public void mouseExited( MouseEvent event ) {
        if( interactive ) {
            if( licensePane.isEnabled() ) {
                setIcon( getIcon( "licensespace.gif" ) );
            }
        }
    }

    /**
     * Sets focus on this LicenseLabel when the mouse has pressed on this element.
     *
     * @param event specifies which button has been pressed and where the click occurred.
     */
    public void mousePressed( MouseEvent event ) {
        requestFocus();
        if( event.isPopupTrigger() ) {
            showPopup( (Component)event.getSource(), event.getX(), event.getY() );
        }
    }

    public void mouseReleased( MouseEvent event ) {
        if( event.isPopupTrigger() ) {
            showPopup( (Component)event.getSource(), event.getX(), event.getY() );
        }
    }

    private void showPopup( Component comp, int x, int y ) {
        if( interactive && licensePane.isEnabled() ) {
            popup.show( comp, x, y );
        }
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        // is a license popup command
        if( e.getSource() instanceof JMenuItem ) {
            String name = ( (JMenuItem)e.getSource() ).getName();
            if( name.equals( "export" ) ) {
                JFileChooser chooser = new JFileChooser();
                chooser.setAcceptAllFileFilterUsed( true );
                chooser.setDialogType( JFileChooser.SAVE_DIALOG );
                chooser.setDialogTitle( MsgAdmin.getInstance().getMsg( "filechooser.title.export" ) );
                chooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
                File desktop = new File( System.getProperty( "user.home" ) + File.separator + "Desktop" );
                if( desktop.exists() ) {
                    chooser.setCurrentDirectory( desktop );
                }
                chooser.setMultiSelectionEnabled( false );
                chooser.setSelectedFile( new File( "LicenseKey.txt" ) );
                if( chooser.showDialog( this, MsgAdmin.getInstance().getMsg( "filechooser.button.export" ) ) == JFileChooser.APPROVE_OPTION ) {
                    File file = chooser.getSelectedFile();
                    if( !file.exists()
                            || JOptionPane.showConfirmDialog( this,
                                                              MsgAdmin.getInstance().getMsg( "filechooser.fileExistsOverwrite.question" ),
                                                              MsgAdmin.getInstance().getMsg( "filechooser.fileExistsOverwrite.title" ),
                                                              JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION ) {
                        writeLicenseFile( file );
                    }
                }
            } else if( name.equals( "delete" ) ) {
                licensePane.licenseLabelMarked( this );
                licensePane.removeLicenseAtSelectedIndex( true );
            }
        }
    }

    /**
     * Writes the license text to the given file.
     *
     * @param file the target file
     */
    private void writeLicenseFile( File file ) {
        PrintWriter writer;
        try {
            writer = new PrintWriter( file );
            writer.print( getLictext().trim() );
            writer.close();
        } catch( FileNotFoundException e ) {
            e.printStackTrace( System.err );
        }
    }

    @Override
    public void popupMenuCanceled( PopupMenuEvent e ) {
        keepMarked = true;
    }

    @Override
    public void popupMenuWillBecomeInvisible( PopupMenuEvent e ) {
        keepMarked = false;
    }

    @Override
    public void popupMenuWillBecomeVisible( PopupMenuEvent e ) {
        keepMarked = true;
    }

    /**
     * Sets if the licence is valid or not. <br>
     *
     * @param valid false if the licence is not correct
     */
    public void setValid( boolean valid ) {
        this.valid = valid;
        setMarked( marked );
    }
}

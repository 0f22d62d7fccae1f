package com.inet.report.config.gui.widget;

import com.inet.report.config.i18n.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * UI for license component. On the left are labels with the key code
 * on the right is the the input field
 *
 */
public class LicensePane extends JPanel {

    private static final long serialVersionUID = 1L;

    private JPanel labelPanel;
    private int markedIndex = 0;
    private LicenseTextField inputField;
    private JScrollPane scrollPane;
    private Color selectionBackground;
    private Color selectionForeground;
    private Color nonSelectionForeground;

    /**
     * labelPanel alternates key label and ", " separator label, so key n is at index 2n and its
     * separator at 2n+1. markedIndex counts keys, and a value equal to the key count means the
     * input field.
     */
    public LicensePane( boolean defaultLicensekey ) {
        super( new BorderLayout() );

        // This field is never added to the pane. It only provides look-and-feel colours, insets
        // and painting, so the scroll pane looks like one text field.
        final JTextField defaultFieldUI = new JTextField() {
            private static final long serialVersionUID = 1L;

            // Reporting the real input field's focus lets the painted border show a focus state.
            public boolean hasFocus() {
                if( inputField == null ) {
                    return super.hasFocus();
                }
                return inputField.hasFocus();
            };
        };

        scrollPane = new JScrollPane() {
            private static final long serialVersionUID = 1L;

            @Override
            public Dimension getPreferredSize() {
                Dimension dimension = super.getPreferredSize();
                // The fixed preferred width of 100 keeps a long list of keys from widening the
                // layout; the hidden scrollbar is then used to scroll.
                return new Dimension( 100, dimension.height );
            }

            @Override
            public void paint( Graphics g ) {
                defaultFieldUI.setBounds( getBounds() );
                defaultFieldUI.paint( g );

                super.paint( g );
            };
        };
        selectionBackground = defaultFieldUI.getSelectionColor();
        selectionForeground = defaultFieldUI.getSelectedTextColor();
        nonSelectionForeground = defaultFieldUI.getForeground();

        JPanel panel = new JPanel( new BorderLayout() );
        labelPanel = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        scrollPane.setOpaque( false );
        panel.setOpaque( false );
        labelPanel.setOpaque( false );
        scrollPane.getViewport().setOpaque( false );

        Insets margin = defaultFieldUI.getMargin();

        Border border2 = defaultFieldUI.getBorder();
        if( border2 != null ) {
            // Border insets take over from the margin so the labels line up with text inside the
            // painted field.
            margin = border2.getBorderInsets( defaultFieldUI );
        }

        labelPanel.setBorder( new EmptyBorder( margin ) );
        panel.add( labelPanel, BorderLayout.WEST );
        inputField = new LicenseTextField( this, defaultLicensekey );
        inputField.setName( "txtLicense" );
        inputField.addFocusListener( new FocusAdapter() {

            @Override
            public void focusLost( FocusEvent e ) {
                super.focusLost( e );
                int compCount = labelPanel.getComponentCount();
                if( compCount >= 2 && isEnabled() ) {
                    // compCount - 2 is the last key label (the last component is its separator).
                    // Scrolling to its start keeps the end of the list in view after focus leaves.
                    LicenseLabel label = ((LicenseLabel)labelPanel.getComponent( compCount - 2 ));
                    scrollToBounds( label.getBounds(), false );
                }
                scrollPane.repaint();
            }

            @Override
            public void focusGained( FocusEvent e ) {
                super.focusGained( e );
                scrollPane.repaint();
            }
        } );
        panel.add( inputField, BorderLayout.CENTER );

        // Both scrollbars are hidden. Scrolling happens only through scrollToBounds and
        // scrollToEnd, which set the horizontal bar's value directly.
        scrollPane.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
        scrollPane.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER );
        scrollPane.setViewportView( panel );
        Border border = new EmptyBorder( 0, 0, 0, 0 );
        inputField.setBorder( border );
        scrollPane.setBorder( border );
        scrollPane.setViewportBorder( border );
        scrollPane.setName( "scrollPane" );

        ImageIcon importImageIcon = null;
        URL importFileURL = getClass().getResource( "/com/inet/report/config/icons/openFile.gif" );
        if( importFileURL != null ) {
            importImageIcon = new ImageIcon( importFileURL );
        }
        JButton importButton = new JButton( importImageIcon );
        importButton.setName( "importButton" );
        importButton.setMargin( new Insets( 0, 0, 0, 0 ) );
        importButton.addActionListener( new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e ) {
                importLicenses();
            }
        } );

        add( scrollPane, BorderLayout.CENTER );
        add( importButton, BorderLayout.EAST );
    }

    /**
     * Get the background of the selected elements
     *
     * @return the background
     */
    public Color getSelectionBackground() {
        return selectionBackground;
    }

    /**
     * Get the foreground of the selected elements
     *
     * @return the foreground
     */
    public Color getSelectionForeground() {
        return selectionForeground;
    }

    /**
     * Get the foreground of not selected elements
     *
     * @return the foreground
     */
    public Color getNonSelectionForeground() {
        return nonSelectionForeground;
    }

    /**
     * Add new labels for the key codes found by parsing the input text.
     * @param licenceKey input to parse, see {@link #getLicenseKeys()}
     * @param disableNotUniqueWarningMessage - prevent warning message dialog from appearing
     * @return The last created label or <code>null</code> if no key was added
     */
    public LicenseLabel addNewLicense( String licenceKey, boolean disableNotUniqueWarningMessage ) {
        LicenseLabel result = null;
        if( licenceKey.trim().length() > 0 ) {
            // The pattern finds key-like sequences: 6 letters or digits, a hyphen, then at least
            // 25 characters from letters, digits, hyphens, whitespace and commas. Matches are
            // joined with ", ". If nothing matches, the raw input is split instead.
            Pattern pattern = Pattern.compile( "[A-Z0-9]{6}-[A-Z0-9-\\s,]{25,}" );
            Matcher matcher = pattern.matcher( licenceKey );
            String temp = "";
            int start = 0;
            while( matcher.find( start ) ) {
                if( temp.length() > 0 ) {
                    temp += ", ";
                }
                temp += licenceKey.substring( matcher.start(), matcher.end() );
                start = matcher.end();
            }
            if( temp.length() == 0 ) {
                temp = licenceKey;
            }
            String[] keys = temp.trim().split( "," );
            for( String key : keys ) {
                if( key != null ) {
                    key = key.trim();
                    if( key.length() > 0 ) {
                        // no spaces, no newline, nor , in key
                        key = key.replaceAll( "[ ,\r\n]", "" );

                        String[] originalKeys = getLicenseKeyArray();
                        boolean add = disableNotUniqueWarningMessage;
                        // An exact duplicate is refused only when warnings are on. With warnings
                        // disabled, every key is added without any check.
                        if( !add && !isUniqueKey( key, originalKeys ) ) {
                            // prevent adding two identical keys
                            JOptionPane.showMessageDialog( this, Messages.getMsg( "license.duplicatekey.msg" ),
                                Messages.getMsg( "license.duplicatekey.title" ), JOptionPane.ERROR_MESSAGE );
                        } else {
                            // Keys sharing their first 9 characters are treated as the same
                            // installation. If the user confirms, every existing label with that
                            // prefix is removed before the new key is added.
                            add = isUniqueIp( key, originalKeys ) || disableNotUniqueWarningMessage;
                            if( !add ) {
                                // note: the IP address (or variable information in general) is located at 9 char at the beginning of the key code
                                if( JOptionPane.showConfirmDialog( this, Messages.getMsg( "license.duplicateip.msg" ),
                                    Messages.getMsg( "license.duplicateip.title" ), JOptionPane.OK_CANCEL_OPTION ) == JOptionPane.OK_OPTION ) {

                                    //remove all label with same IP address
                                    Component[] components = labelPanel.getComponents();
                                    for( Component component : components ) {
                                        if( component instanceof LicenseLabel ) {
                                            LicenseLabel label = (LicenseLabel)component;
                                            String text = label.getLictext();
                                            // Each removal goes through markedIndex, which is set
                                            // from the label's current position, so the snapshot
                                            // taken from getComponents stays usable.
                                            if( text != null && text.length() >= 9 && text.substring( 0, 9 ).equals( key.substring( 0, 9 ) ) ) {
                                                licenseLabelMarked( label );
                                                removeLicenseAtSelectedIndex( false );
                                            }
                                        }
                                    }
                                    add = true;
                                }
                            }
                            if( add ) {
                                LicenseLabel licenseLabel = new LicenseLabel( this, key, true );

                                labelPanel.add( licenseLabel );
                                result = licenseLabel;
                                // Every key is followed by its own separator label, which keeps
                                // the 2n and 2n+1 layout intact.
                                labelPanel.add( new LicenseLabel( this, ", ", false ) );
                                validate();
                                // This adds one to the previous mark rather than pointing at the
                                // new key; the next focus change sets markedIndex again anyway.
                                markedIndex++;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    private boolean isUniqueKey( String key, String[] checkKeys ) {
        for( String checkKey : checkKeys ) {
            if( checkKey.equals( key ) ) {
                return false;
            }
        }
        return true;
    }

    private boolean isUniqueIp( String key, String[] checkKeys ) {
        // note: the IP address (or variable information in general) is located at the 9 char of the key code
        if( key.length() < 9 ) {
            return true;
        }
        String sub = key.substring( 0, 9 );
        for( String checkKey : checkKeys ) {
            if( checkKey.startsWith( sub ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fire changed events
     */
    protected void fireChangeEvent() {
        firePropertyChange( "LicenseEvent", false, true );
    }

    /**
     * Fire license added/deleted
     */
    protected void fireLicenseChanged() {
        firePropertyChange( "LicenseChanged", false, true );
    }

    /**
     * Removes the last license in list
     * @return text of the removed license, or an empty string if nothing was removed
     */
    public String removeLastLicense() {
        // The key and separator are removed together. With a disabled pane, or fewer than 2
        // components, nothing happens and "" is returned.
        int compCount = labelPanel.getComponentCount();
        String removedLicence = "";
        if( compCount >= 2 && isEnabled() ) {
            // delete comma
            labelPanel.remove( compCount - 1 );
            // remove selected key
            removedLicence = ((LicenseLabel)labelPanel.getComponent( compCount - 2 )).getLictext();
            labelPanel.remove( compCount - 2 );
            validate();
            markedIndex--;
        }
        return removedLicence;
    }

    /**
     * Removes a license from the list, it use the marked index.
     * @param fireChanged if <code>true</code> a license changed event is fired
     * @return text of removed license
     */
    public String removeLicenseAtSelectedIndex( boolean fireChanged ) {
        String removedLicence = "";
        // This compares the component count with markedIndex and not with 2*markedIndex+1. When
        // the input field is marked (markedIndex equal to the key count), realIndex+1 is out of
        // range and remove throws.
        if( labelPanel.getComponentCount() >= markedIndex && isEnabled() ) {
            // multiply by two, because one element is the key label, and one is the ,-label
            int realIndex = markedIndex * 2;

            // delete comma
            labelPanel.remove( realIndex + 1 );
            // remove key
            removedLicence = ((LicenseLabel)labelPanel.getComponent( realIndex )).getLictext();
            labelPanel.remove( realIndex );
            validate();
            // After removal the mark moves to the previous key, and that key gets focus. At index
            // 0 nothing is refocused.
            markPreviousComponent();
            if( fireChanged ) {
                fireLicenseChanged();
            }
        }
        return removedLicence;
    }

    /**
     * Marks the previous component in the list.
     */
    public void markPreviousComponent() {
        if( markedIndex > 0 ) {
            markComponent( markedIndex - 1 );
        }
    }

    /**
     * Marks the next component in the list.
     */
    public void markNextComponent() {
        // The upper bound is the component count, so markedIndex can pass the key count.
        // markComponent then focuses the input field.
        if( markedIndex < labelPanel.getComponentCount() ) {
            markComponent( markedIndex + 1 );
        }
    }

    /**
     * Marks a label in the list.
     * @param licenceLabel the label to mark
     */
    public void licenseLabelMarked( LicenseLabel licenceLabel ) {
        for( int ii = 0; ii < labelPanel.getComponentCount(); ii++ ) {
            Component comp = labelPanel.getComponent( ii );
            if( comp.equals( licenceLabel ) ) {
                // Dividing by two maps both a key and its separator to the same key number.
                this.markedIndex = ii / 2;
                return;
            }
        }
    }

    /**
     * Marks the text field
     */
    public void textfieldMarked() {
        // The key count is used as the index that means the input field.
        markedIndex = labelPanel.getComponentCount() / 2;
    }

    public void markTextField() {
        markComponent( labelPanel.getComponentCount() / 2 );
    }

    /**
     * Marks the specified component also requests focus.
     * @param index Pointing to a LicenseLabel or (if the index is higher than the nummber of available components)
     * to the text field.
     */
    public void markComponent( int index ) {
        this.markedIndex = index;
        // With no labels the index is stored but focus does not move. The input field is reached
        // by other means.
        if( labelPanel.getComponentCount() <= 0 ) {
            return;
        }
        // each license-label expects the actual str ",", thus the indext must be multiplied by 2
        index = index * 2;
        if( index >= labelPanel.getComponentCount() ) {
            inputField.requestFocus();
        } else {
            Component comp = labelPanel.getComponent( index );
            if( comp instanceof LicenseLabel ) {
                ((LicenseLabel)comp).requestFocus();
            }
        }
    }

    /**
     * Set the scrollbar of the LicensePanel slider to the end
     */
    public void scrollToEnd() {
        JScrollBar bar = scrollPane.getHorizontalScrollBar();
        bar.setValue( bar.getMaximum() );
    }

    /**
     * Scrolls the view of the {@link #scrollPane} to show the specified {@link Rectangle rectangle}.
     * @param rect - rectangle of object to be shown
     * @param withWidth - true if it must be sure the rectangle shall be fully visible, otherwise only its start is in the view.
     */
    public void scrollToBounds( Rectangle rect, boolean withWidth ) {
        // wl is negative when the rect starts left of the view. wr is negative when the rect's
        // start (or its end, with withWidth) plus one unit increment lies past the right edge. The
        // bar moves just enough to fix whichever applies.
        Rectangle vis = scrollPane.getViewport().getViewRect();
        JScrollBar bar = scrollPane.getHorizontalScrollBar();
        //check if we need to scroll left
        int wl = rect.x - vis.x;
        // check if we need to scroll right
        int wr = vis.x + vis.width - rect.x - bar.getUnitIncrement();
        if( withWidth ) {
            wr -= rect.width;
        }
        if( bar.getValue() > bar.getMaximum() ) {
            bar.setValue( bar.getMaximum() );
        }
        if( wl < 0 ) {
            bar.setValue( bar.getValue() + wl );
        } else if( wr < 0 ) {
            bar.setValue( bar.getValue() - wr );
        }
        validate();
    }

    /**
     * Get all license keys in comma separated mode
     * @return keys, formatted <code>key1,key2,key3</code>
     */
    public String getLicenseKeys() {
        // Separator labels have null text, so only keys are joined, with plain commas and no
        // spaces.
        String result = "";
        Component[] components = labelPanel.getComponents();
        for( Component component : components ) {
            if( component instanceof LicenseLabel ) {
                LicenseLabel label = (LicenseLabel)component;
                if( label.getLictext() != null ) {
                    if( result.length() > 0 ) {
                        result += ",";
                    }
                    result += label.getLictext();
                }
            }
        }
        return result;
    }

    /**
     * Get the keys as array
     * @return keys as array
     */
    public String[] getLicenseKeyArray() {
        ArrayList<String> list = new java.util.ArrayList<String>();
        Component[] components = labelPanel.getComponents();
        for( Component component : components ) {
            if( component instanceof LicenseLabel ) {
                LicenseLabel label = (LicenseLabel)component;
                if( label.getLictext() != null ) {
                    list.add( label.getLictext() );
                }
            }
        }
        return list.toArray( new String[list.size()] );
    }

    private void importLicenses() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setLocale( Locale.getDefault() );
        fileChooser.updateUI();
        fileChooser.setAcceptAllFileFilterUsed( true );
        fileChooser.setDialogType( JFileChooser.OPEN_DIALOG );
        fileChooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
        File desktop = new File( System.getProperty( "user.home" ) + File.separator + "Desktop" );
        if( desktop.exists() ) {
            fileChooser.setCurrentDirectory( desktop );
        }
        fileChooser.setMultiSelectionEnabled( false );
        fileChooser.setSelectedFile( new File( "LicenseKey.txt" ) );
        if( fileChooser.showOpenDialog( this ) == JFileChooser.APPROVE_OPTION ) {
            File file = fileChooser.getSelectedFile();
            String errorText = null;
            if( file.exists() && file.isFile() && file.canRead() ) {
                boolean replace = false;
                // Replacing is offered only when exactly one key exists. With several keys the
                // imported keys are always appended.
                if( getLicenseKeyArray().length == 1 && JOptionPane.showConfirmDialog( this, Messages.getMsg( "license.replace.msg" ),
                        Messages.getMsg( "license.replace.title" ), JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION ) {
                    replace = true;
                }
                if( replace ) {
                    // removeLastLicense does nothing on a disabled pane, so this loop would never
                    // end. It is only reached from the import button, which is disabled together
                    // with the pane.
                    while( getLicenseKeyArray().length > 0 ) {
                        removeLastLicense();
                    }
                }
                // If nothing was added, no change event is fired. Replaced keys are then gone
                // without an event.
                LicenseLabel label = addNewLicense( readLicenseFile( file ), false );
                if( label != null ) {
                    fireLicenseChanged();
                }
            } else {
                if( !file.exists() ) {
                    errorText = "notexisting";
                } else if( !file.isFile() ) {
                    errorText = "notfile";
                } else if( !file.canRead() ) {
                    errorText = "notreadable";
                }
                if( errorText != null ) {
                    JOptionPane.showMessageDialog( this, Messages.getMsg( "license.importerror." + errorText + ".msg" ),
                            Messages.getMsg( "license.importerror." + errorText + ".title" ), JOptionPane.ERROR_MESSAGE );
                }
            }
        }
    }

    private String readLicenseFile( File file ) {
        BufferedReader bufferedReader;
        String content = "";
        try {
            bufferedReader = new BufferedReader( new FileReader( file ) );
            String line = null;
            while( (line = bufferedReader.readLine()) != null ) {
                String temp = line.trim();
                // Blank lines and lines starting with "#" are skipped. The remaining lines are
                // joined with no separator, and addNewLicense's pattern splits them again. On a
                // read error the text gathered so far is returned.
                if( temp.length() > 0 && !temp.startsWith( "#" ) ) {
                    content += temp;
                }
            }
            bufferedReader.close();
        } catch( FileNotFoundException e ) {
            e.printStackTrace();
        } catch( IOException e ) {
            e.printStackTrace();
        }
        return content;
    }

    @Override
    public void setEnabled( boolean enabled ) {
        super.setEnabled( enabled );
        // enable all child components
        ArrayList<JComponent> coms = collectDescendants( this );
        for( JComponent component : coms ) {
            component.setEnabled( enabled );
        }
    }

    private ArrayList<JComponent> collectDescendants( JComponent parent ) {
        ArrayList<JComponent> list = new ArrayList<JComponent>();

        Component[] components = parent.getComponents();
        for( Component component : components ) {
            // The cast assumes every descendant is a JComponent; a plain AWT child would throw
            // ClassCastException.
            list.add( (JComponent)component );
            list.addAll( collectDescendants( (JComponent)component ) );
        }

        return list;
    }

    /**
     * Set if the license is valid or not
     * @param key - license key
     * @param valid if <code>true</code> the color is standard, or red
     */
    public void markLicenseValid( String key, boolean valid ) {
        Component[] components = labelPanel.getComponents();
        for( Component component : components ) {
            if( component instanceof LicenseLabel ) {
                LicenseLabel label = (LicenseLabel)component;
                // Every label with this exact text is updated. Only exact text matches are found;
                // prefix matches are not.
                if( label.getLictext() != null && label.getLictext().equals( key ) ) {
                    // ok, correct label found
                    label.setValid( valid );
                }
            }
        }
    }

    /**
     * Get the field to enter the license keys
     * @return The text field to enter license keys
     */
    public JTextField getLicenseTextField() {
        return inputField;
    }

}

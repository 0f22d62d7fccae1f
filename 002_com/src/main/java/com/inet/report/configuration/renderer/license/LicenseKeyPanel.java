package com.inet.report.configuration.renderer.license;

import com.inet.report.config.structure.MsgAdmin;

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
 * A panel which contains license keys.
 */
public class LicenseKeyPanel extends JPanel
{
    /**
     * Holds the entered keys as pairs: a license entry followed by a ", " separator entry. Pair n
     * sits at component indices 2n and 2n+1.
     */
    private JPanel entryPanel;

    /**
     * Counts pairs, not components. A value equal to the number of pairs means the text field
     * after the last pair.
     */
    private int selectedIndex = 0;

    private LicenseTextField textField;

    private JScrollPane scrollPane;

    private Color selectionBackground;

    private Color selectionForeground;

    private Color nonSelectionForeground;

    /**
     * Create a LicenseKeyPanel.
     *
     * @param layout show license key layout
     */
    public LicenseKeyPanel( final boolean layout )
    {
        super( new BorderLayout() );

        // This field is never added to the layout. It paints the text-field look behind the scroll
        // pane and supplies the selection colors.
        JTextField referenceField = new JTextField()
        {
            @Override
            public boolean hasFocus()
            {
                // hasFocus follows the real text field, so the painted background shows a focused
                // look whenever the typing field has focus.
                if( textField == null )
                {
                    return super.hasFocus();
                }
                return textField.hasFocus();
            }
        };

        scrollPane = new JScrollPane()
        {
            @Override
            public Dimension getPreferredSize()
            {
                Dimension dim = super.getPreferredSize();
                // A fixed preferred width of 100 makes a long list of keys scroll inside the pane
                // instead of widening the surrounding layout.
                return new Dimension( 100, dim.height );
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void paint( Graphics g )
            {
                // The reference field is painted first across the whole pane bounds. The children
                // then paint on top of it, which only shows through because the pane, viewport and
                // panels are made non-opaque below.
                referenceField.setBounds( getBounds() );
                referenceField.paint( g );

                super.paint( g );
            }
        };

        selectionBackground = referenceField.getSelectionColor();
        selectionForeground = referenceField.getSelectedTextColor();
        nonSelectionForeground = referenceField.getForeground();

        JPanel viewpanel = new JPanel( new BorderLayout() );
        entryPanel = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );

        // Without these non-opaque settings the children would hide the background painted by the
        // reference field.
        scrollPane.setOpaque( false );
        viewpanel.setOpaque( false );
        entryPanel.setOpaque( false );
        scrollPane.getViewport().setOpaque( false );

        Insets margin = referenceField.getMargin();
        Border border = referenceField.getBorder();
        if( border != null )
        {
            // Border insets replace the margin, so the entries start where text would start inside
            // an ordinary text field.
            margin = border.getBorderInsets( referenceField );
        }

        entryPanel.setBorder( new EmptyBorder( margin ) );
        viewpanel.add( entryPanel, BorderLayout.WEST );

        // create special license key and focus listener
        textField = new LicenseTextField( this, layout );
        textField.setName( "txtLicense" );
        textField.addFocusListener( new FocusAdapter()
        {
            @Override
            public void focusLost( FocusEvent e )
            {
                super.focusLost( e );
                // scroll to the last license entry
                int count = entryPanel.getComponentCount();
                // With at least one pair, the component at count - 2 is the last license entry,
                // because the last component is its separator.
                if( count >= 2 && isEnabled() )
                {
                    LicenseKeyEntry en = (LicenseKeyEntry)entryPanel.getComponent( count - 2 );
                    scrollToBounds( en.getBounds(), false );
                }
                scrollPane.repaint();
            }

            @Override
            public void focusGained( FocusEvent e )
            {
                super.focusGained( e );
                scrollPane.repaint();
            }
        } );
        viewpanel.add( textField, BorderLayout.CENTER );

        scrollPane.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
        scrollPane.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER );
        scrollPane.setViewportView( viewpanel );

        // no border for textfield and scrollpane
        EmptyBorder emptyBorder = new EmptyBorder( 0, 0, 0, 0 );
        textField.setBorder( emptyBorder );
        scrollPane.setBorder( emptyBorder );
        scrollPane.setViewportBorder( emptyBorder );
        scrollPane.setName( "scrollPane" );

        ImageIcon openIcon = null;
        URL iconUrl = getClass().getResource( "/com/inet/report/config/icons/openFile.gif" );
        if( iconUrl != null )
        {
            openIcon = new ImageIcon( iconUrl );
        }
        JButton importButton = new JButton( openIcon );
        importButton.setName( "importButton" );

        importButton.setMargin( new Insets( 0, 0, 0, 0 ) );
        importButton.addActionListener( new AbstractAction()
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public void actionPerformed( ActionEvent e )
            {
                importLicenseFile();
            }
        } );

        this.add( scrollPane, BorderLayout.CENTER );
        this.add( importButton, BorderLayout.EAST );
    }

    /**
     * Return the color of the selection background
     *
     * @return the color of the selection background
     */
    public Color getSelectionBackground()
    {
        return selectionBackground;
    }

    /**
     * Return the color of the selection foreground
     *
     * @return the color of the selection foreground
     */
    public Color getSelectionForeground()
    {
        return selectionForeground;
    }

    /**
     * Return the color of the non selection foreground
     *
     * @return the color of the non selection foreground
     */
    public Color getNonSelectionForeground()
    {
        return nonSelectionForeground;
    }

    /**
     * Add a LicenseKey to the view
     *
     * @param key license key to add
     * @param force if true dont check for duplicated keys and ip adresses
     * @return the last added license or null if no key was added
     */
    public LicenseKeyEntry addLicenseKeys( String key, boolean force )
    {
        LicenseKeyEntry license = null;
        if( key.trim().length() > 0 )
        {
            // A match needs six uppercase letters or digits, a dash, then at least 25 characters
            // from uppercase letters, digits, dashes, whitespace or commas. All matches are joined
            // with ", ", and surrounding text is dropped.
            Pattern p = Pattern.compile( "[A-Z0-9]{6}-[A-Z0-9-\\s,]{25,}" );
            Matcher m = p.matcher( key );

            int index = 0;
            String newKey = "";

            while( m.find( index ) )
            {
                if( newKey.length() > 0 )
                {
                    newKey += ", ";
                }
                newKey += key.substring( m.start(), m.end() );
                index = m.end();
            }

            // no license key found;
            if( newKey.length() == 0 )
            {
                // If nothing matches the pattern, the whole input is kept and split on commas, so
                // free-form keys can still be entered.
                newKey = key;
            }

            String[] singleKeys = newKey.trim().split( "," );
            int duplicateKeyError = 0;
            boolean duplicateIPAllowed = false;
            boolean duplicateIPAsked = false;
            for( String singleKey2 : singleKeys )
            {
                if( singleKey2 == null )
                {
                    continue;
                }
                // Spaces, commas, CR and LF are stripped from inside each key before it is
                // compared or stored.
                String tkey = singleKey2.replaceAll( "[ ,\r\n]", "" );
                tkey = tkey.trim();
                if( tkey.length() > 0 )
                {
                    // The array is rebuilt on every pass, so a key added earlier in the same call
                    // counts as already present.
                    String[] licenses = getLicenseKeyArray();
                    // If not exists, add it
                    if( force || isNewKey( tkey, licenses ) )
                    {
                        // With force set, both the exact-duplicate check and the same-prefix check
                        // are skipped.
                        boolean addKey = force || isNotDuplicate( tkey );
                        if( !force )
                        {
                            if( !addKey )
                            {
                                // ask only once whether keys with the same ip may replace the existing ones
                                if( !duplicateIPAsked )
                                {
                                    duplicateIPAsked = true;
                                    duplicateIPAllowed = JOptionPane.showConfirmDialog( this,
                                        MsgAdmin.getInstance().getMsg( "license.duplicateIpMsg" ),
                                        MsgAdmin.getInstance().getMsg( "license.duplicateIpTitle" ),
                                        JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION;
                                }
                                if( duplicateIPAllowed )
                                {
                                    for( Component comp : entryPanel.getComponents() )
                                    {
                                        if( comp instanceof LicenseKeyEntry )
                                        {
                                            LicenseKeyEntry entry = (LicenseKeyEntry)comp;
                                            if( entry.isLicense() )
                                            {
                                                String lictext = entry.getLictext();
                                                // Entries whose first nine characters equal the new
                                                // key's are treated as conflicting. Each one is
                                                // selected and then removed without firing a change
                                                // event.
                                                if( lictext != null && lictext.length() >= 9 && lictext.substring( 0, 9 ).equals( tkey.substring( 0, 9 ) ) )
                                                {
                                                    markEntry( entry );
                                                    removeLicenseAtSelectedIndex( false );
                                                }
                                            }
                                        }
                                    }
                                    // Once replacement is allowed, the key is added even after its
                                    // conflicts are removed.
                                    addKey = true;
                                }
                            }
                        }
                        if( addKey )
                        {
                            license = new LicenseKeyEntry( this, tkey, true );
                            entryPanel.add( license );
                            // Every license entry is followed by a separator entry, which keeps
                            // the two-components-per-pair layout.
                            entryPanel.add( new LicenseKeyEntry( this, ", ", false ) );

                            entryPanel.revalidate();
                            entryPanel.repaint();
                            this.revalidate();
                            this.repaint();
                            // The selection moves along as pairs are appended, so it keeps
                            // pointing past the last pair.
                            selectedIndex++;
                        }
                    }
                    else
                    {
                        // The count is reported in a single dialog after the loop rather than once
                        // per key.
                        duplicateKeyError++;
                    }
                }
            }
            if( duplicateKeyError > 0 )
            {
                JOptionPane.showMessageDialog( this,
                    MsgAdmin.getInstance().getMsg( "license.duplicateKeyMsg", duplicateKeyError ),
                    MsgAdmin.getInstance().getMsg( "license.duplicateKeyTitle" ), JOptionPane.ERROR_MESSAGE );
            }
        }
        // Returns null for blank input or when every key was rejected.
        return license;
    }

    /**
     * Exact string comparison only. Keys that share a prefix are handled by isNotDuplicate.
     */
    private boolean isNewKey( String key, String[] newKeys )
    {
        for( String newKey : newKeys )
        {
            if( newKey.equals( key ) )
            {
                return false;
            }
        }
        return true;
    }

    private boolean isNotDuplicate( String key )
    {
        // Keys shorter than nine characters have no prefix to compare, so they always pass.
        if( key.length() < 9 )
        {
            return true;
        }
        for( Component comp : entryPanel.getComponents() )
        {
            if( comp instanceof LicenseKeyEntry )
            {
                LicenseKeyEntry entry = (LicenseKeyEntry)comp;
                if( entry.isLicense() )
                {
                    String lictext = entry.getLictext();
                    if( lictext != null && lictext.length() >= 9 && lictext.substring( 0, 9 ).equals( key.substring( 0, 9 ) ) )
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Fire a {@link PropertyChangeEvent} to the property <code>LicenseEvent</code>. Use the event name
     * <code>LicenseEvent</code> in {@link PropertyChangeEvent#PropertyChangeEvent(Object, String, Object, Object)}.
     */
    protected void fireChangeEvent()
    {
        // The old and new values differ, so firePropertyChange does not suppress the event.
        firePropertyChange( "LicenseEvent", false, true );
    }

    /**
     * Fire a {@link PropertyChangeEvent} to the property <code>LicenseChanged</code>. Use the event name
     * <code>LicenseChanged</code> in {@link PropertyChangeEvent#PropertyChangeEvent(Object, String, Object, Object)}
     *
     */
    public void fireLicenseChanged()
    {
        firePropertyChange( "LicenseChanged", false, true );
    }

    /**
     * Remove the last License from the model
     *
     * @return the removed license
     */
    public String removeLastLicense()
    {
        // Nothing is removed when there are no pairs or the panel is disabled. In those cases an
        // empty string is returned.
        int count = entryPanel.getComponentCount();
        String rem = "";
        if( count >= 2 && isEnabled() )
        {
            // The separator at count - 1 is removed first, so the entry at count - 2 keeps its
            // index.
            entryPanel.remove( count - 1 );
            rem = ( (LicenseKeyEntry)entryPanel.getComponent( count - 2 ) ).getLictext();
            entryPanel.remove( count - 2 );
            entryPanel.revalidate();
            entryPanel.repaint();
            this.revalidate();
            this.repaint();
            // Keeps the selection pointing just past the remaining pairs.
            selectedIndex--;
        }
        return rem;
    }

    /**
     * Remove the license at the {@link #selectedIndex}
     *
     * @param doReports fire an chage event
     * @return the removed license
     */
    public String removeLicenseAtSelectedIndex( boolean doReports )
    {
        String rem = "";
        if( entryPanel.getComponentCount() >= selectedIndex && isEnabled() )
        {
            // Converts the pair index to the component index of its license entry.
            int index = selectedIndex * 2;
            // The separator goes first, so index still addresses the license entry afterwards.
            entryPanel.remove( index + 1 );
            rem = ( (LicenseKeyEntry)entryPanel.getComponent( index ) ).getLictext();
            entryPanel.remove( index );
            entryPanel.revalidate();
            entryPanel.repaint();
            this.revalidate();
            this.repaint();
            // After a removal, the selection moves to the pair before it, if there is one.
            markPreviousComponent();
            if( doReports )
            {
                this.fireLicenseChanged();
            }
        }
        return rem;
    }

    /**
     * Mark the Component befor the current selected one
     */
    public void markPreviousComponent()
    {
        if( selectedIndex > 0 )
        {
            markComponent( selectedIndex - 1 );
        }
    }

    /**
     * Mark the Component after the current selected one
     */
    public void markNextComponent()
    {
        // The bound compares a pair index with a component count. Moving past the last pair
        // focuses the text field.
        if( selectedIndex < entryPanel.getComponentCount() )
        {
            markComponent( selectedIndex + 1 );
        }
    }

    /**
     * Set the LicenseKeyEntry as the selected one.
     *
     * @param entry the selected one
     */
    public void markEntry( LicenseKeyEntry entry )
    {
        for( int i = 0; i < entryPanel.getComponentCount(); i++ )
        {
            if( entryPanel.getComponent( i ).equals( entry ) )
            {
                // Both the entry and its separator map to the same pair. For example, components 4
                // and 5 both give pair 2.
                selectedIndex = i / 2;
                return;
            }
        }
    }

    /**
     * Set the textfield to the selected one
     *
     */
    public void textfieldMarked()
    {
        // With three pairs there are six components, so the text field is pair 3.
        selectedIndex = entryPanel.getComponentCount() / 2;
    }

    /**
     * Set the textfield to the selected one
     *
     */
    public void markTextField()
    {
        markComponent( entryPanel.getComponentCount() / 2 );
    }

    /***
     * Mark the License at the selected index
     *
     * @param component the index to mark the license key
     */
    public void markComponent( int component )
    {
        // The index is stored even when nothing can take focus.
        selectedIndex = component;

        if( entryPanel.getComponentCount() <= 0 )
        {
            return;
        }

        // focus the selected
        int index = component * 2;
        // Any pair index at or beyond the number of pairs refers to the text field.
        if( index >= entryPanel.getComponentCount() )
        {
            textField.requestFocus();
        }
        else
        {
            Component entry = entryPanel.getComponent( index );
            if( entry instanceof LicenseKeyEntry )
            {
                ( (LicenseKeyEntry)entry ).requestFocus();
            }
        }
    }

    /**
     * Scroll to the end of the scrollpane
     */
    public void scrollToEnd()
    {
        JScrollBar bar = scrollPane.getHorizontalScrollBar();
        bar.setValue( bar.getMaximum() );
    }

    /**
     * Scroll to the given position
     *
     * @param rect position to show
     * @param checkEmptySpace if true the width of the position is also taken into account
     */
    public void scrollToBounds( Rectangle rect, boolean checkEmptySpace )
    {
        Rectangle viewRect = scrollPane.getViewport().getViewRect();

        JScrollBar hBar = scrollPane.getHorizontalScrollBar();

        int diff = rect.x - viewRect.x;
        // diffFirst becomes negative when rect starts within one unit increment of the right edge
        // of the view. With checkEmptySpace, rect's width also has to fit.
        int diffFirst = viewRect.x + viewRect.width - rect.x - hBar.getUnitIncrement();
        if( checkEmptySpace )
        {
            diffFirst -= rect.width;
        }

        if( hBar.getValue() > hBar.getMaximum() )
        {
            hBar.setValue( hBar.getMaximum() );
        }

        // If rect starts left of the view, scroll left by that distance. Otherwise, if it does not
        // fit on the right, scroll right just far enough.
        if( diff < 0 )
        {
            hBar.setValue( hBar.getValue() + diff );
        }
        else if( diffFirst < 0 )
        {
            hBar.setValue( hBar.getValue() - diffFirst );
        }

        this.revalidate();
        this.repaint();
    }

    /**
     * Return the licenseKeys array from the model
     *
     * @return the current licenseKeys
     */
    public String[] getLicenseKeyArray()
    {
        ArrayList<String> list = getLicenseKeys();
        return list.toArray( new String[list.size()] );
    }

    /**
     * Return the licenseKeys from the model
     *
     * @return the current licenseKeys
     */
    public ArrayList<String> getLicenseKeys()
    {
        ArrayList<String> licenses = new ArrayList<String>();
        for( Component comp : entryPanel.getComponents() )
        {
            if( comp instanceof LicenseKeyEntry )
            {
                LicenseKeyEntry entry = (LicenseKeyEntry)comp;
                if( entry.getLictext() != null )
                {
                    licenses.add( ( (LicenseKeyEntry)comp ).getLictext() );
                }
            }
        }
        return licenses;
    }

    /**
     * Import a license key file
     */
    private void importLicenseFile()
    {
        // open filechooser
        JFileChooser chooser = new JFileChooser();
        // The chooser is built with the default locale, and updateUI reapplies its texts for that
        // locale.
        chooser.setLocale( Locale.getDefault() );

        chooser.updateUI();

        chooser.setAcceptAllFileFilterUsed( true );
        chooser.setDialogType( JFileChooser.OPEN_DIALOG );
        chooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );

        // The Desktop folder is only preselected when it exists. Otherwise the chooser keeps its
        // own start directory.
        File desktop = new File( System.getProperty( "user.home" ) + File.separator + "Desktop" );
        if( desktop.exists() )
        {
            chooser.setCurrentDirectory( desktop );
        }

        chooser.setMultiSelectionEnabled( false );
        chooser.setSelectedFile( new File( "LicenseKey.txt" ) );

        // user want to open a file
        if( chooser.showOpenDialog( this ) == JFileChooser.APPROVE_OPTION )
        {
            File selFile = chooser.getSelectedFile();
            // error handling
            if( !selFile.exists() || !selFile.isFile() || !selFile.canRead() )
            {
                String errorKey = null;
                if( !selFile.exists() )
                {
                    errorKey = "notexisting";
                }
                else if( !selFile.isFile() )
                {
                    errorKey = "notfile";
                }
                else if( !selFile.canRead() )
                {
                    errorKey = "notreadable";
                }

                if( errorKey != null )
                {
                    JOptionPane.showMessageDialog( this,
                        MsgAdmin.getInstance().getMsg( "license.importerror." + errorKey + ".msg" ),
                        MsgAdmin.getInstance().getMsg( "license.importerror." + errorKey + ".title" ),
                        JOptionPane.ERROR_MESSAGE );
                }
                return;
            }

            // read and import license text
            String text = readLicenseFile( selFile );
            LicenseKeyEntry license = addLicenseKeys( text, false );
            // The change event fires only when at least one key was actually added.
            if( license != null )
            {
                fireLicenseChanged();
            }
        }
    }

    /**
     * Returns the trimmed, non empty lines of the file which are not comments, concatenated to one string.
     *
     * @param file the file to read
     * @return the file contents, or an empty string if the file can't be read
     */
    private String readLicenseFile( File file )
    {
        String bytes = "";
        try
        {
            BufferedReader is = new BufferedReader( new FileReader( file ) );
            String line = null;
            while( ( line = is.readLine() ) != null )
            {
                // Lines are joined without a separator, so a key wrapped over several lines is
                // reassembled. Lines starting with # are skipped.
                line = line.trim();
                if( line.length() > 0 && !line.startsWith( "#" ) )
                {
                    bytes += line;
                }
            }
            is.close();
        }
        catch( FileNotFoundException e )
        {
            // After a read error, the text read so far is still returned.
            e.printStackTrace( System.err );
        }
        catch( IOException e )
        {
            e.printStackTrace( System.err );
        }

        return bytes;
    }

    /**
     * Sets the receiver to be enabled or disabled. A disabled control cannot be interacted with by the user, and may
     * also have a disparate look to clearly indicate this state. <br>
     * ACHTUNG: Implementation uses recursive code
     *
     * @param enabled the new enabled state
     */
    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        // Every descendant is cast to JComponent, so all children of this panel must be Swing
        // components.
        for( JComponent comp : getAllDescendants( this ) )
        {
            comp.setEnabled( enabled );
        }
    }

    /**
     * Get all descendants for the given component, recursively.
     *
     * @param parent parent component to iterate descendants from
     * @return collection of all descendants within given component
     */
    private ArrayList<JComponent> getAllDescendants( JComponent parent )
    {
        ArrayList<JComponent> descendants = new ArrayList<JComponent>();
        for( Component descendant : parent.getComponents() )
        {
            descendants.add( (JComponent)descendant );
            descendants.addAll( getAllDescendants( (JComponent)descendant ) );
        }
        return descendants;
    }

    /**
     * Mark the licenseKey as valid or not valid
     *
     * @param lictext Text of the licensekey to mark
     * @param valid is here after validation
     */
    public void markLicenseValid( String lictext, boolean valid )
    {
        // Every entry with matching text is marked, including repeated ones.
        for( Component comp : entryPanel.getComponents() )
        {
            if( comp instanceof LicenseKeyEntry )
            {
                LicenseKeyEntry entry = (LicenseKeyEntry)comp;
                if( entry.getLictext() != null && entry.getLictext().equals( lictext ) )
                {
                    entry.setValid( valid );
                }
            }
        }
    }
}

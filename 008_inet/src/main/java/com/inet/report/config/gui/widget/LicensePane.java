package com.inet.report.config.gui.widget;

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
import java.util.Iterator;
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
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import com.inet.report.config.i18n.Localizer;

/**
 * A containercomponent to display a list of licensenumbers. It displays LicenseLabels in a FlowLayout instance. The
 * InputFiel is alywas the last component of this layout. If not enough space is available to display the inputfield the
 * pane is scrolled horizontally.
 *
 */
public class LicensePane extends JPanel
{

    /**
     * Holds the keys as pairs: a key label at each even index, followed by a ", " separator label
     * at the next odd index. Three keys therefore give six components.
     */
    private JPanel licensePanel;

    /**
     * Counts pairs, not components, so the key it refers to sits at component markedIndex * 2. A
     * value equal to the number of keys stands for the input field after the last key.
     */
    private int markedIndex = 0;

    private LicenseInputField inputField;

    private JScrollPane scrollPane;

    private Color selectionBackground;

    private Color selectionForeground;

    private Color nonSelectionForeground;

    /**
     * Creates a new LicensePane.
     *
     * @param editable <code>true</code> to display anlicenseinputfield as the last component of the panel.
     */
    public LicensePane( boolean editable )
    {
        super( new BorderLayout() );

        // This field is never added to the layout. It only paints a text-field look behind the
        // scroll pane and supplies the selection colors. hasFocus reports the input field's focus
        // so the painted border looks focused while typing; inputField is still null while this
        // constructor runs.
        final JTextField field = new JTextField()
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public boolean hasFocus()
            {
                if( inputField == null )
                {
                    return super.hasFocus();
                }
                else
                {
                    return inputField.hasFocus();
                }
            }

        };
        scrollPane = new JScrollPane()
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public Dimension getPreferredSize()
            {
                Dimension ret = super.getPreferredSize();
                // The preferred width is fixed at 100, so a long key list does not widen the pane;
                // the list scrolls instead.
                ret = new Dimension( 100, ret.height );
                return ret;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void paint( Graphics g )
            {
                // The field is painted first and the scroll pane is painted over it. This works
                // only because the scroll pane, its viewport, the line and the license panel are
                // all set non-opaque.
                field.setBounds( getBounds() );
                field.paint( g );
                super.paint( g );
            }

        };

        selectionBackground = field.getSelectionColor();
        selectionForeground = field.getSelectedTextColor();
        nonSelectionForeground = field.getForeground();

        // line holding the labels on the left and the input field in the center
        JPanel line = new JPanel( new BorderLayout() );

        // flow layout holding the license labels
        licensePanel = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        licensePanel.setOpaque( false );
        scrollPane.setOpaque( false );
        line.setOpaque( false );
        scrollPane.getViewport().setOpaque( false );

        // align the labels with the text field by using its border insets.
        Insets insets = field.getMargin();
        Border border = field.getBorder();
        if( border != null )
        {
            insets = border.getBorderInsets( field );
        }
        licensePanel.setBorder( new EmptyBorder( insets ) );

        line.add( licensePanel, BorderLayout.WEST );

        // the inputfield is the last component of the line.
        inputField = new LicenseInputField( this, editable );
        inputField.addFocusListener( new FocusAdapter()
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public void focusLost( FocusEvent e )
            {
                super.focusLost( e );
                // Repaint so the painted field switches between its focused and unfocused look.
                scrollPane.repaint();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void focusGained( FocusEvent e )
            {
                super.focusGained( e );
                scrollPane.repaint();
            }

        } );
        line.add( inputField, BorderLayout.CENTER );

        // add the line to the scrollpanel
        scrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        scrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_NEVER );
        scrollPane.setViewportView( line );

        EmptyBorder emptyBorder = new EmptyBorder( 0, 0, 0, 0 );
        inputField.setBorder( emptyBorder );
        scrollPane.setBorder( emptyBorder );
        scrollPane.setViewportBorder( emptyBorder );

        URL imageUrl = getClass().getResource( "/com/inet/report/config/icons/openFile.gif" );
        // Without the resource, the button is shown with no icon.
        ImageIcon icon = imageUrl != null ? new ImageIcon( imageUrl ) : null;

        JButton button = new JButton( icon );
        button.setMargin( new Insets( 0, 0, 0, 0 ) );
        button.addActionListener( new AbstractAction()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                importLicenseFile();
            }
        } );

        add( scrollPane, BorderLayout.CENTER );
        add( button, BorderLayout.EAST );

    }

    /**
     * @return the color used for the background of selected text.
     */
    public Color getSelectionBackground()
    {
        return selectionBackground;
    }

    /**
     * @return the color used for the foreground of selected text.
     */
    public Color getSelectionForeground()
    {
        return selectionForeground;
    }

    /**
     * @return the color used for unselected text.
     */
    public Color getNonSelectionForeground()
    {
        return nonSelectionForeground;
    }

    /**
     * Read the content of thegiven String and create LicenseLabels internally to display thisnumber.
     *
     * @param text The data for the LicenseLabel.
     * @param overwrite <code>true</code> to add the keys without checking for duplicates
     * @return the new created label or null
     */
    public LicenseLabel addNewLicense( String text, boolean overwrite )
    {
        LicenseLabel ret = null;
        if( text.trim().length() > 0 )
        {
            String ips = "";
            // find patterns of license keys
            Matcher m = Pattern.compile( "[A-Z0-9-\\s,]{25,}" ).matcher( text );
            // find(i) restarts the search at i. Each match is at least 25 characters long, so i
            // always advances and the loop ends.
            for( int i = 0; m.find( i ); i = m.end() )
            {
                if( ips.length() > 0 )
                {
                    ips += ", ";
                }
                ips += text.substring( m.start(), m.end() );
            }
            if( ips.length() == 0 )
            {
                ips = text;
            }

            for( String s : ips.trim().split( "," ) )
            {
                if( s != null )
                {
                    s = s.trim();
                    if( s.length() > 0 )
                    {
                        s = s.replaceAll( "[ ,\r\n]", "" );

                        // Read again for every piece, so keys added earlier in this same call also
                        // count as duplicates.
                        String[] currentIPs = getLicenseKeyArray();
                        // With overwrite set, both the exact-duplicate check and the 9-character
                        // prefix check are skipped.
                        if( overwrite || isNewKey( s, currentIPs ) )
                        {
                            boolean isNew = isNewPrefix( s, currentIPs );
                            if( overwrite )
                            {
                                isNew = true;
                            }
                            else if( !isNew )
                            {
                                int answer = JOptionPane.showConfirmDialog( this,
                                                                            Localizer.translate( "license.duplicateip.msg" ),
                                                                            Localizer.translate( "license.duplicateip.title" ),
                                                                            JOptionPane.OK_CANCEL_OPTION );
                                // OK_CANCEL_OPTION returns OK_OPTION, which has the same value (0)
                                // as YES_OPTION.
                                if( answer == JOptionPane.YES_OPTION )
                                {
                                    Component[] comps = licensePanel.getComponents();
                                    // This loops over a snapshot array, so removing labels during
                                    // the loop does not skip any components.
                                    for( Component component : comps )
                                    {
                                        if( component instanceof LicenseLabel )
                                        {
                                            LicenseLabel l = (LicenseLabel)component;
                                            String txt = l.getLicenseText();
                                            // isNewPrefix only reports a clash for keys of 9 or
                                            // more characters, so s.substring( 0, 9 ) is in range
                                            // here.
                                            if( txt != null && txt.length() >= 9 && txt.substring( 0, 9 ).equals( s.substring( 0, 9 ) ) )
                                            {
                                                licenseLabelMarked( l );
                                                // Passes false, so replacing a key with the same
                                                // prefix fires no "LicenseChanged" event from here.
                                                removeLicenseAtSelectedIndex( false );
                                            }
                                        }
                                    }
                                    isNew = true;
                                }
                            }

                            if( isNew )
                            {
                                // Each key is added with its trailing separator to keep the pair
                                // layout, and markedIndex then moves one pair forward.
                                ret = new LicenseLabel( this, s, true );
                                licensePanel.add( ret );
                                licensePanel.add( new LicenseLabel( this, ", ", false ) );
                                validate();
                                markedIndex++;
                            }
                        }
                        else
                        {
                            JOptionPane.showMessageDialog( this, Localizer.translate( "license.duplicatekey.msg" ),
                                                           Localizer.translate( "license.duplicatekey.title" ),
                                                           JOptionPane.ERROR_MESSAGE );
                        }
                    }
                }
            }
        }
        // This is the last label created in this call. It is null when the text is blank or every
        // piece was rejected or declined.
        return ret;
    }

    /**
     * Checks that the key is not yet contained in the current key list.
     *
     * @param ip the key to check
     * @param ips the current keys
     * @return true if the key is not contained
     */
    private boolean isNewKey( String ip, String[] ips )
    {
        for( String current : ips )
        {
            if( current.equals( ip ) )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks that no current key starts with the first 9 characters of the given key.
     *
     * @param ip the key to check
     * @param ips the current keys
     * @return true if the key is shorter than 9 characters or no current key has the same prefix
     */
    private boolean isNewPrefix( String ip, String[] ips )
    {
        // Keys shorter than 9 characters never count as a prefix clash.
        if( ip.length() < 9 )
        {
            return true;
        }

        String prefix = ip.substring( 0, 9 );
        for( String current : ips )
        {
            if( current.startsWith( prefix ) )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Fires a "LicenseEvent" property change to the listeners.
     */
    protected void fireLicenseEvent()
    {
        // The old and new values always differ, so every call reaches the listeners.
        firePropertyChange( "LicenseEvent", false, true );
    }

    /**
     * Fired if the current internal state was changed so that the parent should react on this event.
     */
    protected void fireLicenseChanged()
    {
        firePropertyChange( "LicenseChanged", false, true );
    }

    /**
     * Removes the last <code>LicenseLabel</code> daughter from the container.
     *
     * @return the text represented by thegiven LicenseLabel
     */
    public String removeLastLicense()
    {
        int componentCount = licensePanel.getComponentCount();
        String ret = "";
        // Needs at least one key/separator pair and an enabled pane; otherwise nothing is removed
        // and "" is returned. The last component is always a separator, so the key is read from
        // count - 2 after removing it.
        if( componentCount >= 2 && isEnabled() )
        {
            licensePanel.remove( componentCount - 1 );
            ret = ( (LicenseLabel)licensePanel.getComponent( componentCount - 2 ) ).getLicenseText();
            licensePanel.remove( componentCount - 2 );
            validate();
            markedIndex--;
        }
        return ret;
    }

    /**
     * Removes the license label at the marked index.
     *
     * @param fireChanges <code>true</code> to fire a "LicenseChanged" event afterwards
     * @return the text represented by this LicenseLabel
     */
    public String removeLicenseAtSelectedIndex( boolean fireChanges )
    {
        String ret = "";

        if( licensePanel.getComponentCount() >= markedIndex && isEnabled() )
        {
            // The separator at pos + 1 is removed before the key at pos, so pos still points at
            // the key when it is read and removed.
            int pos = markedIndex * 2;

            licensePanel.remove( pos + 1 );
            ret = ( (LicenseLabel)licensePanel.getComponent( pos ) ).getLicenseText();
            licensePanel.remove( pos );
            validate();
            markPreviousComponent();

            if( fireChanges )
            {
                fireLicenseChanged();
            }
        }

        return ret;
    }

    /**
     * Set the markedIndex to the previousindex (if(markedIndex>0)) and markes the new component.
     */
    public void markPreviousComponent()
    {
        if( markedIndex > 0 )
        {
            markComponent( markedIndex - 1 );
        }
    }

    /**
     * Add +1 to the markedIndex (if it is less than the component count) and markes the new component.
     */
    public void markNextComponent()
    {
        if( markedIndex < licensePanel.getComponentCount() )
        {
            markComponent( markedIndex + 1 );
        }
    }

    /**
     * Sets the marked index to the index of the given label.
     *
     * @param licenseLabel the label to mark
     */
    public void licenseLabelMarked( LicenseLabel licenseLabel )
    {
        for( int i = 0; i < licensePanel.getComponentCount(); i++ )
        {
            if( licensePanel.getComponent( i ).equals( licenseLabel ) )
            {
                // Integer division by two maps both labels of a pair to the pair index. For
                // example, separator index 5 gives pair 2.
                markedIndex = (int)( (float)i / (float)2 );
                break;
            }
        }
    }

    /**
     * Sets the current index to the last Index (the inputtextfield).
     */
    public void textfieldMarked()
    {
        // Half the component count equals the number of keys, which is the index of the input
        // field.
        markedIndex = (int)( (float)licensePanel.getComponentCount() / (float)2 );
    }

    /**
     * Sets the focus to the inputfieldat the end of this container.
     */
    public void markTextField()
    {
        markComponent( (int)( (float)licensePanel.getComponentCount() / (float)2 ) );
    }

    /**
     * Sets thegiven index as the new current index and set the focus to the new component.
     *
     * @param index The index to mark.
     */
    public void markComponent( int index )
    {
        // markedIndex is updated even when the panel is empty; in that case no focus is requested.
        markedIndex = index;
        if( licensePanel.getComponentCount() <= 0 )
        {
            return;
        }

        int pos = index * 2;
        // Any index past the last pair sends focus to the input field.
        if( pos >= licensePanel.getComponentCount() )
        {
            inputField.requestFocus();
        }
        else
        {
            Component comp = licensePanel.getComponent( pos );
            if( comp instanceof LicenseLabel )
            {
                ( (LicenseLabel)comp ).requestFocus();
            }
        }
    }

    /**
     * Scrolls to the last Pixel.
     */
    public void scrollToEnd()
    {
        JScrollBar scrollBar = scrollPane.getHorizontalScrollBar();
        scrollBar.setValue( scrollBar.getMaximum() );
    }

    /**
     * Scrolls the scrollpane to the given bounds of this container.
     *
     * @param bnds The bounds to scroll to. (bounds relative to this container)
     * @param includeStrut <code>true</code> if the width of the bounds should be included in the visibility.
     */
    public void scrollToBounds( Rectangle bnds, boolean includeStrut )
    {
        Rectangle visibleBounds = scrollPane.getViewport().getViewRect();
        JScrollBar scrollBar = scrollPane.getHorizontalScrollBar();

        // A negative posX means the bounds start left of the visible area.
        int posX = bnds.x - visibleBounds.x;
        // posY is the free space to the right of bnds.x, less one unit increment. For example,
        // view x 100 and width 200, bnds.x 280, increment 1 and width 30 included give 300 - 280 -
        // 1 - 30 = -11, so the pane scrolls 11 pixels right.
        int posY = ( visibleBounds.x + visibleBounds.width ) - bnds.x - scrollBar.getUnitIncrement();
        if( includeStrut )
        {
            posY -= bnds.width;
        }

        // Clamps a value left beyond the maximum before adjusting it further.
        if( scrollBar.getValue() > scrollBar.getMaximum() )
        {
            scrollBar.setValue( scrollBar.getMaximum() );
        }

        if( posX < 0 )
        {
            // left
            scrollBar.setValue( scrollBar.getValue() + posX );
        }
        else if( posY < 0 )
        {
            // right
            scrollBar.setValue( scrollBar.getValue() - posY );
        }

        validate();
    }

    /**
     * Creates a comma separated list of the texts of all internal LicenseLabels.
     *
     * @return a comma separated list of the texts of all internal LicenseLabels.
     */
    public String getLicenseKeys()
    {
        String ret = "";
        Component[] comps = licensePanel.getComponents();
        for( Component component : comps )
        {
            if( component instanceof LicenseLabel )
            {
                LicenseLabel l = (LicenseLabel)component;
                // Only labels whose text is not null are joined, with "," and no space between
                // them.
                if( l.getLicenseText() != null )
                {
                    if( ret.length() > 0 )
                    {
                        ret += ",";
                    }
                    ret += l.getLicenseText();
                }
            }
        }
        return ret;
    }

    /**
     * Creates an array of the texts of all internal LicenseLabels.
     *
     * @return an array of the texts of all internal LicenseLabels.
     */
    public String[] getLicenseKeyArray()
    {
        ArrayList<String> arrayList = new ArrayList<String>();
        Component[] comps = licensePanel.getComponents();
        for( Component component : comps )
        {
            if( component instanceof LicenseLabel )
            {
                LicenseLabel l = (LicenseLabel)component;
                if( l.getLicenseText() != null )
                {
                    arrayList.add( l.getLicenseText() );
                }
            }
        }
        return arrayList.toArray( new String[arrayList.size()] );
    }

    private void importLicenseFile()
    {
        JFileChooser filechooser = new JFileChooser();
        filechooser.setAcceptAllFileFilterUsed( true );
        filechooser.setDialogType( JFileChooser.OPEN_DIALOG );
        // Directories can be chosen here but are rejected below by the isFile check.
        filechooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
        File desktop = new File( System.getProperty( "user.home" ) + File.separator + "Desktop" );
        if( desktop.exists() )
        {
            filechooser.setCurrentDirectory( desktop );
        }
        filechooser.setMultiSelectionEnabled( false );
        filechooser.setSelectedFile( new File( "LicenseKey.txt" ) );
        int state = filechooser.showOpenDialog( this );
        if( state == JFileChooser.APPROVE_OPTION )
        {
            File selectedFile = filechooser.getSelectedFile();
            if( !selectedFile.exists() || !selectedFile.isFile() || !selectedFile.canRead() )
            {
                String errortype = null;
                if( selectedFile.exists() == false )
                {
                    errortype = "notexisting";
                }
                else if( selectedFile.isFile() == false )
                {
                    errortype = "notfile";
                }
                else if( selectedFile.canRead() == false )
                {
                    errortype = "notreadable";
                }
                if( errortype != null )
                {
                    JOptionPane.showMessageDialog( this, Localizer.translate( "license.importerror." + errortype + ".msg" ),
                                                   Localizer.translate( "license.importerror." + errortype + ".title" ), JOptionPane.ERROR_MESSAGE );
                }
            }
            else
            {
                boolean replace = false;
                // Replacing is offered only when exactly one key is present. Otherwise the file's
                // keys are added to the existing ones.
                if( getLicenseKeyArray().length == 1 )
                {
                    if( JOptionPane.showConfirmDialog( this, Localizer.translate( "license.replace.msg" ),
                                                       Localizer.translate( "license.replace.title" ), JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
                    {
                        replace = true;
                    }
                }
                if( replace )
                {
                    while( getLicenseKeyArray().length > 0 )
                    {
                        removeLastLicense();
                    }
                }
                // Fires only if at least one new label was created.
                if( addNewLicense( readLicenseFile( selectedFile ), false ) != null )
                {
                    fireLicenseChanged();
                }
            }
        }
    }

    private String readLicenseFile( File licenseKeyFile )
    {
        String licenseKey = "";
        BufferedReader in;
        try
        {
            in = new BufferedReader( new FileReader( licenseKeyFile ) );
            String str = null;
            while( ( str = in.readLine() ) != null )
            {
                str = str.trim();
                // Trimmed lines that are blank or start with # are skipped. The rest are joined
                // with no separator, so a key split over several lines is rejoined.
                if( str.length() > 0 && !str.startsWith( "#" ) )
                {
                    licenseKey += str;
                }
            }
            in.close();
        }
        catch( FileNotFoundException e )
        {
            e.printStackTrace();
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
        // On a read error this returns whatever was read before it, possibly "".
        return licenseKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        // Enabling or disabling cascades to every nested component, including the button, the
        // input field and all labels.
        ArrayList components = collectDescendants( this );
        for( Iterator iter = components.iterator(); iter.hasNext(); )
        {
            JComponent element = (JComponent)iter.next();
            element.setEnabled( enabled );
        }
    }

    /**
     * Collects all child components of the given component recursively.
     *
     * @param parent the component to start with
     * @return the list of all descendants
     */
    private ArrayList collectDescendants( JComponent parent )
    {
        ArrayList components = new ArrayList<JComponent>();
        for( Component element : parent.getComponents() )
        {
            // Every descendant must be a JComponent; the cast fails for any other component.
            components.add( (JComponent)element );
            components.addAll( collectDescendants( (JComponent)element ) );
        }
        return components;
    }

    /**
     * Sets the valid state of all labels showing the given key.
     *
     * @param licenseKey the key of the labels to update
     * @param isValid the new valid state
     */
    public void markLicenseValid( String licenseKey, boolean isValid )
    {
        Component[] comps = licensePanel.getComponents();
        for( Component component : comps )
        {
            if( component instanceof LicenseLabel )
            {
                LicenseLabel l = (LicenseLabel)component;
                if( l.getLicenseText() != null )
                {
                    // Every label with this exact text is updated, including duplicates added with
                    // overwrite.
                    if( l.getLicenseText().equals( licenseKey ) )
                    {
                        l.setValid( isValid );
                    }
                }
            }
        }
    }

}

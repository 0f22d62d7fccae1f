/*
 * A Swing panel for editing license keys, shown as a row of LicenseLabel pairs (key label, then
 * separator label) in licpane, followed by an input text field and an import button. Keys come in
 * through addNewLicense, either from the text field's owner or from a file via importLicense and
 * readLicenseFromFile. addNewLicense pulls key-like substrings out of the input, drops exact
 * duplicates and checks a nine-character prefix against existing valid labels. The field
 * lastMarker holds the index of the marked pair, so pair i sits at component 2*i, and the value
 * count/2 stands for the text field. Changes are reported as property change events.
 */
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
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class LicensePane extends JPanel
{
    /**
     * Property name fired by fireLicenseChanged; the old value false and new value true always
     * differ, so every call reaches the listeners.
     */
    public static final String PROP_LICENSE_CHANGED = "LicenseChanged";

    /**
     * The name of the text field were the user can enter new licenses.
     */
    public static final String NAME_TEXTFIELD = "txtLicense";

    private static final long serialVersionUID = 1L;

    /**
     * Copied from the hidden reference text field in the constructor and handed out through the
     * getters below.
     */
    private Color selectionBackground;

    private Color selectionForeground;

    private Color nonSelectionForeground;

    /**
     * Both scrollbars are disabled, so this pane is scrolled only in code, by scrollToEnd and
     * scrollToBounds.
     */
    private JScrollPane scrollPane;

    /**
     * Left-aligned FlowLayout with no gaps that holds key and separator labels in pairs; every add
     * or remove in this class handles two components at once.
     */
    private JPanel licpane;

    private LicenseTextField licenseTextField;

    /**
     * The index of the lastest marked LicenseLabel. Should be in the range 0..licpane.getComponentCount()/2 because
     * there are 2 components per marker (Marker and separator text).
     */
    private int lastMarker = 0;

    /**
     * The web flag is passed only to the LicenseTextField.
     */
    public LicensePane( boolean web )
    {
        super( new BorderLayout() );
        // Never added to the panel. It supplies the colors and border insets and is painted behind
        // the scroll pane. hasFocus delegates to licenseTextField so the painted field reflects
        // the real field's focus; the null check covers calls made before licenseTextField is
        // assigned further down.
        final JTextField refTextField = new JTextField()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean hasFocus()
            {
                if( licenseTextField == null )
                {
                    return super.hasFocus();
                }
                else
                {
                    return licenseTextField.hasFocus();
                }
            }
        };
        final JScrollPane scrollPane = new JScrollPane()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public Dimension getPreferredSize()
            {
                Dimension pref = super.getPreferredSize();
                // A fixed preferred width of 100 stops the row from asking for the full width of
                // all keys; the height still comes from the content.
                return new Dimension( 100, pref.height );
            }

            @Override
            public void paint( Graphics g )
            {
                // Paints the reference field first at the scroll pane's bounds, then the content
                // on top. This is why the scroll pane, viewport and panels below are made
                // non-opaque.
                refTextField.setBounds( getBounds() );
                refTextField.paint( g );
                super.paint( g );
            }
        };
        this.scrollPane = scrollPane;
        selectionBackground = refTextField.getSelectionColor();
        selectionForeground = refTextField.getSelectedTextColor();
        nonSelectionForeground = refTextField.getForeground();

        JPanel right = new JPanel( new BorderLayout() );
        licpane = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        scrollPane.setOpaque( false );
        right.setOpaque( false );
        licpane.setOpaque( false );
        scrollPane.getViewport().setOpaque( false );
        Border border = refTextField.getBorder();
        Insets defaultMargin = refTextField.getMargin();
        // When the field has a border, its insets replace the plain margin, so the labels start at
        // the same inset as text inside a normal field.
        if( border != null )
        {
            defaultMargin = border.getBorderInsets( refTextField );
        }
        licpane.setBorder( new EmptyBorder( defaultMargin ) );
        right.add( licpane, BorderLayout.WEST );
        licenseTextField = new LicenseTextField( this, web );
        licenseTextField.setName( NAME_TEXTFIELD );
        licenseTextField.addFocusListener( new FocusAdapter()
        {
            @Override
            public void focusLost( FocusEvent e )
            {
                super.focusLost( e );
                // On focus loss, scrolls so the last key label is visible; for example, 3 keys
                // give 6 components, and the label is at index 4.
                int count = licpane.getComponentCount();
                if( count >= 2 && isEnabled() )
                {
                    LicenseLabel ll = (LicenseLabel)licpane.getComponent( count - 2 );
                    scrollToBounds( ll.getBounds(), false );
                }
                // Repaint so the painted reference field picks up the changed focus state.
                scrollPane.repaint();
            }

            @Override
            public void focusGained( FocusEvent e )
            {
                super.focusGained( e );
                scrollPane.repaint();
            }
        } );
        right.add( licenseTextField, BorderLayout.CENTER );
        scrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        scrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_NEVER );
        scrollPane.setViewportView( right );
        EmptyBorder emptyBorder = new EmptyBorder( 0, 0, 0, 0 );
        // Empty borders on the real field and the scroll pane leave only the painted reference
        // field's border visible.
        licenseTextField.setBorder( emptyBorder );
        scrollPane.setBorder( emptyBorder );
        scrollPane.setViewportBorder( emptyBorder );
        scrollPane.setName( "scrollPane" );

        URL imgURL = getClass().getResource( "/com/inet/report/config/icons/openFile.gif" );
        ImageIcon icon = null;
        // If the icon resource is missing, the button is still created, just without an icon.
        if( imgURL != null )
        {
            icon = new ImageIcon( imgURL );
        }
        JButton importButton = new JButton( icon );
        importButton.setName( "importButton" );
        importButton.setMargin( new Insets( 0, 0, 0, 0 ) );
        importButton.addActionListener( new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                importLicense();
            }
        } );

        add( scrollPane, BorderLayout.CENTER );
        add( importButton, BorderLayout.EAST );
    }

    /**
     * Get the selection backgound color.
     * 
     * @return Color
     */
    public Color getSelectionBackground()
    {
        return selectionBackground;
    }

    public Color getSelectionForeground()
    {
        return selectionForeground;
    }

    public Color getNonSelectionForeground()
    {
        return nonSelectionForeground;
    }

    /**
     * Returns the last label added in this call, or null when nothing was added; blank input
     * returns null before any dialog. When importingLicense is true, both the duplicate check and
     * the prefix check are skipped.
     */
    public LicenseLabel addNewLicense( String entry, boolean importingLicense )
    {
        if( entry.trim().length() <= 0 )
        {
            return null;
        }
        LicenseLabel license = null;
        String input = "";

        // Matches six uppercase letters or digits, a hyphen, then at least 25 of uppercase
        // letters, digits, hyphens, whitespace or commas. All matches are joined with ", ", so
        // surrounding text such as a greeting is discarded. If nothing matches, the whole entry is
        // used unchanged.
        Matcher matcher = Pattern.compile( "[A-Z0-9]{6}-[A-Z0-9-\\s,]{25,}" ).matcher( entry );
        int pos = 0;
        while( matcher.find( pos ) )
        {
            if( input.length() > 0 )
            {
                input += ", ";
            }
            input += entry.substring( matcher.start(), matcher.end() );
            pos = matcher.end();
        }
        if( input.length() == 0 )
        {
            input = entry;
        }

        int conflictingLicenses = 0;
        boolean ignoreIpConflict = false;
        boolean removeConflictingLicenses = false;
        // Splitting on commas lets one input hold several keys; pieces that become empty after
        // cleaning, as from ",,", are skipped.
        String[] entryArray = input.trim().split( "," );
        for( String s : entryArray )
        {
            if( s != null )
            {
                // remove all spaces, CRs and LFs from licence key
                s = s.replaceAll( "[ ,\r\n]", "" ).trim();
                if( s.length() <= 0 )
                {
                    continue;
                }
                // Re-read on every piece, so a key repeated within the same input counts as a
                // duplicate once its first copy is added.
                String[] licKeys = getLicenseKeyArray();
                if( importingLicense || licenseKeyIsUnique( s, licKeys ) )
                {
                    boolean ipIsUnique = ipaddressIsUnique( s );
                    if( importingLicense )
                    {
                        ipIsUnique = true;
                    }
                    else if( !ipIsUnique )
                    {
                        // The question is asked at most once per call, and the answer is reused
                        // for every later piece whose prefix conflicts. If the user answers no,
                        // such pieces are dropped silently and are not counted in
                        // conflictingLicenses.
                        if( !ignoreIpConflict )
                        {
                            ignoreIpConflict = true;
                            int result = JOptionPane.showConfirmDialog( this,
                                    MsgAdmin.getInstance().getMsg( "license.duplicateIpMsg" ),
                                    MsgAdmin.getInstance().getMsg( "license.duplicateIpTitle" ),
                                    JOptionPane.YES_NO_OPTION );
                            removeConflictingLicenses = result == JOptionPane.YES_OPTION;
                        }
                        if( removeConflictingLicenses )
                        {
                            // getComponents returns an array, so removing labels inside the loop
                            // does not disturb the iteration. Each matching valid label is marked
                            // first so that removeLicenseAtSelectedIndex removes exactly that
                            // pair, without firing an event.
                            for( Component comp : licpane.getComponents() )
                            {
                                if( comp instanceof LicenseLabel )
                                {
                                    LicenseLabel licLab = (LicenseLabel)comp;
                                    if( licLab.isLicenseValid() )
                                    {
                                        String otherlic = licLab.getLictext();
                                        if( otherlic != null && otherlic.length() >= 9
                                                && otherlic.substring( 0, 9 ).equals( s.substring( 0, 9 ) ) )
                                        {
                                            licenseLabelMarked( licLab );
                                            removeLicenseAtSelectedIndex( false );
                                        }
                                    }
                                }
                            }
                            ipIsUnique = true;
                        }
                    }

                    if( ipIsUnique )
                    {
                        license = new LicenseLabel( this, s, true );
                        licpane.add( license );
                        licpane.add( new LicenseLabel( this, ", ", false ) );

                        licpane.revalidate();
                        licpane.repaint();
                        revalidate();
                        repaint();

                        // Increases by one for each pair appended.
                        lastMarker++;
                    }
                }
                else
                {
                    conflictingLicenses++;
                }
            }
        }
        // A single error dialog reports how many pieces were rejected as exact duplicates.
        if( conflictingLicenses > 0 )
        {
            JOptionPane.showMessageDialog( this,
                                           MsgAdmin.getInstance().getMsg( "license.duplicateKeyMsg",
                                                                          conflictingLicenses ),
                                           MsgAdmin.getInstance().getMsg( "license.duplicateKeyTitle" ),
                                           JOptionPane.ERROR_MESSAGE );
        }
        return license;
    }

    /**
     * Exact, case-sensitive string comparison against every current key.
     */
    private boolean licenseKeyIsUnique( String text, String[] licKeys )
    {
        for( String licenseKey : licKeys )
        {
            if( licenseKey.equals( text ) )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the first nine characters of the key with those of each label that reports
     * isLicenseValid; invalid labels are ignored. Keys shorter than nine characters always count
     * as unique.
     */
    private boolean ipaddressIsUnique( String licKey )
    {
        if( licKey.length() < 9 )
        {
            return true;
        }
        for( Component comp : licpane.getComponents() )
        {
            if( comp instanceof LicenseLabel )
            {
                LicenseLabel licLab = (LicenseLabel)comp;
                if( licLab.isLicenseValid() )
                {
                    String otherlic = licLab.getLictext();
                    if( otherlic != null && otherlic.length() >= 9
                            && otherlic.substring( 0, 9 ).equals( licKey.substring( 0, 9 ) ) )
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    protected void fireChangeEvent()
    {
        // Uses the property name "LicenseEvent", which is separate from PROP_LICENSE_CHANGED.
        firePropertyChange( "LicenseEvent", false, true );
    }

    public void fireLicenseChanged()
    {
        firePropertyChange( PROP_LICENSE_CHANGED, false, true );
    }

    /**
     * Removes the separator at count-1 before the label at count-2; the reverse order would shift
     * the separator's index. Returns "" when the pane holds fewer than two components or is
     * disabled. No change event is fired here.
     */
    public String removeLastLicense()
    {
        int count = licpane.getComponentCount();
        String removedLicense = "";
        if( count >= 2 && isEnabled() )
        {
            licpane.remove( count - 1 ); // separator ","
            removedLicense = ( (LicenseLabel)licpane.getComponent( count - 2 ) ).getLictext();
            licpane.remove( count - 2 ); // licenseLabel
            licpane.revalidate();
            licpane.repaint();
            revalidate();
            repaint();
            lastMarker--;
        }
        return removedLicense;
    }

    /**
     * The pair for marker n sits at components 2n and 2n+1; for example, marker 1 removes
     * component 3 and then component 2. The higher index goes first so the lower one stays valid.
     * Returns "" when the guard fails.
     */
    public String removeLicenseAtSelectedIndex( boolean fireEvent )
    {
        String removedLicense = "";
        if( licpane.getComponentCount() >= lastMarker && isEnabled() )
        {
            int index = lastMarker * 2;
            licpane.remove( index + 1 ); // ","
            removedLicense = ( (LicenseLabel)licpane.getComponent( index ) ).getLictext();
            licpane.remove( index ); // licenseLabel
            licpane.revalidate();
            licpane.repaint();
            revalidate();
            repaint();
            // Moves the mark and focus to the previous pair after a removal.
            markPreviousComponent();
            if( fireEvent )
            {
                fireLicenseChanged();
            }
        }
        return removedLicense;
    }

    public void markPreviousComponent()
    {
        if( lastMarker > 0 )
        {
            markComponent( lastMarker - 1 );
        }
    }

    public void markNextComponent()
    {
        // markComponent sends any index past the last pair to the text field, so stepping beyond
        // the end lands on the field.
        if( lastMarker < licpane.getComponentCount() )
        {
            markComponent( lastMarker + 1 );
        }
    }

    /**
     * Both a key label and its separator map to the same marker through integer division; for
     * example, component 3 gives marker 1. If the label is not found, lastMarker stays unchanged.
     */
    public void licenseLabelMarked( LicenseLabel licenseLabel )
    {
        for( int i = 0; i < licpane.getComponentCount(); i++ )
        {
            if( licpane.getComponent( i ).equals( licenseLabel ) )
            {
                lastMarker = i / 2;
                return;
            }
        }
    }

    public void textfieldMarked()
    {
        // count/2 is the marker one past the last pair; with 2 keys (4 components) it is 2, which
        // stands for the text field.
        lastMarker = licpane.getComponentCount() / 2;
    }

    public void markTextField()
    {
        markComponent( licpane.getComponentCount() / 2 );
    }

    /**
     * lastMarker is updated even when the pane is empty, but then no focus is requested. An index
     * at or beyond the component count focuses the text field; for example, with 4 components,
     * marker 2 gives index 4.
     */
    public void markComponent( int markerIndex )
    {
        lastMarker = markerIndex;
        if( licpane.getComponentCount() <= 0 )
        {
            return;
        }
        int index = markerIndex;
        index *= 2; // 2 components per marker (Marker and separator text)

        if( index >= licpane.getComponentCount() )
        {
            licenseTextField.requestFocus();
        }
        else
        {
            Component comp = licpane.getComponent( index );
            if( comp instanceof LicenseLabel )
            {
                ( (LicenseLabel)comp ).requestFocus();
            }
        }
    }

    public void scrollToEnd()
    {
        final JScrollBar horizontalScrollBar = scrollPane.getHorizontalScrollBar();
        horizontalScrollBar.setValue( horizontalScrollBar.getMaximum() );
    }

    /**
     * left is how far the bounds start to the left of the visible area; right is the space left
     * after bounds.x, less one unit increment and, if asked, the bounds width. Example with a view
     * at x=50, width 100 and a unit increment of 1: bounds at x=30 give left=-20, so the value
     * drops by 20; bounds at x=160 give right=-11, so it rises by 11.
     */
    public void scrollToBounds( Rectangle bounds, boolean includeBoundsWidth )
    {
        final Rectangle rect = scrollPane.getViewport().getViewRect();
        final JScrollBar horizontalScrollBar = scrollPane.getHorizontalScrollBar();
        int left = bounds.x - rect.x;
        int right = rect.x + rect.width - bounds.x - horizontalScrollBar.getUnitIncrement();

        if( includeBoundsWidth )
        {
            right -= bounds.width;
        }
        // Clamps an out-of-range value before the relative adjustments below.
        if( horizontalScrollBar.getValue() > horizontalScrollBar.getMaximum() )
        {
            horizontalScrollBar.setValue( horizontalScrollBar.getMaximum() );
        }
        if( left < 0 )
        {
            horizontalScrollBar.setValue( horizontalScrollBar.getValue() + left );
        }
        else if( right < 0 )
        {
            horizontalScrollBar.setValue( horizontalScrollBar.getValue() - right );
        }
        revalidate();
        repaint();
    }

    /**
     * Joins the text of every LicenseLabel whose getLictext is non-null, in component order, with
     * "," and no spaces.
     */
    public String getLicenseKeys()
    {
        String licenseKeys = "";
        for( Component comp : licpane.getComponents() )
        {
            if( comp instanceof LicenseLabel )
            {
                LicenseLabel licLab = (LicenseLabel)comp;
                if( licLab.getLictext() != null )
                {
                    if( licenseKeys.length() > 0 )
                    {
                        licenseKeys += ",";
                    }
                    licenseKeys += licLab.getLictext();
                }
            }
        }
        return licenseKeys;
    }

    public String[] getLicenseKeyArray()
    {
        ArrayList<String> licKeys = getLicenseKeyList();
        return licKeys.toArray( new String[licKeys.size()] );
    }

    /**
     * The license keys as list, in the order of the components.
     * 
     * @return ArrayList
     */
    public ArrayList<String> getLicenseKeyList()
    {
        // Uses the same filter and order as getLicenseKeys, without joining.
        ArrayList<String> licKeys = new ArrayList<String>();
        for( Component comp : licpane.getComponents() )
        {
            if( comp instanceof LicenseLabel )
            {
                LicenseLabel licLab = (LicenseLabel)comp;
                if( licLab.getLictext() != null )
                {
                    licKeys.add( licLab.getLictext() );
                }
            }
        }
        return licKeys;
    }

    /**
     * Directories can be selected, but they fail the isFile check and produce the "notfile" error.
     * Checks run in the order exists, isFile, canRead, and the first failure picks the message
     * keys "license.importerror.<id>.msg" and ".title". File contents go through addNewLicense
     * with importingLicense false, so the duplicate and prefix checks apply. The change event
     * fires only if at least one label was added.
     */
    private void importLicense()
    {
        javax.swing.JFileChooser chooser = new javax.swing.JFileChooser();
        chooser.setLocale( Locale.getDefault() );
        chooser.updateUI();

        chooser.setAcceptAllFileFilterUsed( true );
        chooser.setDialogType( JFileChooser.OPEN_DIALOG );
        chooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
        // Starts in the Desktop folder under user.home when it exists; otherwise the chooser's
        // default directory is used.
        File desktopFolder = new File( System.getProperty( "user.home" ) + File.separator + "Desktop" );
        if( desktopFolder.exists() )
        {
            chooser.setCurrentDirectory( desktopFolder );
        }

        chooser.setMultiSelectionEnabled( false );
        chooser.setSelectedFile( new File( "LicenseKey.txt" ) );
        if( chooser.showOpenDialog( this ) == JFileChooser.APPROVE_OPTION )
        {
            File selectedFile = chooser.getSelectedFile();
            if( !selectedFile.exists() || !selectedFile.isFile() || !selectedFile.canRead() )
            {
                String errorId = null;
                if( !selectedFile.exists() )
                {
                    errorId = "notexisting";
                }
                else if( !selectedFile.isFile() )
                {
                    errorId = "notfile";
                }
                else if( !selectedFile.canRead() )
                {
                    errorId = "notreadable";
                }
                if( errorId != null )
                {
                    JOptionPane.showMessageDialog( this,
                                                   MsgAdmin.getInstance().getMsg( "license.importerror." + errorId
                                                           + ".msg" ),
                                                   MsgAdmin.getInstance().getMsg( "license.importerror." + errorId
                                                           + ".title" ),
                                                   JOptionPane.ERROR_MESSAGE );
                }
                return;
            }
            String licence = readLicenseFromFile( selectedFile );
            LicenseLabel addNewLicense = addNewLicense( licence, false );
            if( addNewLicense != null )
            {
                fireLicenseChanged();
            }
        }
    }

    /**
     * Trimmed lines are concatenated with no separator, so a key wrapped over several lines is
     * rejoined. On an I/O error the stack trace is printed and the text read so far is returned;
     * an empty result makes addNewLicense return null.
     */
    private String readLicenseFromFile( File selectedFile )
    {
        String licence = "";
        // read the file, skipping empty lines and lines starting with '#'
        try
        {
            BufferedReader br = new BufferedReader( new FileReader( selectedFile ) );
            String line = null;
            while( ( line = br.readLine() ) != null )
            {
                line = line.trim();
                if( line.length() > 0 && !line.startsWith( "#" ) )
                {
                    licence += line;
                }
            }
            br.close();
        }
        catch( FileNotFoundException e )
        {
            e.printStackTrace( System.err );
        }
        catch( IOException e )
        {
            e.printStackTrace( System.err );
        }
        return licence;
    }

    /**
     * Applies the state to every descendant, including labels, the text field and the import
     * button. removeLastLicense, removeLicenseAtSelectedIndex and the focus listener all check
     * isEnabled.
     */
    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        ArrayList<JComponent> components = getComponents( this );
        for( JComponent comp : components )
        {
            comp.setEnabled( enabled );
        }
    }

    /**
     * Depth-first collection that requires every descendant to be a JComponent, because each child
     * is cast without a check.
     */
    private ArrayList<JComponent> getComponents( JComponent parent )
    {
        ArrayList<JComponent> components = new ArrayList<JComponent>();
        for( Component comp : parent.getComponents() )
        {
            components.add( (JComponent)comp );
            components.addAll( getComponents( (JComponent)comp ) );
        }

        return components;
    }

    /**
     * Updates every label whose text equals the key exactly, so duplicates all change together.
     */
    public void markLicenseValid( String licenseKey, boolean valid )
    {
        for( Component comp : licpane.getComponents() )
        {
            if( comp instanceof LicenseLabel )
            {
                LicenseLabel licLab = (LicenseLabel)comp;
                if( licLab.getLictext() != null && licLab.getLictext().equals( licenseKey ) )
                {
                    licLab.setLicenseValid( valid );
                }
            }
        }
    }

    public JTextField getLicenseTextField()
    {
        return licenseTextField;
    }

}

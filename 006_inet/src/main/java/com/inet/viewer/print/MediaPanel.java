/*
 * Lets the user choose the paper size and paper source for the owning dialog's print request, and
 * shows the chosen size's width and height. loadSettings asks the print service for its supported
 * media and fills the size combo with the MediaSizeName values that have a known size. It fills
 * the source combo with the MediaTray values after an automatic entry, picks the selection from
 * the requested or default media, and writes it back into the attributes. itemStateChanged then
 * turns each later user choice into Media attributes and, if a MarginPanel is attached, reloads
 * it, because margins depend on the paper. The two Vectors run parallel to the combos, with the
 * source combo shifted by one for the automatic entry.
 */
package com.inet.viewer.print;

import com.inet.viewer.ViewerUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.MediaTray;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import sun.print.SunAlternateMedia;

class MediaPanel extends JPanel implements ItemListener {

    /**
     * Dialog holding the attribute set, print service, doc flavor and resource bundle used here.
     */
    private final PrintDialog owner;
    private final String mediaTitle;
    private JLabel sizeLabel;
    private JLabel sourceLabel;
    private JComboBox sizeCombo;
    private JComboBox sourceCombo;
    /**
     * Read-only fields filled by displaySize in the dialog's units.
     */
    private JTextField widthField;
    private JTextField heightField;
    /**
     * Item i of sizeCombo shows element i here; item i of sourceCombo, for i of 1 or more, shows
     * element i - 1 of trays.
     */
    private Vector sizeNames = new Vector();
    private Vector trays = new Vector();

    /**
     * Optional; once set, every selection change reloads its margins.
     */
    private MarginPanel marginPanel = null;

    public MediaPanel( PrintDialog parent ) {
        owner = parent;
        mediaTitle = owner.getMsg( "border.media" );
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        setLayout( gridbag );
        setBorder( BorderFactory.createTitledBorder( mediaTitle ) );

        sizeCombo = new JComboBox();
        sizeCombo.setName( "Vcobo_Size" );
        sourceCombo = new JComboBox();
        sourceCombo.setName( "Vcobo_Source" );

        // Rows: size label, size combo, then width and height fields ending the row; next, source
        // label and source combo.
        c.fill = GridBagConstraints.BOTH;
        c.insets = PrintDialog.DEFAULT_INSETS;
        c.weighty = 1.0;
        c.weightx = 0;
        sizeLabel = new JLabel( owner.getMsg( "label.size" ), SwingConstants.TRAILING );
        sizeLabel.setDisplayedMnemonic( owner.getMnemonic( "label.size.mnemonic" ) );
        sizeLabel.setLabelFor( sizeCombo );
        PrintDialog.addComponent( sizeLabel, this, gridbag, c );
        c.weightx = 1.0;
        PrintDialog.addComponent( sizeCombo, this, gridbag, c );

        widthField = new JTextField();
        widthField.setEditable( false );
        PrintDialog.addComponent( widthField, this, gridbag, c );
        c.gridx = GridBagConstraints.RELATIVE;
        c.gridwidth = GridBagConstraints.REMAINDER;
        heightField = new JTextField();
        heightField.setEditable( false );
        PrintDialog.addComponent( heightField, this, gridbag, c );

        c.weightx = 0;
        c.gridwidth = 1;
        sourceLabel = new JLabel( owner.getMsg( "label.source" ), SwingConstants.TRAILING );
        sourceLabel.setDisplayedMnemonic( owner.getMnemonic( "label.source.mnemonic" ) );
        sourceLabel.setLabelFor( sourceCombo );
        PrintDialog.addComponent( sourceLabel, this, gridbag, c );
        c.gridwidth = GridBagConstraints.REMAINDER;
        PrintDialog.addComponent( sourceCombo, this, gridbag, c );
    }

    /**
     * Resource keys use hyphens for spaces, and a missing key shows the raw name; e.g. "Custom
     * Format" is looked up as "Custom-Format" and shown unchanged if that key is absent.
     */
    private String getLocalizedName( String name ) {
        try {
            String tmpName = name.replace( ' ', '-' );
            tmpName = tmpName.replace( '#', 'n' );// e.g. "A#" to "An"
            // See if the name has a localized value
            return owner.bundle.getString( tmpName );
        } catch( MissingResourceException missing_e ) {
            return name;
        }
    }

    /**
     * Only SELECTED events act, so the deselect half of each change does nothing.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void itemStateChanged( ItemEvent e ) {
        Object source = e.getSource();
        if( e.getStateChange() == ItemEvent.SELECTED ) {
            if( source == sizeCombo ) {
                int index = sizeCombo.getSelectedIndex();
                if( index >= 0 && index < sizeNames.size() ) {
                    // MediaSizeName and MediaTray share the Media category, and an attribute set
                    // holds one value per category, so a chosen tray is kept as SunAlternateMedia
                    // before the size name takes the Media slot.
                    if( sourceCombo.getItemCount() > 1 && sourceCombo.getSelectedIndex() >= 1 ) {
                        int selTray = sourceCombo.getSelectedIndex() - 1;
                        MediaTray tray = (MediaTray)trays.get( selTray );
                        SunAlternateMedia alt = new SunAlternateMedia( tray );
                        owner.attributes.add( alt );
                    }
                    MediaSizeName sizeName = (MediaSizeName)sizeNames.get( index );
                    owner.attributes.add( sizeName );
                    displaySize( sizeName );
                }
            } else if( source == sourceCombo ) {
                // index 0 is the automatic selection, the trays follow
                int index = sourceCombo.getSelectedIndex();
                // A tray takes the Media slot itself, so any alternate tray left from an earlier
                // size choice is dropped first.
                if( index >= 1 && index < trays.size() + 1 ) {

                    try {
                        owner.attributes.remove( SunAlternateMedia.class );
                    } catch( SecurityException se ) {
                        ViewerUtils.printStackTrace( se );
                    }
                    MediaTray tray = (MediaTray)trays.get( index - 1 );
                    owner.attributes.add( tray );
                } else if( index == 0 ) {
                    try {
                        owner.attributes.remove( SunAlternateMedia.class );
                    } catch( SecurityException se ) {
                        ViewerUtils.printStackTrace( se );
                    }
                    if( sizeCombo.getItemCount() > 0 && sizeCombo.getSelectedIndex() >= 0 ) {
                        int selectedSize = sizeCombo.getSelectedIndex();
                        owner.attributes.add( (MediaSizeName)sizeNames.get( selectedSize ) );
                    }
                }
            }
            // A new size or tray changes the paper size and device area that MarginPanel checks
            // against, so its margins are reloaded.
            if( marginPanel != null) {
            	marginPanel.loadSettings();
            }
        }
    }

    /**
     * Set the margin panel
     * @param marginPanel the margin panel
     */
    public void setMarginPanel(MarginPanel marginPanel) {
        this.marginPanel = marginPanel;
    }

    @SuppressWarnings("unchecked")
	public void loadSettings() {
        Class<?> thisClass = Media.class;

        boolean bMedia = false;
        // Listeners are detached while the combos are refilled and set up, so none of these
        // changes reaches itemStateChanged; they are attached again at the end.
        sizeCombo.removeItemListener( this );
        sizeCombo.removeAllItems();
        sourceCombo.removeItemListener( this );
        sourceCombo.removeAllItems();
        sourceCombo.addItem( getLocalizedName( "auto-select" ) );
        sizeNames.clear();
        trays.clear();
        if( owner.printService.isAttributeCategorySupported( thisClass ) ) {
            try {
                Object obj = owner.printService.getSupportedAttributeValues( thisClass, owner.docFlavor, owner.attributes );
                // Set only after the query returns; any Throwable from the query or the loop is
                // logged, and the combos keep whatever was added before it.
                bMedia = true;
                if( obj instanceof Media[] ) {
                    Media[] medias = (Media[])obj;
                    for( int i = 0; i < medias.length; i++ ) {
                        Media media = medias[i];
                        if( media instanceof MediaSizeName ) {
                            // Sizes without a standard or custom MediaSize are left out, so
                            // displaySize can resolve every entry taken from the service.
                            if( findMediaSize( (MediaSizeName)media ) != null ) {
                                sizeNames.add( media );
                                sizeCombo.addItem( getLocalizedName( media.toString() ) );
                            }
                        } else if( media instanceof MediaTray ) {
                            trays.add( media );
                            sourceCombo.addItem( getLocalizedName( media.toString() ) );
                        }
                    }
                }
            } catch( Throwable t ) {
                ViewerUtils.printStackTrace( t );
            }
        }
        // Size controls need at least one size, while the source combo needs only media support,
        // since it always holds the automatic entry.
        boolean areSelectable = bMedia && sizeNames.size() > 0;
        sizeLabel.setEnabled( areSelectable );
        sizeCombo.setEnabled( areSelectable );
        sourceCombo.setEnabled( bMedia );

        if( bMedia ) {
            // A custom size from the request is appended as an extra item; a missing or
            // unsupported request falls back to the service default, or to the first listed size
            // if the service has none, and that value is written into the attributes.
            Media requestedMedia = (Media)owner.attributes.get( thisClass );
            Media defaultMedia = requestedMedia;
            if( requestedMedia instanceof CustomMediaSizeName ) {
                sizeNames.add( requestedMedia );
                sizeCombo.addItem( getLocalizedName( "Custom Format" ) );
            } else if( requestedMedia == null || !owner.printService.isAttributeValueSupported( requestedMedia, owner.docFlavor, owner.attributes ) ) {
                requestedMedia = defaultMedia = (Media)owner.printService.getDefaultAttributeValue( thisClass );
                if( requestedMedia == null && sizeNames.size() > 0 ) {
                    defaultMedia = (Media)sizeNames.get( 0 );
                }
                if( defaultMedia != null ) {
                    owner.attributes.add( defaultMedia );
                }
            }
            if( defaultMedia != null ) {
                if( defaultMedia instanceof MediaSizeName ) {
                    MediaSizeName msn = (MediaSizeName)defaultMedia;
                    // With format handling 0, A4 and Letter are swapped to whichever of the two
                    // the printer defaults to; e.g. A4 requested on a printer defaulting to Letter
                    // selects Letter, and the attribute follows in the write-back below.
                    if( owner.getPrinterDefaultFormatHandling() == 0 ) {
                        Media defFormat = (Media)owner.printService.getDefaultAttributeValue( thisClass );
                        if( msn == MediaSizeName.ISO_A4 && defFormat == MediaSizeName.NA_LETTER ) {
                            msn = MediaSizeName.NA_LETTER;
                        } else if( msn == MediaSizeName.NA_LETTER && defFormat == MediaSizeName.ISO_A4 ) {
                            msn = MediaSizeName.ISO_A4;
                        }
                    }
                    // indexOf returns -1 for a size not in the list, which leaves the combo with
                    // no selection.
                    sizeCombo.setSelectedIndex( sizeNames.indexOf( msn ) );
                    if( findMediaSize( msn ) != null ) {
                        displaySize( msn );
                    }
                } else if( defaultMedia instanceof MediaTray ) {
                    MediaTray mdt = (MediaTray)defaultMedia;
                    // Adding 1 skips the automatic entry; an unlisted tray gives -1 + 1 = 0, the
                    // automatic entry.
                    sourceCombo.setSelectedIndex( trays.indexOf( mdt ) + 1 );
                }
            } else {
                sizeCombo.setSelectedIndex( sizeNames.size() > 0 ? 0 : -1 );
                sourceCombo.setSelectedIndex( 0 );
            }
            // check if a tray was chosen through the alternate source mechanism
            try {
                thisClass = SunAlternateMedia.class;
                SunAlternateMedia alt = (SunAlternateMedia)owner.attributes.get( thisClass );
                if( alt != null ) {
                    Media altMedia = alt.getMedia();
                    if( altMedia instanceof MediaTray ) {
                        MediaTray mediaTray = (MediaTray)altMedia;
                        sourceCombo.setSelectedIndex( trays.indexOf( mediaTray ) + 1 );
                    }
                }
            } catch( SecurityException se ) {
                ViewerUtils.printStackTrace( se );
            }

            // The final selection is written back: the size first, then any chosen tray, which as
            // a Media value takes the size's place in the set.
            int sIndex = sizeCombo.getSelectedIndex();
            if( sIndex >= 0 && sIndex < sizeNames.size() ) {
                owner.attributes.add( (MediaSizeName)sizeNames.get( sIndex ) );
            }
            int trIndex = sourceCombo.getSelectedIndex();
            if( trIndex >= 1 && trIndex < trays.size() + 1 ) {
                owner.attributes.add( (MediaTray)trays.get( trIndex - 1 ) );
            }
        }
        sizeCombo.addItemListener( this );
        sourceCombo.addItemListener( this );
    }

    /**
     * Any RuntimeException, such as from a size that findMediaSize cannot resolve, is logged with
     * the media name and rethrown.
     */
    private void displaySize( MediaSizeName msn ) {
        try {
            MediaSize mediaSize = findMediaSize( msn );
            int units = PrintDialog.getUnits();
            widthField.setText( String.valueOf( mediaSize.getX( units ) ) );
            heightField.setText( String.valueOf( mediaSize.getY( units ) ) );
        } catch( RuntimeException re ) {
            ViewerUtils.error( String.valueOf( msn ) );
            throw re;
        }
    }

    /**
     * Tries the standard size table first, then the custom sizes, where the first whose name
     * contains this name, ignoring case, wins; returns null if neither matches.
     */
    private MediaSize findMediaSize( MediaSizeName msn ) {
        MediaSize ms = MediaSize.getMediaSizeForName( msn );
        if( ms != null ) {
            return ms;
        }
        String smsn = msn.toString().toLowerCase();
        MediaSizeName[] customs = CustomMediaSizeName.getCustomSizes();
        for( int i = 0; i < customs.length; i++ ) {
            MediaSizeName custom = customs[i];
            if( custom.toString().toLowerCase().indexOf( smsn ) >= 0 ) {
                return MediaSize.getMediaSizeForName( custom );
            }
        }
        return null;
    }
}

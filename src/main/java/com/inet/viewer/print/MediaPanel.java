/*
 * Shows the print service's media sizes and input trays in two combo boxes and writes the user's
 * choice into the dialog's shared attribute set. updateInfo rebuilds both lists from the service's
 * supported Media values, picks the current or a default media and writes the selection back,
 * while itemStateChanged writes each later change. sizeNames and sources back the combo entries by
 * index, with source entry 0 being the auto-select item. After each change the linked
 * MarginsPanel, if set, is refreshed so its margins fit the new page.
 */
package com.inet.viewer.print;

import com.inet.viewer.ViewerUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.print.attribute.EnumSyntax;
import javax.print.attribute.Size2DSyntax;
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

/**
 Implements the media panel. Allows user to select available media sizes and trays.
 */
class MediaPanel extends JPanel implements ItemListener {
    // Parent
    private final PrintDialog context;

    // Labels
    private final String borderTitle;

    // UI Elements
    private JLabel sizeLabel;
    private JLabel sourceLabel;
    private JComboBox sizeComboBox;
    private JComboBox sourceComboBox;
    /**
     * Width and height of the selected size in the preferred units, for display only.
     */
    private JTextField widthField;
    private JTextField heightField;

    // Media sizes and trays backing the combo box entries
    private Vector sizeNames = new Vector();
    /**
     * Parallel to the combo boxes: sizeNames element i is size entry i, and sources element i is
     * source entry i + 1, since source entry 0 is auto-select.
     */
    private Vector sources = new Vector();
    /**
     * Optional; set through setMarginsPanel and refreshed after each selection change.
     */
    private MarginsPanel marginsPanel = null;

    /**
     * Category classes resolved lazily by name and shared by all instances.
     */
    static Class sunAlternateMediaClass;

    static Class mediaClass;

    /**
     Constructor
     */
    public MediaPanel(PrintDialog context) {
        this.context = context;
        borderTitle = this.context.text("border.media");

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        setLayout(gridbag);
        setBorder(BorderFactory.createTitledBorder(borderTitle));

        sizeComboBox = new JComboBox();
        sizeComboBox.setName("Vcobo_Size");
        sourceComboBox = new JComboBox();
        sourceComboBox.setName("Vcobo_Source");

        // Row one holds the size label, combo box and the width and height fields, with REMAINDER
        // ending the row; row two holds the source label and combo box. Only components added
        // while weightx is 1.0 take extra horizontal space.
        c.fill = GridBagConstraints.BOTH;
        c.insets = PrintDialog.smallInsets;
        c.weighty = 1.0;
        c.weightx = 0.0;

        // Layout: size label, size combo box, width field, height field
        sizeLabel = new JLabel(this.context.text("label.size"), SwingConstants.TRAILING);
        sizeLabel.setDisplayedMnemonic(this.context.getMnemonicChar("label.size.mnemonic"));
        sizeLabel.setLabelFor(sizeComboBox);
        PrintDialog.addToGrid(sizeLabel, this, gridbag, c);

        c.weightx = 1.0;
        PrintDialog.addToGrid(sizeComboBox, this, gridbag, c);

        // These are display-only - not editable.
        widthField = new JTextField();
        widthField.setEditable(false);
        PrintDialog.addToGrid(widthField, this, gridbag, c);

        c.gridx = GridBagConstraints.RELATIVE;
        c.gridwidth = GridBagConstraints.REMAINDER;
        heightField = new JTextField();
        heightField.setEditable(false);
        PrintDialog.addToGrid(heightField, this, gridbag, c);

        // Layout: source label, source combo box
        c.weightx = 0.0;
        c.gridwidth = 1;

        sourceLabel = new JLabel(this.context.text("label.source"), SwingConstants.TRAILING);
        sourceLabel.setDisplayedMnemonic(this.context.getMnemonicChar("label.source.mnemonic"));
        sourceLabel.setLabelFor(sourceComboBox);
        PrintDialog.addToGrid(sourceLabel, this, gridbag, c);

        c.gridwidth = GridBagConstraints.REMAINDER;
        PrintDialog.addToGrid(sourceComboBox, this, gridbag, c);
    }

    /**
     Looks up a localized string for the provided default string.
     If a localized string cannot be found (for example, the default English string
     is used) then the default string is returned.
     */
    private String localize(String defaultString) {
        try {
            // Resource keys use dashes for spaces and 'n' for '#', so "Custom Format" is looked up
            // as "Custom-Format"; with no such key the input text is returned unchanged.
            String transformedKey = defaultString.replace(' ', '-').replace('#', 'n');
            return context.resources.getString(transformedKey);
        } catch (MissingResourceException mis) {
            return defaultString;
        }
    }

    /**
     Listens to the combo boxes for Size and Source.
     Sets attribute data as per user selection of the combo items.
     */
    public void itemStateChanged(ItemEvent e) {
        Object src = e.getSource();
        // Only selection events are handled; the deselection event that accompanies each change is
        // ignored.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            if (src == sizeComboBox) {
                int index = sizeComboBox.getSelectedIndex();
                if (index >= 0 && index < sizeNames.size()) {
                    // If source media tray is selected, assign it as
                    // an alternate media
                    if (sourceComboBox.getItemCount() > 1
                            && sourceComboBox.getSelectedIndex() >= 1) {
                        // An attribute set holds one value per category, and sizes and trays share
                        // the Media category, so adding the size below would replace a tray; the
                        // chosen tray is kept as alternate media instead. Minus one skips
                        // auto-select.
                        int ti = sourceComboBox.getSelectedIndex() - 1;
                        MediaTray tray = (MediaTray)sources.get(ti);
                        context.attributes.add(new SunAlternateMedia(tray));
                    }
                    MediaSizeName media = (MediaSizeName)sizeNames.get(index);
                    context.attributes.add(media);
                    showSizeDimensions(media);
                }
            } else if (src == sourceComboBox) {
                int index = sourceComboBox.getSelectedIndex();
                // A chosen tray replaces the size as the Media value; any earlier alternate-media
                // entry is removed first so no stale tray remains.
                if (index >= 1 && index < (sources.size() + 1)) {
                    // Remove any already set SunAlternateMedia attribute
                    try {
                        Class aClass = sunAlternateMediaClass;
                        if (aClass == null)
                            aClass = sunAlternateMediaClass = MediaPanel.loadClass("sun.print.SunAlternateMedia");
                        context.attributes.remove(aClass);
                    } catch (SecurityException e2) {
                        ViewerUtils.printStackTrace(e2);
                    }
                    context.attributes.add((MediaTray)sources.get(index - 1));
                } else if (index == 0) {
                    // Auto-select drops any tray choice and puts the selected size back as the
                    // Media value.
                    try {
                        Class aClass = sunAlternateMediaClass;
                        if (aClass == null)
                            aClass = sunAlternateMediaClass = MediaPanel.loadClass("sun.print.SunAlternateMedia");
                        context.attributes.remove(aClass);
                    } catch (SecurityException e2) {
                        ViewerUtils.printStackTrace(e2);
                    }
                    if (sizeComboBox.getItemCount() > 0 && sizeComboBox.getSelectedIndex() >= 0) {
                        int sizeIndex = sizeComboBox.getSelectedIndex();
                        context.attributes.add((MediaSizeName)sizeNames.get(sizeIndex));
                    }
                }
            }
            // A media change can alter page size and printable area, so the margins are checked
            // again.
            if (marginsPanel != null)
                marginsPanel.updateInfo();
        }
    }

    /**
     Updates the MarginPanel for future changes.
     */
    public void setMarginsPanel(MarginsPanel mpanel) {
        marginsPanel = mpanel;
    }

    /**
     Updates component enabled states and selection info based current attribute values.
     This method should be called whenever any attribute list gets modified, to update component states.
     */
    public void updateInfo() {
        Class mClass = mediaClass;
        if (mClass == null)
            mClass = mediaClass = MediaPanel.loadClass("javax.print.attribute.standard.Media");

        // Switch off all item listeners
        boolean hasMedia = false;
        // Listeners are detached while the lists are rebuilt, so removeAllItems, addItem and
        // setSelectedIndex do not fire itemStateChanged and write partial selections.
        sizeComboBox.removeItemListener(this);
        sizeComboBox.removeAllItems();

        sourceComboBox.removeItemListener(this);
        sourceComboBox.removeAllItems();
        // The auto-select entry is always first, which is why source indices are offset by one.
        sourceComboBox.addItem(localize("auto-select"));

        sizeNames.clear();
        sources.clear();

        if (context.printService.isAttributeCategorySupported(mClass)) {
            try {
                Object att = context.printService.getSupportedAttributeValues(mClass,
                                                                              context.flavor,
                                                                              context.attributes);
                // hasMedia is set only once the query returns; a thrown error leaves it false and
                // disables the controls.
                hasMedia = true;
                if (att instanceof Media[]) {
                    Media[] sizes = (Media[])att;
                    for (int i = 0; i < sizes.length; ++i) {
                        EnumSyntax media = (EnumSyntax)sizes[i];
                        if (media instanceof MediaSizeName) {
                            // Add only if a MediaSize is known for this name
                            if (getMediaSizeForName((MediaSizeName)media) != null) {
                                // Size names with no resolvable MediaSize are skipped, so listed
                                // entries can show their dimensions.
                                sizeNames.add(media); // Store for reference
                                sizeComboBox.addItem(localize(media.toString()));
                            }
                        } else if (media instanceof MediaTray) {
                            sources.add(media); // Store for reference
                            sourceComboBox.addItem(localize(media.toString()));
                        }
                    }
                }
            } catch (Throwable t) {
                ViewerUtils.printStackTrace(t);
            }
        }

        // The size controls need at least one listed size; the source box only needs the query to
        // have succeeded, as it always holds auto-select.
        boolean active = hasMedia && sizeNames.size() > 0;
        sizeLabel.setEnabled(active);
        sizeComboBox.setEnabled(active);
        sourceComboBox.setEnabled(hasMedia);

        if (hasMedia) {
            Media media = (Media)context.attributes.get(mClass);
            // A custom size already in the attributes is appended as an extra entry at the end of
            // both the list and the combo box.
            if (media instanceof CustomMediaSize) {
                // custom format
                sizeNames.add(media);
                sizeComboBox.addItem(localize("Custom Format"));
            } else if (media == null
                    || !context.printService.isAttributeValueSupported(media,
                                                                       context.flavor,
                                                                       context.attributes)) {
                // use the default if there is no explicit setting that's valid
                media = (Media)context.printService.getDefaultAttributeValue(mClass);
                // Falls back to the service default, then to the first listed size, and stores the
                // choice so the attributes hold a supported Media.
                if (media == null && sizeNames.size() > 0)
                    media = (Media)sizeNames.get(0);
                if (media != null)
                    context.attributes.add(media);
            }

            if (media != null) {
                if (media instanceof MediaSizeName) {
                    // Check for agreement of the use system default format setting with the printer default format
                    MediaSizeName mediaSizeName = (MediaSizeName)media;
                    // With default handling 0, an A4 or Letter preference gives way when the
                    // printer's default is the other of the two; e.g. preference A4 with printer
                    // default Letter selects Letter.
                    if (context.getPrinterDefaultFormatHandling() == 0) {
                        Media defaultMedia = (Media)context.printService.getDefaultAttributeValue(mClass);
                        if (mediaSizeName == MediaSizeName.ISO_A4 && defaultMedia == MediaSizeName.NA_LETTER) {
                            // ignore our preference ISO_A4 and choose NA_LETTER which is set as default for printer
                            // set that default as combo box default
                            mediaSizeName = MediaSizeName.NA_LETTER;
                        } else if (mediaSizeName == MediaSizeName.NA_LETTER && defaultMedia == MediaSizeName.ISO_A4) {
                            // ignore our preference NA_LETTER and choose ISO_A4 as set as default for printer
                            // set that default as combo box default
                            mediaSizeName = MediaSizeName.ISO_A4;
                        }
                    }
                    // indexOf gives -1 for a size not in the list, which clears the combo
                    // selection.
                    int sizeIndex = sizeNames.indexOf(mediaSizeName);
                    sizeComboBox.setSelectedIndex(sizeIndex);
                    if (getMediaSizeForName(mediaSizeName) != null)
                        showSizeDimensions(mediaSizeName);

                } else if (media instanceof MediaTray) {
                    MediaTray mediaTraySource = (MediaTray)media;
                    // A tray as the Media value selects its entry, offset by one; a tray not in
                    // the list gives index 0, auto-select.
                    sourceComboBox.setSelectedIndex(sources.indexOf(mediaTraySource) + 1);
                }

            } else {
                // With no media at all, the first size (if any) and auto-select are chosen.
                sizeComboBox.setSelectedIndex(sizeNames.size() > 0 ? 0 : -1);
                sourceComboBox.setSelectedIndex(0);
            }

            try {
                Class aClass = sunAlternateMediaClass;
                if (aClass == null)
                    aClass = sunAlternateMediaClass = MediaPanel.loadClass("sun.print.SunAlternateMedia");
                SunAlternateMedia sunAltMedia =
                        (SunAlternateMedia)context.attributes.get(aClass);
                // An alternate tray stored alongside a size overrides the source selection made
                // above.
                if (sunAltMedia != null) {
                    Media altMedia = sunAltMedia.getMedia();
                    if (altMedia instanceof MediaTray) {
                        MediaTray tray = (MediaTray)altMedia;
                        sourceComboBox.setSelectedIndex(sources.indexOf(tray) + 1);
                    }
                }
            } catch (SecurityException e) {
                ViewerUtils.printStackTrace(e);
            }

            // The final selections are written back in order size then tray, so a selected tray is
            // added last and becomes the Media value.
            int index = sizeComboBox.getSelectedIndex();
            if (index >= 0 && index < sizeNames.size())
                context.attributes.add((MediaSizeName)sizeNames.get(index));

            index = sourceComboBox.getSelectedIndex();
            if (index >= 1 && index < (sources.size() + 1))
                context.attributes.add((MediaTray)sources.get(index - 1));
        }

        // Enable item listeners
        sizeComboBox.addItemListener(this);
        sourceComboBox.addItemListener(this);
    }

    /**
     Show the media dimension based on previous set units
     */
    private void showSizeDimensions(MediaSizeName mediaSizeName) {
        // A null size makes getX throw; the media name is logged before the exception is rethrown.
        try {
            Size2DSyntax size = getMediaSizeForName(mediaSizeName);
            int units = PrintDialog.getPreferredUnits();
            widthField.setText(String.valueOf(size.getX(units)));
            heightField.setText(String.valueOf(size.getY(units)));
        } catch (RuntimeException re) {
            ViewerUtils.error(String.valueOf(mediaSizeName));
            throw re;
        }
    }

    /**
     * Uses the standard size table first; otherwise returns the size of the first custom size name
     * whose lower-case text contains this name's lower-case text, or null when none matches.
     */
    private MediaSize getMediaSizeForName(MediaSizeName mediaSizeName) {
        MediaSize size = MediaSize.getMediaSizeForName(mediaSizeName);
        if (size != null) {
            return size;
        }
        // Fall back to a known media size name containing the given name
        String search = mediaSizeName.toString().toLowerCase();
        MediaSizeName[] availableMedia = CustomMediaSize.getCustomSizes();
        for (int i = 0; i < availableMedia.length; i++) {
            MediaSizeName name = availableMedia[i];
            if (name.toString().toLowerCase().indexOf(search) >= 0) {
                size = MediaSize.getMediaSizeForName(name);
                break;
            }
        }
        return size;
    }

    /**
     * Resolves a class by name; a missing class is rethrown as the unchecked NoClassDefFoundError.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnf) {
            throw new NoClassDefFoundError(cnf.getMessage());
        }
    }
}

package com.inet.report.remoteprinting;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.viewer.ViewerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.MediaTray;

/**
 * Represents a printer. Contains all relevant information to print on the specific hardware.
 */
@InternalApi
public class PrinterDescription {
    /**
     * True only if a test call to ViewerUtils.createSunAlternateMedia succeeded when the class was
     * loaded. Tray discovery here and tray selection depend on it.
     */
    private static final boolean sunAlternateMediaAvailable;
    private static final I18nMessages messages;

    static {
        // make sure en/decoding logic is available to read/write printer medias
        boolean available;
        // This probe runs once per class load. Catching Throwable rather than Exception means
        // linkage or access errors also just turn tray selection off, instead of failing class
        // initialization.
        try {
            ViewerUtils.createSunAlternateMedia(MediaTray.BOTTOM);
            available = true;
        } catch (Throwable t) {
            available = false;
            RemotePrintingPlugin.LOGGER.warn(
                    "If you need printer tray selection then add command line parameter: --add-exports=java.desktop/sun.print=ALL-UNNAMED");
            RemotePrintingPlugin.LOGGER.debug(t);
        }
        sunAlternateMediaAvailable = available;
        // Provides the localized tray names and the auto-select label for getTrayKeys.
        messages = new I18nMessages("com.inet.viewer.print.LanguageResources", ViewerUtils.class);
    }

    private final PrintService printService;

    private final boolean defaultMediaFits;

    private final List<MediaTray> trays;

    /**
     * Create a new printer description.
     *
     * @param printService printer to hold
     */
    public PrinterDescription(@Nonnull PrintService printService) {
        this.printService = printService;

        /*
         * Check if the default media is ok: the printable area starts at the origin and covers the size of the
         * default media within a small tolerance.
         */
        boolean fits = false;
        // All sizes are read with unit 1, i.e. micrometers, for both MediaPrintableArea and
        // MediaSize. The 352.77777 tolerance is therefore about 0.35 mm.
        MediaPrintableArea defaultMediaPrintableArea =
            (MediaPrintableArea)printService.getDefaultAttributeValue(MediaPrintableArea.class);
        // The float comparison is exact, so only an area starting precisely at the origin can
        // count as fitting.
        if (defaultMediaPrintableArea != null && defaultMediaPrintableArea.getX(1) == 0
            && defaultMediaPrintableArea.getY(1) == 0) {
            Media defaultMedia = (Media)printService.getDefaultAttributeValue(Media.class);
            // A default media that is not a MediaSizeName, such as a tray, leaves fits false.
            if (defaultMedia instanceof MediaSizeName) {
                MediaSize media = MediaSize.getMediaSizeForName((MediaSizeName)defaultMedia);
                // Example for A4 (210000 x 297000 micrometers): a printable width of 209700 fits
                // because 209700 + 352.78 >= 210000; a width of 209500 does not. Width and height
                // must both pass.
                if (media != null && defaultMediaPrintableArea.getWidth(1)
                    + 352.77777F >= media.getX(1) // NOSONAR
                    && (defaultMediaPrintableArea.getHeight(1)
                        + 352.77777F >= media.getY(1))) {
                    fits = true;
                }
            }
        }
        this.defaultMediaFits = fits;

        /*
         * Get the list of available trays. This is only done if the sun internal logic to select a tray is available.
         */
        List<MediaTray> trayList = null;
        // Without the sun media support no trays are collected, so trays stays null.
        if (sunAlternateMediaAvailable) {
            Object value =
                printService.getSupportedAttributeValues(Media.class, DocFlavor.SERVICE_FORMATTED.PAGEABLE, null);
            if (value instanceof Media[]) {
                for (int i = 0; i < ((Media[])value).length; i++) {
                    Media media = ((Media[])value)[i];
                    if (media instanceof MediaTray) {
                        // The list is created only when the first tray appears, so a printer
                        // without trays gives null rather than an empty list. getTrayKeys and
                        // PrintJob rely on that null.
                        if (trayList == null) {
                            trayList = new ArrayList<>();
                        }
                        trayList.add((MediaTray)media);
                    }
                }
            }
        }
        trays = trayList;
    }

    /**
     * A printer is excluded from the server printers if a printer job can't print on it: it does not take the pageable
     * documents that {@link java.awt.print.PrinterJob} sends.
     *
     * @return true if the printer is excluded
     */
    boolean isExcluded() {
        return !printService.isDocFlavorSupported(DocFlavor.SERVICE_FORMATTED.PAGEABLE);
    }

    /**
     * @return the printservice which was supplied in the CTOR
     */
    public PrintService getService() {
        return printService;
    }

    boolean isDefaultMediaFits() {
        return defaultMediaFits;
    }

    /**
     * @return trays which are known and fit the printer, together with an auto-select entry. A list for selection in
     *         the printer dialog. Can be null, if the printer does not offer trays.
     */
    @Nullable
    List<LocalizedKey> getDetails() {
        if (trays == null) {
            return null;
        }
        ArrayList<LocalizedKey> result = new ArrayList<>();
        result.add(new LocalizedKey("auto-select", messages.getMsg("auto-select")));
        for (MediaTray tray : trays) {
            // The key is the tray's toString(). PrintJob matches the requested tray name against
            // the same toString(), so both sides must stay identical.
            String key = tray.toString();
            String localization;
            try {
                // Bundle keys use '-' in place of spaces, e.g. "Tray 2" is looked up as "Tray-2".
                // If the key is missing, the raw tray name is shown.
                localization = messages.getBundle().getString(key.replace(' ', '-'));
            } catch (MissingResourceException e) {
                localization = key;
            }
            result.add(new LocalizedKey(key, localization));
        }
        return result;
    }

    /**
     * Returns the internal list itself, or null when no trays are known or tray support is
     * unavailable.
     */
    public List<MediaTray> getTrays() {
        return trays;
    }
}

package com.inet.viewer;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Puts a snapshot of the viewer on the system clipboard.
 */
class ClipboardUtil {

    /**
     * Copies an image to the system clipboard.
     * @param image the image, e.g. a screen capture of the selected part of a page
     */
    static void copyImage( final Image image ) {
        Transferable transferable = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.imageFlavor };
            }

            public boolean isDataFlavorSupported( DataFlavor flavor ) {
                return DataFlavor.imageFlavor.equals( flavor );
            }

            public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException {
                if( !isDataFlavorSupported( flavor ) ) {
                    throw new UnsupportedFlavorException( flavor );
                }
                return image;
            }
        };
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents( transferable, null );
    }
}

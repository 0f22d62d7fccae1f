// Stand-in for the Echo2 FileTransfer library class nextapp.echo2.app.filetransfer.Download, which no
// served artifact offers. It holds only the members the web GUI calls; the DownloadCommandPeer
// stand-in sends it to the browser.
package nextapp.echo2.app.filetransfer;

import nextapp.echo2.app.Command;

/**
 * A command that makes the browser download the file of a {@link DownloadProvider}.
 */
public class Download implements Command {

    private static final long serialVersionUID = 1L;

    private final DownloadProvider provider;

    private final boolean active;

    /**
     * @param provider gives the file
     * @param active true to offer the file to save (attachment), false to show it inline
     */
    public Download( DownloadProvider provider, boolean active ) {
        this.provider = provider;
        this.active = active;
    }

    /**
     * @return the provider of the file
     */
    public DownloadProvider getProvider() {
        return provider;
    }

    /**
     * @return true if the file is offered to save, false if shown inline
     */
    public boolean isActive() {
        return active;
    }
}

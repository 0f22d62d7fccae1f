// Stand-in for the Echo2 FileTransfer library interface nextapp.echo2.app.filetransfer.UploadListener,
// which no served artifact offers. It holds only the members the web GUI calls.
package nextapp.echo2.app.filetransfer;

import java.util.EventListener;

/**
 * Listens for files that a user uploads through an {@link UploadSelect}.
 */
public interface UploadListener extends EventListener {

    /**
     * Called when a file has been uploaded.
     * @param e the event with the file
     */
    public void fileUpload( UploadEvent e );

    /**
     * Called when an upload failed, for example when the user sent no file.
     * @param e the event with what arrived
     */
    public void invalidFileUpload( UploadEvent e );
}

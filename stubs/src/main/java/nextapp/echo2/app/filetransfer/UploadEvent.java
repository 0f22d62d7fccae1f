// Stand-in for the Echo2 FileTransfer library class nextapp.echo2.app.filetransfer.UploadEvent, which
// no served artifact offers. It holds only the members the web GUI calls.
package nextapp.echo2.app.filetransfer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.EventObject;

/**
 * A file that a user uploaded through an {@link UploadSelect}.
 */
public class UploadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fileName;

    private final String contentType;

    private final byte[] data;

    private final InputStream in;

    /**
     * @param source the upload select that received the file
     * @param fileName the name of the file on the client, without its path
     * @param contentType the content type the browser sent
     * @param data the content of the file
     */
    public UploadEvent( UploadSelect source, String fileName, String contentType, byte[] data ) {
        super( source );
        this.fileName = fileName;
        this.contentType = contentType;
        this.data = data;
        this.in = new ByteArrayInputStream( data );
    }

    /**
     * @return the name of the file on the client, without its path
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @return the content type the browser sent
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * @return the size of the file in bytes
     */
    public int getSize() {
        return data.length;
    }

    /**
     * @return a stream over the content of the file
     */
    public InputStream getInputStream() {
        return in;
    }
}

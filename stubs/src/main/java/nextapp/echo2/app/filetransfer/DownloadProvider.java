// Stand-in for the Echo2 FileTransfer library interface nextapp.echo2.app.filetransfer.DownloadProvider,
// which no served artifact offers. It holds only the members the web GUI calls.
package nextapp.echo2.app.filetransfer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Gives the content of a file that a {@link Download} sends to the browser.
 */
public interface DownloadProvider {

    /**
     * @return the content type of the file
     */
    public String getContentType();

    /**
     * @return the name of the file, or null for none
     */
    public String getFileName();

    /**
     * @return the size of the file in bytes, or a negative value if unknown
     */
    public int getSize();

    /**
     * Writes the content of the file.
     * @param out the stream to the browser
     * @throws IOException if writing fails
     */
    public void writeFile( OutputStream out ) throws IOException;
}

/*
 * Forwards comparison chunks from the persistence to a websocket client. changed() passes each
 * Chunk to handleChunk, which sends it as a CHUNK event. For PageData it can also render and send
 * the page image, and for a completed PartialDiffs it sends the difference count. The chunk and
 * image sends lock this observer instance, so those messages from concurrent calls go out one at a
 * time.
 */
package com.inet.pdfc.rpc.websocket.results;

import com.inet.http.websocket.WebsocketConnection;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.generator.message.BasicHighlightDataImpl;
import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.generator.message.PageData;
import com.inet.pdfc.generator.message.PartialDiffs;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.rpc.PDFCRPCServerPlugin;
import com.inet.pdfc.rpc.model.EventCommand;
import com.inet.pdfc.rpc.model.PageKey;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * An observer that is notified by the plugin persistence.
 */
public class ChunkObserver implements PersistenceObserver {

    private WebsocketConnection connection;

    private ComparePersistence comparePersistence;

    private boolean sendImages;

    /**
     * @param connection the connection to send the chunks to
     * @param comparePersistence the {@link ComparePersistence} to receive the pages from
     * @param sendImages If <code>true</code>, the pages are send additionally to the {@link PageData}s
     */
    public ChunkObserver(WebsocketConnection connection, ComparePersistence comparePersistence, boolean sendImages) {
        this.connection = connection;
        this.comparePersistence = comparePersistence;
        this.sendImages = sendImages;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Send chunks and the images, if {@link #sendImages} is set.
     */
    @Override
    public <T> void changed(EventType<T> type, T object, boolean last) {
        // Objects that are not a Chunk are ignored whatever the event type.
        if (object instanceof Chunk) {
            try {
                handleChunk((Chunk)object);
            } catch (IOException e) {
                // Send failures are only logged, so changed() never throws an IOException to its
                // caller.
                PDFCRPCServerPlugin.LOGGER.error(e);
            }
        }
    }

    public void handleChunk(Chunk chunk) throws IOException {
        Object chunkToSend = chunk;
        // Highlight data is serialized from the copy made by createCopy rather than from the chunk
        // passed in.
        if (chunkToSend instanceof BasicHighlightDataImpl) {
            chunkToSend = ((BasicHighlightDataImpl)chunkToSend).createCopy();
        }
        synchronized (this) {
            String message = new Json().toJson(chunkToSend);
            // The payload is the fully qualified class name of the sent object, a semicolon, then
            // its JSON.
            connection.sendEvent(EventCommand.CHUNK.name(), chunkToSend.getClass().getName() + ";" + message);
        }

        if (chunkToSend instanceof PageData) {
            // Without sendImages, page data ends the method here, so the completion check below is
            // skipped for it.
            if (!sendImages) {
                return;
            }
            PageData pageData = (PageData)chunkToSend;
            // isFirst chooses which side's page image is requested and which side the page key
            // names.
            boolean left = pageData.isFirst();
            BufferedImage image = comparePersistence.getPageImage(pageData.getPageIndex(), left, 2.0);
            if (image == null) {
                return;
            }
            synchronized (this) {
                try (FastByteArrayOutputStream imageData = new FastByteArrayOutputStream(200000)) {
                    ImageIO.write(image, "JPG", imageData);
                    String key = new PageKey(pageData.getPageIndex(), left).getStringKey();
                    // The payload is the page key string, a semicolon, then the JPEG bytes as
                    // Base64.
                    connection.sendEvent(EventCommand.IMAGE.name(),
                                         key + ";"
                                         + Base64.getEncoder().encodeToString(imageData.toByteArray()));
                } catch (IOException e) {
                    // An image encoding failure is reported to the client as an error event and
                    // logged, not rethrown.
                    connection.sendEvent(EventCommand.error.name(), StringFunctions.getUserFriendlyErrorMessage(e));
                    PDFCRPCServerPlugin.LOGGER.error(e);
                }
            }
        }

        // The final count is sent only after a PartialDiffs chunk reports that it is completed.
        if (chunkToSend instanceof PartialDiffs && ((PartialDiffs)chunkToSend).isCompleted()) {
            PDFCRPCServerPlugin.LOGGER
                    .info("Comparison done in session " + connection.getSession().getId() + ", transmitting final result");
            connection.sendEvent(EventCommand.SEND_RESULT.name(),
                                 comparePersistence.getResult().getDifferencesCount(false));

        }
    }
}

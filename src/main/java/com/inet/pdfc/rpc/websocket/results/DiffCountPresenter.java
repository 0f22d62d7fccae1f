package com.inet.pdfc.rpc.websocket.results;

import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.rpc.PDFCRPCServerPlugin;
import com.inet.pdfc.rpc.model.EventCommand;

import javax.websocket.CloseReason;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * This presenter sends the differences count on {@link #onComparisonDone()}.
 */
public class DiffCountPresenter extends BasePresenter {

    private WebsocketConnection connection;

    @Override
    public String getExtensionName() {
        return "Presenter_DiffCount";
    }

    /**
     * @param connection the connection to send the result to
     */
    public DiffCountPresenter(WebsocketConnection connection) {
        this.connection = connection;
    }

    /**
     * Send the result to the opened websocket
     */
    @Override
    public void onComparisonDone() throws Exception {
        // The count passed false is the same value ChunkObserver sends when the partial diffs
        // complete.
        connection.sendEvent(EventCommand.SEND_RESULT.name(), getModel().getDifferencesCount(false));
    }

    /**
     * Send the error to the websocket and close its session.
     */
    @Override
    public void onError(ExceptionData exceptionData, boolean terminate, ERROR_SOURCE errorSource) {
        try {
            connection.sendEvent(EventCommand.error.name(), exceptionData.getMessage());
            // The close reason carries the error class and message, so the client sees the cause
            // even if the error event was missed.
            connection.getSession().close(new CloseReason(CloseReason.CloseCodes.UNEXPECTED_CONDITION, limitReason(exceptionData.getErrorClass() + ": " + exceptionData.getMessage())));
        } catch (IOException e) {
            PDFCRPCServerPlugin.LOGGER.error(e);
        }
    }

    /**
     * Cuts the close reason to the 123 UTF-8 bytes a websocket close frame can carry, without splitting a character.
     * @param reason the full reason
     * @return the reason, shortened if needed
     */
    private static String limitReason(String reason) {
        int bytes = 0;
        int end = 0;
        while (end < reason.length()) {
            int cp = reason.codePointAt(end);
            int len = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
            if (bytes + len > 123) {
                break;
            }
            bytes += len;
            end += Character.charCount(cp);
        }
        return reason.substring(0, end);
    }

    @Override
    public BasePresenter spawn(boolean withResult) {
        // The same instance is returned for every spawned presenter, so all of them report to this
        // one connection whatever withResult is.
        return this;
    }

}

package com.inet.pdfc.rpc.websocket.results;

import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.rpc.PDFCRPCServerPlugin;
import com.inet.pdfc.rpc.model.EventCommand;

import javax.websocket.CloseReason;

import java.io.IOException;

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
            connection.getSession().close(new CloseReason(CloseReason.CloseCodes.UNEXPECTED_CONDITION, exceptionData.getErrorClass() + ": " + exceptionData.getMessage()));
        } catch (IOException e) {
            PDFCRPCServerPlugin.LOGGER.error(e);
        }
    }

    @Override
    public BasePresenter spawn(boolean withResult) {
        // The same instance is returned for every spawned presenter, so all of them report to this
        // one connection whatever withResult is.
        return this;
    }

}

package com.inet.pdfc.rpc.websocket.results;

import com.inet.http.websocket.WebsocketConnection;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.rpc.model.EventCommand;

/**
 * An observer that is notified by the plugin persistence on errors.
 */
public class ErrorObserver implements PersistenceObserver {

    private WebsocketConnection connection;

    /**
     * @param connection the connection to send the errors to
     */
    public ErrorObserver(WebsocketConnection connection) {
        this.connection = connection;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Send errors to connected websocket.
     */
    @Override
    public <T> void changed(EventType<T> type, T object, boolean last) {
        // Only ERROR events carrying ErrorData are forwarded, and all others are dropped silently.
        if (type != EventType.ERROR) {
            return;
        }
        if (!(object instanceof ErrorData)) {
            return;
        }
        ExceptionData exceptionData = ((ErrorData)object).getError();
        // The message is sent as the error class, a colon, then the message text, the same format
        // DiffCountPresenter uses for its close reason.
        connection.sendEvent(EventCommand.error.name(), exceptionData.getErrorClass() + ": " + exceptionData.getMessage());
    }

}

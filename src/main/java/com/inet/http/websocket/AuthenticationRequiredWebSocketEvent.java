/*
 * Base for websocket events that may only run for a logged-in user: handle looks up the current
 * user account and throws AccessDeniedException when there is none, otherwise returns without
 * doing anything more.
 */
package com.inet.http.websocket;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

/**
 * This class ensures that an authenticated user access the websocket event.
 */
@InternalApi
public abstract class AuthenticationRequiredWebSocketEvent<INPUT> extends WebSocketEvent<INPUT> {

    @Override
    public void handle(WebSocketEventHandler websocket, WebsocketConnection connection, INPUT value) throws IOException {
        GUID accountID = UserManager.getInstance().getCurrentUserAccountID();
        if (accountID == null) {
            throw new AccessDeniedException();
        }

    }

}

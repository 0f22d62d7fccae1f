/*
 * Serves the "command" path segment of the GUID API. The constructor attaches five sub-handlers:
 * result, delete, status, publish and unpublish. handle resolves the comparison behind the GUID
 * inside a PersistenceAccessHandler call. That call gets a callback which loads the persistence
 * for the GUID and wraps it, with the current user, in a Comparison. handle itself then returns
 * null.
 */
package com.inet.pdfc.comparisonapi.command.guid;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.ComparisonUtils;
import com.inet.pdfc.comparisonapi.model.Comparison;
import com.inet.pdfc.comparisonapi.server.data.PersistenceAccessHandler;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandlerWithGUIDPathToken;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

/**
 * The command registers the result, status, delete and publishing commands as
 * sub-command.
 */
public class CommandRequestHandler extends RequestHandlerWithGUIDPathToken<Void, Void> {

    /**
     * The command registers the result, status, delete and publishing commands
     * as sub-command.
     */
    public CommandRequestHandler() {
        // Each sub-handler registered below passes its own path name (result, delete, status,
        // publish, unpublish) to its superclass constructor.
        super("command"); //$NON-NLS-1$
        registerRequestHandler(new CommandResult());
        registerRequestHandler(new DeleteCommand());
        registerRequestHandler(new StatusCommand());
        registerRequestHandler(new PublishCommand());
        registerRequestHandler(new UnpublishCommand());
    }

    @Override
    public Void handle(HttpServletRequest req, HttpServletResponse resp, Void comparison, GUID guid, List<String> paths, boolean previewMode) throws IOException {
        // The callback captures the GUID from this call and does not use its own id argument when
        // looking up the persistence.
        new PersistenceAccessHandler(getName()).handleAccess(req, resp, guid, paths, previewMode, id -> {
            ComparePersistence persistence = ComparisonUtils.getPersistenceFactory().getPersistence(guid);
            // The same account is used for the debug message and is stored in the returned
            // Comparison.
            UserAccount user = UserManager.getInstance().getCurrentUserAccount();
            if (ComparisonAPIPlugin.LOGGER.isDebug()) {
                ComparisonAPIPlugin.LOGGER.debug(user.getDisplayName() + " trying to access GUID");
            }
            // When the GUID has no persistence, the response is set to not found first, and then
            // the call aborts with the localized comparison.notAvailable text that names the GUID.
            if (persistence == null) {
                ResponseWriter.notFound(resp);
                throw new ClientMessageException(ComparisonAPIPlugin.MSG.getMsg("comparison.notAvailable", guid.toString()));
            }
            return new Comparison(persistence, user);
        });

        // The Void type parameter leaves nothing to return.
        return null;
    }

    @Override
    public String getHelpPageKey() {
        // Key of the help page for the plain command path.
        return "comparisonapi-guid";
    }
}

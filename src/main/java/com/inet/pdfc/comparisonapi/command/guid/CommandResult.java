/*
 * Handles the "result" sub-command. The first path token picks a ResultHandler from a static
 * registry keyed by ResultType, and that handler produces the output. Afterwards the user's
 * session on the comparison is marked idle or disconnected. The static initializer fills the
 * registry with six handlers; addResultHandler can add more, and getCommandResultHandlers exposes
 * a read-only view. findResultHandler is shared by handle and coreServletHasToHandleRequest: an
 * unknown type is an error in the first and falls back to the superclass default in the second.
 */
package com.inet.pdfc.comparisonapi.command.guid;

import com.inet.annotations.InternalApi;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.command.guid.results.CountResult;
import com.inet.pdfc.comparisonapi.command.guid.results.GuidResult;
import com.inet.pdfc.comparisonapi.command.guid.results.LogResult;
import com.inet.pdfc.comparisonapi.command.guid.results.PdfResult;
import com.inet.pdfc.comparisonapi.command.guid.results.ReportResult;
import com.inet.pdfc.comparisonapi.command.guid.results.ResultHandler;
import com.inet.pdfc.comparisonapi.command.guid.results.ResultType;
import com.inet.pdfc.comparisonapi.command.guid.results.WebGuiResult;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.server.MultiPartRequestParser;
import com.inet.pdfc.comparisonapi.server.data.PersistenceRequestHandler;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The command is used to get the result of a comparison.
 */
@InternalApi
public class CommandResult extends PersistenceRequestHandler {

    /**
     * Map of ResultHandler for the Result types
     */
    public static final Map<ResultType, ResultHandler> COMMAND_RESULT_HANDLER = new HashMap<>();

    static {
        // Each ResultType may be registered only once, so two of these handlers sharing a type
        // would make class initialization throw.
        addResultHandler(new CountResult());
        addResultHandler(new LogResult());
        addResultHandler(new GuidResult());
        addResultHandler(new PdfResult());
        addResultHandler(new WebGuiResult());
        addResultHandler(new ReportResult());

    }

    /**
     * A second handler for a type already present is rejected with IllegalArgumentException
     * instead of replacing the first one.
     */
    public static void addResultHandler(ResultHandler resultHandler) {
        if (COMMAND_RESULT_HANDLER.containsKey(resultHandler.getResultType())) {
            throw new IllegalArgumentException(
                    "A handler with the type '" + resultHandler.getResultType().getType() + "' is already registered!");
        }
        COMMAND_RESULT_HANDLER.put(resultHandler.getResultType(), resultHandler);
    }

    /**
     * Result request which is used to get the result of a comparison
     */
    public CommandResult() {
        super("result");
    }

    /**
     * The view shows later additions made through addResultHandler, but callers cannot put or
     * remove entries through it.
     */
    public static final Map<ResultType, ResultHandler> getCommandResultHandlers() {
        return Collections.unmodifiableMap(COMMAND_RESULT_HANDLER);
    }

    @Override
    public OutputElement handle(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable ComparePersistence persistence, @Nullable GUID guid, @Nullable List<String> pathTokens, boolean previewMode) throws IOException {
        // The parser is read only for the free parameter and is printed into the debug message.
        MultiPartRequestParser handler = new MultiPartRequestParser(request);

        ResultHandler resultHandler = findResultHandler(pathTokens);
        ComparisonAPIPlugin.LOGGER.debug(SessionStore.getHttpSessionId() + " for api call result " + resultHandler.getResultType() + " parameter ->" + handler);

        // Any value for free counts as a disconnect request; only a missing parameter keeps the
        // session idle.
        boolean disconnected = handler.getParameter("free") != null;
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        // The result is produced before the session state is updated, so an exception from the
        // result handler leaves the user's state unchanged.
        OutputElement output = resultHandler.handle(request, response, guid, account, false);
        // The session is keyed by account ID and the GUID's string form, so one user on two
        // comparisons has two separate sessions.
        UserSession userSession = new UserSession(account.getID(), guid.toString());
        if (disconnected) {
            persistence.notifyUserAccess(userSession, UserState.DISCONNECTED);
        } else {
            persistence.notifyUserAccess(userSession, UserState.IDLE);
        }
        return output;
    }

    /**
     * With null or empty tokens the type defaults to ResultType.NOTHING. Only the first token
     * counts: for tokens [X, Y], only X is looked up. A type with no registered handler throws a
     * ClientMessageException with the localized error.resultTypeUnknown text.
     */
    private ResultHandler findResultHandler(List<String> pathTokens) throws ClientMessageException {
        ResultType resultType = ResultType.NOTHING;
        if (pathTokens != null && !pathTokens.isEmpty()) {
            resultType = ResultType.findByType(pathTokens.get(0));
        }
        ResultHandler resultHandler = COMMAND_RESULT_HANDLER.get(resultType);
        if (resultHandler == null) {
            throw new ClientMessageException(ComparisonAPIPlugin.MSG.getMsg("error.resultTypeUnknown", resultType.getType()));
        }
        return resultHandler;
    }

    @Override
    public Boolean coreServletHasToHandleRequest(HttpServletRequest req, GUID guid, List<String> details) {
        // An unknown result type is not an error here; the decision falls back to the superclass
        // default.
        try {
            return findResultHandler(details).coreServletHasToHandleRequest(req, guid, details);
        } catch (ClientMessageException e) {
            return super.coreServletHasToHandleRequest(req, guid, details);
        }
    }

    @Override
    public String getHelpPageKey() {
        // Key of the help page for the result sub-command.
        return "comparisonapi-guid-result";
    }

}

/*
 * Handles the "status" sub-command. It reads the comparison's CompareState and returns its
 * progress, state and error as a Status result. It changes nothing and ignores previewMode and the
 * path details.
 */
package com.inet.pdfc.comparisonapi.command.guid;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.Status;
import com.inet.pdfc.comparisonapi.server.data.PersistenceRequestHandler;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.CompareState;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The command is used to check status of the generation task.
 */
public class StatusCommand extends PersistenceRequestHandler {

    /**
     * Command to get status information about a generation task.
     */
    public StatusCommand() {
        super("status");
    }

    @Override
    public OutputElement handle(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable ComparePersistence persistence, @Nullable GUID guid, @Nullable List<String> detail, boolean previewMode) throws IOException {
        // All three values in the result come from this single CompareState object.
        final CompareState compareState = persistence.getCompareState();
        State state = compareState.getState();
        // Any other state, such as COMPARING itself, passes through unchanged.
        if (state == State.CLOUDCOMPARE) {
            // CLOUDCOMPARE is reported as COMPARING
            state = State.COMPARING;
        }
        return new Status(compareState.getProgress(), state, compareState.getError());
    }

    @Override
    public String getHelpPageKey() {
        // Key of the help page for the status sub-command.
        return "comparisonapi-guid-status";
    }

}

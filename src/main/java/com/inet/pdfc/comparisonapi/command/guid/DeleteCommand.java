/*
 * Handles the "delete" sub-command. It removes the comparison for the GUID through the persistence
 * factory and answers with a successful Delete result.
 */
package com.inet.pdfc.comparisonapi.command.guid;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonUtils;
import com.inet.pdfc.comparisonapi.model.Delete;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.server.data.PersistenceRequestHandler;
import com.inet.pdfc.plugin.persistence.ComparePersistence;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The command is used to delete a comparison.
 */
public class DeleteCommand extends PersistenceRequestHandler {

    /**
     * Command to delete a comparison
     */
    public DeleteCommand() {
        super("delete");
    }

    @Override
    public OutputElement handle(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable ComparePersistence persistence, @Nullable GUID guid, @Nullable List<String> detail, boolean previewMode) throws IOException {
        // Preview mode skips the removal but returns the same Delete(true) answer as a real
        // deletion.
        if (!previewMode) {
            // Removal goes through the factory by GUID, so the persistence argument is not used.
            // The second argument is passed as true.
            ComparisonUtils.getPersistenceFactory().remove(guid, true);
        }
        return new Delete(true);
    }

    @Override
    public String getHelpPageKey() {
        // Key of the help page for the delete sub-command.
        return "comparisonapi-guid-delete";
    }
}

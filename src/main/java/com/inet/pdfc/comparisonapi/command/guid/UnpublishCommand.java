/*
 * Handles the "unpublish" sub-command. Callers with the publish permission have the comparison's
 * publication withdrawn and get back a Publish result whose flag is false.
 */
package com.inet.pdfc.comparisonapi.command.guid;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.Publish;
import com.inet.pdfc.comparisonapi.server.data.PersistenceRequestHandler;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.webapi.api.ResponseWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The command is used to unpublish a comparison.
 */
public class UnpublishCommand extends PersistenceRequestHandler {

	public UnpublishCommand() {
		super("unpublish");
	}

	@Override
	public OutputElement handle(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable ComparePersistence persistence, @Nullable GUID guid, @Nullable List<String> detail, boolean previewMode) throws IOException {
		// Unpublishing needs the same permission as publishing; without it the response is marked
		// forbidden and null is returned.
		if (!SystemPermissionChecker.checkAccess(PDFCServerPlugin.PERMISSION_PUBLISH)) {
			ResponseWriter.forbidden(response);
			return null;
		}
		Objects.requireNonNull(persistence);
		// Preview mode skips the unpublish call but returns the same result as a real call.
		if (!previewMode) {
			persistence.unpublish();
		}
		// The onetime flag that publishing reads from the request is always false here.
		return new Publish(false, guid, request, false);
	}

	@Override
	public String getHelpPageKey() {
		return "comparisonapi-guid-unpublishing";
	}
}

/*
 * Handles the "publish" sub-command. After a publish-permission check, it makes the comparison
 * visible to the all-users group and returns a Publish result. A request parameter named onetime
 * switches to a mode that needs no title; otherwise a comparison without a title is rejected.
 * Preview mode runs every check and builds the result without changing the persistence.
 */
package com.inet.pdfc.comparisonapi.command.guid;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.comparisonapi.model.OutputElement;
import com.inet.pdfc.comparisonapi.model.Publish;
import com.inet.pdfc.comparisonapi.server.data.PersistenceRequestHandler;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The command is used publishing or re-publishing a comparison.
 */
public class PublishCommand extends PersistenceRequestHandler {

	public PublishCommand() {
		super("publish");
	}

	@Override
	public OutputElement handle(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable ComparePersistence persistence, @Nullable GUID guid, @Nullable List<String> detail, boolean previewMode) throws IOException {
		// Without the publish permission the response is marked forbidden and null is returned, so
		// no later check runs.
		if (!SystemPermissionChecker.checkAccess(PDFCServerPlugin.PERMISSION_PUBLISH)) {
			ResponseWriter.forbidden(response);
			return null;
		}

		// Past the permission check a persistence must exist; null fails here with
		// NullPointerException.
		Objects.requireNonNull(persistence);
		boolean online;
		{
			String onlineParameter = request.getParameter("onetime");
			// Boolean.valueOf yields true only for "true" in any letter case. For example,
			// onetime=TRUE sets the flag, while onetime=yes or a missing parameter leaves it
			// false.
			online = Boolean.TRUE.equals(Boolean.valueOf(onlineParameter));
		}
		// The title comes from the comparison's metadata properties. A null or empty title is
		// rejected unless onetime was set.
		String title = persistence.getMetaData().getProperty("title");
		if (!online && (title == null || title.isEmpty())) {
			throw new ClientMessageException(ComparisonAPIPlugin.MSG.getMsg("error.publicnotavailable"));
		}
		if (!previewMode) {
			publish(persistence);
		}
		return new Publish(true, guid, request, online);
	}

	/**
	 * Publishes in persistent_hidden mode to a one-entry set holding the all-users group. The mode
	 * is the same with or without onetime, which only reaches the Publish result.
	 */
	private void publish(ComparePersistence persistence) {
		ComparePersistence.UserOrGroup userOrGroup = new ComparePersistence.UserOrGroup(Type.group, UsersAndGroups.GROUPID_ALLUSERS);
		persistence.publish(ComparePersistence.PUBLICATION_MODE.persistent_hidden, new HashSet<>(Arrays.asList(userOrGroup)));
	}

	@Override
	public String getHelpPageKey() {
		// Key of the help page for the publishing sub-command.
		return "comparisonapi-guid-publishing";
	}
}

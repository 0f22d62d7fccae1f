package com.inet.report.adhoc.webgui.configuration.templates;

import com.inet.authentication.AccessForbiddenException;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.dataview.template.TemplateStore;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Removes a template by id; requires the configuration permission.
 */
public class DeleteTemplateMethod extends ServiceMethod<DeleteTemplateRequest, Void> {

    /**
     * Delete a template from the store.
     *
     * @param req the (original) HTTP request, not expected to be used
     * @param res the (original) HTTP response, not expected to be used
     * @param request the method parameter
     * @return nothing
     * @throws IOException if something goes wrong
     */
    @Override
    public Void invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res, DeleteTemplateRequest request) throws IOException {
        if (!SystemPermissionChecker.checkAccess(Permission.CONFIGURATION)) {
            throw new AccessForbiddenException(Permission.CONFIGURATION);
        }

        GUID filterTemplateId = request.getTemplateId();
        // A missing id is silently ignored and the call still returns normally.
        if (filterTemplateId != null) {
            TemplateStore.getInstance().deleteTemplate(filterTemplateId);
        }

        return null;
    }

    @Override
    public String getMethodName() {
        return "adhoc.configuration.templates.delete";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

}

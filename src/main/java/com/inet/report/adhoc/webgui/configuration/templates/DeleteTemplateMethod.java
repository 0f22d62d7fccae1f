package com.inet.report.adhoc.webgui.configuration.templates;

import com.inet.authentication.AccessForbiddenException;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.dataview.template.TemplateDataViewManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Deletes a saved AdHoc template.
 */
public class DeleteTemplateMethod extends ServiceMethod<DeleteTemplateRequest, Void> {

  /**
   * Delete the template specified in the request.
   *
   * @param request servlet request
   * @param response servlet response
   * @param object the request
   * @return null (void response)
   * @throws IOException if the request cannot be processed
   */
  @Override
  public Void invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, DeleteTemplateRequest object) throws IOException {
    // Only users holding the configuration permission may delete; the check runs before the
    // request object is read, so an unauthorized call never touches the template store.
    if (!SystemPermissionChecker.checkAccess(Permission.CONFIGURATION)) {
      throw new AccessForbiddenException(Permission.CONFIGURATION);
    }

    GUID templateId = object.getTemplateId();
    // A request without a template id is accepted and silently does nothing instead of failing.
    if (templateId != null) {
      TemplateDataViewManager.getInstance().delete(templateId);
    }
    // null constitutes the void return value
    return null;
  }

  @Override
  public String getMethodName() {
    return "adhoc.configuration.templates.delete";
  }

  @Override
  public short getMethodType() {
    // Same method type as the other template service methods of this package.
    return 1;
  }
}

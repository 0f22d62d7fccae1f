/*
 * Turns the flat UI property map from the template dialog into a persisted template, guarded by
 * the configuration permission. It checks that the name is present and not used by another
 * template, and assigns a new id when none was given. It then converts the source settings, the
 * access list and each renderer factory's settings into the server representation and builds the
 * template object. When validation is requested, a data view is created from the template first,
 * and any failure is returned as a message in the response without saving. Otherwise the manager
 * stores the template and its id is returned.
 */
package com.inet.report.adhoc.webgui.configuration.templates;

import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;

import com.inet.authentication.AccessForbiddenException;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.RDC;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.dataview.DataViewAccessList;
import com.inet.report.adhoc.server.api.dataview.PersistenceTemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.dataview.template.TemplateDataViewManager;
import com.inet.report.adhoc.webgui.controls.AccessControl;
import com.inet.report.adhoc.webgui.controls.TemplateDataSelectControl;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Persists a template configuration.
 */
public class SaveTemplateMethod extends ServiceMethod<SaveTemplateRequest, SaveTemplateResponse> {

  @Override
  public SaveTemplateResponse invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, SaveTemplateRequest object) throws IOException {
    if (!SystemPermissionChecker.checkAccess(Permission.CONFIGURATION)) {
      throw new AccessForbiddenException(Permission.CONFIGURATION);
    }
    Map<String, String> properties = object.getProperties();

    // A null id marks a new template; an id is generated for it only after the name checks pass.
    GUID templateId = GUID.valueOf(object.getTemplateId());
    boolean validateTemplate = object.isValidateTemplate();

    // get the values defining the template
    String name = properties.get("template.name");
    String description = properties.get("template.description");

    TemplateDataViewManager manager = TemplateDataViewManager.getInstance();

    // a name is mandatory and must also be unique
    if (StringFunctions.isEmpty(name)) {
      throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.error.template.noname"));
    }
    TemplateDataViewDefaults td = manager.getByExtensionName(name);
    // an existing template with this name may only be the one being saved
    if (td != null && (templateId == null || !templateId.equals(td.getID()))) {
      throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.error.template.existingname"));
    }

    if (templateId == null) {
      templateId = GUID.generateNew();
    }

    // convert UI properties to the internal server representation
    Map<RendererPropertyKey<?>, String> serverProperties = new HashMap<>();
    // first convert source settings
    TemplateDataSelectControl.convertUiModeltoServerModel(properties, serverProperties);

    // and then access rights
    DataViewAccessList accessList = AccessControl.convertUiModeltoServerModel(properties);

    // and also renderer settings
    List<AdHocRendererFactory> renderers = ServerPluginManager.getInstance().get(AdHocRendererFactory.class);
    for (AdHocRendererFactory renderer : renderers) {
      renderer.convertUiModeltoServerModel(properties, serverProperties);
    }

    // now create the to-be-saved template
    PersistenceTemplateDataViewDefaults templateDataViewDefaults = new PersistenceTemplateDataViewDefaults(templateId, name, description, accessList, serverProperties);

    if (validateTemplate) {
      try {
        // Validation creates the data view against an empty engine, so the settings are checked by
        // actually building the view.
        templateDataViewDefaults.createDataView(RDC.createEmptyEngine("java"), null);
      } catch (Throwable e) {
        if (e instanceof ValidationException) {
          // just send the message to the client
          AdHocServerPlugin.LOGGER.debug(e);
          return new SaveTemplateResponse(templateId.toString(), e.getMessage());
        } else {
          // logger for meaningful stacktrace + user-friendly error message
          AdHocServerPlugin.LOGGER.error(e);
          return new SaveTemplateResponse(templateId.toString(), StringFunctions.getUserFriendlyErrorMessage(e));
        }
      }
    }

    // Reached only when validation was off or creating the data view succeeded.
    manager.save(templateDataViewDefaults);
    return new SaveTemplateResponse(templateId.toString());
  }

  @Override
  public String getMethodName() {
    return "adhoc.configuration.templates.save";
  }

  @Override
  public short getMethodType() {
    return 1;
  }
}

/*
 * Builds the layout and initial values for the template editing dialog of the configuration UI,
 * after checking that the caller holds the configuration permission. The layout is a list of
 * component sections: general settings, the access list, and one section for each renderer factory
 * found through the plugin manager. Values go into a flat string map keyed by control name. For an
 * existing template they are converted from its stored properties by the same source, access and
 * renderer converters whose UI-to-server counterparts the save method calls. A new template gets
 * an empty name and an access list shared with all users. Layout and values are returned together
 * with the operation and format catalogs from the init handler.
 */
package com.inet.report.adhoc.webgui.configuration.templates;

import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;

import com.inet.authentication.AccessForbiddenException;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.api.dataview.DataViewAccessList;
import com.inet.report.adhoc.server.api.dataview.PersistenceTemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.dataview.template.TemplateDataViewManager;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.adhoc.webgui.controls.AccessControl;
import com.inet.report.adhoc.webgui.controls.ComponentSettings;
import com.inet.report.adhoc.webgui.controls.ConditionalLocalizedKey;
import com.inet.report.adhoc.webgui.controls.DataFilterControl;
import com.inet.report.adhoc.webgui.controls.GroupControl;
import com.inet.report.adhoc.webgui.controls.TemplateDataSelectControl;
import com.inet.report.adhoc.webgui.controls.TextControl;
import com.inet.report.adhoc.webgui.handler.AdHocInitHandler;
import com.inet.usersandgroups.UsersAndGroups;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Service method to get data to populate the fields of the dataview admin ui.
 */
public class GetTemplateFieldsMethod extends ServiceMethod<GetTemplateFieldsRequest, GetTemplateFieldsResponse> {

  @Override
  public GetTemplateFieldsResponse invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, GetTemplateFieldsRequest object)
          throws IOException {

    // The permission is checked before anything is read, so a caller without it gets an
    // AccessForbiddenException and no template data.
    if (!SystemPermissionChecker.checkAccess(Permission.CONFIGURATION)) {
      throw new AccessForbiddenException(Permission.CONFIGURATION);
    }

    GUID templateId = object.getTemplateId();
    // When set, the stored name is not copied into the model, so the dialog opens with an empty
    // name; the save method rejects both empty names and names held by another template.
    boolean duplicate = object.isDuplicate();

    // setup layout of dataview admin ui dialog

    List<ComponentSettings> components = new ArrayList<>();
    // UI model as a flat map from control key to string value, filled below and sent to the client
    // next to the layout.
    Map<String, String> model = new HashMap<>();

    // first the general stuff
    ComponentSettings component = new ComponentSettings("template", RendererHelper.messages.getMsg("settings.general"));
    components.add(component);
    GroupControl format = component.addGroup("Template");
    // These control keys match the model keys set further down, so the text fields show the stored
    // name and description.
    format.add(new TextControl("template.name"));
    format.add(new TextControl("template.description"));

    format = component.addGroup("group.source");
    format.add(new TemplateDataSelectControl());

    format = component.addGroup("group.filter");
    format.add(new DataFilterControl());
    // The filter group is only shown while the template source columns value is not an empty
    // string.
    format.visibleWhen(PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_COLUMNS_KEY.getName(), ConditionalLocalizedKey.ConditionOperator.NE, "");

    // then the access list
    component = new ComponentSettings("access", RendererHelper.messages.getMsg("settings.access"));
    components.add(component);
    format = component.addGroup("accesslist.group");
    format.add(new AccessControl("accesslist"));

    // get config for all renderer
    List<AdHocRendererFactory> renderers = ServerPluginManager.getInstance().get(AdHocRendererFactory.class);
    // Each renderer factory contributes its own settings section; the same list is reused below so
    // that each renderer also fills in its values.
    for (AdHocRendererFactory renderer : renderers) {
      components.add(renderer.getDefaultSettings());
    }

    // now read the values
    if (templateId != null) {
      TemplateDataViewManager manager = TemplateDataViewManager.getInstance();

      TemplateDataViewDefaults defaults = manager.getById(templateId);

      if (defaults != null) {
        // A template for which contains is true is listed as not editable by the template list
        // method, and loading it here is refused with the load error.
        if (manager.contains(templateId)) {
          throw new ClientMessageException(RendererHelper.messages.getMsg("template.loaderror"));
        }
        model.put("template.name", "");
        // keep the name unless the template is duplicated
        if (!duplicate) {
          model.put("template.name", defaults.getExtensionName());
        }
        model.put("template.description", defaults.getDescription());

        // Only persisted templates carry a property map and an access list; for other kinds only
        // name and description are filled.
        if (defaults instanceof PersistenceTemplateDataViewDefaults) {
          PersistenceTemplateDataViewDefaults templateViewDefaults = (PersistenceTemplateDataViewDefaults)defaults;
          Map<RendererPropertyKey<?>, String> properties = templateViewDefaults.getProperties();

          TemplateDataSelectControl.convertServerModeltoUiModel(properties, model);
          AccessControl.convertServerModeltoUiModel(templateViewDefaults.getAccessList(), model);

          for (AdHocRendererFactory renderer : renderers) {
            renderer.convertServerModeltoUiModel(properties, model);
          }
        }
      } else {
        // the template id is unknown
        throw new ClientMessageException(RendererHelper.messages.getMsg("template.missing", templateId));
      }
    } else {
      // we are creating a new dataview template

      // share with all users by default
      AccessControl.convertServerModeltoUiModel(new DataViewAccessList(Set.of(), Set.of(UsersAndGroups.GROUPID_ALLUSERS)), model);
      // a new template starts without a name
      model.put("template.name", "");
    }

    // create the response
    return new GetTemplateFieldsResponse(components, model, AdHocInitHandler.summaryOperations(), AdHocInitHandler.filterOperations(),
      AdHocInitHandler.valueFormats(), AdHocInitHandler.timePeriodDescriptions());
  }

  @Override
  public String getMethodName() {
    return "adhoc.configuration.templates.getfields";
  }

  @Override
  public short getMethodType() {
    return 1;
  }
}

/*
 * Builds the template configuration form and the values that fill it. After checking configuration
 * permission, invoke assembles the settings sections: general (name, description, data source and
 * filter groups), access, and one section per renderer factory plugin. With a template id it loads
 * the stored template and converts its name, description, source, access list and renderer
 * properties into flat page properties. Without an id it fills in a new template with an all-users
 * access list and an empty name. The response returns both, together with the operation, format
 * and time period descriptions.
 */
package com.inet.report.adhoc.webgui.configuration.templates;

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
import com.inet.report.adhoc.server.dataview.template.TemplateStore;
import com.inet.report.adhoc.server.renderer.RendererMessages;
import com.inet.report.adhoc.webgui.controls.AccessControl;
import com.inet.report.adhoc.webgui.controls.ComponentSettings;
import com.inet.report.adhoc.webgui.controls.ConditionalLocalizedKey;
import com.inet.report.adhoc.webgui.controls.DataFilterControl;
import com.inet.report.adhoc.webgui.controls.GroupControl;
import com.inet.report.adhoc.webgui.controls.TemplateDataSelectControl;
import com.inet.report.adhoc.webgui.controls.TextControl;
import com.inet.report.adhoc.webgui.handler.OperationDescriptions;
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

public class GetTemplateFieldsMethod extends ServiceMethod<GetTemplateFieldsRequest, GetTemplateFieldsResponse> {


    /**
     * Load the configuration of a template, or provide the configuration for a new template when there is no template id.
     *
     * @param req the (original) HTTP request, not expected to be used
     * @param res the (original) HTTP response, not expected to be used
     * @param request the method parameter
     * @return the method result
     * @throws IOException if something goes wrong
     */
    @Override
    public GetTemplateFieldsResponse invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res, GetTemplateFieldsRequest request) throws IOException {
        // The check comes before any work, so a caller without configuration permission gets an
        // exception and no form data at all.
        if (!SystemPermissionChecker.checkAccess(Permission.CONFIGURATION)) {
            throw new AccessForbiddenException(Permission.CONFIGURATION);
        }

        GUID filterTemplateId = request.getTemplateId();
        boolean duplicate = request.isDuplicate();

        List<ComponentSettings> componentSettings = new ArrayList<>();
        Map<String, String> pageProperties = new HashMap<>();

        // The general section comes first and access second. Renderer sections are appended after
        // them, so the client sees these two before any plugin section.
        ComponentSettings generalSettings = new ComponentSettings("template", RendererMessages.MSG.getMsg("settings.general"));

        componentSettings.add(generalSettings);
        GroupControl generalGroup = generalSettings.addGroup("Template");
        generalGroup.add(new TextControl("template.name"));
        generalGroup.add(new TextControl("template.description"));

        GroupControl sourceGroup = generalSettings.addGroup("group.source");
        sourceGroup.add(new TemplateDataSelectControl());

        GroupControl filterGroup = generalSettings.addGroup("group.filter");
        filterGroup.add(new DataFilterControl());
        // The filter group is shown only while the page property named by the template source
        // columns key is not the empty string. With no source columns chosen, the filter controls
        // stay hidden.
        filterGroup.visibleWhen(PersistenceTemplateDataViewDefaults.TEMPLATESOURCE_COLUMNS_KEY.getName(), ConditionalLocalizedKey.ConditionOperator.NE, "");

        ComponentSettings accessSettings = new ComponentSettings("access", RendererMessages.MSG.getMsg("settings.access"));
        componentSettings.add(accessSettings);

        GroupControl accessGroup = accessSettings.addGroup("accesslist.group");
        accessGroup.add(new AccessControl("accesslist"));

        // The same factory list is used twice: here to add each plugin's settings section, and
        // below to fill that section from a stored template. Both uses keep the plugin manager's
        // order.
        List<AdHocRendererFactory> factories = ServerPluginManager.getInstance().get(AdHocRendererFactory.class);
        for (AdHocRendererFactory factory : factories) {
            ComponentSettings defaultSettings = factory.getDefaultSettings();
            componentSettings.add(defaultSettings);
        }

        if (filterTemplateId != null) {
            TemplateStore templateStore = TemplateStore.getInstance();
            TemplateDataViewDefaults defaults = templateStore.getTemplate(filterTemplateId);
            // An unknown id fails with a client-visible message that includes the id, instead of
            // returning an empty form.
            if (defaults == null) {
                throw new ClientMessageException(RendererMessages.MSG.getMsg("template.missing", filterTemplateId));
            }
            // Read-only templates are rejected with a load error, because this form is only for
            // editing or duplicating writable templates.
            if (templateStore.isReadOnly(filterTemplateId)) {
                throw new ClientMessageException(RendererMessages.MSG.getMsg("template.loaderror"));
            }
            // A duplicate starts without a name
            pageProperties.put("template.name", "");
            // Only the name depends on the duplicate flag. Description, source, access and
            // renderer settings are copied in both cases.
            if (!duplicate) {
                pageProperties.put("template.name", defaults.getExtensionName());
            }
            pageProperties.put("template.description", defaults.getDescription());
            // Only persistence-backed templates have a property map and access list to convert.
            // Any other template kind fills just the name and description.
            if (defaults instanceof PersistenceTemplateDataViewDefaults) {
                var persistentTemplateDataViewDefaults = (PersistenceTemplateDataViewDefaults)defaults;
                Map<String, String> properties = persistentTemplateDataViewDefaults.getProperties();
                // The source control, the access control and every renderer factory all write into
                // the same pageProperties map.
                TemplateDataSelectControl.convertServerModeltoUiModel(properties, pageProperties);
                AccessControl.convertServerModeltoUiModel(persistentTemplateDataViewDefaults.getAccessList(), pageProperties);
                for (AdHocRendererFactory factory : factories) {
                    factory.convertServerModeltoUiModel(properties, pageProperties);
                }
            }
        } else {
            // Fill with a public Access list for new Templates
            DataViewAccessList dataViewAccessList = new DataViewAccessList(Set.of(), Set.of(UsersAndGroups.GROUPID_ALLUSERS));
            // The list holds no users and only the all-users group. In the template list,
            // describeSharing reports exactly this case as public.
            AccessControl.convertServerModeltoUiModel(dataViewAccessList, pageProperties);
            // Do not prefill the template name
            pageProperties.put("template.name", "");
        }

        // The component settings and page properties are specific to this request. The four
        // description tables come unchanged from OperationDescriptions.
        return new GetTemplateFieldsResponse(
                componentSettings,
                pageProperties,
                OperationDescriptions.getSummaryOperations(),
                OperationDescriptions.getFilterOperations(),
                OperationDescriptions.getValueFormats(),
                OperationDescriptions.getTimePeriods());
    }

    @Override
    public String getMethodName() {
        // The client calls this method by this name. The method type 1 matches the other template
        // service methods here.
        return "adhoc.configuration.templates.getfields";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

}

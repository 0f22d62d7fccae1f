package com.inet.report.adhoc.webgui.handler;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.dataview.file.UploadedFileCache;
import com.inet.report.adhoc.server.dataview.template.TemplateDataViewManager;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.adhoc.webgui.AdHocModule;
import com.inet.report.adhoc.webgui.handler.data.SourceSelectOption;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handler for the source option list.<br>
 * This includes a special group for the source of uploaded files.
 *
 * @see DataSourceSelectionRequest
 */
public class SourceOptionsHandler extends ServiceMethod<DataSourceSelectionRequest, SelectOptionResult> {

    public SelectOptionResult getSourceOptions(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, DataSourceSelectionRequest request) throws IOException {
        List<SelectOption> result = collectSourceOptions(request.getFilter(), request.isDatasourceOnly(), req.getSession());
        return new SelectOptionResult(result.size(), result);
    }

    /**
     * This method returns a complete list of all source data views a user can use.<br>
     *
     * @param filter
     * @param datasourceOnly
     * @param httpSession
     *            the http session
     * @return the source option list
     */
    @SuppressWarnings("boxing")
    public static @Nonnull List<SelectOption> collectSourceOptions(String filter, boolean datasourceOnly, @Nonnull HttpSession httpSession) {
        List<SelectOption> result = new ArrayList<>();

        // only add uploaded files when datasourceOnly is not set
        if (!datasourceOnly) {
            // add uploaded files if available
            String sessionId = httpSession.getId();
            if (sessionId != null) {

                List<SelectOption> uploadedFiles = new ArrayList<>();
                for (UploadedFileCache.UploadedFileEntry entry : UploadedFileCache.getInstance().getFiles(sessionId)) {
                    String type = entry.getDataViewName();
                    uploadedFiles.add(new SourceSelectOption(type + ':' + entry.getID(), entry.getName()));
                }
                addSourceGroup(result, uploadedFiles, "source.uploadedfiles", filter); //NON-NLS this is a message key
            }
        }

        if (!datasourceOnly) {
            // add adhoc template data views
            TemplateDataViewManager tdvm = TemplateDataViewManager.getInstance();
            List<SelectOption> templateDataViews = new ArrayList<>();
            GUID currentUserID = UserManager.getInstance().getCurrentUserAccountID();
            if (currentUserID != null) {
                for (@Nonnull TemplateDataViewDefaults defaults : tdvm.getAccessibleDefaults(currentUserID)) {
                    templateDataViews.add(new SourceSelectOption("template:" + defaults.getExtensionName(),
                            defaults.getDisplayName(), defaults.getDescription()));
                }
            }
            addSourceGroup(result, templateDataViews, "source.datatemplates", filter); //NON-NLS this is a message key
        }

        // check permission for dataSourceDataViewProvider
        if (SystemPermissionChecker.checkAccess(AdHocModule.remoteDataSourcesPermission)) {
            // add datasource
            List<SelectOption> datasources = new ArrayList<>();
            for (String dataSourceName : DataSourceConfigurationManager.getDataSourceConfigurationNames()) {
                datasources.add(new SourceSelectOption("datasource:" + dataSourceName, dataSourceName));
            }
            addSourceGroup(result, datasources, "source.datasources", filter); //NON-NLS this is a message key
        }
        return result;
    }

    /**
     * Add all elements of a group to the main list and filter against a text.<br>
     * If the group is empty or all elements are filtered off then the group label is not added.
     *
     * @param result
     * @param group
     * @param groupKey
     * @param filterLC
     *            the filter text, compared case-insensitive, or <code>null</code> for no filter
     */
    static void addSourceGroup(@Nonnull List<SelectOption> result, @Nonnull List<SelectOption> group, @Nonnull String groupKey, @Nullable String filterLC) {
        if (!group.isEmpty()) {
            if (!StringFunctions.isEmpty(filterLC)) {
                String finalFilter = filterLC.toLowerCase();
                group.removeIf(so -> !so.getLabel().toLowerCase().contains(finalFilter));
            }
            if (!group.isEmpty()) {
                result.add(new SelectOption(groupKey, RendererHelper.messages.getMsg(groupKey), null,
                        0, true, false));
                group.sort(Comparator.comparing(SelectOption::getLabel, Collator.getInstance(ClientLocale.getThreadLocale())));
                result.addAll(group);
            }
        }
    }

    @Override
    public String getMethodName() {
        return "adhoc.property.source.options";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public SelectOptionResult invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, DataSourceSelectionRequest request) throws IOException {
        return getSourceOptions(req, resp, request);
    }

}

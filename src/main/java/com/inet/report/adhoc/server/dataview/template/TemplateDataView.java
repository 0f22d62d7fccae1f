/*
 * Resolves a data view definition's "name" property to template defaults the current user may
 * access, and builds the data view from those defaults. Validation and creation both go through
 * the same lookup, so a definition that passes validation is resolved the same way when its view
 * is created. A missing name, an unknown template or a template the user cannot access each end in
 * a ValidationException on the "source" field.
 */
package com.inet.report.adhoc.server.dataview.template;

import com.inet.id.GUID;
import com.inet.report.Engine;
import com.inet.report.adhoc.server.api.common.AbstractDefinition;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.dataview.DataView;
import com.inet.report.adhoc.server.api.dataview.DataViewDefinition;
import com.inet.report.adhoc.server.api.dataview.DataViewFactory;
import com.inet.report.adhoc.server.api.dataview.DataViewPropertyKey;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TemplateDataView extends DataViewFactory {

    /**
     * The definition stores the template's extension name under this key, and getForUser compares
     * it with each template's getExtensionName.
     */
    @Nonnull
    public static final DataViewPropertyKey<String> NAME_KEY = new DataViewPropertyKey<>("name", String.class);

    public TemplateDataView() {
        super("template");
    }

    public void validateDefinition(@Nonnull DataViewDefinition definition) throws ValidationException {
        findDefaults(definition);
    }

    @Nonnull
    @Override
    public DataView createDataView(@Nonnull DataViewDefinition definition, @Nullable DataFilter filterSettings,
            @Nonnull Engine engine) {
        return findDefaults(definition).createDataView(engine, filterSettings);
    }

    @Nonnull
    private TemplateDataViewDefaults findDefaults(@Nonnull DataViewDefinition definition) {
        String name = definition.getProperties().get(NAME_KEY);
        if (name == null) {
            throw new ValidationException("source", RendererHelper.messages.getMsg("err.noDataSource"));
        }
        // With no current user this ID may be null; getForUser then returns null, so the request
        // fails with err.nonExistingDataSource rather than a separate access error.
        GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
        TemplateDataViewDefaults defaults =
                TemplateDataViewManager.getInstance().getForUser(name, currentUserAccountID);
        // Null stands both for an unknown name and for a template the user has no access to, so
        // both get the same message.
        if (defaults == null) {
            throw new ValidationException("source",
                    RendererHelper.messages.getMsg("err.nonExistingDataSource", name));
        }
        return defaults;
    }

    @Override
    public void validate(@Nonnull AbstractDefinition definition) throws ValidationException {
        // The cast throws ClassCastException for any definition that is not a DataViewDefinition.
        validateDefinition((DataViewDefinition)definition);
    }
}

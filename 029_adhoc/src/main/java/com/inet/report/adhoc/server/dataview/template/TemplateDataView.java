/*
 * Turns a data view definition into a view built from an ad hoc template. The definition's "name"
 * property is looked up as a template extension name, visible to the current user, through
 * TemplateDataViewManager. Those template defaults then create the view. checkDefinition and
 * validate run the same lookup and discard the result, so validation fails with exactly the errors
 * that view creation would raise.
 */
package com.inet.report.adhoc.server.dataview.template;

import com.inet.report.Engine;
import com.inet.report.adhoc.server.api.common.AbstractDefinition;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.dataview.DataView;
import com.inet.report.adhoc.server.api.dataview.DataViewDefinition;
import com.inet.report.adhoc.server.api.dataview.DataViewFactory;
import com.inet.report.adhoc.server.api.dataview.DataViewPropertyKey;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.renderer.MessageResources;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TemplateDataView extends DataViewFactory {

    /**
     * Property holding the template's extension name. resolveDefaults matches it against extension
     * names, not template IDs.
     */
    @Nonnull
    public static final DataViewPropertyKey<String> NAME_KEY = new DataViewPropertyKey<>("name", String.class);

    public TemplateDataView() {
        super("template");
    }

    public void checkDefinition(@Nonnull DataViewDefinition dataViewDefinition) throws ValidationException {
        // The resolved defaults are discarded; only the exceptions from resolveDefaults matter
        // here.
        resolveDefaults(dataViewDefinition);
    }

    @Nonnull
    @Override
    public DataView createView(@Nonnull DataViewDefinition dataViewDefinition, @Nullable DataFilter dataFilter, @Nonnull Engine engine) {
        // The filter and engine are passed unchanged to the resolved template defaults, which
        // build the actual view.
        return resolveDefaults(dataViewDefinition).createDataView(engine, dataFilter);
    }

    @Nonnull
    private TemplateDataViewDefaults resolveDefaults(@Nonnull DataViewDefinition dataViewDefinition) {
        // A missing name property fails with err.noDataSource.
        String source = dataViewDefinition.getProperties().get(NAME_KEY);
        if (source == null) {
            throw new ValidationException("source", MessageResources.MSG.getMsg("err.noDataSource"));
        }
        TemplateDataViewDefaults viewDefaults = TemplateDataViewManager.getInstance().getDefaultsForUser(source,
                                                                                                               UserManager.getInstance().getCurrentUserAccountID());
        // A null here covers an unknown name, a template not shared with the user, and no current
        // user. All three report err.nonExistingDataSource, so callers cannot tell them apart.
        if (viewDefaults == null) {
            throw new ValidationException("source", MessageResources.MSG.getMsg("err.nonExistingDataSource", source));
        }
        return viewDefaults;
    }

    @Override
    public void validate(@Nonnull AbstractDefinition datasourceInfo) throws ValidationException {
        // Any definition passed here must be a DataViewDefinition, or the cast throws
        // ClassCastException.
        checkDefinition((DataViewDefinition) datasourceInfo);
    }
}

package com.inet.report.adhoc.server.api.renderer;

import com.inet.lib.json.Json;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.dataview.DataViewDefinition;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.dataview.template.TemplateDataView;
import com.inet.report.adhoc.server.dataview.template.TemplateDataViewManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds some common parts like the reference to the definition.
 */
public abstract class AbstractAdHocRenderer implements AdHocRenderer {

    /**
     * Filled only from the given definition. The map constructor may pass a null parse result
     * through.
     */
    @Nonnull
    private DataViewDefinition definition;

    /**
     * Null when the server model has no filter.
     */
    private DataFilter filter;

    /**
     * Stays 0 until setIndex is called.
     */
    private int index;

    /**
     * Constructor. Stores the data view definition and the filter for later use.
     *
     * @param serverModel the server model
     */
    protected AbstractAdHocRenderer( @Nonnull Map<RendererPropertyKey<?>, String> serverModel ) {
        // The JSON is parsed here but not checked. Validation is expected to have happened in
        // AdHocRendererFactory.validate.
        this( new Json().<DataViewDefinition>fromJson( serverModel.get( AdHocRendererFactory.DATA_DEFINITION ), DataViewDefinition.class,
            Json.NULL_MAP ) );
        final String filterDefinition = serverModel.get( AdHocRendererFactory.FILTER_DEFINITION );
        // Only a present filter string is parsed. An absent one leaves the filter as null.
        filter = filterDefinition != null
            ? new Json().fromJson( filterDefinition, DataFilter.class, Json.NULL_MAP )
            : null;
    }

    /**
     * Constructor. Stores the data view definition for later use.
     *
     * @param definition The data view definition.
     */
    protected AbstractAdHocRenderer( @Nonnull DataViewDefinition definition ) {
        // This constructor never sets a filter, so getFilter returns null.
        this.definition = definition;
    }

    @Nonnull
    @Override
    public DataViewDefinition getDefinition() {
        return definition;
    }

    /**
     * The defaults of the template that the data definition names, if the data of this renderer comes from a template.
     *
     * @return the template defaults, null for other data or if the current user may not use the template
     */
    @Nullable
    public TemplateDataViewDefaults getTemplateDataViewDefaults() {
        String name = definition.getProperties().get( TemplateDataView.NAME_KEY );
        if( !"template".equals( definition.getExtensionName() ) || name == null ) {
            return null;
        }
        return TemplateDataViewManager.getInstance().getForUser( name, UserManager.getInstance().getCurrentUserAccountID() );
    }

    @Nullable
    @Override
    public DataFilter getFilter(){
        return filter;
    }

    /**
     * Get the index of this renderer within the list of renderers.
     *
     * @return the index
     */
    public int getIndex() {
        return index;
    }

    /**
     * Set index of this renderer.
     *
     * @param index the index of this renderer within the list of renderers
     */
    @Override
    public void setIndex( int index ) {
        this.index = index;
    }

}

/*
 * Describes the filter form control and converts filter settings between the UI form model and the
 * server renderer properties. The UI side is a JSON DataFilterDescription whose entries carry a
 * ColumnSelectOption. The server side is a JSON DataFilter whose entries carry a plain column key,
 * and both keep the same nesting of lists of entries. convertUiModeltoServerModel maps a
 * description to a filter. convertServerModeltoUiModel parses the stored filter and passes it to
 * putIntoUiModel, which callers can also use directly with a DataFilter they already hold; all
 * methods are static and keep no state.
 */
package com.inet.report.adhoc.webgui.controls;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.webgui.handler.data.ColumnSelectOption;
import com.inet.report.adhoc.webgui.handler.data.DataFilterDescription;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Filter Control
 *
 *
 */
@JsonData
public class DataFilterControl extends BaseControl
{
    /**
     * Create the filter control
     */
    public DataFilterControl( )
    {
        // The control key is the FILTER_DEFINITION property name, the same key the converters use
        // for the UI model entry.
        super( "filter", AdHocRendererFactory.FILTER_DEFINITION.getName() ); //$NON-NLS-1$
    }

    /**
     * method to convert from the UI model to the server properties for this control
     * 
     * @param uiModel the name,value map of model form from the ui (converted in case of an array to a json map)
     * @param property the properties to store the data in
     */
    public static void convertUiModeltoServerModel( @Nonnull Map<String,String> uiModel, @Nonnull Map<RendererPropertyKey<?>,String> property)
    {
        // The entry is the JSON of a DataFilterDescription; when it is missing or empty, no
        // property is written.
        String filterString = uiModel.get( AdHocRendererFactory.FILTER_DEFINITION.getName() );
        if( !StringFunctions.isEmpty( filterString ) )
        {
            Json json = new Json();
            // When parsing gives null, or the description has no filter lists, the property is
            // left unset rather than cleared.
            DataFilterDescription filterDescription = json.fromJson( filterString, DataFilterDescription.class, Json.NULL_MAP );
            if( filterDescription != null )
            {
               
                List<List<DataFilterDescription.DataFilterEntryDescription>> filterLists = filterDescription.getFilterLists();
                if( filterLists != null )
                {
                    // Keeps the outer and inner list structure and maps entry by entry. The column
                    // is reduced to the value of its select option, and operation, value and
                    // second value are copied unchanged.
                    List<List<DataFilter.DataFilterEntry>> lists = 
                            filterLists.stream()
                                       .map( list -> list.stream()
                                                        .map( (entry) -> { String column = entry.getColumn().getValue();
                                                                       DataFilter.Operation operation = entry.getOperation();
                                                                       LocalizedKey value = entry.getValue();
                                                                       LocalizedKey secondValue = entry.getSecondValue();
                                                                       return new DataFilter.DataFilterEntry(column, operation, value, secondValue);
                                                                     }  )
                                                          .collect( Collectors.toList() )
                                        )
                            .collect( Collectors.toList() );
                  // The server property stores the JSON of the DataFilter, which
                  // convertServerModeltoUiModel parses back.
                  DataFilter dataFilter = new DataFilter(lists);
                  property.put( AdHocRendererFactory.FILTER_DEFINITION, json.toJson( dataFilter ) );
                }
            }
            
        }
    }

    /**
     * method to convert from the server properties for this control to the UI model
     * 
     * @param properties the properties to read the data from
     * @param uiModel the ui form model to store the data in
     */
    public static void convertServerModeltoUiModel( @Nonnull Map<RendererPropertyKey<?>,String> properties, @Nonnull Map<String,String> uiModel )
    {
        // A missing or empty stored filter leaves the UI model unchanged.
        String filterString = properties.get( AdHocRendererFactory.FILTER_DEFINITION );
        if( StringFunctions.isEmpty( filterString ) )
        {
            return;
        }

        Json json = new Json();
        // Whatever fromJson returns is passed on, and putIntoUiModel ignores a null result.
        DataFilter dataFilter = json.fromJson( filterString, DataFilter.class, Json.NULL_MAP );
        putIntoUiModel( dataFilter, uiModel );
        
    }
    
    /**
     * put the filtermodel in the ui model as json
     * @param dataFilter 
     * @param uiModel
     */
    public static void putIntoUiModel( @Nullable DataFilter dataFilter, @Nonnull Map<String,String> uiModel )
    {
        if( dataFilter == null )
        {
            return;
        }

        // Stays null when the filter has no lists, and a description with a null model is still
        // written below.
        List<List<DataFilterDescription.DataFilterEntryDescription>> model = null;
        List<List<DataFilter.DataFilterEntry>> filterLists = dataFilter.getFilterLists();
        if( filterLists != null )
        {
            // The column key is used as both value and label of the select option, so
            // convertUiModeltoServerModel reads the same key back through getValue.
            model = filterLists.stream().map( list -> list.stream()
                                                          .map( (entry) -> { ColumnSelectOption columnWithKey = new ColumnSelectOption( entry.getColumnKey(), entry.getColumnKey(), -1, AbstractFormatableColumn.ValueFormat.UNFORMATTED);
                                                                             DataFilter.Operation operation = entry.getOperation();
                                                                             LocalizedKey value = entry.getLocalizedValue();
                                                                             LocalizedKey secondValue = entry.getLocalizedSecondValue();
                                                                             return new DataFilterDescription.DataFilterEntryDescription(columnWithKey, operation, value, secondValue);
                                                                           }  ) 
                                                   .collect( Collectors.toList() )
                                        )
                                .collect( Collectors.toList() );
        }
        
        // Overwrites any existing filter entry in the UI model with the JSON of the rebuilt
        // description.
        uiModel.put( AdHocRendererFactory.FILTER_DEFINITION.getName(), 
                     new Json().toJson( new DataFilterDescription(model) ) );
    }
    


}

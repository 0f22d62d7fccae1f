/*
 * Describes the form control that picks a data view, and converts that choice between the UI form
 * model and the server renderer properties. On the UI side the choice is a JSON-encoded select
 * option whose value has the form "kind:identifier", with an optional table option stored under
 * TABLE_COMPONENT_KEY. convertUiModeltoServerModel splits that value and stores a
 * DataViewDefinition as JSON under DATA_DEFINITION. convertServerModeltoUiModel reads the
 * definition back and rebuilds options with the same "kind:identifier" and "table:name" values, so
 * each method can parse what the other writes. Both methods are static and share no state.
 */
package com.inet.report.adhoc.webgui.controls;

import com.inet.annotations.JsonData;
import com.inet.field.SelectOption;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.report.adhoc.server.api.dataview.DataViewDefinition;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.dataview.datasource.DataSourceDataView;
import com.inet.report.adhoc.server.dataview.file.FileDataView;
import com.inet.report.adhoc.server.dataview.file.FileSessionListener;
import com.inet.report.adhoc.server.dataview.template.TemplateDataView;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Select Group for the DataSource selection.
 */
@JsonData
public class DataSelectControl extends BaseControl
{
    /**
     * The result name of the dataview
     */
    public static final String DATAVIEW_COMPONENT_KEY = "source"; //$NON-NLS-1$
    /**
     * The result name of the dataview table
     */
    public static final String TABLE_COMPONENT_KEY = DATAVIEW_COMPONENT_KEY+'.'+"table"; //$NON-NLS-1$
    
    /**
     * Create
     */
    public DataSelectControl( )
    {
        // The control key is the DATA_DEFINITION property name, which is the same key both
        // converters use for the UI model entry, so the rendered control and the stored value line
        // up.
        super(  "source", AdHocRendererFactory.DATA_DEFINITION.getName());
    }
    
    /**
     * method to convert from the ui model to the server properties for this control
     * 
     * @param uiModel the name,value map of model from the ui (converted in case of an array to a json map)
     * @param properties the properties to store the data in
     */
    public static void convertUiModeltoServerModel( @Nonnull Map<String,String> uiModel, @Nonnull Map<RendererPropertyKey<?>,String> properties )
    {
        // The entry holds a JSON-encoded select option, not the bare value; when it is missing or
        // empty, nothing is written to properties.
        String dataSourceString = uiModel.get( AdHocRendererFactory.DATA_DEFINITION.getName() );
        if( !StringFunctions.isEmpty( dataSourceString ) )
        {
            // This read must happen before uiModel is reassigned below, because after that uiModel
            // refers to the parsed option map instead of the caller's form model.
            String tableSourceString = uiModel.get( TABLE_COMPONENT_KEY );
            Json json = new Json();
            Map<String, String> dataViewProperties = new HashMap<>();

            // The parameter is reused for the parsed option; reassigning it does not change the
            // caller's map.
            uiModel = json.fromJson( dataSourceString, Map.class );
            String viewName = uiModel.get( "value" );
            
            // Splits at the first colon: "datasource:Sales" gives kind "datasource" and value
            // "Sales"; later colons stay in the value, so "uploadedfile:a:b" gives value "a:b".
            int sep = viewName.indexOf( ':' );
            String dataViewName = viewName.substring( 0, sep );
            String dataViewValue = viewName.substring( sep + 1 );

            // The kind decides which property keys receive the value; an unrecognised kind goes to
            // default and still produces a definition, only with no properties.
            switch( dataViewName )
            {
                case "datasource": //$NON-NLS-1$
                    dataViewProperties.put( DataSourceDataView.DATASOURCE_NAME, dataViewValue );
                    if( !StringFunctions.isEmpty( tableSourceString ) )
                    {
                        uiModel = json.fromJson( tableSourceString, Map.class );
                        String tableValue = uiModel.get( "value" ); //$NON-NLS-1$
                        // Drops everything up to and including the first colon of the table option
                        // value, so "table:Orders" stores "Orders"; this undoes the "table:"
                        // prefix written by convertServerModeltoUiModel.
                        tableValue = tableValue.substring( tableValue.indexOf( ':' ) + 1 );
                        dataViewProperties.put( DataSourceDataView.DATASOURCE_TABLE, tableValue );
                    }
                    break;
                case "template": //$NON-NLS-1$
                    dataViewProperties.put( TemplateDataView.TEMPLATE_NAME, dataViewValue );
                    break;
                // Plain uploaded files store only the file id, while the "withtables" kind below
                // also stores the chosen table, like the datasource case.
                case "uploadedfile":
                    dataViewProperties.put( FileDataView.FILE_ID, dataViewValue );
                    break;
                case "uploadedfilewithtables":
                    dataViewProperties.put( FileDataView.FILE_ID, dataViewValue );
                    if( !StringFunctions.isEmpty( tableSourceString ) )
                    {
                        uiModel = json.fromJson( tableSourceString, Map.class );
                        String tableValue = uiModel.get( "value" ); //$NON-NLS-1$
                        tableValue = tableValue.substring( tableValue.indexOf( ':' ) + 1 );
                        dataViewProperties.put( FileDataView.FILE_TABLE, tableValue );
                    }
                    break;
                default:
                    break;
            }
            
            // The kind becomes the extension name, which convertServerModeltoUiModel switches on
            // when reading the definition back.
            DataViewDefinition dataViewDefinition = new DataViewDefinition(dataViewName, dataViewProperties);
            properties.put( AdHocRendererFactory.DATA_DEFINITION, json.toJson( dataViewDefinition ) );
        }
    }

    /**
     * method to convert from the server properties for this control to the ui model
     * 
     * @param properties the properties to read the data from
     * @param uiModel the ui form model to store the data in
     */
    public static void convertServerModeltoUiModel( @Nonnull Map<RendererPropertyKey<?>,String> properties, @Nonnull Map<String,String> uiModel )
    {
        // With no stored definition the UI model is left as it is.
        String dataviewDefinitionJson = properties.get( AdHocRendererFactory.DATA_DEFINITION );
        if( dataviewDefinitionJson == null )
        {
            return;
        }
        Json json = new Json();
        DataViewDefinition dataViewDefinition = json.fromJson( dataviewDefinitionJson, DataViewDefinition.class, Json.NULL_MAP );
        String extensionName = dataViewDefinition.getExtensionName();
        Map<String, String> dataViewProperties = dataViewDefinition.getProperties();
        // Every case below assigns option, so the single write after the switch always has a
        // value.
        SelectOption option;
        switch( extensionName )
        {
            case "datasource": //$NON-NLS-1$
                String name = dataViewProperties.get( DataSourceDataView.DATASOURCE_NAME );
                // Rebuilds the "kind:name" value that convertUiModeltoServerModel splits, with the
                // plain name as the label.
                option = new SelectOption( extensionName + ':' + name, name );
                String tableName = dataViewProperties.get( DataSourceDataView.DATASOURCE_TABLE );
                if( !StringFunctions.isEmpty( tableName ) )
                {
                    // A table option is added only when a table is stored; its "table:" prefix is
                    // stripped again on the way back.
                    uiModel.put( TABLE_COMPONENT_KEY, json.toJson( new SelectOption( "table" + ':' + tableName, tableName ) ) );
                }
                break;
                
            case "template": //$NON-NLS-1$
                String templateName = dataViewProperties.get( TemplateDataView.TEMPLATE_NAME );
                option = new SelectOption( extensionName + ':' + templateName, templateName );
                break;

            case "uploadedfile": //$NON-NLS-1$
            // Both file kinds share this path, and the table key is read for either of them.
            case "uploadedfilewithtables": //$NON-NLS-1$
                String fileID = dataViewProperties.get( FileDataView.FILE_ID );
                String fileName = fileID; // fallback
                // A file id that GUID.valueOf turns into null gets the same "unknown:Unknown"
                // placeholder as an unrecognised kind, and no table entry is written.
                GUID guid = GUID.valueOf( fileID );
                if (guid == null)
                {
                    option = new SelectOption( "unknown:Unknown", "Unknown " + extensionName ); //$NON-NLS-1$ //$NON-NLS-2$
                    break;
                }
                // The stored file is looked up for the current user's account; if none is found,
                // the label stays the raw file id.
                GUID userID = UserManager.getInstance().getCurrentUserAccountID();
                FileSessionListener.StoredFile storedFile = FileSessionListener.getInstance().getStoredFile( guid, userID );
                if( storedFile != null )
                {
                    fileName = storedFile.getName();
                }
                option = new SelectOption( extensionName + ':' + fileID, fileName );
                tableName = dataViewProperties.get( FileDataView.FILE_TABLE );
                if( !StringFunctions.isEmpty( tableName ) )
                {
                    uiModel.put( TABLE_COMPONENT_KEY, json.toJson( new SelectOption( "table" + ':' + tableName, tableName ) ) );
                }
                break;

            default:
                // For example, kind "chart" gives the label "Unknown chart" with the value
                // "unknown:Unknown".
                option = new SelectOption( "unknown:Unknown", "Unknown " + extensionName ); //$NON-NLS-1$ //$NON-NLS-2$
                break;
        }
        // The chosen option is stored as JSON under the DATA_DEFINITION name, the entry that
        // convertUiModeltoServerModel reads.
        String dataViewDefinitionValue = json.toJson( option );
        uiModel.put( AdHocRendererFactory.DATA_DEFINITION.getName(), dataViewDefinitionValue );
    }

}

/*
 * Lets a component choose its data source, and converts that choice between the UI's JSON select
 * values and a serialized DataViewDefinition stored under the DATA_DEFINITION renderer property.
 * On the UI side, a JSON object holds a "value" of the form "kind:payload", e.g.
 * "datasource:Sales", and an optional second object under "source.table" holds e.g.
 * "table:Orders". convertUiModeltoServerModel splits these into data view properties for that
 * kind. convertServerModeltoUiModel rebuilds the same select options and, for uploaded files,
 * looks up the display name for the current user.
 */
package com.inet.report.adhoc.webgui.controls;

import com.inet.annotations.JsonData;
import com.inet.field.SelectOption;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.report.adhoc.server.api.dataview.DataViewDefinition;
import com.inet.report.adhoc.server.api.dataview.DataViewPropertyKey;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.dataview.datasource.DataSourceDataView;
import com.inet.report.adhoc.server.dataview.file.UploadedFileCache;
import com.inet.report.adhoc.server.dataview.file.UploadedFileDataView;
import com.inet.report.adhoc.server.dataview.template.TemplateDataView;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The control's second key is the DATA_DEFINITION name, the same UI map key under which both
 * converters read and write the selected source.
 */
@JsonData
public class DataSelectControl extends BaseControl
{

    public static final String DATAVIEW_COMPONENT_KEY = "source";

    /**
     * UI key of the optional table selection; it is read only for the datasource and
     * uploadedfilewithtables kinds.
     */
    public static final String TABLE_COMPONENT_KEY = "source.table";


    public DataSelectControl()
    {
        super(DATAVIEW_COMPONENT_KEY, AdHocRendererFactory.DATA_DEFINITION.getName());
    }

    /**
     * @param uiModel
     * @param model
     */
    public static void convertUiModeltoServerModel(@Nonnull Map<String, String> uiModel,
                                                   @Nonnull Map<RendererPropertyKey<?>, String> model)
    {
        // When no selection is present or it is empty, nothing is written to the model.
        String json = uiModel.get(AdHocRendererFactory.DATA_DEFINITION.getName());
        if (!StringFunctions.isEmpty(json))
        {
            String table = uiModel.get(DataSelectControl.TABLE_COMPONENT_KEY);
            Json j = new Json();
            Map<DataViewPropertyKey<?>, String> map = new HashMap<>();
            // The uiModel parameter is reused for the parsed selection object; the caller's map is
            // not touched after this.
            uiModel = j.fromJson(json, Map.class);
            json = uiModel.get("value");
            // The value is split at its first colon, e.g. "datasource:Sales" gives key
            // "datasource" and payload "Sales"; any later colons stay in the payload. A value
            // without a colon makes substring throw.
            int i = json.indexOf(':');
            String key = json.substring(0, i);
            json = json.substring(i + 1);
            switch (key)
            {
                case "datasource":
                {
                    // The table selection's own prefix is dropped, e.g. "table:Orders" stores
                    // table "Orders".
                    map.put(DataSourceDataView.dataSourceNameKey, json);
                    if (!StringFunctions.isEmpty(table))
                    {
                        uiModel = j.fromJson(table, Map.class);
                        table = uiModel.get("value");
                        table = table.substring(table.indexOf(':') + 1);
                        map.put(DataSourceDataView.dataSourceTableKey, table);
                    }
                }
                    break;
                case "uploadedfile":
                {
                    // Plain uploaded files carry only the file id; any table selection is ignored.
                    map.put(UploadedFileDataView.uploadedFileIdKey, json);
                }
                    break;
                case "uploadedfilewithtables":
                {
                    map.put(UploadedFileDataView.uploadedFileIdKey, json);
                    if (!StringFunctions.isEmpty(table))
                    {
                        uiModel = j.fromJson(table, Map.class);
                        table = uiModel.get("value");
                        table = table.substring(table.indexOf(':') + 1);
                        map.put(UploadedFileDataView.uploadedTableNameKey, table);
                    }
                }
                    break;
                case "template":
                {
                    // For templates the payload is the template name.
                    map.put(TemplateDataView.NAME_KEY, json);
                }
                    break;
            }
            // An unrecognized kind still produces a definition with that name but an empty
            // property map.
            DataViewDefinition sc = new DataViewDefinition(key, map);
            model.put(AdHocRendererFactory.DATA_DEFINITION, j.toJson(sc));
        }

    }

    /**
     * @param model
     * @param uiModel
     */
    public static void convertServerModeltoUiModel(@Nonnull Map<RendererPropertyKey<?>, String> model,
                                                   @Nonnull Map<String, String> uiModel)
    {
        // Without a stored definition, uiModel is left unchanged.
        String json = model.get(AdHocRendererFactory.DATA_DEFINITION);
        if (json == null)
        {
            return;
        }
        Json j = new Json();
        DataViewDefinition sc = j.fromJson(json, DataViewDefinition.class, Json.NULL_MAP);
        String key = sc.getExtensionName();
        Map<DataViewPropertyKey<?>, String> map = sc.getProperties();
        SelectOption option;
        switch (key)
        {
            case "datasource":
            {
                String dataSourceName = map.get(DataSourceDataView.dataSourceNameKey);
                // Rebuilds the "kind:payload" value that convertUiModeltoServerModel splits, e.g.
                // value "datasource:Sales" with label "Sales".
                option = new SelectOption(key + ":" + dataSourceName, dataSourceName);
                String table = map.get(DataSourceDataView.dataSourceTableKey);
                if (!StringFunctions.isEmpty(table))
                {
                    // Uses the "table:" prefix so the reverse conversion's split at the first
                    // colon gives back the plain table name.
                    uiModel.put(DataSelectControl.TABLE_COMPONENT_KEY, j.toJson(new SelectOption("table:" + table, table)));
                }
            }
                break;
            case "template":
            {
                String templateName = map.get(TemplateDataView.NAME_KEY);
                option = new SelectOption(key + ":" + templateName, templateName);
            }
                break;
            // Both file kinds share this branch, but the option value keeps the original kind, so
            // a round trip preserves whether tables are used.
            case "uploadedfile":
            case "uploadedfilewithtables":
            {
                String fileId = map.get(UploadedFileDataView.uploadedFileIdKey);
                String name = fileId;
                // An id that does not parse as a GUID yields the "Unknown" option, and any table
                // is skipped.
                GUID fileGUID = GUID.valueOf(fileId);
                if (fileGUID == null)
                {
                    option = new SelectOption("unknown:Unknown", "Unknown " + key);
                }
                else
                {
                    // The file is looked up for the current user; if it is not found, the raw id
                    // is used as the label.
                    GUID userId = UserManager.getInstance().getCurrentUserAccountID();
                    UploadedFileCache.UploadedFileEntry uploadedFile = UploadedFileCache.getInstance().findFile(fileGUID, userId);
                    if (uploadedFile != null)
                    {
                        name = uploadedFile.getName();
                    }
                    option = new SelectOption(key + ":" + fileId, name);
                    String table = map.get(UploadedFileDataView.uploadedTableNameKey);
                    if (!StringFunctions.isEmpty(table))
                    {
                        uiModel.put(DataSelectControl.TABLE_COMPONENT_KEY, j.toJson(new SelectOption("table:" + table, table)));
                    }
                }
            }
                break;
            default:
                // Converting this option back gives kind "unknown", which produces a definition
                // without properties.
                option = new SelectOption("unknown:Unknown", "Unknown " + key);
                break;
        }
        json = j.toJson(option);
        // Written for every kind once a definition exists, so the UI always gets a selection, even
        // an "Unknown" one.
        uiModel.put(AdHocRendererFactory.DATA_DEFINITION.getName(), json);
    }
}

/*
 * Describes the "adhoc" event log, which is the name AdHocEvent registers its events under, and
 * adds a subject column to the base columns. The cell for that column joins the entity name with a
 * localized theme or data template suffix. When the entity still exists and the viewer has
 * configuration access, the cell also links to its configuration page.
 */
package com.inet.report.adhoc.server.eventlog;

import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.report.adhoc.server.dataview.template.TemplateDataViewManager;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.adhoc.server.theming.ThemeManager;
import com.inet.shared.statistics.api.table.TableData;
import com.inet.shared.statistics.eventlog.EventLogColumnDescription;
import com.inet.shared.statistics.eventlog.EventLogDescription;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

public class AdHocEventLogDescription extends EventLogDescription {

    @Override
    public @Nonnull String getExtensionName() {
        return "adhoc";
    }

    @Override
    public @Nonnull String getTitle() {
        return RendererHelper.messages.getMsg("adhoc.eventlog.title");
    }

    @Override
    protected @Nonnull List<EventLogColumnDescription> getColumns() {
        // The subject column is inserted at position 4 of the columns the base class returns, so
        // every column after it moves one place to the right.
        List<EventLogColumnDescription> columns = super.getColumns();
        // add column for the subject
        columns.add(4, new EventLogColumnDescription(RendererHelper.messages, "adhoc.eventlog.subject", 258, 7) {

            @Override
            public TableData.TableCell getCellValue(String[] row, @Nonnull Map<String, Object> states) {
                // The event name decides which kind of entity the row refers to, and the id is
                // used both to check that the entity still exists and to build the link.
                final String eventName = row[3];
                final String id = row[6];
                String url = null;
                String suffix = "";
                if (!StringFunctions.isEmpty(id)) {
                    String configurationParameter = null;
                    if (eventName != null) {
                        if (eventName.startsWith("Theme")) {
                            suffix = RendererHelper.messages.getMsg("adhoc.eventlog.suffix.theme");
                            try {
                                GUID guid = GUID.valueOf(id);
                                // The link is offered only if the theme returned for the GUID has
                                // that same ID. An invalid GUID or any exception during the lookup
                                // is swallowed, so the cell then has text but no link.
                                if (Objects.equals(guid, ThemeManager.getInstance().getTheme(guid).getID())) {
                                    //theme id is the same like the guid so the id still exists, so create a link.
                                    configurationParameter = "configuration.adhoc.themes/editadhoctheme/";
                                }
                            } catch (Throwable e) {
                                //do nothing
                            }
                        } else if (eventName.startsWith("DataTemplate")) {
                            suffix = RendererHelper.messages.getMsg("adhoc.eventlog.suffix.datatemplate");
                            try {
                                GUID guid = GUID.valueOf(id);
                                // A data template counts as existing when the manager returns a
                                // non-null entry for the GUID.
                                if (TemplateDataViewManager.getInstance().getById(guid) != null) {
                                    //template id is the same like the guid so the id still exists, so create a link.
                                    configurationParameter = "configuration.adhoc.templates/editadhoctemplate/";
                                }
                            } catch (Throwable e) {
                                //do nothing
                            }
                        }
                    }
                    if (configurationParameter != null) {
                        // A missing "hasConfigurationAccess" state counts as false. For example, a
                        // theme row with id X yields the root URL plus
                        // "configmanager/page/configuration.adhoc.themes/editadhoctheme/X".
                        if (Objects.requireNonNullElse((Boolean)states.get("hasConfigurationAccess"), Boolean.FALSE)) {
                            url = SessionStore.getRootURL() + "configmanager/page/" + configurationParameter + id;
                        }
                    }
                }
                // The cell text is the name from the row followed by the suffix; the suffix is
                // empty when the id is empty or the event name matches neither prefix.
                suffix = row[7] + suffix;
                return new TableData.TableCell(suffix, suffix, url);
            }
        });
        return columns;
    }
}

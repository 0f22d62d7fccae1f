/*
 * Describes the AdHoc event log for the statistics event log: its extension name, its localized
 * title and an extra subject column. The subject column is inserted into the inherited column
 * list. It builds each cell from the raw row's event type, GUID and name. For theme and data
 * template events it appends a localized suffix. It also links to the item's edit page in the
 * configuration manager when the item still exists and the viewer has configuration access.
 */
package com.inet.report.adhoc.server.eventlog;

import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.report.adhoc.server.dataview.template.TemplateStore;
import com.inet.report.adhoc.server.renderer.RendererMessages;
import com.inet.report.adhoc.server.theming.ThemeStore;
import com.inet.shared.statistics.api.table.TableData;
import com.inet.shared.statistics.eventlog.EventLogColumnDescription;
import com.inet.shared.statistics.eventlog.EventLogDescription;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A class to describe the columns etc. of the eventlog.
 *
 */
public class AdHocEventLogDescription extends EventLogDescription
{

  @Override
  public @Nonnull String getExtensionName()
  {
    return "adhoc";
  }

  @Override
  public @Nonnull String getTitle()
  {
    return RendererMessages.MESSAGES.getMsg( "adhoc.eventlog.title" );
  }

  @Override
  protected @Nonnull List<EventLogColumnDescription> getColumns()
  {
    List<EventLogColumnDescription> description = super.getColumns();

    // create subject column
    description.add( 4, new EventLogColumnDescription( RendererMessages.MESSAGES, "adhoc.eventlog.subject", 258, 7 )
    {
      @Override
      public TableData.TableCell<?> getCellValue( String[] row, @Nonnull Map<String, Object> states )
      {
        // The event type is read from index 3, the GUID from index 6 and the display name from
        // index 7 of the row. For example, type "ThemeDeleted" matches the Theme prefix.
        String type = row[4 - 1];
        String guid = row[6];
        String link = null;
        String suffix = "";
        if( !StringFunctions.isEmpty( guid ) )
        {
          String destination = null;
          if( type != null )
          {
            if( type.startsWith( "Theme" ) )
            {
              suffix = RendererMessages.MESSAGES.getMsg( "adhoc.eventlog.suffix.theme" );
              try
              {
                GUID guidID = GUID.valueOf( guid );
                // A link target is set only when the theme returned for the GUID has that same ID.
                // Any exception, such as one from an unparsable GUID, leaves destination null, so
                // only the plain name is shown.
                if( Objects.equals( guidID, ThemeStore.getInstance().getTheme( guidID ).getID() ) )
                {
                  destination = "configuration.adhoc.themes/editadhoctheme/";
                }
              }
              catch( Throwable e )
              {
                // ignore
              }
            }
            else if( type.startsWith( "DataTemplate" ) )
            {
              suffix = RendererMessages.MESSAGES.getMsg( "adhoc.eventlog.suffix.datatemplate" );
              try
              {
                GUID guidID = GUID.valueOf( guid );
                // A data template counts as existing when the store returns a non-null template
                // for the GUID.
                if( TemplateStore.getInstance().getTemplate( guidID ) != null )
                {
                  destination = "configuration.adhoc.templates/editadhoctemplate/";
                }
              }
              catch( Throwable e )
              {
                // ignore
              }
            }
          }
          if( destination != null )
          {
            // A missing "hasConfigurationAccess" state is treated as false, so no link is
            // produced.
            if( Objects.requireNonNullElse( (Boolean)states.get( "hasConfigurationAccess" ), Boolean.FALSE ).booleanValue() )
            {
              // For example, a theme GUID yields root URL +
              // "configmanager/page/configuration.adhoc.themes/editadhoctheme/" + GUID.
              link = SessionStore.getRootURL() + "configmanager/page/" + destination + guid;
            }
          }
        }
        String name = row[7] + suffix;
        // The same text serves as both the cell's value and its display text, and link is null
        // when no edit page applies.
        return new TableData.TableCell<>( name, name, link );
      }
    } );
    return description;
  }
}

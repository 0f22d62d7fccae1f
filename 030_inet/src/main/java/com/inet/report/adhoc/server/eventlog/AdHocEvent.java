package com.inet.report.adhoc.server.eventlog;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.logging.EventLog;
import com.inet.report.adhoc.server.renderer.RendererMessages;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Possible AdHoc events, which should be logged.
 *
 */
public enum AdHocEvent
{
  ThemeCreated,

  ThemeUpdated,

  ThemeDeleted,

  DataTemplateCreated,

  DataTemplateUpdated,

  DataTemplateDeleted,

  ;

  private static final EventLog<AdHocEvent> log = EventLog.register( "adhoc" );

  /**
   * Logs this Event with a GUID and a Name.
   * 
   * @param guid
   *          the guid of the Theme/DataTemplate
   * @param name
   *          the name of the Theme/DataTemplate
   * @param optionalData
   *          optional data for {@link AdHocEvent}
   */
  public void logEvent( @Nonnull GUID guid, @Nonnull String name, Object... optionalData )
  {
    String value = null;
    // By default the message argument is the entry name; updates may replace it with the first
    // optional value.
    String additionalData = name;

    switch( this )
    {
      case DataTemplateCreated:
        // For a created data template, exactly one non-null optional value is serialized as JSON
        // into the log value.
        if( optionalData.length == 1 && optionalData[0] != null )
        {
          value = new Json().toJson( optionalData[0] );
        }
        break;
      case ThemeUpdated:
      case DataTemplateUpdated:
        // For updates, optionalData[0] becomes the message argument and optionalData[1] is
        // serialized as the log value; either may be absent.
        if( optionalData.length >= 1 && optionalData[0] != null )
        {
          additionalData = String.valueOf( optionalData[0] );
        }
        if( optionalData.length >= 2 && optionalData[1] != null )
        {
          value = new Json().toJson( optionalData[1] );
        }
        break;
      default:
        break;
    }

    // The message key is derived from the constant name, e.g. ThemeDeleted uses
    // "adhoc.eventlog.ThemeDeleted", formatted in the server's default locale.
    String logMsg = RendererMessages.MESSAGES.getMsg( Locale.getDefault(), "adhoc.eventlog." + name(), new Object[]{ additionalData } );
    // The GUID and name are stored with the event; the subject column later reads them from the
    // row to build its link.
    log.log( this, logMsg, value, guid.toString(), name );
  }
}

package com.inet.report.repository.filechooser.actions;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.FileChooserContext;
import com.inet.report.repository.filechooser.i18n.Msg;
import com.inet.report.repository.filechooser.search.SearchFolder;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is collect the unify methods for copy and move operations.
 *
 */
public class ResourceTransferHelper {

  /**
   * Number of characters per line
   */
  private static final int TEXT_LENGTH = 70;

  /**
   * Handels a move or copy process.
   *
   * @param resources resources to move/copy
   * @param object map with the target folder and the new name
   * @param single true to recognize a new name of the object
   * @param context file chooser context
   * @param copy true if resource are staying at origin path
   * @return error message or null
   */
  static String performTransfer( final DavResource[] resources, final Object object, final boolean single,
                                  final FileChooserContext context, final boolean copy ) {
    // Only a HashMap is accepted as dialog input; any other object, including null, falls through
    // to the "not valid" message at the end.
    if( object instanceof HashMap<?, ?> ) {
      @SuppressWarnings( "unchecked" )
      final Map<String, Object> input = (Map<String, Object>)object;

      // The target folder may be null; the duplicate check, the transfer and the cache clear are
      // then all skipped, so nothing is moved or copied.
      DavFolder target = (DavFolder)input.get( "PATH" );
      String name = "";
      if( single ) {
        // With a single resource the entered name replaces the resource's own name at the target;
        // a null NAME entry would throw here.
        name = ((String)input.get( "NAME" )).trim();
        if( name.length() == 0 ) {
          return Msg.getMsg( "error.enter.name.resource" );
        }
      }

      StringBuilder message = new StringBuilder();
      StringBuilder list = new StringBuilder();
      boolean first = true;

      // search for resources which are no longer there
      for( DavResource resource : resources ) {
        // Every resource is checked for existence before any transfer, so a stale selection aborts
        // the whole operation without touching the others.
        if( !resource.exists() ) {
          if( first ) {
            list.append( resource.getName() );
            first = false;
          } else {
            list.append( ", " + resource.getName() );
          }
        }
      }
      if( list.length() > 0 ) {
        message.append(
            Msg.getMsg( "error.resource.missing" ) + "\n" + abbreviateList( list ) + "\n\n" );
        list = new StringBuilder();
      }

      // return when any resource is missing
      if( message.length() > 0 ) {
        return message.toString();
      }

      // search for duplicates
      first = true;
      for( DavResource resource : resources ) {
        if( target != null ) {
          for( DavResource dup : target.getResources() ) {
            // In single mode every comparison uses the entered name, so a clash is reported under
            // that name and not the original one.
            if( dup.getName().equals( single ? name : resource.getName() ) ) {
              if( first ) {
                list.append( single ? name : resource.getName() );
                first = false;
              } else {
                list.append( ", " + (single ? name : resource.getName()) );
              }
            }
          }
        }
      }
      if( list.length() > 0 ) {
        message.append(
            Msg.getMsg( "error.duplicate.resource" ) + "\n" + abbreviateList( list ) + "\n\n" );
        list = new StringBuilder();
      }

      // return when any resource with the same name is exists 
      if( message.length() > 0 ) {
        return message.toString();
      }

      first = true;
      for( DavResource resource : resources ) {
        if( target != null ) {
          if( copy ) {
            // The destination path is the target folder path, a slash, then the name; a failed
            // copy is collected and the loop goes on with the rest.
            if( !resource.copy( target.getFolder().getPath() + '/' + (single ? name : resource.getName()) ) ) {
              if( first ) {
                list.append( single ? name : resource.getName() );
                first = false;
              } else {
                list.append( ", " + (single ? name : resource.getName()) );
              }
            }
          } else {
            // Unlike the checks above, transfer failures do not stop the loop, so a partial move
            // leaves some resources already at the target.
            if( !resource.move( target.getFolder().getPath() + '/' + (single ? name : resource.getName()) ) ) {
              if( first ) {
                list.append( single ? name : resource.getName() );
                first = false;
              } else {
                list.append( ", " + (single ? name : resource.getName()) );
              }
            }
          }
        }
      }
      if( list.length() > 0 ) {
        message.append(
            Msg.getMsg( "error.resource.notcopy" ) + "\n" + abbreviateList( list ) + "\n\n" );
        list = new StringBuilder();
      }

      // return when an error occur on copy or move process
      if( message.length() > 0 ) {
        return message.toString();
      }

      // refresh the gui
      if( context.getCurrentFolder() instanceof SearchFolder ) {
        SearchFolder searchFolder = (SearchFolder)context.getCurrentFolder();
        new SearchRefreshAction( context )
            .actionPerformed( new ActionEvent( searchFolder, 0, null ) );
      } else {
        if( target != null ) {
          target.clearCache();
        }
        context.refreshFolder( target );
      }

    } else {
      return Msg.getMsg( "error.notvalide" );
    }

    // Null tells the dialog that validation passed and it may close.
    return null;
  }

  /**
   * Abbreviate the constructed string.
   *
   * @param text to abbreviate
   * @return new text representation
   */
  static String abbreviateList( StringBuilder text ) {
    // Inserts a line break after every 70 characters and cuts the text after the fifth line,
    // adding an ellipsis. The insert offset adds count because each earlier break added one
    // character, so for count 2 the break goes at 142.
    int remaining = text.length();
    int count = 1;
    while( remaining > TEXT_LENGTH ) {
      text.insert( count * TEXT_LENGTH + count, "\n" );
      remaining -= TEXT_LENGTH;
      if( count < 4 ) {
        count++;
      } else {
        // Once four breaks are placed, everything after the fourth break is dropped; remaining is
        // not reset, so the loop keeps running, deleting and appending further ellipses until it
        // falls to 70 or below.
        text.delete( count * TEXT_LENGTH + count, text.length() );
        text.append( "\n..." );
      }
    }
    return text.toString();
  }

}

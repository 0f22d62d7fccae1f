/*
 * Builds the takeout export entry that lists everything in a user's repository home folder.
 * getTakeoutData resolves the active repository and, inside a scope opened for the given user,
 * gets the home folder. collectEntries then walks it recursively and fills one shared list with
 * display paths relative to that folder. The result is a header row plus a single text row holding
 * the folder name and all collected paths.
 */
package com.inet.report.repository.takeout;

import com.inet.classloader.I18nMessages;
import com.inet.id.GUID;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.virtual.VirtualFolder;
import com.inet.usersandgroups.api.takeout.TableHeaderTakeoutDataEntry;
import com.inet.usersandgroups.api.takeout.TakeoutData;
import com.inet.usersandgroups.api.takeout.TakeoutDataEntry;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;
import com.inet.usersandgroups.api.takeout.TextTakeoutDataEntry;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.ArrayList;
import java.util.List;

/**
 * Provider for all reports and other resource from the users home folder.
 */
public class RepositoryTakeoutDataProvider implements TakeoutDataProvider
{

  private static final I18nMessages MESSAGES = new I18nMessages( "com.inet.report.repository.i18n.LanguageResources",
                                                                RepositoryTakeoutDataProvider.class );

  /**
   * {@inheritDoc}
   */
  @Override
  public List<TakeoutData> getTakeoutData( GUID user )
  {
    // No active repository means this provider contributes nothing, signalled by returning null.
    Repository repo = RepositoryManager.getInstance().getActiveRepository();
    if( repo == null )
    {
      return null;
    }

    List<TakeoutData> dataList = new ArrayList<>();

    // Created outside the try so that, if collection fails, the exception is only logged and the
    // entries gathered so far are still returned.
    List<TakeoutDataEntry> dataEntries = new ArrayList<>();
    // The scope stays open during the home folder lookup and the walk, and try-with-resources
    // closes it on every exit, including the null return.
    try( UserAccountScope scope = UserAccountScope.create( user ) )
    {
      CCFolder homeFolder = repo.getHomeFolder();
      if( homeFolder == null )
      {
        return null;
      }

      ArrayList<String> entries = new ArrayList<>();

      // Passing the home folder as both arguments makes every path relative to it.
      collectEntries( homeFolder, homeFolder, entries );

      dataEntries.add( new TableHeaderTakeoutDataEntry( MESSAGES.getMsg( "repository.takeout.folder" ), // //$NON-NLS-1$
                                                        MESSAGES.getMsg( "repository.takeout.files" ) ) ); // //$NON-NLS-1$

      String homeFolderName = homeFolder.getName();
      // Virtual home folders are shown under a localized display name instead of their own name.
      if( homeFolder instanceof VirtualFolder )
      {
        homeFolderName = RepositoryServerPlugin.MODULE_MSG.getMsg( "folder.virtual.displayname" ); // //$NON-NLS-1$
      }

      if( entries.isEmpty() )
      {
        dataEntries.add( new TextTakeoutDataEntry( homeFolderName, MESSAGES.getMsg( "repository.takeout.nofiles" ) ) );// //$NON-NLS-1$
      }
      else
      {
        dataEntries.add( new TextTakeoutDataEntry( homeFolderName, entries.toArray( new String[entries.size()] ) ) );
      }

    }
    catch( Exception e )
    {
      RepositoryServerPlugin.LOGGER.error( e );
    }

    dataList.add( new TakeoutData( "Repository", null, dataEntries ) );

    return dataList;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getPriority()
  {
    return 500;
  }

  /**
   * Adds the paths of all resources and sub folders of the given folder, relative to the start folder, recursively.
   */
  private void collectEntries( CCFolder start, CCFolder folder, ArrayList<String> entries )
  {
    if( start == null )
    {
      return;
    }

    List<CCResource> res = folder.getResources();
    if( ( res != null ) && !res.isEmpty() )
    {
      ArrayList<String> fileNames = new ArrayList<>();
      for( CCResource r : res )
      {
        fileNames.add( r.getName() );
        // Strips the start folder's path prefix and spaces out separators, e.g. start "home/" and
        // resource "home/sub/r.rpt" give "sub / r.rpt".
        entries.add( r.getRelativePath().substring( start.getRelativePath().length() ).replace( "/", " / " ).trim() );
      }
    }
    // Each folder lists its own resources before its subfolders.
    List<CCFolder> subFolders = folder.getFolders();
    if( subFolders != null )
    {
      for( CCFolder f : subFolders )
      {
        // Each subfolder's path is added before its contents, giving a pre-order listing.
        entries.add( f.getRelativePath().substring( start.getRelativePath().length() ).replace( "/", " / " ).trim() );
        collectEntries( start, f, entries );
      }
    }
  }
}

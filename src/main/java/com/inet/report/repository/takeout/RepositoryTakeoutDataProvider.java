/*
 * Exports the active repository's folder tree as a single table of folders and the files they
 * hold. getTakeoutData builds a header row from two localized column titles, then addFolderEntries
 * walks the home folder recursively. Each folder becomes one row with its relative path and its
 * file names, or a localized "no files" text. Null is returned when there is no active repository
 * or no home folder.
 */
package com.inet.report.repository.takeout;

import com.inet.classloader.I18nMessages;
import com.inet.id.GUID;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;
import com.inet.usersandgroups.api.takeout.TableHeaderTakeoutDataEntry;
import com.inet.usersandgroups.api.takeout.TakeoutData;
import com.inet.usersandgroups.api.takeout.TakeoutDataEntry;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;
import com.inet.usersandgroups.api.takeout.TextTakeoutDataEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the folders and file names of the home folder of the active repository as a table.
 */
public class RepositoryTakeoutDataProvider implements TakeoutDataProvider
{

    /**
     * Localized texts for the column headers and for the marker used when a folder is empty.
     */
    private static final I18nMessages messages = new I18nMessages( "com.inet.report.repository.i18n.LanguageResources",
                                                                   RepositoryTakeoutDataProvider.class );

    @Override
    public List<TakeoutData> getTakeoutData( GUID user )
    {
        final Repository repository = RepositoryManager.getInstance().getActiveRepository();
        if( repository == null )
        {
            // Returns null rather than an empty list when no repository is active.
            return null;
        }
        List<TakeoutData> takeoutData = new ArrayList<>();
        ArrayList<TakeoutDataEntry> entries = new ArrayList<>();
        final CCFolder folder = repository.getHomeFolder();
        if( folder == null )
        {
            return null;
        }
        // The header must be added first so that it comes before every folder row.
        final TableHeaderTakeoutDataEntry headerEntry = new TableHeaderTakeoutDataEntry( messages.getMsg( "repository.takeout.folder" ),
                                                                                         messages.getMsg( "repository.takeout.files" ) );
        entries.add( headerEntry );
        addFolderEntries( folder, entries );
        // Holds all rows in one TakeoutData named "Repository". The second constructor argument is
        // null.
        takeoutData.add( new TakeoutData( "Repository", null, entries ) );
        return takeoutData;
    }

    @Override
    public int getPriority()
    {
        return 500;
    }

    /**
     * Adds one row per folder in depth-first pre-order, so a parent comes before its subfolders.
     * For example, a home folder with a.rpt and an empty subfolder sub gives: header, (home,
     * [a.rpt]), (sub, [no files text]).
     */
    private void addFolderEntries( CCFolder folder, ArrayList<TakeoutDataEntry> entries )
    {
        if( folder == null )
        {
            return;
        }
        List<CCResource> resources = folder.getResources();
        // A null resource list and an empty one both produce the single "no files" cell.
        if( resources != null && !resources.isEmpty() )
        {
            ArrayList<String> fileNames = new ArrayList<>();
            for( CCResource resource : resources )
            {
                fileNames.add( resource.getName() );
            }
            // The array is sized exactly, so toArray fills it and returns the same array.
            String[] values = new String[fileNames.size()];
            entries.add( new TextTakeoutDataEntry( folder.getRelativePath(), fileNames.toArray( values ) ) );
        }
        else
        {
            entries.add( new TextTakeoutDataEntry( folder.getRelativePath(), new String[] { messages.getMsg( "repository.takeout.nofiles" ) } ) );
        }
        final List<CCFolder> subFolders = folder.getFolders();
        if( subFolders != null )
        {
            for( CCFolder subFolder : subFolders )
            {
                // A null entry in the subfolder list is skipped by the null check at the top of
                // the recursive call.
                addFolderEntries( subFolder, entries );
            }
        }
    }

}

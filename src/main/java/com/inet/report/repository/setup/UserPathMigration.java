/*
 * Rewrites repository paths stored in task planner tasks so that user home folders are addressed
 * by account ID instead of by display name. migrateUserPaths reloads all task data, then for every
 * task fixes the "repofolder" property of "result.repository" result actions and the "reports"
 * property of "report" jobs, and writes the task back. Both rewrites go through
 * replaceUserNamesWithIds, which scans every user account for each path it gets.
 */
package com.inet.report.repository.setup;

import com.inet.id.GUID;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class UserPathMigration
{

  @SuppressWarnings( { "unchecked", "rawtypes" } )
  public void migrateUserPaths() throws Exception
  {
    /*
     * Make sure task planner data is all loaded and up to date for the migration.
     */
    TaskPlannerForUsers.getInstance().reloadAll();

    TaskPlanner taskPlanner = TaskPlanner.getInstance();
    List<GUID> taskIDs = taskPlanner.getAllTaskIDs();
    if( taskIDs.isEmpty() )
    {
      return;
    }
    for( GUID id : taskIDs )
    {
      TaskDefinition def = taskPlanner.getTaskDefinition( id );
      if( def != null )
      {
        for( ResultActionDefinition ra : (List<ResultActionDefinition>)(List)def.getResultActions() )
        {
          // Extension names are compared ignoring case, so "Result.Repository" is handled too.
          if( ra.getExtensionName().equalsIgnoreCase( "result.repository" ) )
          {
            migrateResultActionDefinition( ra );
          }
        }
        for( JobDefinition jd : (List<JobDefinition>)(List)def.getJobs() )
        {
          if( jd.getExtensionName().equalsIgnoreCase( "report" ) )
          {
            migrateJobDefinition( jd );
          }
        }

      }
      taskPlanner.updateTask( id, def );
    }
  }

  private void migrateJobDefinition( JobDefinition jd )
  {
    String reports = jd.getProperty( "reports" );
    // Only values containing "/users/" are rewritten; missing properties and other paths are left
    // unchanged.
    if( reports != null && reports.contains( "/users/" ) )
    {
      reports = replaceUserNamesWithIds( reports );
      jd.setProperty( "reports", reports );
    }
  }

  private void migrateResultActionDefinition( ResultActionDefinition ra )
  {
    String repoPath = ra.getProperty( "repofolder" );
    if( repoPath != null )
    {
      if( repoPath.contains( "/users/" ) )
      {
        repoPath = replaceUserNamesWithIds( repoPath );
        ra.setProperty( "repofolder", repoPath );
      }
    }
  }

  @SuppressWarnings( "unchecked" )
  private String replaceUserNamesWithIds( String path )
  {
    //Iterate over all users and replace occurrences of their name with their ID. 
    Iterator<GUID> it = UserManager.getInstance().getIteratorOverUserAccountIDs();
    while( it.hasNext() )
    {
      GUID id = it.next();
      UserAccount account = UserManager.getInstance().getUserAccount( id );
      if( account != null )
      {
        String newPath = account.getID().toString();
        // Backslashes in the display name become slashes, so "dom\ann" matches "/users/dom/ann/".
        // The trailing slash keeps "ann" from matching inside "/users/anna/".
        String userHomePath = "/users/" + account.getDisplayName().replace( '\\', '/' ) + "/";
        if( path.toLowerCase().contains( userHomePath.toLowerCase() ) )
        {
          // The new form is "/users/_", then the first three characters of the ID string, then
          // "/", the full ID and "/".
          String prefixed = "/users/_" + newPath.toString().substring( 0, 3 ) + "/" + newPath + "/";
          SetupLogger.LOGGER.info( String.format( "[Migrate Username to ID] Replace user path %s  with %s", userHomePath, prefixed ) );
          // Pattern.quote makes the name match literally, and (?i) keeps the replacement
          // case-insensitive like the contains check above, so every occurrence is replaced in
          // whatever case it appears.
          path = path.replaceAll( "(?i)" + Pattern.quote( userHomePath ), prefixed );
        }
      }
    }
    return path;
  }
}

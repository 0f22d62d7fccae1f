package com.inet.problemfinder.rules;

import com.inet.problemfinder.DefaultProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.i18n.ProblemFinderMessages;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.Join;
import com.inet.report.ReportException;
import com.inet.report.TableSource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Checks if all tables are linked to each other.
 */
public class UnlinkedTablesRule extends AbstractRuleSection {

   @Override
   public List<ProblemFinderWarning> findErrors( Engine engine ) {
      List<ProblemFinderWarning> rv = new LinkedList<>();
      // A null engine gives an empty list.
      if( engine == null ) {
         return rv;
      }
      try {
         DatabaseTables databaseTables = engine.getDatabaseTables();
         // get all table aliases
         Map<String, TableSource> aliases = new HashMap<>( 20 );
         // add all aliases from all Datasources
         for( int i = 0; i < databaseTables.getDatasourceCount(); i++ ) {

            Datasource datasource = databaseTables.getDatasource( i );
            List<String> aliasList = datasource.getAliasList();
            Iterator<String> it = aliasList.iterator();
            // TableSources of all aliases
            while( it.hasNext() ) {
               String alias = it.next();
               aliases.put( alias, datasource.getTableSource( alias ) );
            }
         }
         // retrieve joins entries
         Vector<Join> joinsEntries = databaseTables.getJoinsEntries();
         // if nothing to check return
         if( aliases.size() < 2 ) {
            return rv;
         }
         // of course there are no links
         if( joinsEntries.isEmpty() ) {
            // report all
            Iterator<String> it = aliases.keySet().iterator();
            while( it.hasNext() ) {
               String alias = it.next();
               // create warning sting
               String message = ProblemFinderMessages.formatMessage( "ProblemFinder.Rule.UnlinkedTables.warn", alias );
               rv.add( new DefaultProblemFinderWarning( ProblemFinderWarning.WarningSourceType.DATATABLE,
                                                        ProblemFinderWarning.Severity.ERROR, this, message, message ) );
            }
            return rv;
         }
         // Only the group reachable from the first join is marked; anything left in the map
         // afterwards counts as unlinked.
         Join join = joinsEntries.elementAt( 0 );
         // start marking at the first join
         markLinkedAliases( join.getSourceAlias(), aliases, joinsEntries );
         markLinkedAliases( join.getTargetAlias(), aliases, joinsEntries );

         // there are some unlinked aliases
         if( aliases.size() > 0 ) {
            String message = ProblemFinderMessages.getMessage( "ProblemFinder.Rule.UnlinkedTables.warn2" );
            rv.add( new DefaultProblemFinderWarning( ProblemFinderWarning.WarningSourceType.DATABASE,
                                                     ProblemFinderWarning.Severity.ERROR, this, message, message ) );
         }
         // report cyclic join entries
         if( databaseTables.joinsContainCycle() ) {

            String message = ProblemFinderMessages.getMessage( "ProblemFinder.Rule.UnlinkedTables.warn3" );
            rv.add( new DefaultProblemFinderWarning( ProblemFinderWarning.WarningSourceType.DATABASE,
                                                     ProblemFinderWarning.Severity.ERROR, this, message, message ) );
         }
      } catch( ReportException e ) {
         if( BaseUtils.isDebug() ) {
            BaseUtils.debug( e );
         }
      }
      return rv;
   }

   /**
    * Iterates over all {@link Join} entries. If the source aliases of an entry matches 'actualAlias', the current
    * alias will be marked as linked, by removing it from the aliases map.
    *
    * @param actualAlias actual alias
    * @param aliases the map of all aliases and his BaseTableSources. None is marked as linked when the method starts
    * @param joinsEntries the join entries
    *
    */
   private void markLinkedAliases( String actualAlias, Map<String, TableSource> aliases, Vector<Join> joinsEntries ) {
      // Removing the alias first marks it as visited and stops endless recursion through cyclic
      // joins. A second visit removes nothing, so the table source is null.
      TableSource tableSource = aliases.remove( actualAlias );
      Iterator<Join> joinIt = joinsEntries.iterator();
      while( joinIt.hasNext() ) {
         Join join = joinIt.next();
         // When tableSource is null for an alias visited again, equals never matches a real
         // source, so recursion ends there.
         if( join.getSourceTableSource().equals( tableSource ) ) {
            markLinkedAliases( join.getTargetAlias(), aliases, joinsEntries );
         }
         if( join.getTargetTableSource().equals( tableSource ) ) {
            markLinkedAliases( join.getSourceAlias(), aliases, joinsEntries );
         }
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getRuleLabel() {
      return ProblemFinderMessages.getMessage( "ProblemFinder.Rule.UnlinkedTables.label" );
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public com.inet.problemfinder.ProblemFinderWarning check( com.inet.report.Engine engine,
                                                             com.inet.report.Section section ) {
      // This rule works on whole database tables in findErrors; the per-section check never
      // reports anything.
      return null;
   }
}

package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.Join;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.TableSource;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Checks that all tables of the report are linked to each other and that the links contain no cycle.
 */
public class RuleUnlinkedTables extends AbstractRuleSection {

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ProblemFinderWarning> findErrors( Engine engine ) {
        List<ProblemFinderWarning> list = new LinkedList<>();
        if( engine == null ) {
            return list;
        }
        try {
            DatabaseTables tables = engine.getDatabaseTables();
            Map<String, TableSource> aliases = new HashMap<>();
            for( int i = 0; i < tables.getDatasourceCount(); i++ ) {
                Datasource ds = tables.getDatasource( i );
                for( String alias : ds.getAliasList() ) {
                    aliases.put( alias, ds.getTableSource( alias ) );
                }
            }
            if( aliases.size() < 2 ) {
                return list;
            }
            Vector<Join> joins = tables.getJoinsEntries();
            if( joins.isEmpty() ) {
                // no link at all: every table is unlinked
                for( String alias : aliases.keySet() ) {
                    String msg = Msg.getMsg( "ProblemFinder.Rule.UnlinkedTables.warn", alias );
                    list.add( new ProblemFinderWarningImpl( ProblemFinderWarning.Sources.DATATABLE, ProblemFinderWarning.Type.ERROR, this, msg, msg ) );
                }
                return list;
            }
            // remove all aliases reachable from the first join; the rest are not linked with it
            Join first = joins.elementAt( 0 );
            markLinked( first.getSourceAlias(), aliases, joins );
            markLinked( first.getTargetAlias(), aliases, joins );
            if( !aliases.isEmpty() ) {
                String msg = Msg.getMsg( "ProblemFinder.Rule.UnlinkedTables.warn2" );
                list.add( new ProblemFinderWarningImpl( ProblemFinderWarning.Sources.DATABASE, ProblemFinderWarning.Type.ERROR, this, msg, msg ) );
            }
            if( tables.joinsContainCycle() ) {
                String msg = Msg.getMsg( "ProblemFinder.Rule.UnlinkedTables.warn3" );
                list.add( new ProblemFinderWarningImpl( ProblemFinderWarning.Sources.DATABASE, ProblemFinderWarning.Type.ERROR, this, msg, msg ) );
            }
        } catch( ReportException e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e );
            }
        }
        return list;
    }

    /**
     * Removes the alias from the map and follows every join of its table source to the other side.
     */
    private void markLinked( String alias, Map<String, TableSource> aliases, Vector<Join> joins ) {
        TableSource source = aliases.remove( alias );
        if( source == null ) {
            // already visited or unknown
            return;
        }
        for( Join join : joins ) {
            if( source.equals( join.getSourceTableSource() ) ) {
                markLinked( join.getTargetAlias(), aliases, joins );
            }
            if( source.equals( join.getTargetTableSource() ) ) {
                markLinked( join.getSourceAlias(), aliases, joins );
            }
        }
    }

    /**
     * Not used, as {@link #findErrors(Engine)} looks at the tables of the report.
     */
    @Override
    public ProblemFinderWarning check( Engine engine, Section section ) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuleLabel() {
        return Msg.getMsg( "ProblemFinder.Rule.UnlinkedTables.label" );
    }
}

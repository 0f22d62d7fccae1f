/*
 * Builds the visual-linking page and writes the user's table and join choices into the report
 * engine. createPage offers the page only while the report is not ready. fillEngine walks the
 * JoinListVO: for each table source it looks up the datasource by its configuration name through
 * findDatasource, creates a table or SQL-command source, adds the listed columns and applies
 * parameter values, then adds each link of each join. clean removes the table sources of layout
 * datasources from the engine.
 */
package com.inet.adhoc.server.handler;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.JoinListVO;
import com.inet.adhoc.base.model.JoinVO;
import com.inet.adhoc.base.model.Link;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.server.database.DatabaseFactory;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.TableSource;

/**
 * The {@link PageHandler} implementation for the 'Table' page
 *
 */
public class TablePageHandler implements PageHandler {

    /**
     * {@inheritDoc}
     */
    @Override
    public Page createPage( Engine engine, ReportState reportState ) {
        if( reportState.isReadyReport() ) {
            return null; // if the report is ready, then we don't want this page at all
        }
        // The page is returned with no user choices or page data set.
        return new Page( PageType.VisualLinking );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Engine fillEngine( Engine engine, VO vo, ReportState reportState, PageSettings settings ) throws ReportException {
        // A null VO leaves the engine untouched and returns it as is.
        if( vo != null ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[AdHoc] set table properties" );
            }
            JoinListVO joinListVO = (JoinListVO)vo;
            for( TableSourceVO tableSourceVO : joinListVO.getTableSourceList() ) {
                Datasource dataSource = null;
                try {
                    dataSource = findDatasource( engine, tableSourceVO.getDatasource() );
                } catch( RuntimeException e ) {
                    // findDatasource reports an empty or unknown name with runtime exceptions;
                    // wrapping them here surfaces them as the ReportException this method
                    // declares.
                    throw ReportExceptionFactory.createReportExceptionWithCause( e );
                }
                TableSource tableSource = null;
                // A command source is built from the alias and a SQL statement, any other source
                // from a database identifier and the alias.
                if( tableSourceVO.isCommand() ) {
                    tableSource = dataSource.createTableSourceCommand( tableSourceVO.getAlias(), tableSourceVO.getSqlStatement() );
                } else {
                    tableSource = dataSource.createTableSource( tableSourceVO.getDatabaseIdentifier(), tableSourceVO.getAlias() );
                }

                // add the configured columns to the table source
                if( tableSourceVO.getFieldList() != null ) {
                    for( FieldVO fieldVO : tableSourceVO.getFieldList() ) {
                        // Each column's type is mapped from the VO value type to the engine's type
                        // constant before it is added.
                        tableSource.addColumn( fieldVO.getName(), PageHandlerUtilities.mapFieldTypeToCC( fieldVO.getValueType() ) );
                    }
                }

                // apply configured parameter to table source
                DatabaseFactory factory = new DatabaseFactory();
                // Parameter values from the VO are written onto the table source just created,
                // after its columns are in place.
                factory.setParameterValue( tableSourceVO, tableSource );
            }

            // Joins refer to table sources by name, and the sources named here were created in the
            // loop above, so this loop runs after it.
            for( JoinVO joinVO : joinListVO.getJoinList() ) {
                for( Link link : joinVO.getLinks() ) {
                    FieldVO value1VO = link.getFirstField();
                    FieldVO value2VO = link.getSecondField();
                    engine.getDatabaseTables().addJoin( value1VO.getTableSourceName(), value1VO.getName(), value2VO.getTableSourceName(), value2VO.getName(), PageHandlerUtilities.mapJoinType( joinVO.getJoinType() ), PageHandlerUtilities.mapJoinLinkType( link.getJoinOp() ) );
                }
            }
        }
        return engine;
    }

    /**
     * Find the corresponding {@link Datasource} for the given name
     *
     * @param engine The {@link Engine}
     * @param name The name of the {@link Datasource}
     * @return The {@link Datasource}
     */
    private Datasource findDatasource( Engine engine, String name ) {
        if( name == null || name.length() == 0 ) {
            throw new IllegalArgumentException( "Parameter 'name' is null or empty." );
        }
        DatabaseTables dbTables = null;
        try {
            // A failure to read the tables is only logged; dbTables then stays null and the search
            // falls through to the IllegalStateException below.
            dbTables = engine.getDatabaseTables();
        } catch( ReportException e ) {
            if( BaseUtils.ht() ) BaseUtils.c( e );
        }
        if( dbTables != null ) {
            for( int i = 0; i < dbTables.getDatasourceCount(); i++ ) {
                // Datasources are matched by configuration name, and the first match is returned.
                if( dbTables.getDatasource( i ).getDataSourceConfigurationName().equals( name ) ) {
                    return dbTables.getDatasource( i );
                }
            }
        }
        throw new IllegalStateException( "Datasource " + name + " not found" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clean( Engine engine ) throws ReportException {
        // remove all table sources of the layout datasources
        for( int i = 0; i < engine.getDatabaseTables().getDatasourceCount(); i++ ) {
            Datasource datasource = engine.getDatabaseTables().getDatasource( i );
            boolean isSQLBridge = DatasourcePageHandler.isLayoutDatasource( datasource );

            // Only datasources that have a configuration or are layout datasources are visited.
            if( datasource.getDataSourceConfiguration() != null || isSQLBridge ) {
                int index = 0;
                // After a removal the next table source shifts down to the same index, so index
                // advances only when nothing is removed; for a configured non-layout datasource
                // the loop simply steps through without removing anything.
                while( index < datasource.getTableSourceCount() ) {
                    TableSource tableSource = datasource.getTableSource( index );

                    if( isSQLBridge ) {
                        datasource.removeTableSource( tableSource );
                    } else {
                        index++;
                    }
                }
            }
        }
    }
}

/*
 * Turns the visual linking page's choices into engine state. fillEngine creates one table source
 * for each TableSourceVO, in the datasource whose configuration name matches, and adds its columns
 * and parameter values. It then adds a join for every link of every JoinVO. findDatasource does
 * the name lookup and throws runtime exceptions, which fillEngine rewraps as ReportException.
 * clean is a separate pass that strips every table source from layout datasources, and createPage
 * offers the page only when the report is not ready.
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
 * this class set join properties to engine from JointListVO to Get a filled engine
 */
public class VisualLinkingPageHandler implements PageHandler
{

    @Override
    public Page createPage( Engine engine, PageInfo pageInfo )
    {
        // A ready report gets no visual linking page, so null is returned instead of a Page.
        if( pageInfo.isReadyReport() )
        {
            return null;
        }
        return new Page( PageType.VisualLinking );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Engine fillEngine( Engine engine, VO vo, PageInfo pageInfo, DataInfo dataInfo ) throws ReportException
    {
        // A null vo leaves the engine unchanged; any other vo must be a JoinListVO, or the cast
        // below throws ClassCastException.
        if( vo != null )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[AdHoc] set table properties" );
            }
            JoinListVO joinListVO = (JoinListVO)vo;
            for( TableSourceVO tableSourceVO : joinListVO.getTableSourceList() )
            {
                Datasource datasource;
                try
                {
                    // The lookup reports an empty name or an unknown datasource with runtime
                    // exceptions; they are rewrapped here so callers only see ReportException.
                    datasource = findDatasource( engine, tableSourceVO.getDatasource() );
                }
                catch( RuntimeException exception )
                {
                    throw ReportExceptionFactory.createReportExceptionWithCause( exception );
                }
                TableSource tableSource = null;
                // Command table sources are built from the SQL statement under the alias; the
                // others are built from the database identifier.
                if( tableSourceVO.isCommand() )
                {
                    tableSource = datasource.createTableSourceCommand( tableSourceVO.getAlias(),
                                                                       tableSourceVO.getSqlStatement(),
                                                                       tableSourceVO.getQuoteStringPrompts() );
                }
                else
                {
                    tableSource = datasource.createTableSource( tableSourceVO.getDatabaseIdentifier(),
                                                                tableSourceVO.getAlias() );
                }
                // A null field list adds no columns; each column's value type is mapped to the
                // engine's type code.
                if( tableSourceVO.getFieldList() != null )
                {
                    for( FieldVO fieldVO : tableSourceVO.getFieldList() )
                    {
                        tableSource.addColumn( fieldVO.getName(), PageHandlerUtilities.mapFieldTypeToCC( fieldVO
                                                                                                                 .getValueType() ),
                                               fieldVO.getAlias() );
                    }
                }
                // A new DatabaseFactory is made for each table source and is given the VO together
                // with the TableSource just created.
                DatabaseFactory databaseFactory = new DatabaseFactory();
                databaseFactory.setParameterValue( tableSourceVO, tableSource );
            }
            // Joins are added only after every table source exists, so the table source names on
            // each link can refer to any table made by the loop above. Each Link becomes one
            // addJoin, and all links of a JoinVO share its join type.
            for( JoinVO joinVO : joinListVO.getJoinList() )
            {

                for( Link link : joinVO.getLinks() )
                {
                    FieldVO field1 = link.getFirstField();
                    FieldVO field2 = link.getSecondField();
                    engine.getDatabaseTables().addJoin( field1.getTableSourceName(), field1.getName(),
                                                        field2.getTableSourceName(), field2.getName(),
                                                        PageHandlerUtilities.mapJoinType( joinVO.getJoinType() ),
                                                        PageHandlerUtilities.mapJoinLinkType( link.getJoinOp() ) );
                }
            }
        }
        return engine;
    }

    private Datasource findDatasource( Engine engine, String name )
    {
        // Null and empty names are rejected before any datasource is searched.
        if( ( name == null ) || ( name.length() == 0 ) )
        {
            throw new IllegalArgumentException( "Parameter 'name' is null or empty." );
        }

        DatabaseTables datatabeTables = null;
        try
        {
            datatabeTables = engine.getDatabaseTables();
        }
        catch( ReportException e )
        {
            // If the engine cannot supply its DatabaseTables, the error is only logged and the
            // method falls through to the not-found exception below.
            if( BaseUtils.isWarnEnabled() )
            {
                BaseUtils.warning( e );
            }
        }
        if( datatabeTables != null )
        {
            for( int x = 0; x < datatabeTables.getDatasourceCount(); x++ )
            {
                // The first datasource whose configuration name equals name wins; later duplicates
                // are never reached.
                if( datatabeTables.getDatasource( x ).getDataSourceConfigurationName().equals( name ) )
                {
                    return datatabeTables.getDatasource( x );
                }
            }
        }
        // no datasource with the given name was found
        throw new IllegalStateException( "Datasource " + name + " not found" );
    }

    /**
     * clean the engine by removing the table sources of layout datasources
     * 
     * @param engine the engine to clean up
     * @throws ReportException every internal error is a ReportException
     */
    public void clean( Engine engine ) throws ReportException
    {
        for( int n = 0; n < engine.getDatabaseTables().getDatasourceCount(); n++ )
        {
            Datasource datasource = engine.getDatabaseTables().getDatasource( n );
            boolean isLayout = DatasourcePageHandler.isLayoutDatasource( datasource );
            // Only datasources that have a configuration or are layout datasources are walked, and
            // only the layout ones lose table sources.
            if( datasource.getDataSourceConfiguration() != null || isLayout )
            {
                TableSource tableSource = null;
                int i = 0;
                // For a layout datasource i never advances, so the loop keeps removing the table
                // source at index 0 until getTableSourceCount() falls to zero; for the others it
                // just steps over each table source.
                while( i < datasource.getTableSourceCount() )
                {
                    tableSource = datasource.getTableSource( i );
                    if( isLayout )
                    {
                        datasource.removeTableSource( tableSource );
                    }
                    else
                    {
                        i++;
                    }
                }
            }
        }

    }
}

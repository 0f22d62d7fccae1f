/*
 * Builds the datasource page from a report Engine and applies the user's datasource choice back to
 * it. createPage preselects the engine's first datasource, skipping layout or unconfigured ones.
 * fillEngine creates the chosen datasource and sets its password from DataInfo. clean strips
 * layout datasources. isLayoutDatasource decides layout status from the configuration flag, or
 * from the name suffix when no configuration resolves.
 */
package com.inet.adhoc.server.handler;

import com.inet.adhoc.base.model.DatasourceVO;
import com.inet.adhoc.base.model.PasswordData;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.server.database.DatabaseFactory;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;

import java.util.ArrayList;

/**
 * PageHandler implementation for Datasource page.
 */
public class DatasourcePageHandler implements PageHandler {

    @Override
    public Page createPage( Engine engine, PageInfo info )
    {
        // A ready report skips this page, so callers get null instead of a page.
        if( info.isReadyReport() )
        {
            return null;
        }
        Page page = new Page( PageType.Datasource );
        // May be null, which leaves the page with no preselected choice.
        DatasourceVO userChoices = getFirstDatasourceVO( engine );
        page.setUserChoices( userChoices );
        return page;
    }

    /**
     * Get all DatasourceVOs.
     * @param showLayoutDatasource true if the DatasouceVO should also be create for layout Datasource, otherwise returns the list only
     * for non layout DatasourceVOs
     * @return a list with all created DatasouceVOs
     */
    public static VOList<DatasourceVO> getAllDatasourceVOs( boolean showLayoutDatasource )
    {
        String[] names = DataSourceConfigurationManager.getDataSourceConfigurationNames();
        // The capacity is only a hint; skipped names make the result shorter than names.
        ArrayList<DatasourceVO> voList = new ArrayList<>( names.length );
        for( int i = 0; i < names.length; i++ )
        {
            DataSourceConfiguration dsConfig = DataSourceConfigurationManager.getDataSource( names[i] );
            // Names whose configuration lookup returns null are skipped rather than listed.
            if (dsConfig == null)
            {
                continue;
            }
            if (showLayoutDatasource || !dsConfig.isLayoutDataSource() ) {
                String driver = new DatabaseFactory().getDriverName( dsConfig );
                voList.add( new DatasourceVO( dsConfig.getConfigurationName(), driver ) );
            }
        }
        return new VOList<DatasourceVO>( voList );
    }

    private DatasourceVO getFirstDatasourceVO( Engine engine )
    {
        try
        {
            if( engine.getDatabaseTables().getDatasourceCount() == 0 )
            {
                // no datasource defined at all...
                return null;
            }
            DataSourceConfiguration config = engine.getDatabaseTables().getDatasource( 0 ).getDataSourceConfiguration();

            // Layout datasources are never preselected; this runs before the null-config check
            // because isLayoutDatasource falls back to the name suffix when there is no
            // configuration.
            if (isLayoutDatasource( engine.getDatabaseTables().getDatasource( 0 ) )) {
                return null;
            }

            if( config == null )
            {
                return null;
            }
            String driver = new DatabaseFactory().getDriverName( config );
            return new DatasourceVO( config.getConfigurationName(), driver );
        }
        catch( ReportException e )
        {
            // ignore
        }
        // Reached only after a swallowed ReportException, so read errors look the same as having
        // no datasource.
        return null;
    }

    @Override
    public Engine fillEngine( Engine engine, VO vo, PageInfo pageInfo, DataInfo dataInfo ) throws ReportException
    {
        // A null vo leaves the engine unchanged; otherwise vo must be a DatasourceVO or the cast
        // throws ClassCastException.
        if( vo != null )
        {
            DatasourceVO dsVO = (DatasourceVO)vo;

            Datasource datasource = engine.getDatabaseTables().createDatasource( dsVO.getName() );

            PasswordData passwordData = dataInfo.getPasswordData();
            // The password is set only when the datasource was created and passwordData holds one
            // for this exact name.
            if( datasource != null && passwordData != null && passwordData.getPassword( dsVO.getName() ) != null )
            {
                datasource.setPassword( passwordData.getPassword( dsVO.getName() ) );
            }

            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[AdHoc] set datasource properties" );
            }
        }
        return engine;
    }

    /**
     * Removes all layout datasources from the engine.
     */
    public void clean( Engine engine ) throws ReportException
    {
        DatabaseTables databaseTables = engine.getDatabaseTables();

        // The index advances only when nothing is removed, because removal shifts later
        // datasources down; e.g. with [layout, A], index 0 is removed, A moves to index 0 and is
        // then kept. The count is re-read on each pass.
        for (int index = 0; index < databaseTables.getDatasourceCount(); ) {
            Datasource ds = databaseTables.getDatasource( index );
            if (isLayoutDatasource(ds)) {
                databaseTables.removeDatasource( ds );
            } else {
                index++;
            }
        }
    }

    /**
     * A null datasource is reported as not layout.
     */
    public static boolean isLayoutDatasource(Datasource ds) {
        if (ds == null) {
            return false;
        }
        String configName = ds.getDataSourceConfigurationName();
        DataSourceConfiguration datasourceConfig = ds.getDataSourceConfiguration();
        if (datasourceConfig != null) {
            return datasourceConfig.isLayoutDataSource();
        } else {
            // Without a configuration the name decides: a name ending in LayoutDatasource counts
            // as layout, and a null name does not.
            return configName != null && ( configName.endsWith( "LayoutDatasource" ) );
        }
    }
}

/*
 * Builds the datasource step of an ad hoc report flow and applies the user's choice to a report
 * engine. createPage offers a Datasource page preselected with the engine's first datasource, or
 * no page for a ready report. fillEngine adds the chosen datasource by name and passes on any
 * stored password. getAllDatasourceVOs lists the configured datasources, clean strips layout
 * datasources, and isLayoutDatasource is the shared test both getFirstDatasourceVO and clean rely
 * on.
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

public class DatasourcePageHandler implements PageHandler {

    @Override
    public Page createPage( Engine engine, PageInfo pageInfo ) {
        // A ready report skips this step, so null means no datasource page is shown.
        if( pageInfo.isReadyReport() ) {
            return null;
        }

        Page datasourcePage = new Page( PageType.Datasource );
        datasourcePage.setUserChoices( getFirstDatasourceVO( engine ) );
        return datasourcePage;
    }

    public static VOList<DatasourceVO> getAllDatasourceVOs( final boolean includeLayoutDS ) {
        String[] dsfNames = DataSourceConfigurationManager.getDataSourceConfigurationNames();

        ArrayList<DatasourceVO> voList = new ArrayList<DatasourceVO>( dsfNames.length );
        for( int idx = 0; idx < dsfNames.length; idx++ ) {
            DataSourceConfiguration dsfConfig = DataSourceConfigurationManager.getDataSourceConfiguration( dsfNames[idx],
                                                                                                          3 );
            // Null configurations are always skipped; layout ones are skipped unless
            // includeLayoutDS is true, because && binds tighter than ||.
            if( dsfConfig == null || !includeLayoutDS && dsfConfig.isLayoutDataSource() ) {
                continue;
            }
            DatabaseFactory datafactory = new DatabaseFactory();
            String dbDrivername = datafactory.getDriverName( dsfConfig );
            voList.add( new DatasourceVO( dsfConfig.getConfigurationName(), dbDrivername ) );
        }

        return new VOList<>( voList );
    }

    private DatasourceVO getFirstDatasourceVO( Engine engine ) {
        try {
            DatabaseTables tables = engine.getDatabaseTables();
            // An engine with no datasources gives no preselection, which also keeps
            // getDatasource(0) from being called on an empty list.
            if( tables.getDatasourceCount() == 0 ) {
                return null;
            }
            DataSourceConfiguration ds = tables.getDatasource( 0 ).getDataSourceConfiguration();
            // A layout datasource is never offered as the user's choice, even when it is the first
            // one.
            if( isLayoutDatasource( tables.getDatasource( 0 ) ) ) {
                return null;
            }
            if( ds == null ) {
                return null;
            }

            DatabaseFactory datafactory = new DatabaseFactory();
            String dbDriverName = datafactory.getDriverName( ds );
            return new DatasourceVO( ds.getConfigurationName(), dbDriverName );
        } catch( ReportException e ) {
            return null;
        }
    }

    @Override
    public Engine fillEngine( Engine engine, VO vo, PageInfo pageInfo, DataInfo dataInfo ) throws ReportException {
        if( vo != null ) {
            DatasourceVO data = (DatasourceVO)vo;

            // The VO's name is used to add a new datasource to the engine's tables.
            Datasource ds = engine.getDatabaseTables().createDatasource( data.getName() );

            PasswordData passwordData = dataInfo.getPasswordData();
            if( ds != null && passwordData != null ) {
                // A password is set only when one is stored under exactly this datasource name;
                // otherwise the datasource keeps whatever the configuration supplies.
                if( passwordData.getPassword( data.getName() ) != null ) {
                    ds.setPassword( passwordData.getPassword( data.getName() ) );
                }
            }

            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[AdHoc] set datasource properties" );
            }
        }
        return engine;
    }

    /**
     * removes all LayoutDatasources from the engine
     * 
     * @param engine the engine to clean
     * @throws ReportException if the datasources cannot be accessed
     */
    public void clean( Engine engine ) throws ReportException {
        DatabaseTables dsts = engine.getDatabaseTables();
        int i = 0;
        // The count is read again on each pass and the index only advances when nothing was
        // removed, because removal shifts later entries down; with layout datasources at 0 and 1,
        // both are removed while i stays 0.
        while( i < dsts.getDatasourceCount() ) {
            Datasource currentDS = dsts.getDatasource( i );
            if( isLayoutDatasource( currentDS ) ) {
                dsts.removeDatasource( currentDS );
                continue;
            }
            i++;
        }
    }

    /**
     * check if a {@link Datasource} is a LayoutDatasource (= datasource used by the report-designer)
     * 
     * @param ds the datasource to check, can be null
     * @return true if the {@link Datasource} is a LayoutDatasource, false if an other type or null
     */
    public static boolean isLayoutDatasource( Datasource ds ) {
        if( ds == null ) {
            return false;
        }
        String dsName = ds.getDataSourceConfigurationName();
        DataSourceConfiguration dsfc = ds.getDataSourceConfiguration();
        // A resolved configuration's own flag decides; the name suffix is checked only when no
        // configuration can be found.
        if( dsfc != null ) {
            return dsfc.isLayoutDataSource();
        }
        return dsName != null && dsName.endsWith( "LayoutDatasource" );
    }
}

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
import java.util.List;

/**
 * a datasource page handler
 */
public class DatasourcePageHandler implements PageHandler {

    /**
     * {@inheritDoc}
     */
    @Override
    public Page createPage( Engine engine, ReportState reportState ) {
        // Ready reports get no data source page; returning null means no page is shown.
        if (reportState.isReadyReport()) {
            return null;
        }
        Page page = new Page( PageType.Datasource );
        page.setUserChoices( getFirstDatasourceVO( engine ) );
        return page;
    }

    /**
     * get all datasources as a VOList
     * 
     * @param includeLayoutDatasources if true, layout datasources will also be returned
     * @return a VOList of all Datasource VOs
     */
    public static VOList<DatasourceVO> getAllDatasourceVOs( boolean includeLayoutDatasources ) {
        String[] names = DataSourceConfigurationManager.getDataSourceConfigurationNames();
        List<DatasourceVO> userChoices = new ArrayList<>( names.length );
        for( int i = 0; i < names.length; i++ ) {
            DataSourceConfiguration ds = DataSourceConfigurationManager.getDataSourceConfiguration( names[i], 3 );
            // Layout data sources are left out unless explicitly requested. Names whose
            // configuration cannot be obtained are skipped.
            if (ds != null && (includeLayoutDatasources || !ds.isLayoutDataSource())) {
                String driver = new DatabaseFactory().getDriverName( ds );
                userChoices.add( new DatasourceVO( ds.getConfigurationName(), driver ) );
            }
        }
        return new VOList<DatasourceVO>( userChoices );
    }

    /**
     * gets the first datasource if found as a Database Choice VO
     * 
     * @param engine containing datasource information
     * @return the first datasource as VO
     */
    private DatasourceVO getFirstDatasourceVO( Engine engine ) {
        try {
            // Without any data source there is no preselected choice, but the page is still
            // created.
            if (engine.getDatabaseTables().getDatasourceCount() == 0) {
                return null;
            }
            DataSourceConfiguration ds = engine.getDatabaseTables().getDatasource( 0 ).getDataSourceConfiguration();
            // Only the first data source is considered. If it is a layout data source, there is no
            // preselection rather than a look at the next one.
            if (isLayoutDatasource( engine.getDatabaseTables().getDatasource( 0 ) )) {
                return null;
            }
            if (ds == null) {
                return null;
            }
            String driver = new DatabaseFactory().getDriverName( ds );
            return new DatasourceVO( ds.getConfigurationName(), driver );
        } catch( ReportException e1 ) {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Engine fillEngine( Engine engine, VO choice, ReportState reportState, PageSettings pageSettings )
            throws ReportException {
        if (choice != null) {
            DatasourceVO datasourceVO = (DatasourceVO)choice;
            // The choice must be a DatasourceVO. A new data source is created in the engine on
            // every call with a non-null choice.
            Datasource source = engine.getDatabaseTables().createDatasource( datasourceVO.getName() );

            PasswordData pwd = pageSettings.getPassword();
            // The password is set only when the page settings hold one for this name; otherwise
            // the configuration's own password stays in effect.
            if (source != null && pwd != null && pwd.getPassword( datasourceVO.getName() ) != null) {
                source.setPassword( pwd.getPassword( datasourceVO.getName() ) );
            }
            if (BaseUtils.isDebug()) {
                BaseUtils.debug( "[AdHoc] set datasource properties" );
            }
        }
        return engine;
    }

    /**
     * Remove all layout datasources from the engine
     * 
     * @param engine the engine to clean
     * @throws ReportException if the datasources can not be accessed
     */
    public void clean( Engine engine ) throws ReportException {
        // remove all layout source
        DatabaseTables datatabeTables = engine.getDatabaseTables();
        // The index advances only when nothing was removed, since removal moves the following data
        // source to the current index.
        for( int i = 0; i < datatabeTables.getDatasourceCount(); ) {
            Datasource datasource = datatabeTables.getDatasource( i );
            if (isLayoutDatasource( datasource )) {
                datatabeTables.removeDatasource( datasource );
            } else {
                i++;
            }
        }
    }

    /**
     * check if datasource is a layout datasource
     * 
     * @param datasource to check
     * @return true if datasource is a layout datasource
     */
    public static boolean isLayoutDatasource( Datasource datasource ) {
        if (datasource == null) {
            return false;
        }
        String configName = datasource.getDataSourceConfigurationName();
        DataSourceConfiguration dataSourceConfiguration = datasource.getDataSourceConfiguration();
        // The configuration flag wins. The name suffix is used only without a configuration, and
        // endsWith is case-sensitive: "SalesLayoutDatasource" counts, "saleslayoutdatasource" does
        // not.
        if (dataSourceConfiguration != null) {
            return dataSourceConfiguration.isLayoutDataSource();
        }
        // without a configuration fall back to the configuration name
        return configName != null && configName.endsWith( "LayoutDatasource" );
    }
}

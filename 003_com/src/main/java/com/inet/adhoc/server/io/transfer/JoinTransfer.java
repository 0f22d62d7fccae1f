/*
 * Handles the table-linking page. When the selected tables change, it checks the join list against
 * the chosen datasource, builds the field list, and pushes it into the column, filter, groups,
 * chart, crosstab and summary pages. initPage loads the database structure for the datasource
 * chosen on the datasource page, so that page needs user choices first. canAdvanceFromPage
 * requires at least one table and uses the nested connectivity check to warn once about tables
 * that no join links. The database factory and the server session are kept per instance and used
 * by all of these steps.
 */
package com.inet.adhoc.server.io.transfer;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.model.DatabaseVO;
import com.inet.adhoc.base.model.DatasourceVO;
import com.inet.adhoc.base.model.JoinListVO;
import com.inet.adhoc.base.model.JoinVO;
import com.inet.adhoc.base.model.SumPageDataVO;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.server.ServerSession;
import com.inet.adhoc.server.database.DatabaseFactory;
import com.inet.report.ReportException;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This class defines how the data of {@link JoinListVO} become applied.
 */
public class JoinTransfer extends BasePageTransfer {

    /**
     * Created once per handler and reused for statement checks, field list creation, password
     * checks and database structure loading.
     */
    private final DatabaseFactory databaseFactory = new DatabaseFactory();

    private final ServerSession server;

    /**
     * The server session supplies passwords by datasource name and is passed to each database
     * factory call that needs it.
     */
    public JoinTransfer( ServerSession server ) {
        this.server = server;
    }

    /**
     * {@inheritDoc} Builds all pages that has the field as inner object.
     */
    @Override
    public boolean applyChangesToPage( Page page, VO changes, TransferContext context ) throws TransferException, WrappedTransferException {
        // The dispatcher maps only the VisualLinking page type to this handler, so changes are
        // cast straight to a join list; null means no tables are selected.
        JoinListVO joinList = (JoinListVO)changes;
        // page.getUserChoices() still holds the previous value here, because the dispatcher stores
        // the changes only after this method returns true.
        if( joinList != null && joinList.equalsTableSources( (JoinListVO)page.getUserChoices() ) ) {
            // equal dataSources => only update joinList
            return true;
        } else {
            // Stays null when changes is null, which then clears the field data of every dependent
            // page below.
            VOList fieldList = null;
            if( joinList != null ) {
                DatasourceVO VODatasource = (DatasourceVO)context.getUserChoices( PageType.Datasource );
                // In preview no database access happens, and the dependent pages get an empty
                // field list instead of real fields.
                if( !context.isPreview() ) {
                    // use a copy of the join list for checking
                    try {
                        databaseFactory.checkDBStatement( server, VODatasource, joinList.copy() );
                    } catch( Exception e ) {
                        // Any failure of the statement check, checked or unchecked, becomes a
                        // localized checkDBStatement error that keeps the original as cause; no
                        // other page has been touched yet.
                        throw new TransferException( e, context.getUserLocale(), ErrorCodes.checkDBStatement );
                    }
                    try {
                        fieldList = databaseFactory.createFieldVOList( joinList, server );
                    } catch( ReportException e ) {
                        // Field creation errors are wrapped rather than localized, so their
                        // message is the report exception's own message.
                        throw new WrappedTransferException( e );
                    }
                } else {
                    fieldList = new VOList<>();
                }
            }

            // changing db source table => clean these pages
            context.setPageData( PageType.Column, fieldList );
            // Filter, groups, chart and crosstab get the same field list as the columns; with null
            // changes they all get null.
            context.setPageData( PageType.Filter, fieldList );
            context.setPageData( PageType.Groups, fieldList );
            context.setPageData( PageType.Chart, fieldList );
            context.setPageData( PageType.Crosstab, fieldList );
            // A fresh summary data object is built with only its fields set;
            // SummaryTransfer.initPage fills its fields, and its groups outside data view mode,
            // when that page is initialized.
            SumPageDataVO sumPageDataVO = new SumPageDataVO();
            sumPageDataVO.setFields( fieldList == null ? null : fieldList.getVOList() );
            context.setPageData( PageType.Summary, sumPageDataVO );
            return true;
        }
    }

    /** 
     * {@inheritDoc} 
     */
    @Override
    public void canAdvanceFromPage( Page page, Locale locale, TransferContext context ) throws TransferException {
        // at least one table must be selected
        JoinListVO pageSettings = (JoinListVO)page.getUserChoices();
        // A missing choice and an empty table list both give the same requiresTable error.
        if( pageSettings == null ) {
            throw new TransferException( locale, ErrorCodes.requiresTable );
        }
        List<TableSourceVO> tableSources = pageSettings.getTableSourceList();
        if( tableSources == null || tableSources.size() == 0 ) {
            throw new TransferException( locale, ErrorCodes.requiresTable );
        }

        // check linking; the warning is only thrown once
        JoinConnectivity joinConnectivity = new JoinConnectivity( pageSettings );
        // An unconnected selection fails only the first time: the warning.join property marks the
        // warning as shown, and later calls on the same custom data pass even if tables stay
        // unlinked.
        if( !joinConnectivity.isConnected() ) {
            Properties customData = context.getCustomData();
            if( customData.getProperty( "warning.join" ) == null ) {
                customData.setProperty( "warning.join", "warning.join" );
                throw new TransferException( locale, ErrorCodes.linkingError );
            }
        }
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public void initPage( Page page, TransferContext context, boolean initial ) throws WrappedTransferException {
        // Without user choices on the datasource page, this method leaves the page data unchanged.
        try {
            DatasourceVO VODatasource = (DatasourceVO)context.getUserChoices( PageType.Datasource );
            if( VODatasource != null ) {
                String dbname = VODatasource.getName();
                if( !context.isPreview() ) {
                    // In preview the password check is skipped, but the database structure is
                    // still built.
                    databaseFactory.checkPassword( server.getPassword( dbname ), dbname );
                }
                DatabaseVO pageData = (DatabaseVO)page.getPageData();
                // The last argument is true only on a non-initial call; the result replaces the
                // page data only when it differs by equals, so an unchanged structure keeps the
                // existing instance.
                DatabaseVO data = databaseFactory.createDatabaseVO( VODatasource, server.getPassword( dbname ), true, !initial );
                if( pageData == null || !pageData.equals( data ) ) {
                    page.setPageData( data );
                }
            }
        } catch( ReportException e ) {
            // Report errors from the password check or from structure creation reach the caller
            // wrapped.
            throw new WrappedTransferException( e );
        }
    }

    /** 
     * {@inheritDoc} 
     */
    @Override
    public void finalFilter( Page page, Map<String, XMLSerializable> params, Locale locale ) {
    }

    /**
     * Checks whether all table sources are connected by the joins.
     */
    private static class JoinConnectivity {

        private final List<JoinVO> joins;

        private final List<TableSourceVO> tableSources;

        /**
         * Created anew by each isConnected call; holds the table sources reached so far, compared
         * by their equals and hashCode.
         */
        private Set<TableSourceVO> visited;

        private final JoinListVO joinList;

        /**
         * Reads both lists once; a null join list gives null lists and therefore an unconnected
         * result.
         */
        private JoinConnectivity( JoinListVO joinList ) {
            this.joinList = joinList;
            joins = joinList != null ? joinList.getJoinList() : null;
            tableSources = joinList != null ? joinList.getTableSourceList() : null;
        }

        /**
         * Runs a depth-first walk from the first table source, treating each join as an undirected
         * edge between two aliases, and reports connected when every table source was reached.
         * Example: tables A, B and C with one join A-B visit A and B, so 2 differs from 3 and the
         * result is false; adding a join B-C makes all three reachable.
         */
        public boolean isConnected() {
            if( tableSources == null || tableSources.size() == 0 ) {
                return false;
            }
            // A null join list counts as unconnected even for a single table, while an empty join
            // list with one table gives 1 == 1 and true.
            if( joins == null ) {
                return false;
            }

            visited = new HashSet<>( tableSources.size() );
            visit( tableSources.get( 0 ) );
            return visited.size() == tableSources.size();
        }

        /**
         * Recursion depth grows with the number of linked tables; the visited check stops cycles
         * such as A-B plus B-A from looping.
         */
        private void visit( TableSourceVO ts ) {
            if( visited.contains( ts ) ) {
                return;
            }
            visited.add( ts );
            String alias = ts.getAlias();
            for( JoinVO join : joins ) {
                String tsName1 = join.getFirstTSName();
                String tsName2 = join.getSecondTSName();
                // Both ends are tested, so the join direction does not matter; a join naming the
                // same alias twice just meets an already visited table.
                if( alias.equals( tsName1 ) ) {
                    visit( joinList.getTablesource( tsName2 ) );
                }
                if( alias.equals( tsName2 ) ) {
                    visit( joinList.getTablesource( tsName1 ) );
                }
            }
        }
    }
}

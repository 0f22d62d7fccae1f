/*
 * Handles the visual linking page, where tables and the joins between them are chosen.
 * applyChangesToPage checks the join statement, builds the available fields, and pushes them into
 * the Column, Filter, Groups, Chart, Crosstab and Summary pages. It then writes the fields back
 * into a copy of the join list on the session's VisualLinking page. canAdvanceFromPage requires at
 * least one table and uses JoinChecker to stop, once, when not all tables are linked. initPage
 * loads the database structure for the chosen datasource.
 */
package com.inet.adhoc.server.io.transfer;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.model.DatabaseVO;
import com.inet.adhoc.base.model.DatasourceVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.JoinListVO;
import com.inet.adhoc.base.model.JoinVO;
import com.inet.adhoc.base.model.SumPageDataVO;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.server.ISessionData;
import com.inet.adhoc.server.database.DatabaseFactory;
import com.inet.report.ReportException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Handles changes to the visual joins.
 */
public class VisualLinkingPageTransfer extends BaseTransfer {


    private final ISessionData sessionData;

    /**
     * One factory per handler instance; it checks statements and passwords, builds field lists and
     * builds the database structure.
     */
    private final DatabaseFactory databaseFactory;

    /**
     * @param sessionData current session data
     */
	public VisualLinkingPageTransfer(ISessionData sessionData) {
		this.databaseFactory = new DatabaseFactory();
        this.sessionData = sessionData;
	}
    
    @Override
    public boolean applyChangesToPage( Page page, VO data, TransferContext context ) throws TransferException, PageLoadException {
        JoinListVO linkingPageVO = (JoinListVO)data;
		// Compares with the choices the page still holds, since PageTransferManager stores the new
		// data only after this returns true.
		if( linkingPageVO != null && linkingPageVO.equalsTableSources( (JoinListVO)page.getUserChoices() ) ) {
			return true; //table sources unchanged, nothing to recompute
		}
        VOList fields = null;
        if( linkingPageVO != null ) {
            DatasourceVO datasource = (DatasourceVO)context.getUserChoices( PageType.Datasource );
			// In preview no database work is done, and every dependent page receives an empty
			// field list.
			if( !context.isPreview() ) {
				try {
                    databaseFactory.checkDBStatement( sessionData, datasource, linkingPageVO.copy() );
                } catch(Exception e) {
					// Any exception from the statement check becomes a TransferException with the
					// checkDBStatement code and keeps the original as its cause.
					throw new TransferException( e, context.getUserLocale(), ErrorCodes.checkDBStatement );
                }
				try {
                    fields = databaseFactory.createFieldVOList( linkingPageVO, sessionData );
				} catch( ReportException e ) {
					// A ReportException while building fields is reported as a page load failure
					// rather than a transfer error.
					throw new PageLoadException(e);
				}
			} else {
                fields = new VOList();
			}
        }
        // With null data, fields stays null, so the data of these pages is cleared. The Summary
        // page still gets a new SumPageDataVO whose fields are null.
        context.setPageData(PageType.Column, fields);
        context.setPageData(PageType.Filter, fields);
        context.setPageData(PageType.Groups, fields);
        context.setPageData(PageType.Chart, fields);
        context.setPageData(PageType.Crosstab, fields);
        SumPageDataVO spv = new SumPageDataVO();
		spv.setFields( fields == null ? null : fields.getVOList() );
		context.setPageData(PageType.Summary, spv);

        if( fields != null && fields.getVOList() != null && linkingPageVO != null ) {
            //copy properties (e.g. the aliases) back to the joinList
            JoinListVO clone = linkingPageVO.copy();
			//remove old fields
			for( TableSourceVO tableSourceVO : clone.getTableSourceList() ) {
				// Old fields are emptied first, so each table source afterwards holds only the
				// fields just built, with their current properties such as aliases.
				tableSourceVO.getFieldList().clear();
			}
            //copy field properties
			for( FieldVO fieldVO : (List<FieldVO>)fields.getVOList() ) {
                // Each field is added to the table source named by its table source name, so the
                // clone's table sources follow the newly built field list.
                clone.getTablesource( fieldVO.getTableSourceName() ).getFieldList().add( fieldVO );
            }
            // The clone is stored on the VisualLinking page fetched from the session, not on the
            // page argument.
            Page visualLinking = sessionData.getPage( PageType.VisualLinking );
            if( visualLinking != null ) {
                visualLinking.setUserChoices( clone );
            }
        }
		return true;
    }

    @Override
	public void canAdvanceFromPage( Page page, Locale locale, TransferContext context ) throws TransferException {
		JoinListVO userChoices = (JoinListVO)page.getUserChoices();
		if( userChoices == null ) {
			throw new TransferException( locale, ErrorCodes.requiresTable );
		}
		List<TableSourceVO> tableSourceList = userChoices.getTableSourceList();
		if( tableSourceList != null && tableSourceList.size() != 0 ) {
			// Unlinked tables stop advancing only on the first attempt. That attempt sets the
			// warning.join marker in the custom data, so a later attempt with the same joins
			// passes.
			if( !new JoinChecker( userChoices ).check() ) {
				Properties customData = context.getCustomData();
				if( customData.getProperty( "warning.join" ) == null ) {
					customData.setProperty( "warning.join", "warning.join" );
						throw new TransferException( locale, ErrorCodes.linkingError );
					}
				}
		} else {
			throw new TransferException( locale, ErrorCodes.requiresTable );
		}
    }

    /**
     * Tests whether the joins connect every table source. It walks depth-first from the first
     * table source and follows joins in both directions by alias.
     */
    private static class JoinChecker {

		private final List<JoinVO> joins;

		private final List<TableSourceVO> tableSources;

		private Set<TableSourceVO> reachableTableSources;

        private final JoinListVO joinList;

        private JoinChecker(JoinListVO joinList) {
            this.joinList = joinList;
			joins = joinList != null ? joinList.getJoinList() : null;
			tableSources = joinList != null ? joinList.getTableSourceList() : null;
        }

        /**
         * Checks if all tables are connected.
         *
         * @return true if all tableSoureces are connected, false if not.
         */
        public boolean check() {
			// A single table with a null join list fails, while one with an empty join list
			// passes, because the walk then reaches that one table.
			if( tableSources == null || tableSources.size() == 0 ) {
				return false;
			}
			if( joins == null ) {
                return false;
            }
			reachableTableSources = new HashSet<TableSourceVO>( tableSources.size() );
			visit( tableSources.get( 0 ) );
			// Compares counts. For example, with tables A, B and C and a single join A-B, the walk
			// reaches only A and B, 2 is not 3, and check returns false.
			return reachableTableSources.size() == tableSources.size();
        }

        /**
         * Recursive method to visit all reachable joins.
         *
         * @param tsvo tableSourceVO
         */
        private void visit(TableSourceVO tsvo) {
            // The visited set ends the recursion on cycles, for example when joins A-B and B-A
            // both exist.
            if( reachableTableSources.contains( tsvo ) ) {
                return;
            } else {
				reachableTableSources.add( tsvo );
            }
			String alias = tsvo.getAlias();

			Iterator<JoinVO> it = joins.iterator();
			while( it.hasNext() ) {
				JoinVO joinVO = it.next();
				String first = joinVO.getFirstTSName();
				String second = joinVO.getSecondTSName();
				// Both ends of each join are tested, so a join links its tables whichever side
				// names them.
				if( alias.equals( first ) ) {
					visit( joinList.getTablesource( second ) );
				}
				if( alias.equals(second) ) {
					visit( joinList.getTablesource( first ) );
				}
            }
        }
	}

    @Override
    public void initPage( Page page, TransferContext context, boolean invalidate ) throws PageLoadException {
		try {
			DatasourceVO datasourceVO = (DatasourceVO)context.getUserChoices( PageType.Datasource );
			if( datasourceVO != null ) {
				String dataSourceName = datasourceVO.getName();
				// The password check runs only outside preview, and only when allowPasswordCheck
				// is missing or is "true" ignoring case. Boolean.valueOf turns any other text into
				// false.
				if( !context.isPreview() && Boolean.valueOf( context.getCustomData().getProperty( "allowPasswordCheck", "true" ) ) ) {
                databaseFactory.checkPassword( sessionData.getPassword( datasourceVO.getName() ), dataSourceName);
				}
				DatabaseVO oldPageData = (DatabaseVO)page.getPageData();
                DatabaseVO newPageData = databaseFactory.createDatabaseVO( datasourceVO, sessionData.getPassword( datasourceVO.getName() ), true, !invalidate, null );
				// Page data is replaced only when it differs, so an equal existing object stays in
				// place.
				if( oldPageData == null || !oldPageData.equals( newPageData ) ) {
					page.setPageData( newPageData );
				}
			}
		} catch( ReportException e ) {
			throw new PageLoadException(e);
		}
	}

    @Override
    public void finalFilter( Page page, Map<String, XMLSerializable> customParameter, Locale locale ) {
    }
}

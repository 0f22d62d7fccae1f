/*
 * Serves the report-type page. finalFilter sends the cached layout tree to the client only when
 * the client's last-update stamp is not newer than the cache's. It always returns the cache stamp
 * in the custom parameters, so the next request can compare against it. preparePage throws when no
 * number has been chosen, except on the Report page itself.
 */
package com.inet.adhoc.server.io.transfer;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.model.NumberVO;
import com.inet.adhoc.base.model.ReportTypeVO;
import com.inet.adhoc.base.model.ReportTypesMapVO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableLong;
import com.inet.adhoc.server.cache.LayoutCache.SessionLayouts;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Report type handling
 */
public class ReportTypesPageTransfer extends BaseTransfer {

    private final SessionLayouts reportTypeCache;

    /**
     * @param reportTypeCache the cache with the pre-readed report types
     */
	public ReportTypesPageTransfer( SessionLayouts reportTypeCache ) {
		this.reportTypeCache = reportTypeCache;
	}

	@Override
	public void preparePage( Page page, TransferContext context, boolean invalidate ) throws TransferException {
		NumberVO userChoices = (NumberVO)page.getUserChoices();
		if( userChoices == null && page.getPageType() != PageType.Report ) {
			throw new TransferException( context.getUserLocale(), ErrorCodes.requiresTemplate );
		}
	}

    @Override
    public void finalFilter( Page page, Map<String, XMLSerializable> customParameter, Locale locale ) {
        // A missing KEY_LAST_UPDATE counts as 0, which makes the comparison below true for any
        // non-negative server stamp.
        long clientLastUpdate = 0;
        XMLSerializable lastUpdate = customParameter.get( "KEY_LAST_UPDATE" );
        if( lastUpdate != null ) {
            clientLastUpdate = ((XMLSerializableLong)lastUpdate).getValue();
        }
        ReportTypesMapVO reportTypeMap = null;
        long serverLastUpdate = reportTypeCache.getLastUpdateTime();
        // Equal stamps also resend the map. For example, client 500 and server 500 sends it, while
        // client 600 and server 500 leaves reportTypeMap null, and the page data is then set to
        // null.
        if( clientLastUpdate <= serverLastUpdate ) {
            reportTypeMap = new ReportTypesMapVO();
            Map<String, ArrayList<ReportTypeVO>> reportTypesMap = reportTypeCache.getLayoutTree();
            if( reportTypesMap != null ) {
				for( ArrayList<ReportTypeVO> arrayList : reportTypesMap.values() ) {
                    if( arrayList == null ) {
                        continue;
                    }
					for( int i = 0; i < arrayList.size(); i++ ) {
                        ReportTypeVO rt = arrayList.get( i );
                        // Each entry in the list from getLayoutTree is replaced in place by a copy
                        // that carries only the id, the display name for the given locale and the
                        // thumbnail, with null as the second constructor argument.
                        ReportTypeVO copy= new ReportTypeVO( rt.getId(), null, rt.getDisplayName( locale ) );
						copy.setThumbnail( rt.getThumbnail() );
                        arrayList.set( i, copy );
                    }
                }
            }
            reportTypeMap.setReportTypesMap( reportTypesMap );
        }
        page.setPageData( reportTypeMap );
        // Written even when no map was sent, so the client always receives the current server
        // stamp.
        customParameter.put( "KEY_LAST_UPDATE", new XMLSerializableLong( serverLastUpdate ) );
    }
}

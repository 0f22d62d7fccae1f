package com.inet.gwt.common.shared;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.inet.gwt.common.shared.model.HelpSearchResult;
import com.inet.help.model.HelpPage;
import com.inet.report.SkipDotNetCapitalizing;

import java.util.List;

/**
 * A service to get data from the help module.
 *
 */
@SkipDotNetCapitalizing
@RemoteServiceRelativePath("helpService")
public interface HelpService extends RemoteService {

    /**
     * Get a HelpPage.
     *
     * @param filename
     * @return  the HelpPage
     */
    HelpPage getHelpPage( String filename );

    /**
     * @return List. All helppages with the parent folder as Parent or null.
     */
    List<HelpPage> getRootPages();

    /**
     * @param query
     * @return List. All helppages with a title starting with the query.
     */
    List<HelpSearchResult> search( String query );
}

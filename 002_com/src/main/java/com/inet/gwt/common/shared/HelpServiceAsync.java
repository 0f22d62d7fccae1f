package com.inet.gwt.common.shared;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.inet.gwt.common.shared.model.HelpSearchResult;
import com.inet.help.model.HelpPage;

import java.util.List;

/**
 * The asynchronous interface for {@link HelpService}.
 */
public interface HelpServiceAsync {

    /**
     * Get a HelpPage.
     *
     * @param filename
     * @param callback
     */
    void getHelpPage( String filename, AsyncCallback<HelpPage> callback );

    /**
     * Get all helppages with the parent folder as Parent or null.
     */
    void getRootPages( AsyncCallback<List<HelpPage>> callback );

    /**
     * Runs a search for help pages matching the query; the matching rule is applied on the server,
     * and the results reach the callback.
     */
    void search( String query, AsyncCallback<List<HelpSearchResult>> callback );

}

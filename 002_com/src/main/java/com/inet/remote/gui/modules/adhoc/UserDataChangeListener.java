/*
 * Sends user-choice changes from a wizard page to the server and, once the server answers,
 * refreshes the navigation buttons and re-fires the change on the workspace. The workspace creates
 * one instance, registers it on some pages and calls it from propagateUserChoices.
 */
package com.inet.remote.gui.modules.adhoc;

import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Reacts to user data changes on the ad-hoc pages by sending data to the server.
 */
class UserDataChangeListener implements PropertyChangeListener {

    final AdhocWorkspace workspace;

    public UserDataChangeListener( AdhocWorkspace workspace ) {
        this.workspace = workspace;
    }

    public void propertyChange( final PropertyChangeEvent evt ) {
        // The workspace sets this flag while it applies a server response, so page data set from
        // that response does not send a request back.
        if ( workspace.lock ) {
            return;
        }

        // The event is built with the page type as old value and the new user choices as new
        // value.
        PageType pageType = (PageType)evt.getOldValue();
        VO userData = (VO)evt.getNewValue();

        ActionListener listener = new ActionListener() {

            public void actionPerformed( ActionEvent event ) {
                IResponse response = (IResponse)event.getSource();
                workspace.updateNavigation( response.getAvailablePageTypes(), response.getEnabledPageTypes(),
                                            response.getCurrentPage().getPageType() );
                workspace.firePropertyChange( "PROP_USER_DATA_CHANGE", evt.getOldValue(), evt.getNewValue() );
            }
        };
        IRequest request = workspace.getConfig().getReqFactory().createPageRequest( pageType, pageType, userData, true );
        workspace.sendRequest( request, listener, pageType.name(), false );
    }
}

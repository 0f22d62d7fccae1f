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
 * Listener for Property events in the AHPanel. Their original source is usually an adhoc AHPage. The events are
 * forwarded to the server to update the current settings. If it gets a response from the server, it will be used to set
 * states of the menu-buttons.
 */

class PanelPropertyListener implements PropertyChangeListener {

    final AdHocPanel panel;

    /**
     * @param panel
     */
    PanelPropertyListener( AdHocPanel panel ) {
        this.panel = panel;
    }

    /**
     * {@inheritDoc}
     */
    public void propertyChange( final PropertyChangeEvent event ) {
        // handlingResponse is true while responseListener applies server data to a page. Property
        // changes raised during that work come from the panel itself, and they must not be sent
        // back to the server as user edits.
        if( panel.handlingResponse ) {

            // ignore this property change, because it is triggered by AHPanel
            return;
        }

        // the page type and the changed user data of the event
        PageType changedPage = (PageType)event.getOldValue();
        VO changedUserData = (VO)event.getNewValue();

        ActionListener listener = new ActionListener() {

            final PropertyChangeEvent oldEvent;
            final PanelPropertyListener outer;

            {
                this.outer = PanelPropertyListener.this;
                this.oldEvent = event;
            }

            public void actionPerformed( ActionEvent e ) {

                IResponse response = (IResponse)e.getSource();

                // enable/disable buttons suitable for this page
                outer.panel.updateAvailablePages( response.getAvailablePageTypes(), response.getEnabledPageTypes(),
                                                  response.getCurrentPage().getPageType() );

                // fire a property change with the values of the original event
                outer.panel.firePropertyChange( "PROP_USER_DATA_CHANGE", oldEvent.getOldValue(), oldEvent.getNewValue() );
            }

        };

        // The request's source and target are the same page, and the last argument is true, unlike
        // the navigation requests, which pass false.
        IRequest request = panel.getConfig().getReqFactory().createPageRequest( changedPage, changedPage,
                                                                                changedUserData, true );
        panel.sendRequest( request, listener, changedPage.name(), false );
    }
}

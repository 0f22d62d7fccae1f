package com.inet.remote.gui.modules.adhoc;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.AHConfigBase;
import com.inet.adhoc.base.AHHelpProvider;
import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.AHConstants;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageChecker;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.base.xml.XMLSerializableInteger;
import com.inet.adhoc.base.xml.XMLSerializableLong;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.ResponseException;
import com.inet.remote.gui.RemoteApplication;
import com.inet.remote.gui.RemoteException;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.modules.adhoc.components.PasswordDialog;
import com.inet.remote.gui.modules.adhoc.page.AdhocPage;
import com.inet.remote.gui.modules.adhoc.page.ChartPage;
import com.inet.remote.gui.modules.adhoc.page.ColumnPage;
import com.inet.remote.gui.modules.adhoc.page.CrosstabPage;
import com.inet.remote.gui.modules.adhoc.page.DataViewPage;
import com.inet.remote.gui.modules.adhoc.page.DatasourcePage;
import com.inet.remote.gui.modules.adhoc.page.DocumentPage;
import com.inet.remote.gui.modules.adhoc.page.FilterPage;
import com.inet.remote.gui.modules.adhoc.page.GroupsPage;
import com.inet.remote.gui.modules.adhoc.page.MailingLabelPage;
import com.inet.remote.gui.modules.adhoc.page.ReportSelectPage;
import com.inet.remote.gui.modules.adhoc.page.SummaryPage;
import com.inet.remote.gui.modules.adhoc.page.VisualLinkingPage;
import com.inet.remote.gui.style.AdHocStyle;
import com.inet.report.BaseUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.TaskQueueHandle;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

/**
 * Principal panel class for the ad hoc GUI. Extends <code>ContentPane</code>. Manages the navigation menu plus the
 * currently selected page.
 */

public class AdHocPanel extends ContentPane implements AHConstants, ActionListener {

    private static final Pattern htmlTagPattern = Pattern.compile("</?(?:html|body|p|div|br|head|title)>", Pattern.CASE_INSENSITIVE);

    private HashMap<PageType, AdhocPage> pages = new HashMap<PageType, AdhocPage>();
    private ContentPane pageContainer = new ContentPane(); // the container for the actual wizard page

    private AdhocToolbar navigator; // the navigation bar with shortcut buttons to the pages

    private ActionListener cancelListener;

    private AHConfigBase config;

    private RequestThread workerThread;
    /**
     * false, if request is triggered from the action listeners of this class, true, if triggered within this class
     */
    boolean handlingResponse;

    private Long lastUpdate;

    private ActionListener responseListener = new ActionListener() {

        /**
         * {@inheritDoc}
         */
        public void actionPerformed( ActionEvent e ) {

            IResponse response = (IResponse)e.getSource();
            try {
                // handle the response
                handlingResponse = true;
                handleResponse( response );
            } catch( Throwable t ) {
                BaseUtils.error( t );
            } finally {
                handlingResponse = false;
            }

        }

    };
    private PropertyChangeListener userDataListener = new PanelPropertyListener(this);
    private final MessageBundle localizer;
    private ApplicationInstance application;
    private TaskQueueHandle taskQueue;
    private int revision;
    private final SplitPane splitPane;
    private boolean uploadActive = false;
    private boolean storeActive = false;
    private int uploadLimit = -1;
    private boolean dataViewMode;

    private List<PageType> availablePageTypes;
    private PageChecker.WARNING warning;

    /**
     * @param config the configuration that controls the behavior of this panel.
     * @param splitPane
     */
    public AdHocPanel( AHConfigBase config, MessageBundle localizer, SplitPane splitPane ) {

        super();

        this.config = config;
        this.localizer = localizer;
        this.splitPane = splitPane;

        application = ApplicationInstance.getActive();

        initLayout();

    }

    private void initLayout() {

        navigator = new AdhocToolbar( localizer, this );

        // default page
        pageContainer.add( getPage( PageType.Report ) );
        updateDescription( PageType.Report );

        SplitPane splitPane = new SplitPane( 5, new Extent( 45, Extent.PX ) );
        splitPane.add( navigator );
        splitPane.add( pageContainer );

        this.add( splitPane );

        splitPane.setStyleName( AdHocStyle.splitHeader.getName() );

        navigator.setListener( this );
    }

    /**
     * @return the configuration that controls the behavior of this panel.
     */
    public AHConfigBase getConfig() {
        return config;
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent e ) {

        String ac = e.getActionCommand();

        if( "ACTION_CANCEL".equals( ac ) ) {
            if( cancelListener != null ) {
                cancelListener.actionPerformed( e );
            }
            return;
        }

        if( "ACTION_FINISH".equals( ac ) ) {
            onFinish( e );
            return;
        }

        if( "ACTION_SHOW".equals( ac ) ) {
            onShow( e );
            return;
        }

        if( "ACTION_MINIMIZE".equals( ac ) ) {
            if( cancelListener != null ) {
                cancelListener.actionPerformed( e );
            }
            return;
        }

        if( "ACTION_MAXIMIZE".equals( ac ) ) {
            if( cancelListener != null ) {
                cancelListener.actionPerformed( e );
            }
            return;
        }

        if( "ACTION_BACK".equals( ac ) ) {
            showPage( PageType.Previous );
            return;
        }

        if( "ACTION_NEXT".equals( ac ) ) {
            showPage( PageType.Next );
            return;
        }

        PageType p = null;
        try {
            p = PageType.valueOf( ac );
        } catch( RuntimeException re ) {

            // can get ignored. this is done explicitly for the case
            // that ac is not a valid PageType, but an unknown action command
        }

        // An unknown action command leaves p null, and nothing is requested. The split position is
        // still adjusted in that case.
        if( p == null || p == getCurrentPage().getPageType() ) {
            // don't re-request the current page
        } else {
            // ask the server for the page of the selected type
            showPage( p );
        }

        adjustSplitPosition();

    }

    public void adjustSplitPosition() {

        Extent se = splitPane.getSeparatorPosition();
        Extent ch = getNavigator().getRenderButton().getDeterminedHeight();
        // The separator is reset to 50 px only when the render button's height is at most 150 px
        // past the separator, for example 180 − 45 = 135. Either extent being null skips the
        // reset.
        if( ch != null && se != null && ch.getValue() - se.getValue() <= 150 ) {
            splitPane.setSeparatorPosition( new Extent( 50 ) );
        }
    }

    /**
     * @param ae the action event that fired the action.
     */
    private void onFinish( ActionEvent ae ) {

        if( cancelListener != null ) {

            AdhocPage page = getCurrentPage();
            VO userChoices = page.getUserChoices();

            // A request from a page to itself carries a copy of the user choices, so the page's
            // own VO is not handed to the request. KEY_PRE_RENDER is added only on finish.
            IRequest req = getConfig().getReqFactory().createPageRequest( page.getPageType(), page.getPageType(),
                                                                          userChoices != null ? userChoices.copy() : userChoices, false );
            req.getProperties().put( "KEY_PRE_RENDER", new XMLSerializableBoolean( true ) );

            sendRequest( req, cancelListener, "ACTION_FINISH", false );
            // After finishing on the Report page, the Report page is reloaded so it reflects the
            // state produced by the finish request.
            if( getCurrentPage().getPageType() == PageType.Report ) {
                reloadPage( PageType.Report, false );
            }
        }

    }

    /**
     * @param ae the action event that fired the action.
     */
    private void onShow( ActionEvent ae ) {

        if( cancelListener != null ) {

            AdhocPage page = getCurrentPage();
            VO userChoices = page.getUserChoices();

            IRequest req = getConfig().getReqFactory().createPageRequest( page.getPageType(), page.getPageType(),
                                                                          userChoices != null ? userChoices.copy() : userChoices, false );
            sendRequest( req, cancelListener, "ACTION_SHOW", false );
        }

    }

    /**
     * Request a new page of the specified type from the server.
     *
     * @param pt the id of a new page to show.
     */
    public void showPage( PageType pt ) {

        AdhocPage page = getCurrentPage();
        IRequest req = getConfig().getReqFactory().createPageRequest( page.getPageType(), pt, page.getUserChoices(), false );
        // Without an earlier update time, the request is stamped with the current time. A
        // lastUpdate of 0, set by reloadPage or resetLastUpdate, passes through as 0.
        long lu = lastUpdate != null ? lastUpdate : System.currentTimeMillis();
        req.getProperties().put( "KEY_LAST_UPDATE", new XMLSerializableLong( lu ) );

        sendRequest( req, responseListener, pt.name(), false );
    }

    /**
     * Send a request to the server to initialize this panel
     */
    public void requestInit() {

        // fire initial request with default report
        sendRequest( getConfig().getReqFactory().createInitRequest( ApplicationInstance.getActive().getLocale() ), new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {

                HashMap properties = ( (IResponse)e.getSource() ).getProperties();
                if( properties != null ) {
                    Object uploadActiveData = properties.get( "KEY_UPLOAD_ACTIVE" );
                    if( uploadActiveData instanceof XMLSerializableBoolean ) {
                        uploadActive = ( (XMLSerializableBoolean)uploadActiveData ).getValue();
                    }
                    Object storeActiveData = properties.get( "KEY_STORE_ACTIVE" );
                    if( storeActiveData instanceof XMLSerializableBoolean ) {
                        storeActive = ( (XMLSerializableBoolean)storeActiveData ).getValue();
                    }
                    Object uploadLimitData = properties.get( "KEY_UPLOAD_LIMIT" );
                    if( uploadLimitData instanceof XMLSerializableInteger ) {
                        uploadLimit = ( (XMLSerializableInteger)uploadLimitData ).getValue();
                    }
                }

                navigator.update();
                responseListener.actionPerformed( e );
            }

        }, "startWizard", false );
    }

    /**
     * Examine the response, delegate things to the currently visible page and, if necessary, switch the currently
     * visible page.
     *
     * @param response the response to be handled
     */
    private synchronized void handleResponse( IResponse response ) {

        // determine, if we have to switch the currently visible page
        Page newPage = response.getCurrentPage();
        PageType pageType = newPage.getPageType();
        // Pages are built lazily and cached by type, so this returns the same instance for every
        // later response of this type.
        AdhocPage adhocPage = getPage( pageType );

        updateDescription( pageType );

        // show the help page
        AHHelpProvider.HelpType helpType = AHBaseUtils.mapPageToHelpType( pageType );
        AHHelpProvider helpProvider = config.getHelpProvider();
        helpProvider.showHelp( helpProvider.getURL( helpType ) );

        if( pageType == PageType.Report ) {
            XMLSerializable ulupd = (XMLSerializable)response.getProperties().get( "KEY_LAST_UPDATE" );
            if( ulupd != null ) {
                // Only Report responses update lastUpdate, so later requests carry the report's
                // server timestamp.
                lastUpdate = ( (XMLSerializableLong)ulupd ).getValue();
            }
        }
        if( response.getAvailablePageTypes() != null ) {
            // When the server sends no page list, dataViewMode keeps its previous value.
            dataViewMode = response.getAvailablePageTypes().contains( PageType.DataView );
        }

        adhocPage.setProperty( "KEY_READY_REPORT", response.getProperties().get( "KEY_READY_REPORT" ) );
        adhocPage.setPageData( newPage.getPageData() );
        adhocPage.setUserChoices( newPage.getUserChoices() );

        // now replace the old page with the new one
        if( adhocPage != getCurrentPage() ) {
            pageContainer.removeAll();
            pageContainer.add( adhocPage );
        }
        
        // set navigation buttons for the available page types
        updateAvailablePages( response.getAvailablePageTypes(), response.getEnabledPageTypes(), pageType );
    }

    
    private void updateDescription(PageType pageType) {
        RemoteApplication application = (RemoteApplication)ApplicationInstance.getActive();
        application.getMainPane().getHeader().setDescription( localizer.getMsg( "PageType." + pageType ), localizer.getMsg( "PageType." + pageType + ".Desc" ) );
    }

    /**
     * Sends changed user data of the current page to the server.
     *
     * @param node the new user data of the current page.
     */
    public void propagateChange( VO node ) {
        AdhocPage currentPage = getCurrentPage();
        if( currentPage != null ) {
            userDataListener.propertyChange(new PropertyChangeEvent(
                    currentPage,
                    "",
                    currentPage.getPageType(),
                    node));
        }
    }

    /**
     * Request a new page from the server. Keep the current user inputs via <code>getUserChoices()</code>!
     *
     * @param pageType the page type of the page to show after reloading.
     * @param adjustSplit true, if the split position should be adjusted
     */
    public void reloadPage( PageType pageType, boolean adjustSplit ) {

        // A null pageType means reload the current page. If no page is shown either, nothing is
        // sent.
        if( pageType == null ) {
            AdhocPage currentPage = getCurrentPage();
            pageType = currentPage != null ? currentPage.getPageType() : null;
        }

        if( pageType != null ) {
            AdhocPage currentPage = getCurrentPage();

            IRequest request;
            // When the target type differs from the current page, a page request carries the
            // current user choices over. A plain reload request would lose them.
            if( currentPage != null && currentPage.getPageType() != pageType ) {
                // in adhoc when reloading report with current settings but another target page
                // is desired
                request = getConfig().getReqFactory().createPageRequest( currentPage.getPageType(), pageType, currentPage.getUserChoices(), false );
            } else {
                request = getConfig().getReqFactory().createReloadRequest( pageType );
            }

            if( adjustSplit ) {
                adjustSplitPosition();
            }

            lastUpdate = new Long( 0 );
            // Setting lastUpdate to 0 before sending makes sendRequest stamp KEY_LAST_UPDATE with
            // 0 instead of the current time, so the server treats the report as not up to date and
            // sends it back in full.
            sendRequest( request, responseListener, pageType.name(), false );
        }

    }

    public void resetLastUpdate() {
        lastUpdate = new Long( 0 );
    }

    public void sendRequest( IRequest request, ActionListener listener, String actionCommand, boolean directRequest ) {

        if( directRequest ) {

            // Only one direct worker runs at a time. A running one is flagged cancelled rather
            // than stopped, so its response is simply dropped.
            if( workerThread != null && workerThread.isAlive() ) {
                workerThread.cancel();
            }

            workerThread = new RequestThread( request, listener, actionCommand );
            workerThread.start();

        } else {
            // The properties are copied before KEY_LAST_UPDATE is written. If a password dialog
            // interrupts the request, the retry restores this copy, so it starts from the caller's
            // properties and not from the stamped ones.
            HashMap savedProperties = new HashMap<>();
            if( request.getProperties() != null ) {
                savedProperties.putAll( request.getProperties() );
            }
            try {
                // fire the request
                long tt = lastUpdate != null ? lastUpdate : System.currentTimeMillis();

                if( request.getProperties() != null ) {
                    request.getProperties().put( "KEY_LAST_UPDATE", new XMLSerializableLong( tt ) );
                }
                IResponse response = getConfig().getReqHandler().handleRequest( request, false );
                applyRevision( response );
                applyWarning( response );
                // delegate the response object to the listener
                listener.actionPerformed( new ActionEvent( response, actionCommand ) );
                HashMap properties = response.getProperties();
                // The toolbar is told about a changed layout only when the response carries both
                // KEY_STORE_REF_ID and KEY_STORE_SAVE_ID as integers.
                if( properties != null && properties.get( "KEY_STORE_REF_ID" ) instanceof XMLSerializableInteger && properties.get( "KEY_STORE_SAVE_ID" ) instanceof XMLSerializableInteger ) {
                    int ref = ( (XMLSerializableInteger)properties.get( "KEY_STORE_REF_ID" ) ).getValue();
                    int id = ( (XMLSerializableInteger)properties.get( "KEY_STORE_SAVE_ID" ) ).getValue();
                    navigator.onLayoutTypeChanged( ref, id );
                }
            } catch( ResponseException ex ) {
                // A failed Init request leaves no usable page behind. The header description is
                // cleared and the error is rethrown as a RemoteException instead of being shown in
                // a dialog.
                if( request.getCommand() == AHCommand.Init ) {
                    ( (RemoteApplication)ApplicationInstance.getActive() ).getMainPane().getHeader().setDescription( null, "" );
                    throw new RemoteException( ex.getMessage() );
                }
                XMLSerializable xmlSerializable = ex.getProperty( "KEY_PASSWORD_REQUIRED" );
                if( xmlSerializable instanceof XMLSerializableString ) {
                    String servletPath = ( (XMLSerializableString)xmlSerializable ).getValue();
                    PasswordDialog passwordDialog = new PasswordDialog( servletPath, AdHocPanel.this, localizer );
                    passwordDialog.addWindowPaneListener( new WindowPaneListener() {

                        @Override
                        public void windowPaneClosing( WindowPaneEvent e ) {
                            if( passwordDialog.isConfirmed() ) {
                                if( request.getProperties() != null ) {
                                    // The request is replayed with the properties saved before the
                                    // first attempt. The retry then stamps a fresh KEY_LAST_UPDATE
                                    // itself.
                                    request.getProperties().clear();
                                    request.getProperties().putAll( savedProperties );
                                }
                                // This re-entry is synchronous, and it can open another
                                // PasswordDialog if the password is still rejected.
                                sendRequest( request, listener, actionCommand, false );
                            }
                        }

                    } );
                } else {
                    showError( ex );

                    // checks if the report was modified or updated on the server and can either recover or needs full reloading
                    if( ex.getErrorCode() == ErrorCodes.layoutRemoved.getErrorCodeCC() ) {
                        // our page probably contains actions on fields that no longer exists and no valid models
                        getPage( PageType.Report ).setUserChoices( null );
                        // not sure if it should be called immediately
                        IRequest req = getConfig().getReqFactory().createReloadRequest( PageType.Report );
                        adjustSplitPosition();
                        lastUpdate = new Long( 0 );
                        // This reload goes back through sendRequest. If it hits the same error
                        // again, it recurses again.
                        sendRequest( req, responseListener, PageType.Report.name(), false );
                    }
                }
            }
        }
    }

    /**
     * Consume an optional KEY_WARNING property.
     *
     * @param response response object optional with the property.
     */
    private void applyWarning( IResponse response ) {
        if( response == null || response.getProperties() == null ) {
            return;
        }
        XMLSerializable value = (XMLSerializable)response.getProperties().get( "KEY_WARNING" );
        if( value instanceof XMLSerializableString ) {
            try {
                // An unknown warning name leaves the previous warning unchanged.
                warning = PageChecker.WARNING.valueOf( ( (XMLSerializableString)value ).getValue() );
            } catch( IllegalArgumentException e ) {
                // can be ignored
            }
        }

    }

    /**
     * Consume an optional KEY_REVISION property.
     * <p>
     * {@link #getRevision()}
     *
     * @param response response object optional with the revision property.
     */
    private void applyRevision( IResponse response ) {
        if( response == null || response.getProperties() == null ) {
            return;
        }
        XMLSerializable value = (XMLSerializable)response.getProperties().get( "KEY_REVISION" );
        if( value instanceof XMLSerializableInteger ) {
            revision = ( (XMLSerializableInteger)value ).getValue();
        }
    }

    /**
     * @return the server revision id.
     */
    public int getRevision() {
        return revision;
    }

    public AdhocToolbar getNavigator() {
        return navigator;
    }

    /**
     * Set the selected state of the navigation menu buttons to the values contained in <code>availablePages</code> (on)
     * and <code>enabledPages</code> (enabled).
     *
     */

    final void updateAvailablePages( List<PageType> availablePages, List<PageType> enabledPages, PageType currentPage ) {
        navigator.updateButtonStates( availablePages, enabledPages, currentPage );
        this.availablePageTypes = availablePages;
    }

    public boolean isPageAvailable( PageType pageType ) {
        return availablePageTypes.contains( pageType );
    }

    /**
     * Handles errors and exceptions that occurred on the server and displays them in a suitable ErrorDialog.
     *
     * @param e the response containing the error enclosed in a <code>ResponseException</code>.
     */
    public void showError( ResponseException e ) {
        BaseUtils.error( e );

        // Type 0 is shown as an info message. Other types show the cause when there is one, with a
        // stack trace dialog only if a trace string exists.
        if( e.getType() == 0 ) {
            String message = e.getMessage();
            if( message != null ) {
                message = stripHtml( message );
            }
            new MessageDialog( localizer.getMsg( "error.info" ), message, 0 );
        } else {
            String message = e.getCause() != null ? e.getCause().toString() : e.getMessage();
            if( message != null ) {
                message = stripHtml( message );
            }
            if( e.getStackTraceString() != null ) {
                new MessageDialog( localizer.getMsg( "error.heading" ), message, e, 2 );
            } else {
                new MessageDialog( localizer.getMsg( "error.warning" ), message, 1 );
            }
        }
    }

    /*
     * Remove the html, body, p, div, br, head and title tags, so e.g. a message
     * "<html>Error in report Sample.rpt</html>" looks better. Other tags stay in the text.
     */
    private String stripHtml( String text ) {

        // The result stays null until the first match, so text without these tags is returned as
        // the same instance. For example, "<p>a<br>b</p>" becomes "ab".
        StringBuilder result = null;
        int processed = 0;
        int lastReplacePos = 0;
        Matcher matcher = htmlTagPattern.matcher( text );
        while( matcher.find() ) {

            if( result == null ) {
                result = new StringBuilder();
            }

            // copy normal text and discard html tag
            int start = matcher.start();
            if( start > lastReplacePos ) {
                result.append( text.substring( lastReplacePos, start ) );
            }
            lastReplacePos = matcher.end();
        }
        if( result != null && lastReplacePos < text.length() ) {
            result.append( text.substring( lastReplacePos ) );
        }

        return result != null ? result.toString() : text;
    }

    /**
     * Returns the page with the specified type.
     *
     * @param pt the type of the page.
     * @return the page itself.
     */
    public AdhocPage getPage( PageType pt ) {

        AdhocPage page;
        if( ( page = pages.get( pt ) ) == null ) {

            switch( pt ) {
            case Report:
                page = new ReportSelectPage( localizer );
                // Only these four pages register userDataListener, so only their changes are sent
                // to the server through PanelPropertyListener.
                page.addPropertyChangeListener( "PROP_USER_DATA_CHANGE", userDataListener );
                break;
            case Datasource:
                page = new DatasourcePage( localizer );
                page.addPropertyChangeListener( "PROP_USER_DATA_CHANGE", userDataListener );
                break;
            case VisualLinking:
                page = new VisualLinkingPage( localizer );
                page.addPropertyChangeListener( "PROP_USER_DATA_CHANGE", userDataListener );
                break;
            case DataView:
                page = new DataViewPage( localizer, this );
                page.addPropertyChangeListener( "PROP_USER_DATA_CHANGE", userDataListener );
                break;
            case Column:
                page = new ColumnPage( localizer, this);
                break;
            case Filter:
                page = new FilterPage( localizer, this);
                break;
            case Groups:
                page = new GroupsPage( localizer, this);
                break;
            case Summary:
                page = new SummaryPage( localizer, this);
                break;
            case Chart:
                page = new ChartPage( localizer );
                break;
            case Crosstab:
                page = new CrosstabPage( localizer, this);
                break;
            case MailingLabel:
                page = new MailingLabelPage( localizer );
                break;
            case Document:
                page = new DocumentPage( localizer );
                break;
            default:
                page = new AdhocPage( pt );
                break;
            }

            // Every page, including the generic fallback, gets this panel as its view context
            // before it is cached.
            page.setViewContext( this );
            pages.put( pt, page );

        }

        return page;
    }

    public VO getUserChoices( PageType pt ) {
        AdhocPage page = pages.get( pt );
        if( page != null ) {
            return page.getUserChoices();
        }
        return null;
    }

    public AdhocPage getCurrentPage() {
        if( pageContainer.getComponentCount() > 0 ) {
            return (AdhocPage)pageContainer.getComponent( 0 );
        }
        return null;
    }

    public void setCancelListener( ActionListener listener ) {
        cancelListener = listener;
    }

    public String getTitleText() {
        String header = localizer.getMsg( getCurrentPage().getPageType().getI18nKey() );
        // This cast assumes the page cached for Report is a ReportSelectPage, which getPage
        // guarantees when it builds it.
        String reportName = ( (ReportSelectPage)getPage( PageType.Report ) ).getSelectedReportName();
        return header + ( reportName == null ? "" : " - " + reportName );
    }

    public boolean isUploadActive() {
        return uploadActive;
    }

    public boolean isStoreActive() {
        return storeActive;
    }

    public int getUploadLimit() {
        return uploadLimit;
    }

    /**
     * Check if should render the special data view mode.
     * <p>
     *
     * @return true special data view mode
     */
    public boolean isDataViewMode() {
        return dataViewMode;
    }

    /**
     * @return the warning
     */
    public PageChecker.WARNING getWarning() {
        // WARNING.none is reported as null, so callers need only a null check.
        return warning == PageChecker.WARNING.none ? null : warning;
    }

    /**
     * Makes the property change notification available to the listeners of this package.
     */
    @Override
    protected void firePropertyChange( String propertyName, Object oldValue, Object newValue ) {
        super.firePropertyChange( propertyName, oldValue, newValue );
    }

    private class RequestThread extends Thread {

        private boolean cancelled;
        private IRequest request;
        private ActionListener listener;
        private String requestName;

        /**
         * @param request the request to send
         * @param listener the listener that receives the response
         * @param requestName the action command of the response event
         */
        public RequestThread( IRequest request, ActionListener listener, String requestName ) {
            super( "AHWorkerThread" );
            this.request = request;
            this.listener = listener;
            this.requestName = requestName;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {

            try {

                // handle the request
                final IResponse response = getConfig().getReqHandler().handleRequest( request, false );
                applyRevision( response );
                // A cancelled worker still sends its request, but its response never reaches the
                // listener and no error dialog is shown.
                if( !cancelled ) {

                    // create our own task queue if the application exists
                    if( application != null && taskQueue == null ) {
                        taskQueue = application.createTaskQueue();
                    }
                    // enqueue a task, that delegates the response object to the listener
                    application.enqueueTask( taskQueue, new Runnable() {

                        @Override
                        public void run() {
                            listener.actionPerformed( new ActionEvent( response, requestName ) );
                            if( taskQueue != null ) {
                                application.removeTaskQueue( taskQueue );
                                taskQueue = null;
                            }
                        }
                    } );
                } else if( taskQueue != null && workerThread == this ) {
                    // cancelled: release the task queue unless a newer worker uses it
                    application.removeTaskQueue( taskQueue );
                    taskQueue = null;
                }
            } catch( ResponseException ex ) {
                // display the error if we have not been cancelled
                if( !cancelled ) {
                    showError( ex );
                }
            }

        }

        /**
         * cancel this thread.
         */
        void cancel() {
            cancelled = true;
        }

    }

}

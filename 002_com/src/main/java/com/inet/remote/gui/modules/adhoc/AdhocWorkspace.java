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
import com.inet.remote.gui.RemoteRuntimeException;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.echo2.ConfirmDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.components.PasswordPromptDialog;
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
import com.inet.remote.gui.modules.adhoc.page.ReportPage;
import com.inet.remote.gui.modules.adhoc.page.SummaryPage;
import com.inet.remote.gui.modules.adhoc.page.VisualLinkPage;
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
 * The workspace contains the actual content for the ad-hoc reporting wizard.
 */
public class AdhocWorkspace extends ContentPane implements AHConstants, ActionListener {

    /**
     * Matches only bare opening or closing tags without attributes, case-insensitively, so "<BR>"
     * and "</p>" are removed but "<p class=x>" or "<br/>" stay in the message.
     */
    static private final Pattern htmlTagPattern =
        Pattern.compile("</?(?:html|body|p|div|br|head|title)>", Pattern.CASE_INSENSITIVE);

    /** The maps containing all pages */
    private HashMap<PageType, AdhocPage> pages = new HashMap<PageType, AdhocPage>();

    /** The container for the current page */
    private ContentPane pageContainer = new ContentPane();

    /** The navigation bar with the navigation buttons */
    private ReportToolbar navigationBar;

    /** The listener to call when the wizard is cancelled, finished or the preview is shown */
    private ActionListener externalListener;

    /** Holds the configuration */
    private AHConfigBase config;

    /** The thread to use for sending requests */
    private RequestThread requestThread;

    /** Flag to prevent loops with the user data change listener */
    boolean lock;

    /** The time stamp of the last "lazy loaded" data from the server, to avoid unnecessary data transfer */
    private Long lastUpdateTime;

    /** A listener that is used to process responses from the server */
    private ActionListener responseListener = new ActionListener() {

        // Every page navigation response passes through here. The lock is held while the response
        // is applied so that the pages' user data change events fired by setPageData and
        // setUserChoices are not sent back to the server as new user input.
        public void actionPerformed( ActionEvent evt ) {
            IResponse response = (IResponse)evt.getSource();
            try {
                lock = true;
                handleResponse( response );
            } catch ( Throwable ex ) {
                BaseUtils.error( ex );
            } finally {
                // Released in finally so that a failing response cannot leave the lock set, which
                // would silently stop all later user data propagation.
                lock = false;
            }
        }
    };

    /** A listener that is triggered when the user data holding by the workspace is modified */
    private PropertyChangeListener userDataListener;

    /** The string provider for all messages */
    private final MessageBundle messages;

    /** The instance of the echo application */
    private ApplicationInstance app;

    /** The task queue for asynchronous communication with the server, or {@code null} */
    private TaskQueueHandle taskQueue;

    /** The layout revision */
    private int revision;

    /** The outer split pane whose separator position is adjusted */
    private final SplitPane splitPane;

    /** Flag indicating whether upload is allowed by the server */
    private boolean uploadActive = false;

    /** Flag indicating whether saving of report layouts is allowed by the server */
    private boolean storeActive = false;

    /** Flag indicating whether downloading of database dumps is allowed by the server */
    private boolean downloadDumpActive = false;

    /** Flag indicating whether downloading of rpt file is allowed by the server */
    private boolean downloadRptActive = false;

    /** Maximum size of uploaded files as sent by the server, or -1 */
    private int uploadLimit = -1;

    /** Is the DataView page available? */
    private boolean dataViewAvailable;

    /** A list of all page types available in the current context */
    private List<PageType> availablePageTypes;

    /**
     * Last warning reported by the server; "none" is reported to callers as null.
     */
    private PageChecker.WARNING warning;




    /**
     * Kept in a field so the closing listener can read the result and clear it before resending.
     */
    private ConfirmDialog overwriteDialog;



    /**
     * Constructor
     *
     * @param config
     *            Holds the configuration
     * @param messages
     *            the string provider for all messages
     * @param splitPane
     *            The outer split pane whose separator position is adjusted
     */
    public AdhocWorkspace( AHConfigBase config, MessageBundle messages, SplitPane splitPane ) {
        this.config = config;
        this.messages = messages;
        userDataListener = new UserDataChangeListener( this );
        this.splitPane = splitPane;

        // Captured at construction because the request thread runs outside the Echo2 request
        // cycle, where no active instance is available.
        app = ApplicationInstance.getActive();

        initLayout();
    }

    /**
     * Create all graphical components.
     */
    private void initLayout() {
        // navigation
        navigationBar = new ReportToolbar( messages, this );

        // default start page
        pageContainer.add( getPage( PageType.Report ) );
        // The description panel is updated for the start page right away so the header matches
        // before any server response arrives.
        updateDescription( PageType.Report );

        // This is a local header split pane with a fixed 46 pixel top area for the navigation bar.
        // It shadows the outer split pane field that adjustSeparatorPosition works on.
        SplitPane splitPane = new SplitPane( 5, new Extent( 46, 1 ) );
        splitPane.add( navigationBar );
        splitPane.add( pageContainer );
        this.add( splitPane );

        splitPane.setStyleName( AdHocStyle.splitHeader.getName() );

        navigationBar.setExternalListener( this );
    }

    /**
     * @return The configuration
     */
    public AHConfigBase getConfig() {
        return config;
    }

    /**
     * Called by underlying GUI elements when an event occurs. Propagates the event to the external listener, if any.
     *
     * @see nextapp.echo2.app.event.ActionListener#actionPerformed(nextapp.echo2.app.event.ActionEvent)
     */
    public void actionPerformed( ActionEvent evt ) {
        final String actionCommand = evt.getActionCommand();
        // Cancel, minimize and maximize are only forwarded. If no external listener is set, they
        // are ignored.
        if ( "ACTION_CANCEL".equals( actionCommand ) ) {
            if ( externalListener != null ) {
                externalListener.actionPerformed( evt );
            }
        } else if ( "ACTION_FINISH".equals( actionCommand ) ) {
            handleFinish( evt );
        } else if ( "ACTION_SHOW".equals( actionCommand ) ) {
            handleShow( evt );
        } else if ( "ACTION_MINIMIZE".equals( actionCommand ) ) {
            if ( externalListener != null ) {
                externalListener.actionPerformed( evt );
            }
        } else if ( "ACTION_MAXIMIZE".equals( actionCommand ) ) {
            if ( externalListener != null ) {
                externalListener.actionPerformed( evt );
            }
        } else if ( "ACTION_BACK".equals( actionCommand ) ) {
            navigateTo( PageType.Previous );
        } else if ( "ACTION_NEXT".equals( actionCommand ) ) {
            navigateTo( PageType.Next );
        } else {
            // Any other command is tried as a page type name. Unknown names make valueOf throw,
            // which is swallowed, and pageType stays null.
            PageType pageType = null;
            try {
                pageType = PageType.valueOf( actionCommand );
            } catch ( RuntimeException ex ) {
            }
            // if action command is one of the page types, navigate to corresponding page.
            if ( ( pageType != null ) && ( pageType != getCurrentPage().getPageType() ) ) {
                navigateTo( pageType );
            }
            adjustSeparatorPosition();
        }
    }

    /**
     * Resets the separator position of the outer split pane if it leaves too little room for the navigation bar.
     */
    public void adjustSeparatorPosition() {
        Extent extent = splitPane.getSeparatorPosition();
        Extent height = getNavigationBar().getRenderButton().getDeterminedHeight();
        if ( height != null ) {
            if ( extent != null ) {
                // The navigation bar counts as too cramped when the render button's height is
                // within 150 of the separator position, for example height 400 and separator 300.
                // The separator is then reset to 50. Without a known height or position nothing
                // changes.
                if ( height.getValue() - extent.getValue() <= 150 ) {
                    splitPane.setSeparatorPosition( new Extent( 50 ) );
                }
            }
        }
    }

    /**
     * Called on pressing the 'finish' button.
     *
     * @param evt
     *            A GUI generated event
     */
    private void handleFinish( ActionEvent evt ) {
        if ( externalListener != null ) {
            AdhocPage currentPage = getCurrentPage();
            VO userChoices = currentPage.getUserChoices();
            // The choices are copied so that the pre-render request and a later reload of the
            // report page do not share one mutable object. A null choice is passed as null.
            IRequest request = getConfig().getReqFactory().createPageRequest( currentPage.getPageType(),
                                                                              currentPage.getPageType(),
                                                                              ( userChoices != null ) ? userChoices.copy() : userChoices,
                                                                              false );
            request.getProperties().put( "KEY_PRE_RENDER", new XMLSerializableBoolean( true ) );
            sendRequest( request, externalListener, "ACTION_FINISH", false );

            // After finishing on the report page it is reloaded. The reload also resets the last
            // update time to 0, so the data is fetched in full.
            if ( getCurrentPage().getPageType() == PageType.Report ) {
                showPage( PageType.Report, false );
            }
        }
    }

    /**
     * Called on pressing of the 'show' button.
     *
     * @param evt
     *            A GUI generated event
     */
    private void handleShow( ActionEvent evt ) {
        if ( externalListener != null ) {
            AdhocPage currentPage = getCurrentPage();
            VO userChoices2 = currentPage.getUserChoices();
            IRequest request = getConfig().getReqFactory().createPageRequest( currentPage.getPageType(),
                                                                              currentPage.getPageType(),
                                                                              ( userChoices2 != null ) ? userChoices2.copy() : userChoices2,
                                                                              false );
            sendRequest( request, externalListener, "ACTION_SHOW", false );
        }
    }

    /**
     * Sends a request to the server, queries the current state and sets client data accordingly.
     *
     * @param wantedPage
     *            the next page to navigate to
     */
    public void navigateTo( PageType wantedPage ) {
        AdhocPage currentPage = getCurrentPage();
        IRequest request = getConfig().getReqFactory().createPageRequest( currentPage.getPageType(),
                                                                          wantedPage, currentPage.getUserChoices(),
                                                                          false );
        // set the last update time to avoid unnecessary data transfer
        long timeStamp = ( lastUpdateTime != null ) ? lastUpdateTime.longValue() : System.currentTimeMillis();
        request.getProperties().put( "KEY_LAST_UPDATE", new XMLSerializableLong( timeStamp ) );

        sendRequest( request, responseListener, wantedPage.name(), false );
    }

    /**
     * Sends the init request that starts the wizard.
     *
     */
    public void sendInitRequest() {
        IRequest request = getConfig().getReqFactory().createInitRequest( ApplicationInstance.getActive().getLocale() );
        // The init response first sets the server capability flags and the toolbar, then is handed
        // to the common response listener to show the start page.
        sendRequest( request, new ActionListener() {

            public void actionPerformed( ActionEvent evt ) {
                IResponse response = (IResponse)evt.getSource();
                HashMap<String, XMLSerializable> properties = response.getProperties();
                if ( properties != null ) {
                    uploadActive = getBooleanProperty( properties, "KEY_UPLOAD_ACTIVE" );
                    storeActive = getBooleanProperty( properties, "KEY_STORE_ACTIVE" );
                    downloadDumpActive = getBooleanProperty( properties, "KEY_DOWNLOAD_DUMP_ACTIVE" );
                    downloadRptActive = getBooleanProperty( properties, "KEY_DOWNLOAD_RPT_ACTIVE" );

                    XMLSerializable uploadLimitData = properties.get( "KEY_UPLOAD_LIMIT" );
                    // If the limit is missing or has another type, the previous value stays,
                    // initially -1.
                    if ( uploadLimitData instanceof XMLSerializableInteger ) {
                        uploadLimit = ( (XMLSerializableInteger)uploadLimitData ).getValue();
                    }
                }
                navigationBar.update();

                // Handle the response as soon as possible
                responseListener.actionPerformed( evt );
            }
        }, "startWizard", false );
    }

    /**
     * A missing key or a value of another type counts as false, so a feature stays disabled unless
     * the server explicitly enables it.
     */
    private boolean getBooleanProperty( HashMap<String, XMLSerializable> properties, String key ) {
        XMLSerializable value = properties.get( key );
        if ( value instanceof XMLSerializableBoolean ) {
            return ( (XMLSerializableBoolean)value ).getValue();
        }
        return false;
    }

    /**
     * Navigates to the specified page and processes the response returned from server.
     *
     * @param response
     *            the response containing the current page and available pages
     */
    private synchronized void handleResponse( IResponse response ) {

        Page currentPage = response.getCurrentPage();
        PageType wantedPage = currentPage.getPageType();

        AdhocPage targetPage = getPage( wantedPage );
        updateDescription( wantedPage );

        // show help content on wizard navigation.
        AHHelpProvider.HelpType helpType = AHBaseUtils.mapPageToHelpType( wantedPage );
        AHHelpProvider helpProvider = config.getHelpProvider();
        helpProvider.showHelp( helpProvider.getURL( helpType ) );

        if ( wantedPage == PageType.Report ) {
            // Only report page responses update the lazy-load time stamp. A cast failure here is
            // caught and logged by the response listener.
            XMLSerializable xmlSerializable = (XMLSerializable)response.getProperties().get( "KEY_LAST_UPDATE" );
            if ( xmlSerializable != null ) {
                lastUpdateTime = ( (XMLSerializableLong)xmlSerializable ).getValue();
            }
        }

        // If the response has no list of available pages, the previous DataView availability is
        // kept.
        if ( response.getAvailablePageTypes() != null ) {
            dataViewAvailable = response.getAvailablePageTypes().contains( PageType.DataView );
        }

        // copy data to page and update the view
        targetPage.setProperty( "KEY_READY_REPORT", response.getProperties().get( "KEY_READY_REPORT" ) );
        targetPage.setPageData( currentPage.getPageData() );
        targetPage.setUserChoices( currentPage.getUserChoices() );

        // Pages are cached, so the container is only swapped when a different page instance
        // becomes current. Reusing one keeps the component state.
        if ( targetPage != getCurrentPage() ) {
            pageContainer.removeAll();
            pageContainer.add( targetPage );
        }

        // update navigation to reflect new page state
        updateNavigation( response.getAvailablePageTypes(), response.getEnabledPageTypes(), wantedPage );
    }

    /**
     * Message keys are built from the enum name, for example "PageType.Filter" and
     * "PageType.Filter.Desc".
     */
    private void updateDescription( PageType wantedPage ) {
        ( (RemoteApplication)ApplicationInstance.getActive() ).getTemplateState()
                .getDescriptionPanel()
                .setDescription( messages.getMsg( "PageType." + wantedPage ),
                                 messages.getMsg( "PageType." + wantedPage + ".Desc" ) );
    }

    /**
     * Sends the given user choices for the current page to the server.
     *
     * @param source
     *            the new user choices
     */
    public void propagateUserChoices( VO source ) {
        AdhocPage currentPage = getCurrentPage();
        if ( currentPage != null ) {
            // The event carries the page type as its old value and the new choices as its new
            // value, which is the layout UserDataChangeListener expects.
            userDataListener.propertyChange( new PropertyChangeEvent( currentPage, "", currentPage.getPageType(),
                                                                      source ) );
        }
    }

    /**
     * Requests the data for the specified page from the server and shows it.
     *
     * @param pageType
     *            the page to show, or {@code null} for the current page
     * @param close
     *            tells if the separator position should be adjusted before the request is sent.
     */
    public void showPage( PageType pageType, boolean close ) {
        // A null type means the current page. If no page is shown, nothing is sent.
        if ( pageType == null ) {
            AdhocPage currentPage = getCurrentPage();
            pageType = ( currentPage != null ) ? currentPage.getPageType() : null;
        }

        if ( pageType != null ) {
            // send request to update page data for another wizard page.
            IRequest request;
            AdhocPage currentPage = getCurrentPage();
            if ( ( currentPage != null ) && ( currentPage.getPageType() != pageType ) ) {
                request = getConfig().getReqFactory().createPageRequest( currentPage.getPageType(),
                                                                         pageType,
                                                                         currentPage.getUserChoices(), false );
            } else {
                // For the page already shown, a reload request is used instead of a navigation
                // request.
                request = getConfig().getReqFactory().createReloadRequest( pageType );
            }

            if ( close ) {
                adjustSeparatorPosition();
            }

            // Resetting the time stamp to 0 makes the server treat the client data as outdated, so
            // it resends the lazily loaded data in full.
            lastUpdateTime = new Long( 0 );
            sendRequest( request, responseListener, pageType.name(), false );

        }
    }

    /**
     * Forces the next request to fetch the lazily loaded data in full.
     */
    public void resetLastUpdate() {
        lastUpdateTime = new Long( 0 );
    }

    /**
     * Handles the communication with the server, either in a separate thread or in the current thread.
     *
     * @param request
     *            the request to send to the server
     * @param listener
     *            the listener to call when a response is received from the server
     * @param actionCommand
     *            the action command to create the {@code ActionEvent} with.
     * @param async
     *            if true, then the request will be processed in a separated thread, else in the current thread.
     */
    public void sendRequest( final IRequest request, final ActionListener listener, String actionCommand,
                             boolean async ) {
        if ( async ) {
            // Only one asynchronous request is active at a time. The older one is only flagged as
            // cancelled; its server call still finishes, but its result is dropped.
            if ( ( requestThread != null ) && requestThread.isAlive() ) {
                // cancel the old request
                requestThread.cancel();
            }
            requestThread = new RequestThread( request, listener, actionCommand );
            requestThread.start();
        } else {
            // Snapshot of the request properties before this send adds its own, used to rebuild
            // the request when it is resent after a password prompt or an overwrite confirmation.
            final HashMap<String, XMLSerializable> savedProperties = new HashMap<String, XMLSerializable>();
            if ( request.getProperties() != null ) {
                savedProperties.putAll( request.getProperties() );
            }

            try {
                long timeStamp = ( lastUpdateTime != null ) ? lastUpdateTime.longValue() : System.currentTimeMillis();
                if ( request.getProperties() != null ) {
                    request.getProperties().put( "KEY_LAST_UPDATE", new XMLSerializableLong( timeStamp ) );
                }
                IResponse response = getConfig().getReqHandler().handleRequest( request, false );
                // The revision and the warning are read before the listener runs, so the listener
                // already sees the values from this response.
                readRevision( response );
                readWarning( response );
                listener.actionPerformed( new ActionEvent( response, actionCommand ) );

                HashMap<String, XMLSerializable> properties = response.getProperties();
                // The toolbar is told about a new stored layout only when both ids arrive as
                // integers.
                if ( properties != null && properties.get( "KEY_STORE_REF_ID" ) instanceof XMLSerializableInteger
                     && properties.get( "KEY_STORE_SAVE_ID" ) instanceof XMLSerializableInteger ) {
                    int refId = ( (XMLSerializableInteger)properties.get( "KEY_STORE_REF_ID" ) ).getValue();
                    int saveId = ( (XMLSerializableInteger)properties.get( "KEY_STORE_SAVE_ID" ) ).getValue();
                    navigationBar.onLayoutChanged( refId, saveId );
                }
            } catch ( ResponseException ex ) {
                // A failed init request cannot be recovered. The description is cleared and the
                // error is thrown out of the GUI event instead of being shown in a dialog.
                if ( request.getCommand() == AHCommand.Init ) {
                    ( (RemoteApplication)ApplicationInstance.getActive() ).getTemplateState()
                            .getDescriptionPanel()
                            .setDescription( null, "" );
                    throw new RemoteRuntimeException(
                                                      ex.getMessage() );
                } else if ( ex.getErrorCode() == ErrorCodes.errorUserStoreDuplicateName.getErrorCodeCC() ) {
                    // layout with this name already exists
                    overwriteDialog =
                                    new ConfirmDialog( messages.getMsg( "store.save.Overwrite" ), ex.getMessage(),
                                                       2, 600, 145,
                                                       new WindowPaneListener() {

                                                           public void windowPaneClosing( WindowPaneEvent evt ) {
                                                               if ( overwriteDialog != null ) {
                                                                   // Result 1 is the confirming choice. The request is
                                                                   // resent with the overwrite flag, using the saved
                                                                   // properties instead of the ones modified during the
                                                                   // failed send.
                                                                   if ( overwriteDialog.getResult() == 1 ) {
                                                                       savedProperties.put( "KEY_STORE_OVERWRITE", new XMLSerializableBoolean( true ) );
                                                                       // If the request has no property map, this line
                                                                       // throws, because savedProperties is only filled
                                                                       // when one exists.
                                                                       request.getProperties().clear();
                                                                       request.getProperties().putAll( savedProperties );
                                                                       overwriteDialog = null;
                                                                       sendRequest( request, listener, actionCommand, async );
                                                                   }
                                                                   // else do nothing on Cancel

                                                               }
                                                           }
                                                       } );
                } else {
                    // The server names the property that needs a password. After confirmation the
                    // request is restored from the snapshot and resent synchronously.
                    XMLSerializable passwordPropName = ex.getProperty( "KEY_PASSWORD_REQUIRED" );
                    if ( passwordPropName instanceof XMLSerializableString ) {
                        final String propertyName = ( (XMLSerializableString)passwordPropName ).getValue();
                        final PasswordPromptDialog passwordDialog = new PasswordPromptDialog( propertyName, this, messages );

                        passwordDialog.addWindowPaneListener( new WindowPaneListener() {

                            public void windowPaneClosing( WindowPaneEvent evt ) {
                                if ( passwordDialog.isConfirmed() ) {
                                    if ( request.getProperties() != null ) {
                                        request.getProperties().clear();
                                        request.getProperties().putAll( savedProperties );
                                    }
                                    sendRequest( request, listener, actionCommand, false );
                                }
                            }
                        } );
                    } else {
                        showError( ex );

                        // Special case: the layout was removed, take back to start page
                        if ( ex.getErrorCode() == ErrorCodes.layoutRemoved.getErrorCodeCC() ) {
                            getPage( PageType.Report ).setUserChoices( null );
                            IRequest sRequest =
                                            getConfig().getReqFactory().createReloadRequest( PageType.Report );
                            adjustSeparatorPosition();
                            lastUpdateTime = new Long( 0 );
                            sendRequest( sRequest, responseListener, PageType.Report.name(), false );
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the warning property of the response and stores it for later use.
     *
     * @param response
     *            The response to read the properties from
     */
    private void readWarning( IResponse response ) {
        // A response without properties leaves the previous warning in place.
        if ( response == null || response.getProperties() == null ) {
            return;
        }
        XMLSerializable warningProp = (XMLSerializable)response.getProperties().get( "KEY_WARNING" );
        if ( warningProp instanceof XMLSerializableString ) {
            try {
                // Warning names not known to this client are ignored and keep the previous value.
                warning = PageChecker.WARNING.valueOf( ( (XMLSerializableString)warningProp ).getValue() );
            } catch ( IllegalArgumentException ex ) {
            }
        }
    }

    /**
     * Reads the revision number from a response property and saves it for later use.
     *
     * @param response
     *            The response from which to read the revision number.
     */
    private void readRevision( IResponse response ) {
        // A missing or non-integer revision keeps the previous value, which starts at 0.
        if ( response == null || response.getProperties() == null ) {
            return;
        }
        XMLSerializable revisionProp = (XMLSerializable)response.getProperties().get( "KEY_REVISION" );
        if ( revisionProp instanceof XMLSerializableInteger ) {
            revision = ( (XMLSerializableInteger)revisionProp ).getValue();
        }
    }

    /**
     * @return The layout revision if one was sent from the server, or {@code 0}
     */
    public int getRevision() {
        return revision;
    }

    /**
     * @return The navigation bar
     */
    public ReportToolbar getNavigationBar() {
        return navigationBar;
    }

    /**
     * Update the availability of navigation buttons and highlight the button for the current page.
     *
     * @param availablePages
     *            the available pages
     * @param enabledPages
     *            The pages that can be navigated to immediately
     * @param currentPageType
     *            The page to highlight
     */
    final void updateNavigation( List<PageType> availablePages, List<PageType> enabledPages, PageType currentPageType ) {
        navigationBar.updateButtonStates( availablePages, enabledPages, currentPageType );
        // Stored after the toolbar update. It is null if the response had no list.
        availablePageTypes = availablePages;
    }

    /**
     * Promote exceptions to user.
     *
     * @param ex
     *            an exception that occurred.
     */
    public void showError( ResponseException ex ) {
        BaseUtils.error( ex );

        // Type 0 is shown as information with the plain message. Other types prefer the cause's
        // text and get a detailed dialog only when a stack trace string is present.
        if ( ex.getType() == 0 ) {
            String msg = ex.getMessage();
            if ( msg != null ) {
                msg = stripHtmlTags( msg );
            }
            new MessageDialog( messages.getMsg( "error.info" ), msg, 0 );
        } else {
            // critical or syntax error.
            String msg = ( ex.getCause() != null ) ? ex.getCause().toString() : ex.getMessage();
            if ( msg != null ) {
                msg = stripHtmlTags( msg );
            }
            if ( ex.getStackTraceString() != null ) {
                new MessageDialog( messages.getMsg( "error.heading" ), msg, ex, 2 );
            } else {
                new MessageDialog( messages.getMsg( "error.warning" ), msg, 1 );
            }
        }
    }

    /**
     * Remove HTML tags from the specified string.
     *
     * @param msg
     *            the string to strip of tags
     * @return the shortened sting.
     */
    private String stripHtmlTags( String msg ) {
        // Text between the matched tags is copied piece by piece. The builder is created lazily,
        // so a message without tags is returned unchanged with no copy. For example,
        // "<html>a<br>b</html>" becomes "ab".
        int copyFrom = 0, copyTo = 0;
        StringBuilder builder = null;

        Matcher matcher = htmlTagPattern.matcher( msg );
        while ( matcher.find() ) {
            if ( builder == null ) {
                builder = new StringBuilder();
            }
            copyTo = matcher.start();

            if ( copyTo > copyFrom ) {
                builder.append( msg.substring( copyFrom, copyTo ) );
            }

            copyFrom = matcher.end();
        }

        if ( ( builder != null ) && ( copyFrom < msg.length() ) ) {
            builder.append( msg.substring( copyFrom ) );
        }

        return ( builder != null ) ? builder.toString() : msg;
    }

    /**
     * Gets the page for the specified type, creates the page if necessary.
     *
     * @param pageType
     *            The type of the page to return
     * @return the requested page
     */
    public AdhocPage getPage( PageType pageType ) {
        AdhocPage page = pages.get( pageType );
        if ( page == null ) {
            // Only the report, datasource, visual link and data view pages forward their user data
            // changes to the server through the listener. The other pages get the workspace in
            // their constructor instead.
            switch ( pageType ) {
                case Report:
                    page = new ReportPage( messages );
                    page.addPropertyChangeListener( "PROP_USER_DATA_CHANGE", userDataListener );
                    break;
                case Datasource:
                    page = new DatasourcePage( messages );
                    page.addPropertyChangeListener( "PROP_USER_DATA_CHANGE", userDataListener );
                    break;
                case VisualLinking:
                    page = new VisualLinkPage( messages );
                    page.addPropertyChangeListener( "PROP_USER_DATA_CHANGE", userDataListener );
                    break;
                case DataView:
                    page = new DataViewPage( messages, this );
                    page.addPropertyChangeListener( "PROP_USER_DATA_CHANGE", userDataListener );
                    break;
                case Column:
                    page = new ColumnPage( messages, this );
                    break;
                case Filter:
                    page = new FilterPage( messages, this );
                    break;
                case Groups:
                    page = new GroupsPage( messages, this );
                    break;
                case Summary:
                    page = new SummaryPage( messages, this );
                    break;
                case Chart:
                    page = new ChartPage( messages );
                    break;
                case Crosstab:
                    page = new CrosstabPage( messages, this );
                    break;
                case MailingLabel:
                    page = new MailingLabelPage( messages );
                    break;
                case Document:
                    page = new DocumentPage( messages );
                    break;
                default:
                    page = new AdhocPage( pageType );
                    break;
            }
            // Every created page gets the workspace and is cached, so later calls for the same
            // type return the same instance.
            page.setWorkspace( this );
            pages.put( pageType, page );
        }
        return page;
    }

    /**
     * Returns the user data for the specified page.
     *
     * @param pageType
     *            Identifies the page
     * @return user data stored on the page for the selected page type
     */
    public VO getUserChoices( PageType pageType ) {
        // Unlike getPage, this never creates a page and returns null for pages not yet visited.
        AdhocPage adhocPage = pages.get( pageType );
        return adhocPage != null ? adhocPage.getUserChoices() : null;
    }

    /**
     * Convenience method, returns the current pag.
     *
     * @return The page that is currently in the containers visible.
     */
    public AdhocPage getCurrentPage() {
        // The container holds at most one page, so component 0 is the current page. It is null
        // before the first page is added.
        return pageContainer.getComponentCount() > 0 ? (AdhocPage)pageContainer.getComponent( 0 ) : null;
    }

    public void setExternalListener( ActionListener listener ) {
        externalListener = listener;
    }

    /**
     * @return The title string that should be displayed above the report page, consisting of the current page title and
     *         the document name if it exists
     */
    public String getTitleText() {
        // Fails if no page is shown. The report page is always created, because getPage builds it
        // on demand.
        String pageTitle = messages.getMsg( getCurrentPage().getPageType().getI18nKey() );
        String docName = ( (ReportPage)getPage( PageType.Report ) ).getDocumentName();
        return pageTitle + ( docName == null ? "" : " - " + docName );
    }

    /**
     * @return True, if upload is allowed on the server; false otherwise
     */
    public boolean isUploadActive() {
        return uploadActive;
    }

    /**
     * @return True, if saving of report layouts is allowed on the server; false otherwise
     */
    public boolean isStoreActive() {
        return storeActive;
    }

    /**
     *
     * @return true, if a database dump may be downloaded
     */
    public boolean isDownloadDumpActive() {
        return downloadDumpActive;
    }

    /**
     * @return true, if a rpt file may be downloaded
     */
    public boolean isDownloadRptActive() {
        return downloadRptActive;
    }

    /**
     * @return The listener that handles all responses from the back end
     */
    public ActionListener getResponseListener() {
        return responseListener;
    }

    public int getUploadLimit() {
        return uploadLimit;
    }

    /**
     * @return true, if the DataView page is available
     */
    public boolean isDataViewMode() {
        return dataViewAvailable;
    }

    /**
     * @return the warning for the current layout to be visualized, or {@code null} if there is none or it was not yet
     *         queried
     */
    public PageChecker.WARNING getWarning() {
        return warning == PageChecker.WARNING.none ? null : warning;
    }

    /**
     * Handles communication with the server in a separate thread
     */
    private class RequestThread extends Thread {

        private IRequest request;

        private ActionListener listener;

        private String command;

        private boolean cancelled;

        public RequestThread( IRequest request, ActionListener listener, String command ) {
            // Unlike the synchronous path, this thread does not add KEY_LAST_UPDATE, does not read
            // the warning, and shows no password or overwrite dialogs.
            super( "AHWorkerThread" );
            this.request = request;
            this.listener = listener;
            this.command = command;
        }

        public void run() {
            try {
                final IResponse response = getConfig().getReqHandler().handleRequest( request, false );
                readRevision( response );
                if ( !cancelled ) {
                    // Results are handed to the Echo2 application through a task queue, because
                    // components must not be changed from this thread. The queue is shared and
                    // removed after the task of the latest request runs.
                    final TaskQueueHandle queue;
                    synchronized ( AdhocWorkspace.this ) {
                        if ( app != null && taskQueue == null ) {
                            taskQueue = app.createTaskQueue();
                        }
                        queue = taskQueue;
                    }

                    app.enqueueTask( queue, new Runnable() {

                        @Override
                        public void run() {
                            listener.actionPerformed( new ActionEvent( response, command ) );
                            synchronized ( AdhocWorkspace.this ) {
                                if ( taskQueue != null && requestThread == RequestThread.this ) {
                                    app.removeTaskQueue( taskQueue );
                                    taskQueue = null;
                                }
                            }
                        }
                    } );
                } else {
                    synchronized ( AdhocWorkspace.this ) {
                        if ( taskQueue != null && requestThread == this ) {
                            app.removeTaskQueue( taskQueue );
                            taskQueue = null;
                        }
                    }
                }
            } catch ( ResponseException ex ) {
                // Errors of a cancelled request are dropped so that a superseded request shows no
                // dialog.
                if ( !cancelled ) {
                    showError( ex );
                }
            }
        }

        void cancel() {
            cancelled = true;
        }

    }
}

package com.inet.pdfc.webgui.server.events;

import com.inet.error.ErrorCode;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.UserContingent;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.pdfc.server.persistence.ContingentManager;
import com.inet.pdfc.webgui.server.events.data.AnnotationsPageData;
import com.inet.pdfc.webgui.server.events.data.CompareProfile;
import com.inet.pdfc.webgui.server.events.data.CompareProfileData;
import com.inet.pdfc.webgui.server.events.data.ComparisonChanged;
import com.inet.pdfc.webgui.server.events.data.ComparisonFinished;
import com.inet.pdfc.webgui.server.events.data.Contingent;
import com.inet.pdfc.webgui.server.events.data.DiffGroup;
import com.inet.pdfc.webgui.server.events.data.DocumentData;
import com.inet.pdfc.webgui.server.events.data.HighlightChangeData;
import com.inet.pdfc.webgui.server.events.data.MetaData;
import com.inet.pdfc.webgui.server.events.data.Page;
import com.inet.pdfc.webgui.server.events.data.PageDiffs;
import com.inet.pdfc.webgui.server.events.data.Progress;
import com.inet.pdfc.webgui.server.events.data.PublishedData;
import com.inet.pdfc.webgui.server.events.data.ScrollWindow;
import com.inet.pdfc.webgui.server.events.data.TextDataChange;
import com.inet.pdfc.webgui.server.events.data.TotalSize;
import com.inet.pdfc.webgui.server.events.data.ViewersData;
import com.inet.pdfc.webgui.server.model.ComparisonFactory;
import com.inet.pdfc.webgui.server.model.SettingUpdateResponse;
import com.inet.pdfc.webgui.server.model.VisibilityChangeResponse;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Sends events for a single comparison to specific clients.
 */
public class ComparisonEventSender {

  private ComparePersistence persistence;

  private WebSocketEventHandler eventHandler;

  private String pollingID;

  /**
   * Sets the persistence and the pollingID
   * 
   * @param persistence
   * @param pollingID
   */
  public ComparisonEventSender( ComparePersistence persistence, String pollingID )
  {
    this.persistence = persistence;
    this.pollingID = pollingID;
    // All senders share the singleton handler. Events are addressed only by pollingID, so one
    // sender targets exactly one client.
    eventHandler = WebSocketEventHandler.getInstance();
  }

  public void sendNotFound() throws IOException
  {
    // The payload is the current user's permission for own comparisons, turned into "true" or
    // "false" text. It is evaluated when the supplier runs.
    eventHandler.sendEvent( pollingID,
                            () -> new WebSocketEventData( "notfound",
                                                          Boolean.toString( SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) ) ) );
  }

  /**
   * Sends the viewers to the client
   * 
   * @throws IllegalArgumentException persistence was null
   * @throws IOException occurs if communication fails
   */
  public void sendViewers() throws IllegalArgumentException, IOException
  {
    if( persistence == null )
      throw new IllegalArgumentException( "Persistence must not be null" );

    // A null viewer list is sent as an empty list. The copy also keeps later changes to the
    // persistence's list out of the event.
    List<UserSession> viewers = persistence.getViewers();
    List<UserSession> viewerList = new ArrayList<>();
    if( viewers != null )
      viewerList.addAll( viewers );
    // Events are built lazily by suppliers, so each payload reflects state at send time rather
    // than at call time.
    eventHandler.sendEvent( pollingID, () -> new WebSocketEventData( "viewers", new ViewersData( viewerList ) ) );
  }

  /**
   * Sends the metadata to the client
   * 
   * @throws IOException occurs if communication fails
   * @throws IllegalArgumentException persistence was null
   */
  public void sendMetadata() throws IllegalArgumentException, IOException
  {
    if( persistence == null )
      throw new IllegalArgumentException( "Persistence must not be null" );

    Properties metadata = InitialDataSender.buildMetaData( persistence );
    eventHandler.sendEvent( pollingID, () -> new WebSocketEventData( "metadata", new MetaData( metadata ) ) );
  }

  /**
   * Sends the configuration to the client
   * 
   * @param userID the user ID whose profiles are sent
   * @throws IOException if communication fails
   */
  public void sendConfiguration( GUID userID ) throws IOException
  {
    ProfilePersistenceManager profilePersistenceManager = ServerPluginManager.getInstance()
                                                                             .getSingleInstance( ProfilePersistenceManager.class );

    // the event supplier can not throw checked exceptions, so IOExceptions are rethrown unchecked
    eventHandler.sendEvent(pollingID, () -> {
      try {
        // The configuration permission decides whether the profiles are marked as editable for
        // this client. It is checked when the supplier runs, not when this method is called.
        ArrayList<CompareProfile> all = getCompareProfiles( profilePersistenceManager, userID,
          SystemPermissionChecker.checkAccess( Permission.valueOf( "configuration" ) ), ClientLocale.getThreadLocale() );
        return new WebSocketEventData( "configuration", new CompareProfileData( all ) );
      } catch (IOException e) {
        // ErrorCode.throwAny rethrows the IOException from inside the supplier. The return below
        // only satisfies the compiler and is never reached.
        ErrorCode.throwAny(e);
        return null;
      }
    });
  }

  /**
   * Sends the comparison changed with the comparisonChanged.
   * 
   * @param comparisonChanged the comparisonChanged object, containing all data.
   * @throws IOException if communication fails.
   */
  public void sendComparisonChanged( ComparisonChanged comparisonChanged ) throws IOException
  {
    eventHandler.sendEvent( pollingID, () -> new WebSocketEventData( "comparisonChanged", comparisonChanged ) );
  }

  /**
   * Sends the published event to the client
   * 
   * @throws IllegalArgumentException persistence was null
   */
  public void sendPublished() throws IllegalArgumentException
  {
    if( persistence == null )
      throw new IllegalArgumentException( "Persistence must not be null" );

    // The publication mode and the localized comparison are both read from the persistence when
    // the event is built. The client locale is taken from the thread that runs the supplier.
    eventHandler.sendEvent( pollingID, () -> new WebSocketEventData( "published",
                                                                     new PublishedData( persistence.getPublicationMode(),
                                                                                        new ComparisonFactory().createComparison( persistence )
                                                                                                               .getPublishedDescription( ClientLocale.getThreadLocale() ) ) ) );
  }

  /**
   * Sends the total size of the persistence object
   * 
   * @param persistenceSize the persistence size information
   * @throws IllegalArgumentException persistence was null
   */
  public void sendTotalSize( Long persistenceSize ) throws IllegalArgumentException
  {
    // A size supplied by the caller avoids reading the persistence. Only the fallback path
    // requires a persistence, so null is allowed here when a size is given.
    if( persistenceSize != null )
    {
      eventHandler.sendEvent( pollingID, () -> new WebSocketEventData( "totalsize", new TotalSize( persistenceSize ) ) );
    }
    else
    {
      if( persistence == null )
        throw new IllegalArgumentException( "Persistence must not be null" );
      eventHandler.sendEvent( pollingID, () -> new WebSocketEventData( "totalsize", new TotalSize( persistence.getTotalSize() ) ) );
    }
  }

  /**
   * Sends one of two document data.
   * 
   * @param first true for "first document", false for "second document"
   * @throws IOException if reading the persistence fails
   */
  public void sendDocumentData( boolean first ) throws IOException
  {
    // Unlike the other senders, this checks for a null persistence through getDocumentData.
    DocumentData documentData = getDocumentData( first, persistence );
    eventHandler.sendEvent( pollingID, () -> new WebSocketEventData( "documentdata", documentData ) );
  }

  /**
   * Gets one of two document data.
   * 
   * @param first true for "first document", false for "second document"
   * @param persistence the persistence where the document is stored, must not be null
   * @return DocumentData or an empty object if the document is missing
   * @throws IOException if reading the persistence fails
   */
  @Nonnull
  public static DocumentData getDocumentData( boolean first, @Nonnull ComparePersistence persistence )
    throws IOException, IllegalArgumentException
  {
    // The @Nonnull annotation is not enforced at runtime, so null is rejected explicitly here.
    if( persistence == null )
      throw new IllegalArgumentException( "Persistence must not be null" );
    boolean hasDoc = false;
    try
    {
      // Any failure while loading the document, including unchecked errors, counts as "no
      // document". The result is then the empty defaults instead of an exception.
      hasDoc = persistence.getDocument( first ) != null;
    }
    catch( Throwable th )
    {
      // nothing to do
    }
    // These defaults (0, false, "") are what the client receives for a missing document or for a
    // property that is absent.
    long modified = 0L;
    long previewModified = 0L;
    boolean requiresPassword = false;
    long lastModified = 0;
    String name = "";
    long size = 0;
    if( hasDoc )
    {
      // The "modified" value is shared by both documents. Only the preview, password,
      // lastmodified, name and size keys are chosen by the first or second prefix.
      String prop = persistence.getMetaProperty( "modified" );
      if( prop != null )
      {
        // Stored values are parsed without a guard, so a non-numeric property throws
        // NumberFormatException to the caller.
        modified = Long.parseLong( prop );
      }
      prop = persistence.getMetaProperty( first ? "_first.preview.modified" : "_second.preview.modified" );
      if( prop != null )
      {
        previewModified = Long.parseLong( prop );
      }
      prop = persistence.getMetaProperty( first ? "first.passwordrequired" : "second.passwordrequired" );
      if( prop != null )
      {
        requiresPassword = Boolean.parseBoolean( prop );
      }
      // A document marked as password-protected no longer reports that a password is required once
      // the persistence holds its password.
      if( requiresPassword && persistence.hasPassword( first ) )
      {
        requiresPassword = false;
      }
      prop = persistence.getMetaProperty( first ? "first.lastmodified" : "second.lastmodified" );
      if( prop != null )
      {
        lastModified = Long.parseLong( prop );
      }
      prop = persistence.getMetaProperty( first ? "first.name" : "second.name" );
      if( prop != null )
      {
        name = prop;
      }
      prop = persistence.getMetaProperty( first ? "first.size" : "second.size" );
      if( prop != null )
      {
        size = Long.parseLong( prop );
      }
    }

    // The preview image flag is queried even when no document exists, so the persistence must
    // answer for both sides in every case.
    return new DocumentData( first, persistence.hasPreviewImage( first ),
                             modified, name, lastModified, previewModified, size, requiresPassword );
  }

  /**
   * Gets the available Compare Profiles for the given user.
   * 
   * @param profilePersistenceManager the profilePersistenceManager that can return profiles
   * @param userID the userID of the current user
   * @param canEdit true, if the given user is authorized to edit the configuration
   * @param currentLocale the current locale for content
   * @return the list of updated Compare Profiles
   * @throws IOException if problems occur
   */
  public static ArrayList<CompareProfile> getCompareProfiles( ProfilePersistenceManager profilePersistenceManager,
                                                              GUID userID, boolean canEdit,
                                                              Locale currentLocale ) throws IOException
  {
    final ArrayList<CompareProfile> compareProfiles;

    {
      // The raw cast re-types the list returned by getAllProfiles as ProfilePersistence entries.
      // Every element must actually be one, or the loop fails with ClassCastException.
      List<ProfilePersistence> configurations = (List<ProfilePersistence>)(List)profilePersistenceManager.getAllProfiles( userID );
      compareProfiles = new ArrayList<>();
      // The result keeps the order returned by the manager. An empty profile list produces an
      // empty, non-null result.
      for (ProfilePersistence configuration : configurations) {
        compareProfiles.add( CompareProfile.convert( configuration, canEdit, currentLocale ) );
      }
    }
    return compareProfiles;
  }

  /**
   * The used values come from the contingent itself, while every quota is looked up by the
   * contingent's user ID at the moment the event is built.
   */
  private Contingent createContingent( UserContingent contingent )
  {
    // the contingent manager is provided by the plugin manager
    ContingentManager pm = ServerPluginManager.getInstance().getSingleInstance( ContingentManager.class );

    long hdd = contingent.getUsedHardDiskSpace();
    long hddQuota = pm.getQuotaValue( ContingentManager.QUOTA_TYPE.hdd, contingent.getUserID() );
    long comp = contingent.getUsedComparison();
    long compQuota = pm.getQuotaValue( ContingentManager.QUOTA_TYPE.comparisons, contingent.getUserID() );
    long pageQuota = pm.getQuotaValue( ContingentManager.QUOTA_TYPE.pages, contingent.getUserID() );

    return new Contingent( hdd, hddQuota, comp, compQuota, pageQuota );
  }

  /**
   * Sends the userContingent to the client
   * 
   * @param userContingent the userContingent
   */
  public void sendContingent( UserContingent userContingent )
  {
    // The contingent is converted inside the supplier, so the quota lookup happens only when the
    // handler builds the event.
    eventHandler.sendEvent( pollingID, () -> new WebSocketEventData( "contingent", createContingent( userContingent ) ) );
  }

  /**
   * Sends the page to the client
   * 
   * @param page the page
   */
  public void sendPage( Page page )
  {
    eventHandler.sendEvent( pollingID, () -> new WebSocketEventData( "page", page ) );
  }

  /**
   * Sends the textInfo to the client
   * 
   * @param textInfo the textInfo
   */
  public void sendTextInfo( TextDataChange textInfo )
  {
    eventHandler.sendEvent( pollingID, () -> new WebSocketEventData( "textinfo", textInfo ) );
  }

  /**
   * Sends a comparison finished message to the client
   * 
   * @param comparisonFinished the finished comparison
   */
  public void sendComparisonFinished( ComparisonFinished comparisonFinished )
  {
    eventHandler.sendEvent( pollingID, () -> new WebSocketEventData( "comparisonfinished", comparisonFinished ) );
  }

  /**
   * Sends a highlight change
   * 
   * @param highlight highlight data
   */
  public void sendHighlightUpdate( HighlightChangeData highlight )
  {
    eventHandler.sendEvent( pollingID, () -> new WebSocketEventData( "highlightupdate", highlight ) );
  }

  /**
   * Sends a progress update
   * 
   * @param progress the progress to be send to the client
   */
  public void sendProgress( Progress progress )
  {
    eventHandler.sendEvent( pollingID, () -> new WebSocketEventData( "progress", progress ) );
  }

  /**
   * Sends a comparison error
   * 
   * @param error the error to be send to the client
   */
  public void sendCompareError( String error )
  {
    eventHandler.sendEvent( pollingID, () -> new WebSocketEventData( "compareerror", error ) );
  }

  /**
   * Sends page diff groups for a page
   * 
   * @param groups the text diff groups
   * @param windows the scroll windows
   * @param pageNr the page number
   * @param hasNext true, if there are more pages
   */
  public void sendPageDiffGroups( ArrayList<DiffGroup> groups, ArrayList<ScrollWindow> windows, int pageNr, boolean hasNext )
  {
    eventHandler.sendEvent( pollingID, () -> {
      return new WebSocketEventData( "pagediffgroups", new PageDiffs( groups, windows, pageNr, hasNext ) );
    } );
  }

  /**
   * Send setting update to the client
   * 
   * @param settings the settings
   */
  public void sendSettingUpdate( Map<String, String> settings )
  {
    WebSocketEventHandler.getInstance().sendEvent( pollingID, () -> {
      return new WebSocketEventData( "settingupdate", new SettingUpdateResponse( settings ) );
    } );
  }

  /**
   * Send modified visibilities to the client
   * 
   * @param visibilities the visibilities that have been changed
   */
  public void sendVisibilityUpdate( List<PersistenceObserver.VisiblityUpdate> visibilities )
  {
    WebSocketEventHandler.getInstance().sendEvent( pollingID, () -> {
      return new WebSocketEventData( "modvisupdate", new VisibilityChangeResponse( visibilities ) );
    } );
  }

  /**
   * Send annotations of a page to the client
   * 
   * @param pageIndex the index of the page
   * @param isFirst true, if the first document is requested; false if the second document is requested
   * @param highlights the highlights for the given page
   */
  public void sendPageAnnotations( int pageIndex, boolean isFirst, List<HighlightData.Highlight> highlights )
  {
    // A null result from the filter means there is nothing to send for this page, and no event is
    // sent. An empty list is still sent.
    List<HighlightData.Highlight> annotations = AnnotationsPageData.filter( highlights );
    if( annotations == null )
    {
      return;
    }
    WebSocketEventHandler.getInstance().sendEvent( pollingID, () -> {
      return new WebSocketEventData( "pageannotations", new AnnotationsPageData( pageIndex, isFirst, annotations ) );
    } );
  }

  /**
   * Sends a custom event
   * 
   * @param eventName the name of the event
   * @param eventData the data of the event
   */
  public void sendCustomEvent( String eventName, @Nonnull Object eventData )
  {
    WebSocketEventHandler.getInstance().sendEvent( pollingID, () -> {
      return new WebSocketEventData( eventName, eventData );
    } );
  }
}

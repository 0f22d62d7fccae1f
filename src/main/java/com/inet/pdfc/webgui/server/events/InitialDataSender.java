/*
 * Builds the "initialdata" websocket event for one comparison and sends it over one connection.
 * The event holds metadata, documents, progress, settings, page sizes, the first batch of grouped
 * diffs, permissions, profiles, quota and colour options. The constructor fixes the persistence,
 * the connection and the client locale. sendInitialData reads diffs and pages in two blocks
 * synchronized on the dispatcher's pending-events list and starts queueing at the end of the first
 * block. Its finally block always flushes the queue, so dispatcher events raised in the meantime
 * reach the client only after the initial data. Diff batches left over are handed to the
 * dispatcher, which sends them on later lazydiffs requests.
 */
package com.inet.pdfc.webgui.server.events;

import com.inet.drive.api.DrivePermission;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.SettingsControl;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.CompareState;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.UserContingent;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelData;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.painter.LayerManager;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.pdfc.server.persistence.ContingentManager;
import com.inet.pdfc.util.FilterUtils;
import com.inet.pdfc.util.Pair;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.server.events.data.CompareProfile;
import com.inet.pdfc.webgui.server.events.data.Contingent;
import com.inet.pdfc.webgui.server.events.data.InitialData;
import com.inet.pdfc.webgui.server.events.data.OwnerData;
import com.inet.pdfc.webgui.server.events.data.Page;
import com.inet.pdfc.webgui.server.events.data.PageDiffs;
import com.inet.pdfc.webgui.server.events.data.Progress;
import com.inet.pdfc.webgui.server.events.data.TotalSize;
import com.inet.pdfc.webgui.server.model.ComparisonFactory;
import com.inet.pdfc.webgui.server.model.ViewOptionsData;
import com.inet.pdfc.webgui.server.model.VisibilitySetting;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

/**
 * Helper class that sends the initialdata event on the given Persistence.
 */
public class InitialDataSender
{
  // The persistence to send data for as defined in the constructor.
  private ComparePersistence persistence;

  // The connection to send data to as defined in the constructor.
  private WebsocketConnection connection;

  // locale of the client
  private Locale locale;

  /**
   * Creates an InitialDataSender which will send data on the given persistence via the given connection.
   *
   * @param persistence The persistence to send.
   * @param connection The connection to send via.
   */
  public InitialDataSender( ComparePersistence persistence, WebsocketConnection connection )
  {
    this.persistence = persistence;
    this.connection = connection;
    // The locale is looked up first in the websocket session's user properties, then in the active
    // HTTP session and last in the thread locale. A locale found in a session is also set as the
    // thread locale, so later locale-dependent calls on this thread use it.
    if( connection != null && connection.getSession() != null )
    {
      locale = (Locale)connection.getSession().getUserProperties().get( Locale.class.getName() );
      if( locale != null )
      {
        ClientLocale.setThreadLocale( locale );
      }
    }
    if( locale == null && connection != null && connection.getActiveHttpSession() != null )
    {
      locale = (Locale)connection.getActiveHttpSession().getAttribute( Locale.class.getName() );
      if( locale != null )
      {
        ClientLocale.setThreadLocale( locale );
      }
    }
    if( locale == null )
    {
      locale = ClientLocale.getThreadLocale();
    }
  }

  /**
   * Sends a notification over the connection that the client has no access on the given comparison.
   */
  public void sendForbidden() throws IOException
  {
    // The payload is the string "true" or "false", telling whether the current user holds the
    // own-comparisons permission; the three send methods below use the same payload.
    connection.sendEvent( "forbidden",
                          Boolean.toString( SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) ) );
  }

  /**
   * Sends a notification over the connection that the comparison cannot be found.
   */
  public void sendNotFound() throws IOException
  {
    connection.sendEvent( "notfound",
                          Boolean.toString( SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) ) );
  }

  /**
   * Sends the noownerpermission notification over the connection.
   */
  public void sendNoOwnerPermission() throws IOException
  {
    connection.sendEvent( "noownerpermission",
                          Boolean.toString( SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) ) );
  }

  /**
   * Sends a notification over the connection to inform the user that his allocated resources for comparing are
   * exceeded.
   */
  public void sendQuotaExceeded() throws IOException
  {
    connection.sendEvent( "quotaexceeded",
                          Boolean.toString( SystemPermissionChecker.checkAccess( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS ) ) );
  }

  /**
   * Sends the initialdata event over the connection.
   *
   * @throws IllegalArgumentException No persistence was set.
   */
  public void sendInitialData( PersistenceEventDispatcher persistenceEventDispatcher )
    throws IllegalArgumentException, IOException
  {
    // This check is made before the try block, so a missing persistence throws without flushing
    // the dispatcher's pending events.
    if( persistence == null )
    {
      throw new IllegalArgumentException( "Persistence must not be null" );
    }

    // Both managers are fetched before the try block and used later for profiles and quota.
    ProfilePersistenceManager persistenceManager = ServerPluginManager.getInstance()
                                                                                                 .getSingleInstance( ProfilePersistenceManager.class );

    UserPersistenceManager userPersistenceManager = ServerPluginManager.getInstance()
                                                                                               .getSingleInstance( UserPersistenceManager.class );

    try
    {
      // read the view options stored at the current user
      ViewOptionsData viewOptionsData = new ViewOptionsData();
      UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
      // This throw happens inside the try, so the finally block still flushes the dispatcher even
      // though queueing was never started.
      if( userAccount == null )
      {
        throw new IllegalStateException( "A logged in user is required to send the initial data to" );
      }
      GUID currentUser = userAccount.getID();

      // View options are stored as JSON in a user field; a missing value or a parse error leaves
      // the default ViewOptionsData, and a parse error is only logged.
      String json = userAccount.getValue( PDFCWebGuiServerPlugin.USERFIELD_PDFCWEBGUIVIEWOPTIONS );
      try
      {
        if( json != null )
        {
          viewOptionsData = new Json().fromJson( json, ViewOptionsData.class );
        }
      }
      catch( JsonException e )
      {
        PDFCWebGuiServerPlugin.LOGGER.error( e );
      }

      ResultModel model = persistence.getResult();

      // The current diff limit is compared below with the limit stored in the result's settings.
      int diffsLimit = DiffLimits.getDiffLimit();
      // page counts, read in the first synchronized block
      int numFirstPages = 0;
      int numSecondPages = 0;

      // Calculate the diffs early.
      List diffs;
      // First block on the pending-events list: it reads the page counts and a copy of the diffs,
      // then starts queueing while still holding the lock. Code that synchronizes on the same list
      // therefore cannot slip an event in between the snapshot and the start of queueing.
      synchronized( persistenceEventDispatcher.getPendingEvents() )
      {
        if( model != null )
        {
          numFirstPages = model.getPageCount( true );
          numSecondPages = model.getPageCount( false );
          GUID ownerID = persistence.getOwnerID();

          // Only the owner writes DIFF_LIMIT into the result settings; other viewers read the
          // result unchanged.
          if( currentUser.equals( ownerID ) )
          {
            // only the owner updates the diff limit stored in the settings of the result
            Settings settings = model.getSettings();
            Object settingLimit = settings.getSetting( ResultModelUpdater.DIFF_LIMIT.name() );
            // The limit is written only when the stored value is null and the limit is not
            // negative, or when the stored value is a Number that differs. For example, stored
            // 1000 and current 500 writes 500; stored null and current -1 writes nothing; a stored
            // non-Number value is never replaced.
            if( (settingLimit == null && diffsLimit >= 0) ||
                (settingLimit instanceof Number && diffsLimit != ((Number)settingLimit).intValue()) )
            {
              settings.setSetting( diffsLimit, ResultModelUpdater.DIFF_LIMIT.name() );

              // The model itself is locked while its settings are replaced.
              synchronized( model )
              {
                model.setSetting( settings );
              }
            }
          }

          // The differences are copied into a new list, so the later steps and the processed count
          // work on this fixed snapshot.
          diffs = new ArrayList<>( ResultModelData.getDifferences( true, true, model ) );
        }
        else
        {
          diffs = new ArrayList<>();
        }
        persistenceEventDispatcher.startQueueing();
      }

      ComparisonFactory.ComparisonInfo comparison = new ComparisonFactory().createComparison( persistence );

      InitialData initialData = new InitialData( persistence.getGUID() );

      initialData.setViewers( persistence.getViewers() );
      Properties metaData = buildMetaData( persistence );
      initialData.setMetaData( metaData );
      initialData.setPublishing( persistence.getPublicationMode() );
      initialData.setPublishingLabel( comparison.getPublishedDescription( locale ) );
      GUID ownerID = persistence.getOwnerID();
      initialData.setOwner( new OwnerData( ownerID, ownerID.equals( currentUser ) ) );
      try
      {
        // Failures while reading either document are caught as Throwable and logged at debug
        // level, leaving that document unset in the initial data.
        if( persistence.getDocument( true ) != null )
        {
          initialData.setFirstDocument( ComparisonEventSender.getDocumentData( true, persistence ) );
        }
      }
      catch( Throwable ex )
      {
        // the document data may not be available
        PDFCCore.LOGGER_CORE.debug( ex );
      }

      try
      {
        if( persistence.getDocument( false ) != null )
        {
          initialData.setSecondDocument( ComparisonEventSender.getDocumentData( false, persistence ) );
        }
      }
      catch( Throwable ex )
      {
        // the document data may not be available
        PDFCCore.LOGGER_CORE.debug( ex );
      }

      ArrayList<Page> firstDocumentPages = new ArrayList<>();
      ArrayList<Page> secondDocumentPages = new ArrayList<>();

      CompareState compareState = persistence.getCompareState();
      // The progress value is cast to int, so any fraction is dropped.
      initialData.setProgress( new Progress( compareState.getState(), (int)compareState.getProgress(),
                                             compareState.getStartTime() ) );

      initialData.setTotalSize( new TotalSize( persistence.getTotalSize() ) );

      // use the settings of the result, else a copy of the owner's settings
      final DefaultSetting settings;
      // A stored result supplies its own settings; without one, a copy of the owner's user
      // settings is used, so nothing here changes the stored user settings.
      if( model != null )
      {
        settings = (DefaultSetting)model.getSettings();
      }
      else
      {
        settings = (DefaultSetting)new UserSettingsImpl( ownerID ).copy();
      }
      initialData.setSettings( SettingsControl.getRawSettings( settings ) );

      if( compareState.getError() != null )
      {
        initialData.setError( compareState.getError().getMessage() );
      }

      // Note: we have to place the pages and the diff list in a consistent state correspond to each
      // other - therefore we need synchronized blocks here
      ArrayList diffGroupsLazy = new ArrayList<>();
      // Second block on the same list: pages and diff groups are built together, so the page list
      // and the diff list sent to the client correspond to each other.
      synchronized( persistenceEventDispatcher.getPendingEvents() )
      {
        if( model != null )
        {
          // The loops use the page counts read in the first block, so the pages match the diff
          // snapshot even if the model has grown since.
          for( int i = 0; i < numFirstPages; i++ )
          {
            final ResultPage firstPage = model.getPage( i, true );
            firstDocumentPages.add(
              new Page( true, i, firstPage.getWidth(), firstPage.getHeight(), firstPage.getPageOffset() ) );
          }
          for( int i = 0; i < numSecondPages; i++ )
          {
            final ResultPage secondPage = model.getPage( i, false );
            secondDocumentPages.add(
              new Page( false, i, secondPage.getWidth(), secondPage.getHeight(), secondPage.getPageOffset() ) );
          }

          // compute groups of diffs for scrolling
          boolean overridden = compareState.getState() != State.COMPARING && compareState.getState() != State.START;
          // overridden is true once the state is neither COMPARING nor START, and it is passed to
          // the layer managers and to the scroll-window builder.
          LayerManager firstLM = PersistenceEventDispatcher.createLayerManager( model, 0, true, diffs, overridden );
          LayerManager secondLM =
            PersistenceEventDispatcher.createLayerManager( model, 0, false, diffs, overridden );

          // Scroll windows are built only when both documents have pages; otherwise an empty group
          // list is sent.
          ArrayList groups = (firstDocumentPages.size() > 0 && secondDocumentPages.size() > 0)
            ? PersistenceEventDispatcher.createScrollWindows( firstLM, model, numFirstPages, numSecondPages,
                                                              overridden )
            : new ArrayList<>();

          ArrayList allDiffs = PersistenceEventDispatcher.createDiffGroups( firstLM, secondLM, diffs, model,
                                                                            groups );

          // set the scroll height of both documents from the last layer
          BiConsumer<LayerManager, Boolean> setScrollWindow = ( layerController, first ) -> {
            // The dispatcher's scroll offset for a side becomes the last layer's offset plus its
            // maximum height; a side with no layers leaves its offset unchanged.
            if( layerController.getLayers().size() > 0 )
            {
              LayerManager.Layer lastLayer =
                layerController.getLayers().get( layerController.getLayers().size() - 1 );
              persistenceEventDispatcher.setScrollOffset( first,
                                                          lastLayer.getScrollOffset() + lastLayer.getMaxHeight() );
            }
          };
          setScrollWindow.accept( firstLM, true );
          setScrollWindow.accept( secondLM, false );

          // The batch size is a tenth of the diff groups, clamped to between 500 and 1000. For
          // example, 3000 groups give 300, raised to 500, so 6 batches; 8000 give 800, so 10
          // batches; 20000 give 2000, cut to 1000, so 20 batches; with no groups, the batch count
          // is 0.
          int batchSize = Math.min( Math.max( 500, (int)Math.ceil( allDiffs.size() / 10.0 ) ), 1000 );
          int batches = (int)Math.ceil( (double)allDiffs.size() / batchSize );

          for( int index = 0; index < batches; index++ )
          {
            int startIndex = index * batchSize;
            int endIndex = Math.min( startIndex + batchSize, allDiffs.size() );
            // Each batch is copied out of the sublist, so it no longer depends on allDiffs.
            diffGroupsLazy.add( new ArrayList( allDiffs.subList( startIndex, endIndex ) ) );
          }

          ArrayList messageDiffs = new ArrayList<>();
          // The first batch goes into this message; the rest stay in diffGroupsLazy, and the flag
          // passed to PageDiffs tells whether more batches follow.
          if( diffGroupsLazy.size() > 0 )
          {
            messageDiffs = (ArrayList)diffGroupsLazy.remove( 0 );
          }

          int filteredDiffCount = model.getDifferencesCount( false ) - model.getDifferencesCount( true );
          initialData.setPageDiffs( new PageDiffs( messageDiffs, groups, filteredDiffCount, !diffGroupsLazy.isEmpty() ) );

        }
        // Page lists are set even without a model, and are then empty.
        initialData.setFirstPages( firstDocumentPages );
        initialData.setSecondPages( secondDocumentPages );

        initialData.setViewOptions( viewOptionsData );

        initialData.setSupportedExtensions( DocumentReader.getInstance().getSupportedFileExtensions() );
        // The same configuration permission later decides how profiles are converted for the
        // client.
        Permission configurationPermission = Permission.valueOf( "configuration" );
        initialData.addPermission( configurationPermission );
        initialData.addPermission( PDFCServerPlugin.PERMISSION_PUBLISH );
        initialData.addPermission( PDFCServerPlugin.PERMISSION_OWN_COMPARISONS );

        // Drive permission is added only when the drive plugin is loaded, and any Throwable from
        // it is swallowed, so the initial data is still sent.
        if( ServerPluginManager.getInstance().isPluginLoaded( "drive" ) )
        {
          try
          {
            addDrivePermission( initialData );
          }
          catch( Throwable ex )
          {
            // do not support Drive if Plugin is faulty
          }
        }
        initialData.setCompareProfiles(
          getCompareProfiles( persistenceManager, userAccount.getID(), SystemPermissionChecker.checkAccess(
            configurationPermission ), locale ) );

        // The configuration ID comes from the "configuration.guid" metadata property; an empty
        // value is sent as null.
        String id = null;
        if( metaData != null )
        {
          String guid = metaData.getProperty( "configuration.guid" );
          if( guid != null && !guid.isEmpty() )
          {
            id = guid;
          }
        }
        initialData.setConfigurationid( id );

        // whether a profile is defined for this comparison
        initialData.setConfigurationDefined( persistence.getProfile() != null );

        initialData.setContingent( getContingent( userPersistenceManager.getUserContingent( currentUser ) ) );

        ArrayList<VisibilitySetting> diffVisibilities = new ArrayList<>();
        DefaultSetting defaultSettings = new DefaultSetting();
        // One visibility entry is made for each modification type, with its current colour as
        // lowercase "#rrggbb", the default colour or null, and both enabled flags. For example,
        // Color(255, 0, 16) becomes "#ff0010".
        for( Modification.ModificationType modificationType : Modification.ModificationType.values() )
        {
          String tooltip =
            Msg.getMsg( "Settings." + modificationType.getTranslationKey() + ".tooltip" );

          Color colorn = settings.getColor( modificationType );
          Color defaultColor = defaultSettings.getColor( modificationType );
          String hexcode = String.format( "#%02x%02x%02x", colorn.getRed(), colorn.getGreen(), colorn.getBlue() );
          String defaulthexcode = defaultColor == null
            ? null
            : String.format( "#%02x%02x%02x", defaultColor.getRed(), defaultColor.getGreen(),
                             defaultColor.getBlue() );

          boolean status = settings.isEnabled( modificationType );
          boolean defaultstatus = defaultSettings.isEnabled( modificationType );
          String groupName = modificationType.getTyp();
          diffVisibilities.add( new VisibilitySetting( modificationType.name(),
                                                      groupName,
                                                      modificationType.getLocalizedName(),
                                                      tooltip,
                                                      hexcode, defaulthexcode,
                                                      status, defaultstatus ) );
        }

        // An extra entry for the outline-marker option takes its colours from the marker colour of
        // the add type.
        Color colorn = settings.getMarkerColor( Modification.ModificationType.add );
        Color defaultColor = defaultSettings.getMarkerColor( Modification.ModificationType.add );
        String hexcode = String.format( "#%02x%02x%02x", colorn.getRed(), colorn.getGreen(), colorn.getBlue() );
        String defaulthexcode = String.format( "#%02x%02x%02x", defaultColor.getRed(), defaultColor.getGreen(),
                                               defaultColor.getBlue() );

        diffVisibilities.add( new VisibilitySetting( Settings.METAOPTION.ALLOUTLINEMARKER.name(),
                                                    Settings.METAOPTION.ALLOUTLINEMARKER.getTyp(),
                                                    Msg.getMsg( "Settings." + Settings.METAOPTION.ALLOUTLINEMARKER.getTranslationKey() ),
                                                    Msg.getMsg( "Settings." + Settings.METAOPTION.ALLOUTLINEMARKER.getTranslationKey() + ".tooltip" ),
                                                    hexcode, defaulthexcode,
                                                    settings.isEnabled( Settings.METAOPTION.ALLOUTLINEMARKER ),
                                                    defaultSettings.isEnabled( Settings.METAOPTION.ALLOUTLINEMARKER ) ) );

        initialData.setDifferenceVisibilities( diffVisibilities );

        // Remaining batches are handed to the dispatcher before sending, so a following lazydiffs
        // request can pick up the next one.
        persistenceEventDispatcher.setPendingDiffGroups( diffGroupsLazy );

        connection.sendEvent( "initialdata", initialData );
        // The processed count equals the size of the diff snapshot from the first block.
        persistenceEventDispatcher.setProcessedDiffCount( diffs.size() );
        // restore the search if a search was started previously by this user on this compare result
        SearchTextEvent.restoreSearch( connection, persistence.getGUID() );
      }
    }
    finally
    {
      // Always runs, also after an exception, so events queued since startQueueing are released.
      persistenceEventDispatcher.flushPendingEvents();
    }
  }

  /**
   * The DrivePermission reference sits in its own method, called only when the drive plugin is
   * loaded and only inside a Throwable catch.
   */
  private void addDrivePermission( InitialData initialData )
  {
    // this plugin is optional
    initialData.addPermission( DrivePermission.DRIVE_PERMISSION );
  }

  /**
   * With a non-default page range, a changed "modified" value is returned so that different ranges
   * of the same comparison are told apart. The stored properties are copied and are not
   * changed.
   */
  static Properties buildMetaData( ComparePersistence persistence ) throws IOException
  {
    Properties metaData = persistence.getMetaData();
    List<Pair<Integer>> range = FilterUtils.getPageRange( persistence.getProfile(), true );
    List<Pair<Integer>> range2 = FilterUtils.getPageRange( persistence.getProfile(), false );

    // With a non-default range, the "modified" value is parsed as a long, or 0 when missing or not
    // numeric. The hashCode of the first range string is added, then the hashCode of the second
    // range string shifted left by 16. Each pair is written as "first_second" and the pairs are
    // joined. For example, modified "1000" with a first range of [(2,5)] and a default second
    // range gives 1000 + "2_5".hashCode(), 51048, so "52048".
    if( !isDefaultPageRange( range ) || !isDefaultPageRange( range2 ) )
    {
      // if filter is set the comparison is different than the standard ... at least the page range
      // As the range is from left and right side we must mix both

      String modifiedBegin = metaData.getProperty( "modified" );
      long hash = 0;
      if( modifiedBegin != null )
      {
        try
        {
          hash = Long.parseLong( modifiedBegin );
        }
        catch( Exception e )
        {
          // ignore
        }
      }
      if( !isDefaultPageRange( range ) )
      {
        hash += range
          .stream()
          .map( p -> "" + p.get( true ) + "_" + p.get( false ) )
          .collect( Collectors.joining() )
          .hashCode();
      }
      if( !isDefaultPageRange( range2 ) )
      {
        hash += ( (long)range2
          .stream()
          .map( p -> "" + p.get( true ) + "_" + p.get( false ) )
          .collect( Collectors.joining() )
          .hashCode() ) << 16;
      }
      // With default ranges on both sides, the object from getMetaData is returned without
      // copying.
      metaData = (Properties)metaData.clone();
      metaData.setProperty( "modified", Long.toString( hash ) );
    }
    return metaData;
  }

  private static boolean isDefaultPageRange( List<Pair<Integer>> range )
  {
    // A null or empty range counts as default; a single pair counts as default only when its first
    // value is 0 and its second is negative, e.g. (0, -1). The pair (0, 10) or any list with two
    // pairs is not default.
    if( range == null || range.isEmpty() )
    {
      return true;
    }
    if( range.size() > 1 )
    {
      return false;
    }
    Pair<Integer> pair = range.get( 0 );
    return pair.get( true ).intValue() == 0 && pair.get( false ).intValue() < 0;
  }

  /**
   * Create the list of all profiles to be send to the client - only meta informations no additional data.
   *
   * @param persistenceManager used to read the profiles
   * @param currentUser the current user
   * @param configurationPermission state of configuration permission
   * @param locale language
   * @return all profiles defined in the database
   * @throws IOException error
   */
  public static ArrayList<CompareProfile> getCompareProfiles( ProfilePersistenceManager persistenceManager,
                                                              GUID currentUser,
                                                              boolean configurationPermission,
                                                              Locale locale ) throws IOException
  {
    // Profiles keep the order returned by getAllProfiles, and an IOException from reading them
    // propagates to the caller.
    ArrayList<CompareProfile> result = new ArrayList<>();

    List<ProfilePersistence> profiles = persistenceManager.getAllProfiles( currentUser );
    for( ProfilePersistence profile : profiles )
    {
      CompareProfile compareProfile = CompareProfile.convert( profile, configurationPermission, locale );
      result.add( compareProfile );
    }

    return result;
  }

  private Contingent getContingent( UserContingent userContingent )
  {
    ContingentManager contingentManager =
      ServerPluginManager.getInstance().getSingleInstance( ContingentManager.class );

    // Used disk space and used comparisons come from the user's contingent, while all three limits
    // are quota values looked up by the same user ID; no used-page count is sent.
    long hddSpaceUsed = userContingent.getUsedHardDiskSpace();
    long hddSpaceDefined = contingentManager.getQuotaValue( ContingentManager.QUOTA_TYPE.hdd,
                                                            userContingent.getUserID() );

    long compareCount = userContingent.getUsedComparison();
    long compareMax = contingentManager.getQuotaValue( ContingentManager.QUOTA_TYPE.comparisons,
                                                       userContingent.getUserID() );

    long pagesMax =
      contingentManager.getQuotaValue( ContingentManager.QUOTA_TYPE.pages, userContingent.getUserID() );

    return new Contingent( hddSpaceUsed, hddSpaceDefined, compareCount, compareMax, pagesMax );
  }
}

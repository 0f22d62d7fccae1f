package com.inet.pdfc.webgui.server.events;

import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.SettingsControl;
import com.inet.pdfc.config.VisibilitySetting;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.PageData;
import com.inet.pdfc.generator.message.PageFilterDone;
import com.inet.pdfc.generator.message.PartialDiffs;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.ModificationFormatterGUI;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelData;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.painter.LayerManager;
import com.inet.pdfc.results.painter.LayerManager.InfoColumnGenerator;
import com.inet.pdfc.results.painter.LayerManager.Layer;
import com.inet.pdfc.results.painter.MarkerManager;
import com.inet.pdfc.results.painter.Painter;
import com.inet.pdfc.results.painter.ScrollController;
import com.inet.pdfc.results.painter.ScrollController.Column;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.server.events.data.AnnotationsPageData;
import com.inet.pdfc.webgui.server.events.data.ComparisonFinished;
import com.inet.pdfc.webgui.server.events.data.Diff;
import com.inet.pdfc.webgui.server.events.data.DiffGroup;
import com.inet.pdfc.webgui.server.events.data.HighlightChangeData;
import com.inet.pdfc.webgui.server.events.data.Marker;
import com.inet.pdfc.webgui.server.events.data.Page;
import com.inet.pdfc.webgui.server.events.data.PageDiffRectangle;
import com.inet.pdfc.webgui.server.events.data.Progress;
import com.inet.pdfc.webgui.server.events.data.PublishedData;
import com.inet.pdfc.webgui.server.events.data.ScrollWindow;
import com.inet.pdfc.webgui.server.events.data.TextDataChange;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import javax.servlet.http.HttpSession;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PersistenceEventDispatcher implements PersistenceObserver
{

  private GUID persistenceId;

  private String pollingID;

  private int firstScrollOffset;

  private int secondScrollOffset;

  private int processedDiffCount = -1;

  private PersistenceFactory persistenceFactory;

  private boolean flushed = false;

  private boolean queueing = false;

  private ArrayList<QueuedEvent> pendingEvents = new ArrayList<QueuedEvent>();

  private GUID userId;

  private ArrayList<ArrayList<DiffGroup>> pendingDiffGroups;

  public PersistenceEventDispatcher( String pollingID, GUID persistenceId, GUID userId )
  {
    this.pollingID = pollingID;
    this.persistenceId = persistenceId;
    this.userId = userId;
  }

  @Override
  public boolean canTimeout()
  {
    return false;
  }

  private ComparePersistence getPersistence() throws AccessDeniedException, IOException
  {
    if( persistenceFactory == null )
    {
      persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
    }
    return persistenceFactory.getPersistence( persistenceId );
  }

  public Object getPendingEvents()
  {
    return pendingEvents;
  }

  @Override
  public boolean isValid()
  {
    WebsocketConnection connection = WebSocketEventHandler.getInstance().getConnection( pollingID );
    if( connection == null )
    {
      return false;
    }
    HttpSession httpSession = connection.getActiveHttpSession();
    if( httpSession != null )
    {
      try
      {
        httpSession.getCreationTime();
      }
      catch( IllegalStateException e )
      {
        return false;
      }
    }
    return true;
  }

  public void startQueueing()
  {
    synchronized( pendingEvents )
    {
      queueing = true;
    }
  }

  /**
   * Sets flushed before draining, so events arriving from now on go straight to dispatch; holding
   * the lock while draining keeps them from overtaking the queued ones.
   */
  public void flushPendingEvents()
  {
    synchronized( pendingEvents )
    {
      flushed = true;
      queueing = false;
      while( pendingEvents.size() > 0 )
      {
        QueuedEvent queuedEvent = pendingEvents.remove( 0 );
        dispatchEvent( queuedEvent.eventType, queuedEvent.data );
      }
    }
  }

  @Override
  public <T> void changed( EventType<T> type, T eventData, boolean isPassive )
  {
    // Until the first flush, events are dropped, or buffered once startQueueing was called; after
    // the flush, changed dispatches directly.
    synchronized( pendingEvents )
    {
      if( !flushed )
      {
        if( queueing )
        {
          pendingEvents.add( new QueuedEvent( type, eventData ) );
        }
        return;
      }
    }
    // Dispatch runs outside the lock; the handlers below lock pendingEvents themselves where they
    // need ordering.
    dispatchEvent( type, eventData );
  }

  private void dispatchEvent( EventType<?> eventType, Object data )
  {
    UserAccountScope scope = null;
    // Dispatch may run on another user's thread; the scope switches to the observing user so the
    // persistence is read with that user's rights, and the finally block closes it.
    if( !userId.equals( UserManager.getInstance().getCurrentUserAccountID() ) )
    {
      scope = UserAccountScope.create( userId );
    }
    try
    {
      if( eventType == PersistenceObserver.EventType.META_CHANGED )
      {
        try
        {
          // Without read access, the client is told the comparison is not published, so it does
          // not keep showing a stale state.
          new ComparisonEventSender( getPersistence(), pollingID ).sendMetadata();
        }
        catch( AccessDeniedException ex )
        {
          // no access for compare
          WebSocketEventHandler.getInstance().sendEvent( pollingID,
                                                         () -> new WebSocketEventData( "published", new PublishedData( ComparePersistence.PUBLICATION_MODE.none,
                                                                                                                       "" ) ) );
        }

        return;
      }

      if( eventType == PersistenceObserver.EventType.SETTINGS_CHANGED )
      {
        // Only the changed keys are sent back, with their raw values from the result's current
        // settings.
        Map<String, String> settings = (Map<String, String>)data;
        Map<String, String> resultSettings = new HashMap<String, String>();
        ResultModel resultModel = getPersistence().getResult();
        if( resultModel != null && settings != null )
        {
          Settings resultSetting = resultModel.getSettings();
          Properties rawSettings = SettingsControl.getRawSettings( (DefaultSetting)resultSetting );
          for( Entry<String, String> entry : settings.entrySet() )
          {
            resultSettings.put( entry.getKey(), rawSettings.getProperty( entry.getKey() ) );
          }
          new ComparisonEventSender( getPersistence(), pollingID ).sendSettingUpdate( resultSettings );
        }
        return;
      }

      if( eventType == PersistenceObserver.EventType.VISIBILITY_CHANGED )
      {
        List<PersistenceObserver.VisiblityUpdate> modesList = (List<PersistenceObserver.VisiblityUpdate>)data;
        new ComparisonEventSender( getPersistence(), pollingID ).sendVisibilityUpdate( modesList );
        return;
      }

      if( eventType == PersistenceObserver.EventType.VIEWERS_CHANGED )
      {
        new ComparisonEventSender( getPersistence(), pollingID ).sendViewers();
        return;
      }

      if( eventType == PersistenceObserver.EventType.PUBLISHING_CHANGED )
      {
        try
        {
          new ComparisonEventSender( getPersistence(), pollingID ).sendPublished();
        }
        catch( AccessDeniedException ex )
        {
          // no access for compare
          WebSocketEventHandler.getInstance().sendEvent( pollingID,
                                                         () -> new WebSocketEventData( "published", new PublishedData( ComparePersistence.PUBLICATION_MODE.none,
                                                                                                                       "" ) ) );
        }
        return;
      }

      if( eventType == PersistenceObserver.EventType.PREVIEW_GENERATED )
      {
        PreviewData previewData = (PreviewData)data;
        // Only the XL preview carries the document data shown in the viewer; other sizes are
        // ignored here.
        if( previewData.getSize() == ComparePersistence.PREVIEW_SIZE.XL )
        {
          new ComparisonEventSender( getPersistence(), pollingID ).sendDocumentData( previewData.isFirst() );
        }
        return;
      }

      // Sender without persistence for events that need no document data; branches that do need it
      // build their own sender.
      ComparisonEventSender sender = new ComparisonEventSender( null, pollingID );

      if( eventType == PersistenceObserver.EventType.PAGE_FILTERED )
      {
        PageFilterDone pageFilterDone = (PageFilterDone)data;
        ResultModel result = getPersistence().getResult();
        boolean first = pageFilterDone.isFirst();
        int pageIndex = pageFilterDone.getPageIndex();
        List<HighlightData.Highlight> highlights = result.getPage( pageIndex, first ).getHighlights();
        if( highlights != null && !highlights.isEmpty() )
        {
          sender.sendPageAnnotations( pageIndex, first, highlights );
          sender.sendHighlightUpdate( new HighlightChangeData( pageIndex, first ) );
        }
        return;
      }

      if( eventType == PersistenceObserver.EventType.COMPARISON_SERIALIZED )
      {
        sender.sendComparisonFinished( new ComparisonFinished() );
        return;
      }

      if( eventType == PersistenceObserver.EventType.DOCUMENT_CHANGED )
      {
        sender = new ComparisonEventSender( getPersistence(), pollingID );
        sender.sendDocumentData( (Boolean)data );
        // The size is sent as null after a document change, so the client drops its old total
        // size.
        sender.sendTotalSize( (Long)null );
        return;
      }

      if( eventType == PersistenceObserver.EventType.REMOVED )
      {
        sender.sendNotFound();
        return;
      }

      if( eventType == PersistenceObserver.EventType.TOTAL_SIZE_CHANGED )
      {
        sender.sendTotalSize( (Long)data );
        return;
      }

      if( eventType == PersistenceObserver.EventType.COMPARISON_INFO )
      {
        synchronized( getPendingEvents() )
        {
          ComparePersistence persistence = getPersistence();
          ResultModel result = persistence.getResult();
          GUID currentUserId = UserManager.getInstance().getCurrentUserAccountID();

          // set diff-limit
          if( result != null && Objects.equals( currentUserId, persistence.getOwnerID() ) )
          {
            Settings settings = result.getSettings();
            settings.setSetting( DiffLimits.getDiffLimit(), ResultModelUpdater.DIFF_LIMIT.name() );
            result.setSetting( settings );
          }
        }
        return;
      }

      if( eventType == PersistenceObserver.EventType.PROGRESS )
      {
        synchronized( getPendingEvents() )
        {
          ProgressState progressState = (ProgressState)data;
          sender.sendProgress( new Progress( progressState.getId(), (int)Math.floor( progressState.calculateProgressValue() ), progressState.getStartTime() ) );
          // At the end of the comparison, the owner's preference for showing only pages with
          // differences is applied to the result.
          if( progressState.getId() == State.FINISHED )
          {
            ComparePersistence persistence = getPersistence();
            UserSettingsImpl userSettings = new UserSettingsImpl( persistence.getOwnerID() );
            if( userSettings.isEnabled( Settings.OPTION.ONLYPAGESWITHDIFFS ) )
            {
              ResultModel resultModel = persistence.getResult();
              if( resultModel != null )
              {
                Settings settings = resultModel.getSettings();
                settings.setEnabled( true, Settings.OPTION.ONLYPAGESWITHDIFFS );
                resultModel.setSetting( settings );
              }
            }
          }
          // At the start, that filter is switched off, since no differences are known yet and
          // every page has to stay reachable.
          if( progressState.getId() == State.START )
          {
            ComparePersistence persistence = getPersistence();
            ResultModel resultModel = persistence.getResult();
            if( resultModel != null && resultModel.getSettings().isEnabled( Settings.OPTION.ONLYPAGESWITHDIFFS ) )
            {
              Settings settings = resultModel.getSettings();
              settings.setEnabled( false, Settings.OPTION.ONLYPAGESWITHDIFFS );
              resultModel.setSetting( settings );
            }
            new ComparisonEventSender( getPersistence(), pollingID ).sendMetadata();
          }
        }
        return;
      }

      if( eventType == PersistenceObserver.EventType.ERROR )
      {
        synchronized( getPendingEvents() )
        {
          ErrorData error = (ErrorData)data;
          sender.sendCompareError( error.getError().getMessage() );
        }
        return;
      }

      if( eventType == PersistenceObserver.EventType.PAGE_PARSED )
      {
        synchronized( getPendingEvents() )
        {
          ComparePersistence persistence = getPersistence();
          PageData pageData = (PageData)data;
          ResultPage page = persistence.getResult().getPage( pageData.getPageIndex(), pageData.isFirst() );
          new ComparisonEventSender( persistence, pollingID ).sendPage( new Page( pageData.isFirst(), pageData.getPageIndex(), page.getWidth(), page.getHeight(),
                                                                                  page.getPageOffset() ) );
        }
        return;
      }

      if( eventType == PersistenceObserver.EventType.TEXTINFO_UPDATE )
      {
        synchronized( getPendingEvents() )
        {
          ComparePersistence persistence = getPersistence();
          PageData pageData = (PageData)data;
          new ComparisonEventSender( persistence, pollingID ).sendTextInfo( new TextDataChange( pageData.isFirst(), pageData.getPageIndex() ) );
        }
        return;
      }

      if( eventType == PersistenceObserver.EventType.PARTIAL_DIFFS )
      {
        synchronized( getPendingEvents() )
        {
          ComparePersistence persistence = getPersistence();
          ResultModel resultModel = persistence.getResult();
          if( resultModel != null )
          {
            PartialDiffs partialDiffs = (PartialDiffs)data;
            List<?> diffGroups = partialDiffs.getList();
            List<? extends com.inet.pdfc.generator.model.DiffGroup> syncGroups = ResultModelData.getDifferences( false, true, resultModel );
            int diffCount = syncGroups.size();
            List<? extends com.inet.pdfc.generator.model.DiffGroup> onlyDiffGroups;
            // When the partial list equals all sync-filtered differences, this is the full set:
            // offsets and counters restart from zero and every group is sent.
            if( diffGroups.size() == diffCount )
            {
              firstScrollOffset = 0;
              secondScrollOffset = 0;
              processedDiffCount = 0;
              List<? extends com.inet.pdfc.generator.model.DiffGroup> differences = ResultModelData.getDifferences( true, true, resultModel );
              onlyDiffGroups = differences; // yes, it is everything we want
              processedDiffCount = differences.size();
            }
            else
            {
              List<? extends com.inet.pdfc.generator.model.DiffGroup> differences = ResultModelData.getDifferences( true, true, resultModel );
              int newProcessedDiffCount = differences.size();
              // Otherwise only the groups added since the last batch are sent; this relies on
              // processedDiffCount from the previous call, and the starting value of -1 would make
              // subList throw.
              onlyDiffGroups = differences.subList( processedDiffCount, differences.size() );
              processedDiffCount = newProcessedDiffCount;
            }
            boolean processingFinished = partialDiffs.isCompleted();
            LayerManager manager_1 = createLayerManager( resultModel, firstScrollOffset, true,
                                                         onlyDiffGroups, processingFinished );
            LayerManager manager_2 = createLayerManager( resultModel, secondScrollOffset, false,
                                                         onlyDiffGroups, processingFinished );
            LayerManager firstManager = null;
            if( manager_1.getLayers().size() > 0 )
            {
              Layer current = manager_1.getLayers().get( manager_1.getLayers().size() - 1 );
              // The next batch continues below the last layer, so its offset is that layer's start
              // plus its height.
              firstScrollOffset = current.getScrollOffset() + current.getMaxHeight();
            }
            LayerManager secondManager = null;
            if( manager_2.getLayers().size() > 0 )
            {
              Layer current = manager_2.getLayers().get( manager_2.getLayers().size() - 1 );
              secondScrollOffset = current.getScrollOffset() + current.getMaxHeight();
            }
            ArrayList<ScrollWindow> windows = createScrollWindows( manager_1,
                                                                   resultModel,
                                                                   resultModel.getPageCount( true ),
                                                                   resultModel.getPageCount( false ),
                                                                   processingFinished );
            //if there were updates but no layers for the second column, redraw with all differences
            if( partialDiffs.getList().size() > 0 && manager_2.getLayers().size() == 0 )
            {
              List<? extends com.inet.pdfc.generator.model.DiffGroup> differences = syncGroups;
              firstManager = createLayerManager( resultModel, firstScrollOffset, true, differences,
                                                 processingFinished );
              secondManager = createLayerManager( resultModel, secondScrollOffset, false, differences,
                                                  processingFinished );
            }
            // without a redraw the managers from above are used
            if( firstManager == null )
            {
              firstManager = manager_1;
              secondManager = manager_2;
            }
            ArrayList<DiffGroup> result = createDiffGroups( firstManager, secondManager, onlyDiffGroups, resultModel,
                                                            windows );
            new ComparisonEventSender( persistence, pollingID ).sendPageDiffGroups( result, windows,
                                                                                    resultModel.getDifferencesCount( false )
                                                                                      - resultModel.getDifferencesCount( true ), false );
          }
        }
      }
    }
    catch( Throwable t )
    {
      PDFCWebGuiServerPlugin.LOGGER.error( t );
      WebSocketEventHandler.getInstance().sendEvent( this.pollingID,
                                                     () -> new WebSocketEventData( "error", StringFunctions.getUserFriendlyErrorMessage( t ) ) );
    }
    finally
    {
      if( scope != null )
      {
        scope.close();
      }
    }
  }

  /**
   * Creates a Layer manager from the given {@link ResultModel}, scrollOffset and {@link com.inet.pdfc.generator.model.DiffGroup}s.
   *
   * @param resultModel  the used {@link ResultModel}
   * @param scrollOffset the used scroll offset
   * @param first        indicates if this creates a layerManager from the first or second result page
   * @param allGroups    the {@link com.inet.pdfc.generator.model.DiffGroup}s to use
   * @param finished     indicates if the current comparison was finished completely and if the remaining gap layers can be filled
   * @return the created {@link LayerManager}
   */
  public static LayerManager createLayerManager( @Nonnull ResultModel resultModel, int scrollOffset, boolean first, List<? extends com.inet.pdfc.generator.model.DiffGroup> allGroups, boolean finished )
  {
    int start, end;
    start = 0;
    end = 0;
    int size = allGroups.size();
    if( size > 0 )
    {
      // allGroups is expected to be a tail of the full difference list; the index of its last
      // element, minus its size plus one, gives where it starts. E.g. 5 groups ending at index 9
      // start at 5.
      end = ResultModelData.getDifferences( true, true, resultModel ).lastIndexOf( allGroups.get( size - 1 ) );
      start = end - size + 1;
    }
    else if( finished )
    {
      //if processing is finished, start after the last difference
      end = ResultModelData.getDifferences( true, true, resultModel ).size();
      start = end;
    }
    int startIndex = Math.max( start, 0 );
    int endIndex = Math.max( end, 0 );
    LayerManager layerManager;

    if( first )
    {
      InfoColumnGenerator infoGen = new InfoColumnGenerator()
      {
        public int getIncrementalStart( ResultModel model, int recentDiffGroupIndex )
        {
          int startY = 0;

          // Sums the info column heights up to and including the given index, but never past
          // endIndex.
          for( int i = 0; i <= Math.min( endIndex, recentDiffGroupIndex ); i++ ) //sum the info column sizes up to the recent index
          {
            int max = getInfoColumnSize( ResultModelData.getDifferences( true, true, model ).get( i ), 0, 0 );
            startY += max;
          }
          return startY;
        }

        //height of a diff group in the info column: 30 per modification
        public int getInfoColumnSize( com.inet.pdfc.generator.model.DiffGroup diffGroup, int firstHeight, int secondHeight )
        {
          int max = 0;
          if( diffGroup != null && diffGroup.getType() != GroupType.Sync && diffGroup.getModifications() != null )
          {
            // Sync groups and groups without modifications take no space; e.g. a group of 3
            // modifications is 90 high.
            max = diffGroup.getModifications().size() * 30;
          }
          return max;
        }

      };
      // Only the first manager has an info column generator.
      layerManager = new LayerManager( resultModel, infoGen );
    }
    else
    {
      layerManager = new LayerManager( resultModel );

    }
    layerManager.updateLayers( startIndex, size, scrollOffset, finished );
    return layerManager;
  }

  public void setScrollOffset( boolean first, int startY )
  {
    if( first )
    {
      firstScrollOffset = startY;
    }
    else
    {
      secondScrollOffset = startY;
    }
  }

  public void setProcessedDiffCount( int processedDiffCount )
  {
    this.processedDiffCount = processedDiffCount;
  }

  /**
   * Creates {@link ScrollWindow}s from the given {@link LayerManager}, its {@link Layer}s, the {@link ResultModel} and PageCount values.
   *
   * @param manager            the (first) LayerManager
   * @param model              the used resultModel
   * @param pageCount_1        the total number of pages of the first file , may 0
   * @param pageCount_2        the total number of pages of the second file , may 0
   * @param isProcessingFinish indicates if the current comparison was finished completely and if the remaining gap layer can be filled
   * @return a list of scroll Windows
   */
  public static ArrayList<ScrollWindow> createScrollWindows( LayerManager manager, ResultModel model,
                                                             int pageCount_1,
                                                             int pageCount_2,
                                                             boolean isProcessingFinish )
  {
    //create scroll Windows from the layer and the information provided by it
    List<Layer> layers = manager.getLayers();
    ArrayList<ScrollWindow> scrollWindows = new ArrayList<ScrollWindow>();
    //for each layer match start and end of every column to the corresponding page Indices
    for( Layer currentLayer : layers )
    {
      addLayerWindows( currentLayer, model, scrollWindows );
    }
    //fill the last gap only if there are pages
    if( pageCount_1 != 0 || pageCount_2 != 0 )
    {
      //fill the last gap only if the comparison was finished completely
      if( isProcessingFinish )
      {
        //fill up the last Gap
        int firstColumnTotalHeight = manager.getTotalDrawHeight( ScrollController.Column.first );
        int secondColumnTotalHeight = manager.getTotalDrawHeight( ScrollController.Column.second );
        int infoColumnTotalHeight = manager.getTotalDrawHeight( ScrollController.Column.info );
        int totalHeight = manager.getTotalScrollHeight();

        // A layer of zero height placed at the end of every column; the gap window built from it
        // points at the document ends.
        Layer syntheticMaxLayer = new Layer( firstColumnTotalHeight, firstColumnTotalHeight, secondColumnTotalHeight,
                                             secondColumnTotalHeight, infoColumnTotalHeight, infoColumnTotalHeight, totalHeight );
        //the last page of each column
        Map<Column, Integer> rightPage = new HashMap<Column, Integer>();
        // The last page of each column; with a page count of 0, this becomes -1.
        rightPage.put( Column.first, pageCount_1 - 1 );
        rightPage.put( Column.second, pageCount_2 - 1 );
        rightPage.put( Column.info, 0 );

        ScrollWindow gapWindow = createScrollWindow( syntheticMaxLayer, 0, 0, rightPage, model, true, true );
        scrollWindows.add( gapWindow );
      }
    }
    return scrollWindows;
  }

  /**
   * Adds the generated windows from between the partition indices in the {@link Layer}.
   *
   * @param layer   current Layer
   * @param model   the used {@link ResultModel}
   * @param windows the windows array to add the new generated windows
   */
  private static void addLayerWindows( Layer layer, ResultModel model, ArrayList<ScrollWindow> windows )
  {
    Map<Integer, Map<Column, Integer>> allPartitions = new HashMap<Integer, Map<Column, Integer>>();
    collectColumnStarts( layer, Column.first, model, allPartitions );
    collectColumnStarts( layer, Column.second, model, allPartitions );
    // A layer starting at 0 in every column is treated as empty and gets a dummy info partition at
    // position 0.
    boolean isEmptyLayer = layer.getStartY( Column.first ) == 0 && layer.getStartY( Column.second ) == 0 && layer.getStartY( Column.info ) == 0;

    if( isEmptyLayer ) //create dummy partition for empty layer
    {
      putColumnEntry( Column.info, 0, 0, allPartitions );
    }
    int lastIndex = 0;
    Map<Column, Integer> lastPartition = new HashMap<Column, Integer>();
    //iterate through threshold grid
    List<Integer> keys = allPartitions.keySet().stream().sorted().collect( Collectors.toList() );
    for( int i : keys )
    {
      //fill array from the saved last Index to the current Index
      addWindowsBetween( lastIndex, i, lastPartition, layer, model, windows );
      lastPartition = allPartitions.get( i );
      lastIndex = i;
    }
    int maxHeight = layer.getMaxHeight();
    // The stretch after the last page boundary up to the layer end still needs its window.
    if( lastIndex < maxHeight )
    {
      addWindowsBetween( lastIndex, maxHeight, lastPartition, layer, model, windows );
    }
  }

  /**
   * Adds {@link ScrollWindow}s to fit between the two indices of a {@link Layer}.
   * Layer goes from start to end, with window indices of lastPartition matching to the end of a window.
   *
   * @param startIndex    the layer start scroll position
   * @param endIndex      the layer end scroll position
   * @param lastPartition the partition before start
   * @param layer         the current layer
   * @param model         current product of compare
   * @param windows       the list to add the windows to
   */
  private static void addWindowsBetween( int startIndex, int endIndex, Map<Column, Integer> lastPartition, Layer layer,
                                         ResultModel model, List<ScrollWindow> windows )
  {
    //1. add a gap if Necessary
    if( !lastPartition.isEmpty() )
    {
      //add a gap window for the last partition
      windows.add( createScrollWindow( layer, startIndex, startIndex, lastPartition, model, true, false ) );
    }
    if( startIndex == endIndex )
    {
      //if start = end no need to go on
      return;
    }
    //2. add window from the given
    windows.add( createScrollWindow( layer, startIndex, endIndex, lastPartition, model, false, false ) );
  }

  /**
   * Creates and returns one {@link ScrollWindow} for the given indices in objects on both ResultModel pages.
   * Values found in the rightPage {@link Map} are used as end positions, which can be null.
   *
   * @param layer       current Layer
   * @param startY      the start index (Layer scroll position, constant for one scroll window)
   * @param endY        the end index (Layer scroll position, constant for one scroll window)
   * @param rightPage   always a map of important indices in this window, which are used as end values.
   * @param model       the used resultModel
   * @param isGap       indicates if this is a gap window and no actual document should be rendered
   * @param isLastGap   indicates if this is the last gap window and should show the end of the document
   * @return a new ScrollWindow from the given values
   */
  private static ScrollWindow createScrollWindow( Layer layer, int startY, int endY,
                                                  Map<Column, Integer> rightPage,
                                                  ResultModel model, boolean isGap, boolean isLastGap )
  {

    PageDiffRectangle firstRect = createRectangle( layer, startY, endY, rightPage.get( Column.first ), model,
                                                   Column.first, isGap, isLastGap );
    PageDiffRectangle secondRect = createRectangle( layer, startY, endY, rightPage.get( Column.second ), model,
                                                    Column.second, isGap, isLastGap );
    PageDiffRectangle infoRect = createRectangle( layer, startY, endY, rightPage.get( Column.info ), model,
                                                  Column.info, isGap, isLastGap );
    ScrollWindow window = new ScrollWindow( firstRect, secondRect, infoRect );
    // Only the columns that hold a page boundary in this partition are flagged as gaps.
    if( isGap ) //fill rectangles and mark them as gaps
    {
      for( Column col : Column.values() )
      {
        if( rightPage.containsKey( col ) )
        {
          window.setIsGap( col, true );
        }
      }
    }
    return window;
  }

  /**
   * computes the y value of a height y in a column of a layer
   *
   * @param y      the postion inside the layer
   * @param column the indicated column
   * @param layer  the layer containing the information about the heights and init positions
   * @return the computed height inside the column
   */
  private static int computeColumnY( int y, Column column, Layer layer )
  {
    //avoid a division by zero
    if( layer.getMaxHeight() == 0 )
    {
      return layer.getStartY( column );
    }
    // Scales a layer position to the column's own height; the long product keeps height*y from
    // overflowing. E.g. start 100, height 400, max height 200, y 50: 100 + 400*50/200 = 200.
    return (int)( layer.getStartY( column ) + ( (long)layer.getHeight( column ) * y ) / layer.getMaxHeight() );
  }

  /**
   * Creates a {@link PageDiffRectangle} on the given page.
   * If pageIndex is null the page is determined from the start position.
   *
   * @param layer       current Layer
   * @param startY      the start index (Layer scroll position)
   * @param endY        the end index (Layer scroll position)
   * @param pageIndex   the page index of the desired page
   * @param model       the resultModel containing the related result pages
   * @param column      the column of the rectangle
   * @param isGap       indicates if this is a gap window and no actual document should be rendered
   * @param isLastGap   indicates if this is the last gap window and should show the end of the document
   * @return a PageDiffRectangle with the given indices
   */
  private static PageDiffRectangle createRectangle( Layer layer, int startY, int endY, Integer pageIndex, ResultModel model, Column column,
                                                    boolean isGap, boolean isLastGap )
  {
    int pageIndexInt;
    int xPos;
    int startYPage;
    int width;
    int endYPage;

    if( pageIndex != null ) //fill in end
    {
      pageIndexInt = pageIndex.intValue();
      if( column == Column.info )
      {
        xPos = 0;
        width = 200;
        if( isGap && isLastGap )
        {
          // For the final gap, the info rectangle sits at the end of this column's height.
          startYPage = layer.getStartY( column ) + layer.getHeight( column ); //start at the height of this column;
        }
        else
        {
          startYPage = 0;
        }
        if( isGap )
        {
          endYPage = startYPage;
        }
        else
        {
          // The info column has no pages, so the column position is used as is.
          endYPage = computeColumnY( endY, column, layer );
        }
      }
      else
      {
        ResultPage page = model.getPage( pageIndexInt, column == Column.first );
        if( page == null )
        {
          // A page index with no page gives an empty rectangle.
          return new PageDiffRectangle( pageIndexInt, 0, 0, 0, 0 );
        }
        else
        {
          xPos = 0;
          width = page.getWidth();
          if( isGap && isLastGap )
          {
            // The final gap is placed at the bottom of the last page.
            startYPage = page.getHeight();
          }
          else
          {
            startYPage = 0;
          }
          if( isGap )
          {
            endYPage = startYPage;
          }
          else
          {
            // Converted to page-local y and clipped to the page height, so a window crossing a
            // page boundary ends at that page's bottom.
            endYPage = Math.min( page.getHeight(), computeColumnY( endY, column, layer ) - page.getPageOffset() );
          }
        }
      }
    }
    else
    {
      //if there is no given end, compute it
      startYPage = computeColumnY( startY, column, layer );
      if( column != Column.info )
      {
        ResultPage page = model.getPageAt( new Point( 0, startYPage ), column == Column.first );
        pageIndexInt = page.getPageIndex();
        xPos = 0;
        width = page.getWidth();
        startYPage -= page.getPageOffset();
        if( isGap )
        {
          endYPage = startYPage;
        }
        else
        {
          endYPage = Math.min( page.getHeight(), computeColumnY( endY, column, layer ) - page.getPageOffset() );
        }
      }
      else
      {
        pageIndexInt = 0;
        xPos = 0;
        width = 200;
        if( isGap )
        {
          endYPage = startYPage;
        }
        else
        {
          endYPage = computeColumnY( endY, column, layer );
        }
      }
    }
    // Keeps rectangles from having negative height after clipping.
    endYPage = Math.max( startYPage, endYPage );
    return new PageDiffRectangle( pageIndexInt, xPos, startYPage, width, endYPage );
  }

  /**
   * Adds the page starts of a column of the layer as scroll position partitions.
   *
   * @param layer      current Layer
   * @param column     current analyzed column
   * @param model      the used resultModel
   * @param partitions the grid for analyzed partitions
   */
  private static void collectColumnStarts( Layer layer, Column column, ResultModel model,
                                           Map<Integer, Map<Column, Integer>> partitions )
  {
    int startOffset = layer.getStartY( column );
    int columnHeight = layer.getHeight( column );
    int targetHeight = layer.getMaxHeight();
    boolean isFirstColumn = column == Column.first;
    ResultPage startPage = model.getPageAt( new Point( 0, startOffset ), isFirstColumn );
    int firstPageIndex = 0;
    if( startPage != null )
    {
      firstPageIndex = startPage.getPageIndex();
    }
    // A partition is added at 0 only when the layer begins exactly at a non-empty page's top, or
    // when no start page is found.
    if( startPage == null || startOffset == startPage.getPageOffset() && startPage.getHeight() > 0 ) //only add the start if it is at the beginning of the page
    {
      putColumnEntry( column, firstPageIndex, 0, partitions );
    }

    ResultPage endPage = model.getPageAt( new Point( 0, startOffset + columnHeight ), isFirstColumn );
    int lastPageIndex = 0;
    if( endPage != null )//null is okay here
    {
      lastPageIndex = endPage.getPageIndex();
    }
    //add the starts of the following pages
    if( startPage != null && ( endPage == null || firstPageIndex != lastPageIndex ) )
    {
      for( int i = firstPageIndex + 1; i <= lastPageIndex; i++ )
      {
        ResultPage p = model.getPage( i, isFirstColumn );
        if( p == null )
        {
          // Stops at the first missing page; later pages are not checked.
          return;
        }
        if( p.getHeight() != 0 ) //do not create partitions to empty pages
        {
          //the position of the page start relative to the target height
          int relPosOnTarget = (int)( ( (long)( p.getPageOffset() - startOffset ) * targetHeight ) / columnHeight );
          putColumnEntry( column, i, relPosOnTarget, partitions );
        }
      }
      return;
    }
  }

  /**
   * Adds the entry of a column to a map of thresholds
   *
   * @param column     the column the entry belongs to
   * @param pageIndex  the (page) index in the current column
   * @param pos        the position relative to the bounds of the window
   * @param thresholds the current grid its added to
   */
  private static void putColumnEntry( Column column, int pageIndex, int pos, Map<Integer, Map<Column, Integer>> thresholds )
  {
    //save the page position, we need it to compute the dynamic position
    Map<Column, Integer> partition = thresholds.get( pos );
    if( partition == null )
    {
      partition = new HashMap<Column, Integer>();
      thresholds.put( pos, partition );
    }

    // Columns sharing a scaled position share one partition, so their page switches land in the
    // same window split.
    partition.put( column, pageIndex );
  }

  /**
   * Distributes the diff groups (modifications) in each layer to the contained windows and return the resulting Diffgroups
   *
   * @param first     the first manager containing information about the fist result
   * @param second    the second manager containing information about the second result
   * @param groups    all groups to distribute
   * @param resultModel the used resultModel
   * @param windows the current list of all Scroll windows.
   * @return a list with all filled diff Groups
   */
  public static ArrayList<DiffGroup> createDiffGroups( ScrollController first, ScrollController second, List<? extends com.inet.pdfc.generator.model.DiffGroup> groups, ResultModel resultModel, ArrayList<ScrollWindow> windows )
  {
    List<GroupType> visibleTypes = Arrays.asList( com.inet.pdfc.generator.model.DiffGroup.GroupType.valuesVisible() );
    ArrayList<DiffGroup> diffGroups = new ArrayList<DiffGroup>();
    if( groups != null )
    {
      // The groups are the tail of the full difference list, so counting starts just before them;
      // e.g. 10 differences and 3 groups give -1+10-3 = 6, and the first group gets index 7.
      int diffIndex = ResultModelData.getDifferences( true, true, resultModel ).size() - groups.size() - 1;
      //find indexes of all shown diffgroups ( diffIndices.get( group ) )
      Map<com.inet.pdfc.generator.model.DiffGroup, Integer> diffIndices = new HashMap<>();
      for( int ii = 0; ii < groups.size(); ii++ )
      {
        // Each group maps to its absolute position in the full difference list; the Diff objects
        // use this as their group index.
        diffIndices.put( groups.get( ii ), Integer.valueOf( diffIndex + ii + 1 ) );
      }
      //add DiffGroups for markers
      List<MarkerManager.Marker> markers = MarkerManager.joinMarkers( groups, false, resultModel.getSettings() );
      //for every marker a diff group with all its related modifications is created
      for( MarkerManager.Marker marker : markers )
      {
        //fill marker rectangles
        ArrayList<PageDiffRectangle> markerRectanglesLeft = new ArrayList<>();
        ArrayList<PageDiffRectangle> markerRectanglesRight = new ArrayList<>();
        Rectangle left = marker.getBoundsLeft();
        Rectangle right = marker.getBoundsRight();
        if( left != null )
        {
          ResultPage renderedPageL = resultModel.getPageAt( left.getLocation(), true );
          if( renderedPageL == null )
          {
            PDFCWebGuiServerPlugin.LOGGER.debug( "No first page position found a marker " + marker.getType() + " at " + marker.getBoundsLeft() + " " + marker.getBoundsRight() + " for " + marker.getDefaultTooltip() );
          }
          else
          {
            ResultPage renderedPageLast = resultModel.getPageAt( new Point( 0, (int)left.getMaxY() ), true );
            addMarkerRectangles( resultModel, true, marker.getBoundsLeft(), renderedPageL, renderedPageLast, markerRectanglesLeft );
          }
        }
        if( right != null )
        {
          ResultPage renderedPageR = resultModel.getPageAt( right.getLocation(), false );
          if( renderedPageR == null )
          {
            PDFCWebGuiServerPlugin.LOGGER.debug( "No second page position found a marker " + marker.getType() + " at " + marker.getBoundsLeft() + " " + marker.getBoundsRight() + " for " + marker.getDefaultTooltip() );
          }
          else
          {
            ResultPage renderedPageLast = resultModel.getPageAt( new Point( 0, (int)right.getMaxY() ), false );
            addMarkerRectangles( resultModel, false, marker.getBoundsRight(), renderedPageR, renderedPageLast, markerRectanglesRight );
          }
        }
        //all modifications of the different groups
        ArrayList<Marker> windowMarker = new ArrayList<>();
        ArrayList<Diff> modifications = new ArrayList<>();

        List<com.inet.pdfc.generator.model.DiffGroup> markedGroups = marker.getMarkedGroups();
        //add all diff groups as diffs which are covered by this marker
        if( markedGroups != null )
        {
          ContentFormatter contentFormatter = new ContentFormatter();

          for( com.inet.pdfc.generator.model.DiffGroup cDiffGroup : markedGroups )
          {
            //count the diff index of every marked group
            diffIndex++;
            if( !visibleTypes.contains( cDiffGroup.getType() ) )
            {
              continue;
            }
            // The index passed is zero-based, hence diffIndex - 1 after the increment.
            Rectangle visibleWindowRight = second.getScrollAreaForDiffGroup( cDiffGroup, diffIndex - 1 );
            Rectangle visibleWindowLeft = first.getScrollAreaForDiffGroup( cDiffGroup, diffIndex - 1 );
            Marker.ScrollPositions sliderRight = new Marker.ScrollPositions( visibleWindowRight.y, visibleWindowRight.y + visibleWindowRight.height );
            Marker.ScrollPositions sliderLeft = new Marker.ScrollPositions( visibleWindowLeft.y, visibleWindowLeft.y + visibleWindowLeft.height );
            windowMarker.add( new Marker( cDiffGroup.getType(), sliderRight, sliderLeft ) );
            List<Modification> mods = cDiffGroup.getModifications();
            if( mods != null )
            {
              //diff Index: simply add the countup number to show the separation
              int diffCount = 0;
              //add all diff of the compliant groups
              for( Modification modification : mods )
              {
                //visibility of the modification
                if( !resultModel.getSettings().isEnabled( modification.getModificationType() ) )
                {
                  continue;
                }

                String description = contentFormatter.format( modification );
                Diff modificationDiff = new Diff( cDiffGroup.getType(), description, modification.isVisible(), diffIndices.get( cDiffGroup ), diffCount++ );
                List<PagedElement> affected = modification.getAffectedElements( true );
                if( affected != null )
                {
                  for( PagedElement e : affected )
                  {
                    modificationDiff.addBounds( true, LocationUtils.getBounds( e ), e.getPageIndex() );
                  }
                }
                affected = modification.getAffectedElements( false );
                if( affected != null )
                {
                  for( PagedElement e : affected )
                  {
                    modificationDiff.addBounds( false, LocationUtils.getBounds( e ), e.getPageIndex() );
                  }
                }
                modifications.add( modificationDiff );
              }
            }
          }
        }
        String tooltip = marker.getDefaultTooltip();
        if( tooltip != null )
        {
          // The tooltip is HTML-formatted; line breaks are turned into plain newlines for the
          // client.
          tooltip = tooltip.replace( "<br>", "\n" );
        }
        diffGroups.add( new DiffGroup( marker.getType(), markerRectanglesLeft, markerRectanglesRight, tooltip, modifications, windowMarker ) );
      }
    }
    return diffGroups;
  }

  /**
   * Adds the marker rectangles from the computed boundaries of a marker.
   * This is called separately left and right.
   * Adds at least one (if the marker is totally contained on one page) or many rectangles (if overlapping multiple pages).
   *
   * @param resultModel    current product of compare
   * @param first          indicates about whether it is the first or second set of pages
   * @param bounds         the bounds of this marker
   * @param renderedPage   first page to be rendered
   * @param markerRectangles the list to add the rectangles to. Must not be null
   * @param renderedPageLast the last page to be rendered. See {@link ResultModel#getPageAt(Point, boolean)}
   */
  private static void addMarkerRectangles( ResultModel resultModel, boolean first, Rectangle bounds, @Nullable ResultPage renderedPage, @Nullable ResultPage renderedPageLast, ArrayList<PageDiffRectangle> markerRectangles )
  {
    // Without both a start and an end page, no rectangle can be placed, so the marker stays
    // without rectangles for this side.
    if( renderedPage == null || renderedPageLast == null )
    {
      return;
    }
    // Shifts the marker bounds from the column-wide scroll coordinate into page-local y of the
    // start page; the caller's rectangle is mutated, so the marker's stored bounds change too.
    bounds.y -= renderedPage.getPageOffset();
    if( renderedPage.getPageIndex() == renderedPageLast.getPageIndex() ) //only one page needed
    {
      int pageIndex = renderedPage.getPageIndex();
      // The x start is clamped to the page's left edge; pageBottomPos is the right edge, clamped
      // to the page width.
      int pageTopPos = Math.max( 0, bounds.x );
      int startYPage = Math.max( 0, bounds.y );
      //the page boundaries are reached if the diff is outside the page, but the width is not limited if below the lowest point of the page or above the top
      int pageBottomPos = Math.min( renderedPage.getWidth(), bounds.x + bounds.width );
      int endYPage = Math.min( renderedPage.getHeight(), bounds.y + bounds.height );
      // A rectangle that starts at the left edge is widened to the full page width, unless it has
      // no height.
      if( pageTopPos == 0 && startYPage != endYPage ) //extend to the full page width if it is clipped
      {
        pageBottomPos = renderedPage.getWidth();
      }
      markerRectangles.add( new PageDiffRectangle( pageIndex, pageTopPos, startYPage, pageBottomPos,
                                                   endYPage ) );
    }
    else //more than one page
    {
      int fromIndex = renderedPage.getPageIndex();
      int toIndex = renderedPageLast.getPageIndex();
      for( int i = fromIndex; i <= toIndex; i++ ) //add rectangle for each page
      {
        //the very first rectangle has limited position and dimensions...
        if( i == fromIndex )
        {
          int pageTopPos = Math.max( 0, bounds.x );
          int startYPage = Math.max( 0, bounds.y );
          //the page boundaries are reached if the diff is outside the page, but the width is not limited if below the lowest point of the page or above the top
          int pageBottomPos = Math.min( renderedPage.getWidth(), bounds.x + bounds.width );
          int endYPage = renderedPage.getHeight();
          if( pageTopPos == 0 ) //extend to the full page width if it is clipped
          {
            pageBottomPos = renderedPage.getWidth();
          }
          // Subtracts the part drawn on the first page so that bounds.height holds what remains
          // for the following pages; the last page then uses the remainder as its end y.
          bounds.height -= endYPage - startYPage;
          markerRectangles.add( new PageDiffRectangle( i, pageTopPos, startYPage, pageBottomPos, endYPage ) );
        } //... and the last one...
        else if( i == toIndex )
        {
          int pageTopPos = Math.max( 0, bounds.x );
          int startYPage = 0;
          //the page boundaries are reached if the diff is outside the page, but the width is not limited if below the lowest point of the page or above the top
          int pageBottomPos = Math.min( renderedPageLast.getWidth(), bounds.x + bounds.width );
          // What is left of the height after the first and middle pages gives the end y on the
          // last page, starting from its top.
          int endYPage = bounds.height;
          if( pageTopPos == 0 ) //extend to the full page width if it is clipped
          {
            pageBottomPos = renderedPageLast.getWidth();
          }
          markerRectangles.add( new PageDiffRectangle( i, pageTopPos, startYPage, pageBottomPos, endYPage ) );
        } //... and all in between are nearly full
        else
        {
          ResultPage page = resultModel.getPage( i, first );
          int pageTopPos = 0;
          int startYPage = 0;
          int pageBottomPos = page.getWidth();
          int endYPage = page.getHeight();
          // Pages in between consume their full height from the remaining marker height.
          bounds.height -= endYPage;
          markerRectangles.add( new PageDiffRectangle( i, pageTopPos, startYPage, pageBottomPos, endYPage ) );
        }
      }
    }
  }

  public GUID getPersistenceId()
  {
    return persistenceId;
  }

  private static class ContentFormatter extends ModificationFormatterGUI
  {

    public ContentFormatter()
    {
      super( true );
    }

    @Override
    protected String getContent( List<PagedElement> elements, boolean isText, ElementType baseType )
    {
      String content = super.getContent( elements, isText, baseType );
      // Long content is shortened to about its first and last 50 characters, cut at spaces where
      // possible, with " ... " in between.
      if( content.length() > 110 )
      {
        // Cuts at the first space at or after position 50; if there is none, indexOf gives -1 and
        // max falls back to a hard cut at 50.
        int firstSpace = Math.max( content.indexOf( " ", 50 ), 50 );
        // The tail starts at a space within the last 50 characters, but never before the head cut,
        // so the two parts cannot overlap.
        int secondSpace = Math.max( content.indexOf( " ", Math.max( content.length() - 50, firstSpace ) ), content.length() - 50 );
        content = content.substring( 0, firstSpace ) + " ... " + content.substring( secondSpace );
      }
      // Text content is quoted; other element content is returned as is.
      return isText ? "'" + content + "'" : content;
    }
  }

  private static final class QueuedEvent
  {

    private EventType<?> eventType;

    private Object data;

    private QueuedEvent( EventType<?> eventType, Object data )
    {
      this.eventType = eventType;
      this.data = data;
    }
  }

  public void setPendingDiffGroups( @Nullable ArrayList<ArrayList<DiffGroup>> pendingDiffGroups )
  {
    this.pendingDiffGroups = pendingDiffGroups;
  }

  public void sendNextDiffBatch() throws AccessDeniedException, IOException
  {
    if( pendingDiffGroups == null )
    {
      return;
    }
    ComparePersistence persistence = getPersistence();
    ResultModel resultModel = persistence.getResult();
    // Nothing is sent while there is no result yet or no batch is left; the pending list is kept.
    if( resultModel == null || pendingDiffGroups.isEmpty() )
    {
      return;
    }
    ArrayList<DiffGroup> diffGroups = pendingDiffGroups.remove( 0 );
    final int currentDiff = resultModel.getDifferencesCount( false ) - resultModel.getDifferencesCount( true );

    ComparisonEventSender sender = new ComparisonEventSender( persistence, pollingID );
    // The last flag tells the client whether more batches follow.
    sender.sendPageDiffGroups( diffGroups, null, currentDiff, pendingDiffGroups.isEmpty() == false );

    if( pendingDiffGroups.isEmpty() )
    {
      pendingDiffGroups = null;
      // Finished loading of modifications
      // add possible annotations
      if( resultModel.getSettings().isEnabled( new Painter.HighlightColorSetting( "ANNOTATION" ) ) )
      {
        // Runs over the longer document; pages missing on the other side are sent with whatever
        // getPageHighlights gives for them.
        int pageCount = Math.max( resultModel.getPageCount( true ), resultModel.getPageCount( false ) );
        HighlightData annotationData = resultModel.getHighlightData( "ANNOTATION" );
        if( annotationData != null )
        {
          for( int i = 0; i < pageCount; i++ )
          {
            addAnnotationHighlights( i, true, annotationData.getPageHighlights( i, true ), sender );
            addAnnotationHighlights( i, false, annotationData.getPageHighlights( i, false ), sender );
          }
        }
      }
      // Events held back while the batches were loading are sent only now, after all differences.
      flushPendingEvents();
    }
  }

  private void addAnnotationHighlights( int pageIndex, boolean first, List<HighlightData.Highlight> highlights, @Nonnull ComparisonEventSender sender )
  {
    List annotations = AnnotationsPageData.filter( highlights );
    // A page without annotations produces no event.
    if( annotations == null )
    {
      return;
    }
    sender.sendCustomEvent( "pageannotations", new AnnotationsPageData( pageIndex, first, annotations ) );
  }

}

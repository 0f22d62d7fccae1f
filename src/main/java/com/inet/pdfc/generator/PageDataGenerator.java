/*
 * Runs a per-page filter pipeline in front of a wrapped page source and feeds it filtered pages
 * from the left and right documents. addPage hands each page to enqueuePage, which may wait until
 * the page fits the source's buffer window. readPage then runs the extracted filters and the
 * analyze pass and parks the page in a pending queue. processQueue runs the sort filters in order
 * and collects pages in an index-ordered ready queue that drains into pageSource. getDiffGroups
 * drains the shared diffGroups list and the source's groups, runs the result filters, wakes
 * blocked enqueuePage callers and reconciles the groups, while text and highlight data go to the
 * listener.
 */
package com.inet.pdfc.generator;

import com.inet.cache.CacheManager;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.analysis.FeatureKey;
import com.inet.pdfc.generator.comparator.ElementComparatorFactory;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.ConvertFilter;
import com.inet.pdfc.generator.filter.FilterFactory;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.filter.LanguageCompareFilter;
import com.inet.pdfc.generator.filter.SortFilterFactoryBase;
import com.inet.pdfc.generator.filter.StructureTagHighlightFilter;
import com.inet.pdfc.generator.filter.TypeSortFilter;
import com.inet.pdfc.generator.filter.hyphen.HyphenationFilter;
import com.inet.pdfc.generator.filter.spaces.WhitespaceDetectionFilter;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.PageDataImpl;
import com.inet.pdfc.generator.message.PageFilterDone;
import com.inet.pdfc.generator.message.PageReadDone;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.Modification.ModificationType;
import com.inet.pdfc.generator.postcompare.DiffGroupMerger;
import com.inet.pdfc.generator.postcompare.ImageComparator;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.generator.resultfilter.DiffGroupMergeFilter;
import com.inet.pdfc.generator.resultfilter.IResultFilter;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementList;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.textselection.TextInfoFactory;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.PageImageUtil;
import com.inet.pdfc.util.Pair;
import com.inet.plugin.ServerPluginManager;

import java.awt.Dimension;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * This class is the main class to run our algorithms on the pages.
 * 
 */
@SuppressWarnings({"serial", "unchecked"})
public class PageDataGenerator implements ConfigurableDataSource {

  // Held while ready pages are handed to pageSource and while getDiffGroups flushes, so a drain
  // and a flush do not interleave; transient, so readObject recreates it.
  private transient Object flushLock = new Object();

  // Monitor a blocked left-side enqueuePage waits on; getDiffGroups notifies it after each result
  // batch.
  private transient Object leftLock = new Object();

  // Right-side counterpart of leftLock.
  private transient Object rightLock = new Object();

  // Orders pages by ascending page index, so the ready queues release pages in page order whatever
  // order filtering finished in.
  private final static Comparator<Page> pageIndexComparator = new PageIndexComparator();

  // Pages already read and analyzed but not yet sort-filtered; concurrent because enqueuePage adds
  // without a lock while processQueue polls.
  private Queue<Page> leftPendingPages = new ConcurrentLinkedQueue<>();

  private Queue<Page> rightPendingPages = new ConcurrentLinkedQueue<>();

  // Filtered pages waiting for pageSource; 30 is only the initial capacity, the queue grows as
  // needed.
  private Queue<Page> leftReadyPages = new PriorityQueue<>(30, pageIndexComparator);

  private Queue<Page> rightReadyPages = new PriorityQueue<>(30, pageIndexComparator);

  /**
   * Sort filters used for a analyze only.
   */
  @Nonnull
  private List<@Nonnull ISortFilter> analyzeFilters;

  /**
   * Sort filters used to sort and filter.
   */
  @Nonnull
  private List<@Nonnull ISortFilter> sortFilters;

  // Runs in readPage before the analyze filters, and again in filterPage through
  // finalizeFilterPage after all sort filters.
  private ConvertFilter convertFilter;

  private StructureTagHighlightFilter tagHighlightFilter;

  // Taken out of sortFilters by findFilterByName so it runs first in readPage; null when the
  // profile yields no such filter.
  private ISortFilter invisibleElementsFilter;

  // Extracted like invisibleElementsFilter; only its analyze step is called on pages, in readPage.
  private ISortFilter cmapPatchFilter;

  /**
   * Used to reconcile the found DiffGroups.
   */
  private DiffGroupMerger postCompareProcessor;

  /**
   * Filters to post process the found diffgroups.
   */
  private List<IResultFilter> resultFilters;

  // The wrapped source that receives filtered pages; state, window size, start index, sync offsets
  // and reset are delegated to it.
  private ConfigurableDataSource<Page> pageSource;

  // Receives progress messages, page text data and highlight providers; transient, so it stays
  // null after deserialization until initialize sets it.
  private transient DataGeneratorListener dataListener;

  // Largest look-ahead size among the sort filters; it widens the enqueue window and holds back
  // the first pages in mayProcessNext.
  private int lookAheadWindow;

  /**
   * True once the highlight data of the filters has been added.
   */
  private boolean highlightsAdded = false;

  /** Flag indicating that the result filters are running. */
  private boolean resultFiltering = false;

  /** The differences found. */
  @Nonnull
  private List<CompareDiffGroup> diffGroups = new ArrayList<>();

  // Set by setFinished; once true, mayProcessNext lets every pending page of this side through,
  // and isBufferAvailable lets the other side exceed its window when the source starves for this
  // side.
  private boolean leftFinished;

  private boolean rightFinished;

  // When false, addPageData sends empty text info lists; set from applyProperties.
  private boolean createTextInfos = true;

  /** If tag elements are kept for the comparison */
  private boolean compareTags;

  // Runs last in filterPage; its returned list is not used, it contributes through its highlight
  // provider.
  @Nonnull
  private WhitespaceDetectionFilter whitespaceFilter;

  /**
   * Instantiates a new PageDataGenerator.
   * 
   * @param profile the static properties valid during the comparison process
   */
  public PageDataGenerator( @Nonnull IProfile profile, ConfigurableDataSource<Page> pageSource,
                            DataGeneratorListener dataListener, PdfcRenderCache renderCache ) {
    // The filter order is built here: a merge or combine filter goes to the front of the result
    // filters, the language filter is prepended to both sort lists, type sort and hyphenation are
    // appended, and only then are the invisible-element and cmap filters pulled out.
    this.pageSource = pageSource;
    this.dataListener = dataListener;
    postCompareProcessor = new DiffGroupMerger( ElementComparatorFactory.createComparator( profile ) );
    postCompareProcessor.init( profile );
    @Nonnull
    List<@Nonnull ISortFilter> usedFilters = FilterFactory.getFilters( profile );
    analyzeFilters = FilterFactory.getSortedFilters( usedFilters, profile, true );
    sortFilters = FilterFactory.getSortedFilters( usedFilters, profile, false );
    resultFilters = FilterFactory.getResultFilters( profile, sortFilters );
    // A positive merge factor puts DiffGroupMergeFilter first among the result filters; otherwise
    // CombineResultFilter takes that place, so one of the two always runs first.
    if( profile.getInt( PDFCProperty.DIFF_MERGE_FACTOR ) > 0 ) {
      DiffGroupMergeFilter diffgroupMergeFilter = new DiffGroupMergeFilter();
      diffgroupMergeFilter.setResultFilterProfile( profile );
      resultFilters.add( 0, diffgroupMergeFilter );
    } else {
      CombineResultFilter combine = new CombineResultFilter();
      resultFilters.add( 0, combine );
    }

    // first sort by language
    LanguageCompareFilter languageFilter = new LanguageCompareFilter();
    // The same instance goes into both lists, so analyze and sort calls reach one object.
    sortFilters.add( 0, languageFilter );
    analyzeFilters.add( 0, languageFilter );

    TypeSortFilter typeSort = new TypeSortFilter().configure( profile );

    sortFilters.add( typeSort );
    analyzeFilters.add( typeSort );

    ISortFilter hyphenationFilter = new HyphenationFilter().setProfile( profile );
    sortFilters.add( hyphenationFilter );
    analyzeFilters.add( hyphenationFilter );

    // Extraction follows the list building above, so these filters leave both lists and run only
    // where readPage, addHighlightData and the other explicit calls use them.
    invisibleElementsFilter = findFilterByName( "INVISIBLEELEMENTS" );
    cmapPatchFilter = findFilterByName( "CMAPPATCH" );
    convertFilter = new ConvertFilter( profile, renderCache );
    tagHighlightFilter = new StructureTagHighlightFilter().setProfile( profile );
    whitespaceFilter = new WhitespaceDetectionFilter();
    whitespaceFilter.setProfile( profile );

    // Computed after extraction, so the extracted filters' look-ahead sizes do not count; the
    // default 2 applies only to an empty list.
    lookAheadWindow = sortFilters.stream().mapToInt( ISortFilter::getLookAheadWindowSize ).max().orElse( 2 );

    // reset the image caches
    ImageComparator.clearCache();
    PageImageUtil.clearCache();

    compareTags = profile.getBool( PDFCProperty.COMPARE_TAGS.name() );
  }

  // Returns the first sort filter with the given extension name after removing it from both
  // sortFilters and analyzeFilters, or null if none matches.
  private ISortFilter findFilterByName( String name ) {
    Optional<ISortFilter> filter = sortFilters.stream().filter( f -> name.equals( f.getExtensionName() ) ).findFirst();
    if( filter.isPresent() ) {
      ISortFilter filterInstance = filter.get();
      sortFilters.remove( filterInstance );
      analyzeFilters.remove( filterInstance );
      return filterInstance;
    }
    return null;
  }

  // Rebinds the listener, re-initializes the merger, the convert, tag-highlight and
  // invisible-element filters and each sort filter with the new profile, then passes everything on
  // to pageSource.
  @Override
  public void initialize( DataGeneratorListener dataListener, @Nonnull IProfile properties,
                          PageCountListener pageCountListener, PdfcRenderCache renderCache ) {
    this.dataListener = dataListener;
    postCompareProcessor.init( properties );
    convertFilter.init( renderCache );
    tagHighlightFilter.reInit( properties );
    if( invisibleElementsFilter != null ) {
      invisibleElementsFilter.reInit( properties );
    }
    sortFilters.stream().forEach( f -> f.reInit( properties ) );
    pageSource.initialize( dataListener, properties, pageCountListener, renderCache );
  }

  // Default deserialization leaves the transient lock fields null, and synchronizing on null
  // throws, so new monitor objects are made here.
  private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    flushLock = new Object();
    leftLock = new Object();
    rightLock = new Object();
  }

  @Override
  public SourceState getState() {
    return pageSource.getState();
  }

  // Drops invisible elements, through the extracted filter if present or else by taking the
  // visible subset and clearing Text render clips. It then runs the cmap analysis, the convert and
  // tag-highlight filters and the analyze pass of analyzeFilters, stores the elements back on the
  // page, posts PageReadDone and returns the same Page.
  protected @Nonnull Page readPage( @Nonnull Page page, boolean isLeft ) {
    int pageNumber = page.getPageIndex();
    ElementList elementList = page.getElementList();
    @Nonnull
    Dimension size = page.getBounds().getBounds().getSize();
    List<@Nonnull DrawableElement> elements;
    if( invisibleElementsFilter != null ) {
      @Nonnull
      List<@Nonnull DrawableElement> elementData = elementList.getList();
      invisibleElementsFilter.analyze( pageNumber, size, elementData, isLeft );
      elements = invisibleElementsFilter.sortOrFilterPage( pageNumber, elementData, isLeft, null );
    } else {
      elements = elementList.getListOfVisibleElements();
      clearTextRenderClips( elements );
    }
    if( cmapPatchFilter != null ) {
      cmapPatchFilter.analyze( pageNumber, size, elements, isLeft );
    }
    convertFilter.analyze( pageNumber, size, elements, isLeft );
    elements = convertFilter.sortOrFilterPage( pageNumber, elements, isLeft, null );
    elements = tagHighlightFilter.sortOrFilterPage( pageNumber, elements, isLeft, null );

    // Analyze filters get the page width and height truncated to int, e.g. 595.9 by 842.0 becomes
    // 595 by 842, not the bounds size used above.
    Dimension pageBounds = new Dimension( (int)page.getWidth(), (int)page.getHeight() );
    for( ISortFilter filter : analyzeFilters ) {
      filter.analyze( pageNumber, pageBounds, elements, isLeft );
    }

    dataListener.addData( new PageReadDone( pageNumber, isLeft ) );
    elementList.setElements( elements );
    return page;
  }

  // Only Text elements lose their render clip; it is used only on the path without the
  // invisible-elements filter.
  private void clearTextRenderClips( @Nonnull List<@Nonnull DrawableElement> elements ) {
    for( DrawableElement element : elements ) {
      if( element.getType() == ElementType.Text ) {
        element.setRenderClip( null );
      }
    }
  }

  // Runs the sort filters in order on the page's elements, posts the text data at one point in
  // that chain, finalizes through convertFilter, runs whitespace detection and serializes
  // structural content before storing the result on the page. diffGroups is handed to each filter,
  // and processQueue holds its lock throughout.
  protected @Nonnull Page filterPage( @Nonnull Page page, boolean isLeft, List<CompareDiffGroup> diffGroups ) {
    ElementList elementList = page.getElementList();
    @Nonnull
    List<@Nonnull DrawableElement> elements = elementList.getList();

    // Tag elements are dropped before any sort filter sees them unless the profile asks to compare
    // tags.
    if( !compareTags ) {
      elements = elements.stream().filter( element -> element.getType() != ElementType.Tag ).collect( Collectors.toList() );
    }

    int pageNumber = page.getPageIndex();

    // True when no BIDI filter is present; the text data is then sent once, just before the first
    // filter whose priority is above the OCR priority, or after the loop if there is none.
    // Example: with no BIDI filter and priorities below, equal to and above OCR, the data reflects
    // the elements after the first two filters.
    boolean everyFilterBelowOCC = sortFilters.stream().filter( f -> "BIDI".equals( f.getExtensionName() ) ).findAny()
        .isEmpty();
    final int OCCPrio = SortFilterFactoryBase.getPrioFromName( "OCR" );

    for( ISortFilter f : sortFilters ) {
      if( SortFilterFactoryBase.getPrioFromName( f.getExtensionName() ) > OCCPrio && everyFilterBelowOCC ) { //just insert the data here
        addPageData( page.getPageIndex(), isLeft, elements );
        everyFilterBelowOCC = false;
      }
      elements = f.sortOrFilterPage( pageNumber, elements, isLeft, diffGroups );
      // With a BIDI filter present the flag starts false, so the data is sent only right after the
      // BIDI filter.
      if( "BIDI".equals( f.getExtensionName() ) ) { // insert data as soon as we have the bidi elements
        addPageData( page.getPageIndex(), isLeft, elements );
      }
    }

    if( everyFilterBelowOCC ) {
      addPageData( page.getPageIndex(), isLeft, elements );
    }

    elements = convertFilter.finalizeFilterPage( pageNumber, elements, isLeft );
    whitespaceFilter.sortOrFilterPage( pageNumber, elements, isLeft, diffGroups );

    // if the page contains structural elements, serialize the elements through a structure root
    for( DrawableElement currentElement : elements ) {
      if( currentElement.getType().isStructuralType() ) {
        List<DrawableElement> result = new ArrayList<>();
        new StructureElement( ElementType.Text, null, elements, pageNumber, ElementID.DUMMY ).serialize( result );
        elements = result;
        break;
      }
    }

    dataListener.addData( new PageFilterDone( pageNumber, isLeft ) );

    elementList.setElements( elements );

    return page;
  }

  // Builds the text infos from the given elements, or an empty list when createTextInfos is off,
  // and posts them as PageDataImpl for that page and side.
  private void addPageData( int pageNumber, boolean isLeft, List<DrawableElement> elements ) {
    List textInfos;
    if( createTextInfos ) {
      textInfos = TextInfoFactory.getTextInfos( elements, pageNumber, isLeft );
    } else {
      textInfos = new ArrayList<>();
    }
    PageDataImpl pageData = new PageDataImpl( pageNumber, isLeft, textInfos );
    dataListener.addData( pageData );
  }

  // Runs once per instance and is called at the start of each enqueuePage, so it happens before
  // the first page is read. It posts each non-null highlight provider of the sort, extracted,
  // convert, tag-highlight and result filters, then the whitespace filter's provider without a
  // null check.
  private void addHighlightData() {
    if( highlightsAdded ) {
      return;
    }
    highlightsAdded = true;
    List<ISortFilter> allFilters = new ArrayList<>( sortFilters );
    if( invisibleElementsFilter != null ) {
      allFilters.add( invisibleElementsFilter );
    }
    allFilters.add( convertFilter );
    allFilters.add( tagHighlightFilter );
    if( cmapPatchFilter != null ) {
      allFilters.add( cmapPatchFilter );
    }
    for( ISortFilter filter : allFilters ) {
      HighlightData highlightProvider = filter.getHighlightProvider();
      if( highlightProvider != null ) {
        dataListener.addData( highlightProvider );
      }
    }
    for( IResultFilter filter : resultFilters ) {
      HighlightData highlightProvider = filter.getHighlightProvider();
      if( highlightProvider != null ) {
        dataListener.addData( highlightProvider );
      }
    }
    dataListener.addData( whitespaceFilter.getHighlightProvider() );

  }

  // Only the sort filters are told the totals, and for each filter a side with a count of zero or
  // less is skipped.
  @Override
  public void setTotalPages( int totalLeft, int totalRight ) {
    for( ISortFilter filter : sortFilters ) {
      if( totalLeft > 0 ) {
        filter.setTotalPages( totalLeft, true );
      }
      if( totalRight > 0 ) {
        filter.setTotalPages( totalRight, false );
      }
    }
  }

  /**
   * Set up some initial properties that have to be valid during the whole compare process
   * 
   * @param properties these properties
   */
  public void applyProperties( ComparatorProperties properties ) {
    // Read on every addPageData call, so it applies to pages filtered after this call.
    createTextInfos = properties.isCreateTextSelectionData();
  }

  /**
   * Describes the features that need to be pre analyzed. The preanalyze methods for these filters must be called.
   * 
   * @return list of {@link FeatureKey} what features need to be analyzed.
   */
  public List<FeatureKey> getPreAnalyzeFeatures() {
    // Features from the cmap, invisible-element, convert and sort filters are concatenated in that
    // order; duplicates are kept.
    List<FeatureKey> features = new ArrayList<>();
    if( cmapPatchFilter != null ) {
      features.addAll( cmapPatchFilter.getAcceptedPreAnalyzeFeatures() );
    }
    if( invisibleElementsFilter != null ) {
      features.addAll( invisibleElementsFilter.getAcceptedPreAnalyzeFeatures() );
    }
    features.addAll( convertFilter.getAcceptedPreAnalyzeFeatures() );
    features.addAll( sortFilters.stream().map( f -> f.getAcceptedPreAnalyzeFeatures() ).flatMap( Collection::stream )
        .collect( Collectors.toList() ) );
    return features;
  }

  /**
   * Perform the filtering steps on one page. It will wait for the required buffer data to be available before starting
   * the process.
   * 
   * @param page the to be processed page with elements
   * @param isLeft Left or right
   */
  public void enqueuePage( Page page, boolean isLeft ) {
    addHighlightData();
    Object lock = isLeft ? leftLock : rightLock;
    synchronized( lock ) {
      // A page beyond the window plus look-ahead waits in 100 ms steps up to 100 times, about 10
      // seconds, checking memory once. After that it proceeds even if the window is still full, so
      // neither side blocks forever. An interrupt returns without reading or queuing the page.
      if( !isBufferAvailable( isLeft, page.getPageIndex(), true ) ) {
        // buffer overrun + deadlock prevention
        int c = 0;
        do {
          if( c == 0 ) {
            CacheManager.checkMemory();
          }
          try {
            lock.wait( 100 );
          } catch( InterruptedException e ) {
            return;
          }
        } while( ++c < 100 && !isBufferAvailable( isLeft, page.getPageIndex(), true ) );
      }
    }

    (isLeft ? leftPendingPages : rightPendingPages).add( readPage( page, isLeft ) );

    // Pages held back here move on at a later call for this side or in getDiffGroups.
    processQueue( isLeft, false );
  }

  // Example: start index 10 and window size 5 give 10 pages, or 15 while result filters run; with
  // a look-ahead of 2, pages 10 to 21 fit and page 22 does not. Pages before the start index
  // always fit, and a negative window means no limit. Past the window a page still fits when the
  // other side is finished and the source starves for it.
  private boolean isBufferAvailable( boolean isLeft, int pageNumber, boolean useLookAhead ) {
    int startIndex = pageSource.getStartIndex( isLeft );
    if( pageNumber < startIndex ) {
      return true;
    }
    int windowSize = pageSource.getWindowSize( isLeft ) * (resultFiltering ? 3 : 2);
    if( windowSize < 0 ) {
      return true;
    }
    // buffer is not full
    if( pageNumber < startIndex + windowSize + (useLookAhead ? lookAheadWindow : 0) ) {
      return true;
    }
    // no more pages are coming
    if( isLeft && rightFinished && pageSource.getState() == SourceState.starvingRight ) {
      return true;
    }
    // no more pages are coming
    if( !isLeft && leftFinished && pageSource.getState() == SourceState.starvingLeft ) {
      return true;
    }
    // buffer is full though :(
    return false;
  }

  // Once this side is finished every pending page may go. Otherwise the first pages wait until
  // enough follow for the look-ahead, then the window without look-ahead decides. Example:
  // look-ahead 2 with page 0 at the head: two queued pages give 0 + 2 <= 2 and wait, a third lets
  // them through.
  private boolean mayProcessNext( boolean isLeft, int pageNumber ) {
    // no more pages are coming for this side
    if( isLeft ? leftFinished : rightFinished ) {
      return true;
    }
    Queue<Page> queue = isLeft ? leftPendingPages : rightPendingPages;
    // check if lookahead is satisfied
    Page page = queue.peek();
    if( page != null && page.getPageIndex() + queue.size() <= lookAheadWindow ) {
      return false;
    }
    return isBufferAvailable( isLeft, pageNumber, false );
  }

  // Filters pending pages of one side while mayProcessNext allows it or flush forces it, holding
  // the ready queue and a per-side document scope. It then drains the ready queue in page index
  // order into pageSource. Where both are held, flushLock is taken before the ready queue, also
  // when getDiffGroups calls in.
  private void processQueue( boolean isLeft, boolean flush ) {
    Queue<Page> queue = isLeft ? leftPendingPages : rightPendingPages;
    Queue<Page> pageReadyQueue = isLeft ? leftReadyPages : rightReadyPages;
    Page nextPage = queue.peek();
    synchronized( pageReadyQueue ) {
      try( PdfcSession.DocumentScope scope = PdfcSession.getSession().createScope( isLeft ) ) {
        while( nextPage != null && (mayProcessNext( isLeft, nextPage.getPageIndex() ) || flush) ) {
          // poll can return null if another thread took the page after the peek, hence the check.
          nextPage = queue.poll();
          if( nextPage != null ) {
            // The sort filters receive diffGroups, so the list is locked against getDiffGroups
            // draining it meanwhile.
            synchronized( diffGroups ) {
              pageReadyQueue.add( filterPage( nextPage, isLeft, diffGroups ) );
            }
          }
          nextPage = queue.peek();
        }
      }
    }
    synchronized( flushLock ) {
      synchronized( pageReadyQueue ) {
        while( !pageReadyQueue.isEmpty() ) {
          Page page = pageReadyQueue.poll();
          pageSource.addPage( page, isLeft );
        }
      }
    }
  }

  // Drains diffGroups, then under flushLock flushes both sides if asked, drains again and enables
  // the wider result-filtering window. The source's groups pass through each result filter and are
  // appended. Blocked enqueuePage callers are woken, the sync offset goes to the sort filters and
  // the batch is reconciled. A new list is returned.
  @Override
  public List<CompareDiffGroup> getDiffGroups( boolean flush ) {
    List<CompareDiffGroup> result;
    synchronized( diffGroups ) {
      result = new ArrayList<>( diffGroups );
      diffGroups.clear();
    }

    synchronized( flushLock ) {
      if( flush ) {
        processQueue( true, flush );
        processQueue( false, flush );
      }
      synchronized( diffGroups ) {
        result.addAll( diffGroups );
        diffGroups.clear();
      }
      resultFiltering = true;
    }
    List<CompareDiffGroup> groups = pageSource.getDiffGroups( flush );
    if( resultFilters.size() > 0 || flush ) {

      for( IResultFilter filter : resultFilters ) {
        // Each filter gets the previous one's output; CombineResultFilter may hold back the last
        // group until the next call or a flush.
        groups = filter.filterResult( groups, flush );
      }
    }
    resultFiltering = false;
    if( groups != null ) {
      result.addAll( groups );
    }

    Pair<Integer> syncOffsets = pageSource.getSyncOffsets();
    // notifyAll needs the monitor, so each lock is taken before it is notified; waiters in
    // enqueuePage then recheck the window, which the source may have moved.
    synchronized( leftLock ) {
      synchronized( rightLock ) {
        rightLock.notifyAll();
      }
      leftLock.notifyAll();
    }
    // Pages held back earlier may fit the moved window now, so both sides are processed once more.
    if( !flush ) { // after the comapre we may add al data to the analyze side
      synchronized( flushLock ) {
        processQueue( true, flush );
        processQueue( false, flush );
      }
    }
    // The offset is get(false) minus get(true) of the pair read before this reprocessing, e.g.
    // get(true) 3 and get(false) 5 give 2.
    for( ISortFilter f : sortFilters ) {
      f.setCurrentSyncOffset( syncOffsets.get( false ) - syncOffsets.get( true ) );
    }

    // The merger sees every group of this batch, from the shared list and from the result filters
    // alike.
    if( !result.isEmpty() ) {
      postCompareProcessor.reconcileGroups( result );
    }

    ImageComparator.clearCache();
    PageImageUtil.clearCache();
    return result;
  }

  // Only the source is reset; this class's queues, filters and flags keep their state.
  @Override
  public void reset() {
    pageSource.reset();
  }

  @Override
  public Pair<Integer> getSyncOffsets() {
    return pageSource.getSyncOffsets();
  }

  // Only marks the side finished; its pending pages move on at the next processQueue call.
  @Override
  public void setFinished( boolean isLeft ) {
    synchronized( PageDataGenerator.this ) {
      if( isLeft ) {
        leftFinished = true;
      } else {
        rightFinished = true;
      }
    }
  }

  @Override
  public int getStartIndex( boolean isLeft ) {
    return pageSource.getStartIndex( isLeft );
  }

  @Override
  public int getWindowSize( boolean isLeft ) {
    return pageSource.getWindowSize( isLeft );
  }

  /**
   * checks if the webserver plugin is loaded and the core plugin is not the standalone one
   * 
   * @return true if the webserver plugin is loaded outside of standalone, false otherwise
   */
  public static boolean isWebserverPluginLoaded() {
    return ServerPluginManager.getInstance().isPluginLoaded( "webserver" )
        && !"pdfc.standalone".equals( ServerPluginManager.getInstance().getCorePluginId() );
  }

  /**
   * checks if we are using the gui including standalone.
   * 
   * @return true if we are using the gui including standalone false otherwise
   */
  public static boolean isGuiOrStandalone() {
    return "pdfc.gui".equals( ServerPluginManager.getInstance().getCorePluginId() )
        || "pdfc.standalone".equals( ServerPluginManager.getInstance().getCorePluginId() );
  }

  // Raw Comparator so it fits the PriorityQueue of Page; Serializable so the ready queues can be
  // serialized with the generator.
  private static final class PageIndexComparator implements Serializable, Comparator {

    public int compareByPageIndex( Page o1, Page o2 ) {
      return o1.getPageIndex() - o2.getPageIndex();
    }

    @Override
    public int compare( Object o1, Object o2 ) {
      return compareByPageIndex( (Page)o1, (Page)o2 );
    }

  }

  // The raw interface passes Object; anything other than a Page fails with ClassCastException.
  @Override
  public void addPage( Object page, boolean isLeft ) {
    enqueuePage( (Page)page, isLeft );
  }

  /**
   * Combine directly adjacent Diffgroups with only ADD or REMOVE
   */
  private static class CombineResultFilter implements IResultFilter {

    /**
     * Last group of the previous batch, held back so it can be merged with the first group of the
     * next batch; cleared when merged or released.
     */
    private CompareDiffGroup pendingGroup;

    @Override
    public String getExtensionName() {
      return "COMBINE";
    }

    @Override
    public IResultFilter setResultFilterProfile( IProfile profile ) {
      return null;
    }

    @Override
    public HighlightData getHighlightProvider() {
      return null;
    }

    /**
     * Example: batch [A, B] while running returns [A] and keeps B. With next batch [C, D], if B
     * and C are both AddedOrRemoved and mergeGroups accepts them, C is replaced by the merge, else
     * B goes in front; D is held back. A batch with finishedRunning releases everything. The
     * passed list is changed in place, so it must be mutable.
     */
    @Override
    public List<CompareDiffGroup> filterResult( List<CompareDiffGroup> diffGroups, boolean finishedRunning ) {
      if( pendingGroup != null && diffGroups.size() != 0 ) {
        CompareDiffGroup firstGroup = diffGroups.get( 0 );
        if( pendingGroup.getType() == GroupType.AddedOrRemoved && firstGroup.getType() == GroupType.AddedOrRemoved ) {
          CompareDiffGroup mergedGroup = mergeGroups( pendingGroup, firstGroup );
          if( mergedGroup != null ) {
            diffGroups.set( 0, mergedGroup );
            pendingGroup = null;
          }
        }
      }

      boolean hasPendingFirst = false;
      if( pendingGroup != null ) {
        diffGroups.add( 0, pendingGroup );
        pendingGroup = null;
        hasPendingFirst = true;
      }

      // A batch holding only the released pending group is returned whole, so a group is never
      // held back twice in a row.
      if( !finishedRunning && diffGroups.size() > (hasPendingFirst ? 1 : 0) ) {
        pendingGroup = diffGroups.remove( diffGroups.size() - 1 );
      }

      return diffGroups;
    }

    /**
     * Returns an AddedOrRemoved group from the first group's before anchors to the second's after
     * anchors, or null. Anchors are compared by identity, and the merge is refused when both
     * before anchors differ or both after anchors differ. Both groups need at least one
     * modification.
     */
    private CompareDiffGroup mergeGroups( CompareDiffGroup beforeGroup, CompareDiffGroup afterGroup ) {
      if( (beforeGroup.getBeforeFirst() != afterGroup.getBeforeFirst()
          && beforeGroup.getBeforeSecond() != afterGroup.getBeforeSecond())
          || (beforeGroup.getAfterFirst() != afterGroup.getAfterFirst()
              && beforeGroup.getAfterSecond() != afterGroup.getAfterSecond()) ) {
        return null;
      }
      Modification lastModification = beforeGroup.getModifications().get( beforeGroup.getModifications().size() - 1 );
      Modification firstModification = afterGroup.getModifications().get( 0 );

      boolean canBeMerged = false;
      // An add followed by a remove, or the reverse, is merged by concatenating both modification
      // lists when the boundary elements meet the other group's anchors.
      if( lastModification.getModificationType() == ModificationType.add
          && firstModification.getModificationType() == ModificationType.remove ) {
        PagedElement lastAdded = lastModification.getAffectedElements( false )
            .get( lastModification.getAffectedElements( false ).size() - 1 );
        PagedElement firstRemoved = firstModification.getAffectedElements( true ).get( 0 );
        if( lastAdded == afterGroup.getBeforeSecond() && beforeGroup.getAfterFirst() == firstRemoved ) {
          // both modifications are reciprocal (add+remove and remove+add)
          canBeMerged = true;
        }
      } else if( lastModification.getModificationType() == ModificationType.remove
          && firstModification.getModificationType() == ModificationType.add ) {
        PagedElement lastRemoved = lastModification.getAffectedElements( true )
            .get( lastModification.getAffectedElements( true ).size() - 1 );
        PagedElement firstAdded = firstModification.getAffectedElements( false ).get( 0 );
        if( lastRemoved == afterGroup.getBeforeFirst() && beforeGroup.getAfterSecond() == firstAdded ) {
          // both modifications are reciprocal (remove+add and add+remove)
          canBeMerged = true;
        }
      } else if( lastModification.getModificationType() == ModificationType.add
          && firstModification.getModificationType() == ModificationType.add ) {
        // Two adds, or two removes below, become one new modification holding both groups' added
        // or removed elements in order, rather than keeping the original modifications.
        PagedElement lastAdded = lastModification.getAffectedElements( false )
            .get( lastModification.getAffectedElements( false ).size() - 1 );
        PagedElement firstAdded = firstModification.getAffectedElements( false ).get( 0 );
        if( lastAdded == afterGroup.getBeforeSecond() && beforeGroup.getAfterSecond() == firstAdded ) {
          // two adjacent additions are merged into one AddedOrRemoved group
          List<Modification> modifications = new ArrayList<>();
          List<PagedElement> addedElements = new ArrayList<>();
          addedElements.addAll( beforeGroup.getAddedElements() );
          addedElements.addAll( afterGroup.getAddedElements() );
          Modification mod = new Modification( GroupType.AddedOrRemoved, new ArrayList<>(), addedElements, null );
          modifications.add( mod );
          return new CompareDiffGroup( modifications, beforeGroup.getBeforeFirst(), beforeGroup.getBeforeSecond(),
                                       afterGroup.getAfterFirst(), afterGroup.getAfterSecond(), GroupType.AddedOrRemoved );
        }
      } else if( lastModification.getModificationType() == ModificationType.remove
          && firstModification.getModificationType() == ModificationType.remove ) {
        PagedElement lastRemoved = lastModification.getAffectedElements( true )
            .get( lastModification.getAffectedElements( true ).size() - 1 );
        PagedElement firstRemoved = firstModification.getAffectedElements( true ).get( 0 );
        if( lastRemoved == afterGroup.getBeforeFirst() && beforeGroup.getAfterFirst() == firstRemoved ) {
          // two adjacent removals are merged into one AddedOrRemoved group
          List<Modification> modifications = new ArrayList<>();
          List<PagedElement> removedElements = new ArrayList<>();
          removedElements.addAll( beforeGroup.getRemovedElements() );
          removedElements.addAll( afterGroup.getRemovedElements() );
          Modification mod = new Modification( GroupType.AddedOrRemoved, removedElements, new ArrayList<>(), null );
          modifications.add( mod );
          return new CompareDiffGroup( modifications, beforeGroup.getBeforeFirst(), beforeGroup.getBeforeSecond(),
                                       afterGroup.getAfterFirst(), afterGroup.getAfterSecond(), GroupType.AddedOrRemoved );
        }
      }
      // Reached only by the reciprocal cases; a same-type pair whose boundaries do not meet falls
      // through to null.
      if( canBeMerged ) {
        List<Modification> modifications = new ArrayList<>();
        modifications.addAll( beforeGroup.getModifications() );
        modifications.addAll( afterGroup.getModifications() );

        return new CompareDiffGroup( modifications, beforeGroup.getBeforeFirst(), beforeGroup.getBeforeSecond(),
                                     afterGroup.getAfterFirst(), afterGroup.getAfterSecond(), GroupType.AddedOrRemoved );
      }
      return null;
    }

  }

}

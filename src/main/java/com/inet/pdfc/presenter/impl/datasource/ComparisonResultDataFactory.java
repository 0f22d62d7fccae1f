/*
 * Serves four report tables from the comparison results stored for the current session. The tables
 * are result ids, file and profile details, active filters, and individual differences.
 * getTableSourceInfos names the tables, getColumns fixes their column order, and
 * getTableSourceData builds rows whose value positions must match those column lists. If the
 * session holds no results, demo results are built, stored back into the session and used instead.
 * The ids table is built eagerly as a list, while the other three stream rows lazily through
 * iterators that walk a copy of the result keys. addProfileValues and containsValue turn a
 * comparison profile into the settings columns of the infos table.
 */
package com.inet.pdfc.presenter.impl.datasource;

import com.inet.id.GUID;
import com.inet.pdfc.config.ArrayPdfSource;
import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.filter.FilterFactory;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DifferencePages;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.text.TextStyle;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.AWTFontInfo;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelData;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.DatabaseConfiguration;
import com.inet.report.Datasource;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.report.database.BaseDataFactory;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.TableData;
import com.inet.report.database.TableSourceInfo;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * {@link BaseDataFactory} for the comparison result information that is available to the user in the current session.
 *
 */
public class ComparisonResultDataFactory extends BaseDataFactory
{
   /**
    * Catalog reported for every table by getTableSourceInfos; getTableName strips this name plus a
    * dot from qualified identifiers.
    */
   public static final String CATALOG_NAME = "Comaprison Results";

   /**
    * Each table name is matched both in getColumns and in getTableSourceData, so adding a table
    * needs a case in both switches.
    */
   public static final String TABLE_RESULT_IDS = "ids";

   public static final String TABLE_RESULT_INFOS = "infos";

   public static final String TABLE_RESULT_FILTERS = "filters";

   public static final String TABLE_RESULT_DIFFERENCES = "differences";

   /**
    * Keys of the two demo results; they are generated once per class load, so demo ids stay the
    * same for the lifetime of the JVM.
    */
   public static final GUID DEMO_1 = GUID.generateNew();

   public static final GUID DEMO_2 = GUID.generateNew();

   /**
    * Shared by every createWord call to measure string bounds with an identity transform; the two
    * true arguments turn on antialiasing and fractional metrics.
    */
   private static FontRenderContext fontRenderContext = new FontRenderContext(new AffineTransform(), true, true);

   /**
    * Starts as an empty configuration so getConfiguration has a value before setConfiguration is
    * called.
    */
   @Nonnull
   private DatabaseConfiguration configuration = new DatabaseConfiguration();


   /**
    * {@inheritDoc}
    */
   @Override
   public boolean getReportDataPerInstance()
   {
      // Data is requested per report instance, since rows come from the calling session's result
      // providers.
      return true;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public @Nonnull TableData getTableSourceData( @Nonnull TableSource ts ) throws ReportException
   {
      // A null map means the session has no results yet; the demo map is then stored so later
      // calls in the same session reuse the same demo results and keys.
      Map<String, ReportDataProvider.ComparisonDataProvider> providers =
         ReportDataProvider.getSessionResultProviders();

      if( providers == null )
      {
         providers = createDemoData();
         ReportDataProvider.setSessionResultProviders( providers );
      }

      // The "BatchFlag" entry only marks a batch run and carries no result, so it is removed
      // from a copy before any table iterates the keys. The flag selects the unfiltered difference
      // list for the differences table. The session map itself keeps the entry.
      boolean batchFlag = providers.containsKey( "BatchFlag" );
      // The copy is a LinkedHashMap, so every table walks the keys in the iteration order of the
      // session map.
      providers = new LinkedHashMap<>( providers );
      providers.remove( "BatchFlag" );
      // The anonymous iterators need an effectively final reference, and providers is reassigned
      // above, so they capture this alias instead.
      Map<String, ReportDataProvider.ComparisonDataProvider> p = providers;

      // Only the ids table and the default case use this list; an unknown table name falls through
      // to an empty table with the requested column names.
      List<Object[]> rows = new ArrayList<>();
      switch( getTableName( ts ) )
      {
         case TABLE_RESULT_IDS:
            if( providers != null )
            {
               // Values follow the ids columns in order: ResultID, Title, then
               // TotalDiffCountUnfiltered.
               providers.entrySet().forEach( ( ent ) -> rows.add( new Object[]{
                  ent.getKey(),
                  ent.getValue().getTitle(),
                  ent.getValue().getDifferencesCount()} ) );
            }
            break;
         case TABLE_RESULT_INFOS:
            // One row per result key, built only when the report pulls it through next().
            IteratorBasedResultSet infosResultSet =
               new IteratorBasedResultSet( ts.getColumnNames(), ts.getColumnTypes(), new Iterator<Object[]>()
               {
                  // Keys are copied into a queue so that polling consumes them without touching
                  // the provider map.
                  private LinkedList<String> pendingKeys = new LinkedList<>( p.keySet() );

                  private String currentKey;

                  @Override
                  public boolean hasNext()
                  {
                     return !pendingKeys.isEmpty();
                  }

                  @Override
                  public Object[] next()
                  {
                     return nextRow();
                  }

                  public Object[] nextRow()
                  {
                     // A key whose provider is missing yields null in place of a row.
                     if( pendingKeys.isEmpty() )
                     {
                        return null;
                     }

                     currentKey = pendingKeys.pollFirst();
                     ReportDataProvider.ComparisonDataProvider model = p.get( currentKey );
                     if( model == null )
                     {
                        return null;
                     }

                     ResultModel result = model.getResult();
                     InfoData info = result.getComparisonParameters();

                     // Values are appended in the exact order of the infos columns in getColumns,
                     // so inserting a value here shifts every later column.
                     List<Object> rowData = new ArrayList<>( 30 );
                     rowData.add( currentKey );
                     rowData.add( info.getFirstFile().getName() );
                     rowData.add( info.getFirstFile().getSize() );
                     rowData.add( new Timestamp( info.getFirstFile().getLastModified() ) );
                     rowData.add( info.getFirstPageCount() );
                     rowData.add( info.getSecondFile().getName() );
                     rowData.add( info.getSecondFile().getSize() );
                     rowData.add( new Timestamp( info.getSecondFile().getLastModified() ) );
                     rowData.add( info.getSecondPageCount() );
                     // By column order, getDifferencesCount(false) fills TotalDiffCountUnfiltered
                     // and getDifferencesCount(true) fills TotalDiffCountFiltered.
                     rowData.add( Integer.valueOf( result.getDifferencesCount( false ) ) );
                     rowData.add( Integer.valueOf( result.getDifferencesCount( true ) ) );
                     // OnlyOverview is set to true for every result.
                     rowData.add( true );

                     // Appends the 19 values from CmpName through CmpImageDistanceTolerance,
                     // leaving Filter as the last column.
                     addProfileValues( result.getComparisonParameters().getProfile(), rowData );
                     StringBuilder filter = new StringBuilder();
                     // Builds the Filter column from the localized names of hidden modification
                     // types, in enum order. For example, two hidden types A and B give "A, B"
                     // wrapped in double quotes, and no hidden type gives an empty string.
                     for( Modification.ModificationType type : Modification.ModificationType.values() )
                     {
                        if( !result.isVisible( type ) )
                        {
                           if( !filter.isEmpty() )
                           {
                              filter.append( ", " );
                           }
                           filter.append( type.getLocalizedName() );
                        }
                     }
                     rowData.add( filter.length() > 0 ? "\"" + filter.toString() + "\"" : ("") );
                     return rowData.toArray();
                  }
               } );
            return new TableData( infosResultSet );
         // Filter rows are produced per result and buffered in pendingRows, because one result can
         // yield several rows.
         case TABLE_RESULT_FILTERS:
            IteratorBasedResultSet activeFiltersRS =
               new IteratorBasedResultSet( ts.getColumnNames(), ts.getColumnTypes(), new Iterator<Object[]>()
               {
                  private LinkedList<String> pendingKeys = new LinkedList<>( p.keySet() );

                  private LinkedList<Object[]> pendingRows = new LinkedList<>();

                  private String currentKey;

                  @Override
                  public boolean hasNext()
                  {
                     // Rows remain while either keys are still unread or buffered rows are still
                     // waiting.
                     return !pendingKeys.isEmpty() || !pendingRows.isEmpty();
                  }

                  @Override
                  public Object[] next()
                  {
                     return nextRow();
                  }

                  public Object[] nextRow()
                  {
                     if( pendingKeys.isEmpty() && pendingRows.isEmpty() )
                     {
                        return null;
                     }

                     // Consumes keys until at least one row is buffered or no key is left. Keys
                     // whose provider is missing are skipped and give no row.
                     while( pendingRows.isEmpty() && !pendingKeys.isEmpty() )
                     {
                        currentKey = pendingKeys.pollFirst();
                        ReportDataProvider.ComparisonDataProvider model = p.get( currentKey );
                        if( model == null )
                        {
                           continue;
                        }

                        final IProfile profile = model.getResult().getComparisonParameters().getProfile();
                        // The filter names come from the profile of that result.
                        List<String> activeFilters = FilterFactory.getConfiguredFilterNames( profile );
                        ServerPluginManager manager = ServerPluginManager.getInstance();
                        for( String f : activeFilters )
                        {
                           // The internal steps listed here never produce a row of their own.
                           switch( f )
                           {
                              // internal filters/steps
                              case "TEXTTRANSFORM":
                              case "ANNOTATION":
                              case "HEADERFOOTER":
                                 continue;
                              default:
                                 ISortFilterFactory filterPlugin;
                                 try
                                 {
                                    filterPlugin = manager.getSingleInstanceByName( ISortFilterFactory.class, f, false );
                                 }
                                 catch( IllegalStateException ex )
                                 {
                                    // no filter plugin with the key
                                    continue;
                                 }
                                 // With properties, the Settings column gets an HTML table with
                                 // one row per property, holding the plugin's display name and the
                                 // profile value. Without properties, Settings stays empty.
                                 List<PDFCProperty<?>> properties = filterPlugin.getFilterProperties();
                                 if( properties != null && !properties.isEmpty() )
                                 {
                                    StringBuilder value = new StringBuilder();
                                    value.append( "<html>" );
                                    value.append( "<body>" );
                                    value.append( "<table border='0' style='width: 100%'>" );
                                    if( "HEADERFOOTER".equals( f ) )
                                    {
                                       int fixedHeader = profile.getInt( PDFCProperty.FIXED_HEADER_SIZE );
                                       int fixedFooter = profile.getInt( PDFCProperty.FIXED_FOOTER_SIZE );
                                       if( fixedHeader >= 0 && fixedFooter >= 0 )
                                       {
                                          value.append( "<tr>" );
                                          value.append( "<td style='width:53.3%'>" );
                                          value.append( Msg.getMsg( "Settings.headerFooter.auto" ) );
                                          value.append( "</td>" );
                                          value.append( "<td>" );
                                          value.append( Msg.getMsg( "reportdata.filter.active" ) );
                                          value.append( "</td>" );
                                          value.append( "</tr>" );
                                       }
                                       else
                                       {
                                          value.append( "<tr>" );
                                          value.append( "<td style='width:53.3%'>" );
                                          value.append( filterPlugin.getPropertyName( PDFCProperty.FIXED_HEADER_SIZE ) );
                                          value.append( "</td>" );
                                          value.append( "<td>" );
                                          value.append( fixedHeader );
                                          value.append( "</td>" );
                                          value.append( "</tr>" );
                                          value.append( "<tr>" );
                                          value.append( "<td style='width:53.3%'>" );
                                          value.append( filterPlugin.getPropertyName( PDFCProperty.FIXED_FOOTER_SIZE ) );
                                          value.append( "</td>" );
                                          value.append( "<td>" );
                                          value.append( fixedFooter );
                                          value.append( "</td>" );
                                          value.append( "</tr>" );
                                       }
                                    }
                                    else
                                    {
                                       for( PDFCProperty<?> p : properties )
                                       {
                                          // Boolean values are shown through the
                                          // reportdata.filter.active or reportdata.filter.inactive
                                          // messages. Other values are appended as text, and a
                                          // null value appends the text null.
                                          Object pv = profile.getObject( p );
                                          if( p != null )
                                          {
                                             value.append( "<tr>" );
                                             value.append( "<td style='width:53.3%'>" );
                                             value.append( filterPlugin.getPropertyName( p ) );
                                             value.append( "</td>" );
                                             value.append( "<td>" );
                                             if( pv instanceof Boolean )
                                             {
                                                value.append( Msg.getMsg( "reportdata.filter."
                                                   + ( ( ( Boolean )pv ).booleanValue()
                                                      ? "active"
                                                      : "inactive" ) ) );
                                             }
                                             else
                                             {
                                                // String, Integer, Double
                                                value.append( pv );
                                             }
                                             value.append( "</td>" );
                                          }
                                       }
                                    }
                                    value.append( "</table>" );
                                    value.append( "</body>" );
                                    value.append( "</html>" );

                                    // push inserts at the head and pollFirst takes from the head,
                                    // so a result's rows come out in reverse configured order. For
                                    // example, filters A then B are emitted as B, then A.
                                    pendingRows.push( new Object[]{
                                       currentKey,
                                       filterPlugin.getFilterName(),
                                       value.toString(),
                                       f,
                                       true} );
                                 }
                                 else
                                 {
                                    pendingRows.push( new Object[]{
                                       currentKey,
                                       filterPlugin.getFilterName(),
                                       "",
                                       f,
                                       true} );
                                 }
                           }
                        }
                        // A result with no row-producing filter gets one placeholder row with an
                        // empty Settings and FilterKey. This happens when every configured filter
                        // is internal or has no plugin.
                        if( pendingRows.isEmpty() )
                        {
                           pendingRows.push( new Object[]{currentKey, "No filters active", "", "", true} );
                        }
                     }

                     // The buffer can still be empty here when the last keys all lacked a
                     // provider.
                     if( pendingRows.isEmpty() )
                     {
                        return null;
                     }
                     return pendingRows.pollFirst();
                  }

               } );
            return new TableData( activeFiltersRS );
         // One row per shown modification, across all groups of all results, in key order.
         case TABLE_RESULT_DIFFERENCES:
            IteratorBasedResultSet differencesRS =
               new IteratorBasedResultSet( ts.getColumnNames(), ts.getColumnTypes(), new Iterator<Object[]>()
               {
                  // Walk state: currentResult is the result being read, groupIndex the next group
                  // to fetch, modIndex the next modification in currentGroup, and
                  // currentModification the row held one step ahead.
                  private LinkedList<String> pendingKeys = new LinkedList<>( p.keySet() );

                  private String currentKey;

                  private ResultModel currentResult;

                  private int groupIndex;

                  private DiffGroup currentGroup;

                  private int modIndex;

                  private Modification currentModification;

                  @Override
                  public boolean hasNext()
                  {
                     // A held modification means the next call to next() has a row ready.
                     if( currentModification != null )
                     {
                        return true;
                     }

                     // Before the first advance, only the pending keys can tell whether any row
                     // will come. This check reads the same difference list as advance, so a
                     // result whose differences are all filtered out does not make this return
                     // true.
                     if( currentResult == null && !pendingKeys.isEmpty() )
                     {
                        // check if there is one with any diff
                        for( String key : pendingKeys )
                        {
                           ReportDataProvider.ComparisonDataProvider cdp = p.get( key );
                           if( cdp != null && cdp.getResult().getDifferences( batchFlag ? false : true ).size() > 0 )
                           {
                              return true;
                           }
                        }
                     }
                     return false;
                  }

                  @Override
                  public Object[] next()
                  {
                     return nextRow();
                  }

                  // Returns the held modification and then advances. The first call has nothing
                  // held, so it advances once to fill the slot, takes that modification and
                  // advances again. For example, with M1, M2, M3 the first call returns M1 and
                  // holds M2. The key is captured before advancing because advance may move on to
                  // the next result.
                  public Object[] nextRow()
                  {
                     Modification modification = currentModification;
                     String key = currentKey;
                     // to always have the currentModification one modification ahead
                     advance();
                     if( modification == null )
                     {
                        modification = currentModification;
                        key = currentKey;
                        advance();
                     }

                     if( modification != null )
                     {
                        // The start page is taken from the first-side difference pages and falls
                        // back to the second side when the first is null.
                        DifferencePages differencePages = modification.getDifferencePages( true );
                        if( differencePages == null )
                        {
                           differencePages = modification.getDifferencePages( false );
                        }
                        // The row follows the differences columns. TypeID is the enum ordinal plus
                        // one, so the first modification type gives 1.
                        return new Object[]{key, differencePages.getStartPage(),
                           modification.getModificationType().getLocalizedName(),
                           modification.getMessage(), modification.getModificationType().ordinal() + 1};
                     }
                     return null;
                  }

                  // Moves currentModification to the next modification that should appear as a
                  // row, crossing group and result boundaries. When all keys are used up it leaves
                  // currentModification null, which hasNext and nextRow treat as the end.
                  private void advance()
                  {
                     do
                     {
                        // With no result in progress, the next key is taken. A missing provider
                        // jumps to the loop condition and tries the following key if one remains.
                        if( currentResult == null )
                        {
                           if( pendingKeys.isEmpty() )
                           {
                              currentModification = null;
                              break;
                           }
                           else
                           {
                              currentKey = pendingKeys.pollFirst();
                              ReportDataProvider.ComparisonDataProvider model = p.get( currentKey );
                              if( model == null )
                              {
                                 continue;
                              }
                              currentResult = model.getResult();
                              groupIndex = 0;
                              currentGroup = null;
                              currentModification = null;
                              modIndex = 0;
                           }
                        }

                        // A result with an empty difference list is dropped, so the loop continues
                        // with the next key.
                        if( currentResult.getDifferences( batchFlag ? false : true )
                           .size() == 0 )
                        {
                           currentResult = null;
                        }
                        else
                        {
                           while( true )
                           {
                              // groupIndex is post-incremented, so it always points at the group
                              // after the current one.
                              if( currentGroup == null )
                              {
                                 currentGroup = currentResult.getDifferences( batchFlag ? false : true )
                                    .get( groupIndex++ );
                                 currentModification = null;
                                 modIndex = 0;
                              }

                              // A group with no differences is passed over without looking at its
                              // modifications.
                              if( currentGroup.getDifferencesCount() == 0 )
                              {
                                 currentGroup = null;
                                 currentModification = null;
                                 modIndex = 0;
                              }
                              else
                              {
                                 if( modIndex < currentGroup.getModifications().size() )
                                 {
                                    currentModification = currentGroup.getModifications().get( modIndex++ );
                                    Modification.ModificationType type = currentModification.getModificationType();
                                    // An add or remove whose type is disabled does not return; the
                                    // loop continues with the next modIndex of the same group.
                                    if( ( type != Modification.ModificationType.add
                                       && type != Modification.ModificationType.remove )
                                       || currentResult.getSettings().isEnabled( type ) )
                                    {
                                       // added and removed modifications only if enabled in the settings
                                       return;
                                    }
                                 }
                                 else
                                 {
                                    // The group's modifications are exhausted, so the next pass
                                    // fetches the following group.
                                    currentGroup = null;
                                    currentModification = null;
                                    modIndex = 0;
                                 }
                              }
                              // After the last group has been fully processed, the result is
                              // finished and the outer loop moves on to the next key. Without this
                              // check, the next get(groupIndex++) would go past the end of the
                              // list.
                              if( currentGroup == null && groupIndex >= currentResult.getDifferences( batchFlag ? false : true )
                                 .size() )
                              {
                                 currentResult = null;
                                 break;
                              }
                           }
                        }
                     }
                     while( !pendingKeys.isEmpty() );
                  }
               } );
            return new TableData( differencesRS );
         default:
            break;
      }
      return new TableData( ts.getColumnNames(), rows );
   }

   /**
    * Builds one result with three difference groups: a replacement of "Word" by "Text", a word
    * only on the first side, and a word only on the second side. The same ResultModel instance is
    * registered under both demo keys, so both show identical data.
    */
   private Map<String, ReportDataProvider.ComparisonDataProvider> createDemoData()
   {
      ResultModelData model = new ResultModelData();
      IProfile profile = new DefaultProfile();
      profile.putValue( PDFCProperty.FILTERS, "INVISIBLEELEMENTS,MULTICOLUMN" );
      profile.putValue( "PROFIL_NAME", "Designer Test Profile" );
      model.setInfo( new InfoData(
         new ArrayPdfSource( "file1.pdf", new Date().getTime(), "file1.pdf".getBytes() ),
         new ArrayPdfSource( "file2.pdf", new Date().getTime(), "file2.pdf".getBytes() ),
         3, 4, profile ) );
      // first diff
      WordElement wordOne = createWord( "Word", 0, 0, new Font( "Serif", Font.PLAIN, 12 ) );
      WordElement wordTwo = createWord( "Text", 0, 0, new Font( "Serif", Font.PLAIN, 12 ) );
      model.addDiffs(
         List.of( new CompareDiffGroup(
            new Modification( DiffGroup.GroupType.Replaced, List.of( wordOne ), List.of( wordTwo ), null ),
            DiffGroup.GroupType.Replaced ) ) );
      // second diff
      WordElement wordOne2 = createWord( "Delete me", 0, 0, new Font( "Serif", Font.PLAIN, 12 ) );
      model.addDiffs( List.of( new CompareDiffGroup(
         new Modification( DiffGroup.GroupType.AddedOrRemoved, List.of( wordOne2 ), List.of(), null ),
         DiffGroup.GroupType.AddedOrRemoved ) ) );
      // third diff
      WordElement wordTwo3 = createWord( "New text", 0, 0, new Font( "Serif", Font.PLAIN, 12 ) );
      model.addDiffs( List.of( new CompareDiffGroup(
         new Modification( DiffGroup.GroupType.AddedOrRemoved, List.of(), List.of( wordTwo3 ), null ),
         DiffGroup.GroupType.AddedOrRemoved ) ) );

      ResultModel comparisonResult = new ResultModel( model );
      // A HashMap, so the order of demo keys is unspecified; the copy in getTableSourceData keeps
      // whatever order this map iterates in.
      Map<String, ReportDataProvider.ComparisonDataProvider> providers = new HashMap<>();
      providers.put( DEMO_1.toString(), new ReportDataProvider.ResultModelDataProvider( "Sample 1",
         comparisonResult ) );
      providers.put( DEMO_2.toString(), new ReportDataProvider.ResultModelDataProvider( "Sample 2",
         comparisonResult ) );

      IProfile profileBatch = new DefaultProfile();
      profileBatch.putValue( PDFCProperty.FILTERS, "INVISIBLEELEMENTS,MULTICOLUMN" );
      profileBatch.putValue( "PROFIL_NAME", "Designer Test Profile" );
      ResultModelData modelBatch = new ResultModelData();
      modelBatch.setInfo( new InfoData(
         new ArrayPdfSource( "", 0, new byte[0] ),
         new ArrayPdfSource( "", 0, new byte[0] ),
         profileBatch ) );
      // This key differs from "BatchFlag", so the entry is not removed and appears as an ordinary
      // result in every table. Its empty sources and profile still give it rows in the infos and
      // filters tables.
      providers.put( "BatchProfile", new ReportDataProvider.ResultModelDataProvider( "BatchProfile",
         new ResultModel( modelBatch ) ) );
      return providers;
   }

   /**
    * Builds a word element whose bounds start at x and y and take their size from the font's
    * string bounds. Every character gets the average width; for example, a 4-letter word measuring
    * 40 gives four widths of 10.
    */
   public static @Nonnull WordElement createWord( String text, double x, double y, Font font )
   {
      AWTFontInfo fontInfo = new AWTFontInfo( font );
      Rectangle2D bounds = font.getStringBounds( text, fontRenderContext );
      TextStyle style = new TextStyle( 0.0, font.getSize2D(), fontInfo );
      double[] widths = new double[text.length()];
      Arrays.fill( widths, bounds.getWidth() / text.length() );
      return new WordElement( text,
         new Rectangle2D.Double( x, y, bounds.getWidth(), bounds.getHeight() ),
         widths, 0, style, ElementID.DUMMY );
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public @Nonnull Map<String, TableSourceInfo> getTableSourceInfos( @Nonnull Datasource ds, String catalog )
      throws ReportException
   {
      // The keys are bare table names; getTableName reduces qualified identifiers to these same
      // names.
      Map<String, TableSourceInfo> sources = new HashMap<>();
      sources.put( TABLE_RESULT_IDS, new TableSourceInfo( "", CATALOG_NAME, TABLE_RESULT_IDS, 0 ) );
      sources.put( TABLE_RESULT_INFOS, new TableSourceInfo( "", CATALOG_NAME, TABLE_RESULT_INFOS, 0 ) );
      sources.put( TABLE_RESULT_FILTERS, new TableSourceInfo( "", CATALOG_NAME, TABLE_RESULT_FILTERS, 0 ) );
      sources.put( TABLE_RESULT_DIFFERENCES, new TableSourceInfo( "", CATALOG_NAME, TABLE_RESULT_DIFFERENCES, 0 ) );
      return sources;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public @Nonnull List<ColumnInfo> getColumns( @Nonnull TableSource ts ) throws ReportException
   {
      // The column order here is the contract for the row arrays built in getTableSourceData. A
      // table name with no case gives an empty column list.
      List<ColumnInfo> list = new ArrayList<>();
      switch( getTableName( ts ) )
      {
         case TABLE_RESULT_IDS:
            list.add( new ColumnInfo( "ResultID", 11 ) );
            list.add( new ColumnInfo( "Title", 11 ) );
            list.add( new ColumnInfo( "TotalDiffCountUnfiltered", 6 ) );
            break;
         case TABLE_RESULT_INFOS:
            list.add( new ColumnInfo( "ResultID", 11 ) );
            list.add( new ColumnInfo( "Name1", 11 ) );
            list.add( new ColumnInfo( "Size1", 6 ) );
            list.add( new ColumnInfo( "Modified1", 15 ) );
            list.add( new ColumnInfo( "Pages1", 6 ) );
            list.add( new ColumnInfo( "Name2", 11 ) );
            list.add( new ColumnInfo( "Size2", 6 ) );
            list.add( new ColumnInfo( "Modified2", 15 ) );
            list.add( new ColumnInfo( "Pages2", 6 ) );
            list.add( new ColumnInfo( "TotalDiffCountUnfiltered", 6 ) );
            list.add( new ColumnInfo( "TotalDiffCountFiltered", 6 ) );
            list.add( new ColumnInfo( "OnlyOverview", 8 ) );
            list.add( new ColumnInfo( "CmpName", 11 ) );
            list.add( new ColumnInfo( "CmpConti", 8 ) );
            list.add( new ColumnInfo( "CmpHeadFoot", 8 ) );
            list.add( new ColumnInfo( "CmpHeadFootFixedHeader", 11 ) );
            list.add( new ColumnInfo( "CmpHeadFootFixedFooter", 11 ) );
            list.add( new ColumnInfo( "CmpHeadFootAutoDetect", 8 ) );
            list.add( new ColumnInfo( "CmpMultiColumn", 8 ) );
            list.add( new ColumnInfo( "CmpInvisibleElements", 8 ) );
            list.add( new ColumnInfo( "CmpText", 8 ) );
            list.add( new ColumnInfo( "CmpTextAlignRatio", 11 ) );
            list.add( new ColumnInfo( "CmpTextLocationTolerance", 11 ) );
            list.add( new ColumnInfo( "CmpLine", 8 ) );
            list.add( new ColumnInfo( "CmpLineSizeTolerance", 11 ) );
            list.add( new ColumnInfo( "CmpLineThicknessTolerance", 11 ) );
            list.add( new ColumnInfo( "CmpLinePositionTolerance", 11 ) );
            list.add( new ColumnInfo( "CmpImage", 8 ) );
            list.add( new ColumnInfo( "CmpImagePixelTolerance", 11 ) );
            list.add( new ColumnInfo( "CmpImageSizeTolerance", 11 ) );
            list.add( new ColumnInfo( "CmpImageDistanceTolerance", 11 ) );
            list.add( new ColumnInfo( "Filter", 11 ) );
            break;
         case TABLE_RESULT_FILTERS:
            list.add( new ColumnInfo( "ResultID", 11 ) );
            list.add( new ColumnInfo( "Name", 11 ) );
            list.add( new ColumnInfo( "Settings", 11 ) );
            list.add( new ColumnInfo( "FilterKey", 11 ) );
            list.add( new ColumnInfo( "Active", 8 ) );
            break;
         case TABLE_RESULT_DIFFERENCES:
            list.add( new ColumnInfo( "ResultID", 11 ) );
            list.add( new ColumnInfo( "PageNumber", 6 ) );
            list.add( new ColumnInfo( "Type", 11 ) );
            list.add( new ColumnInfo( "Message", 11 ) );
            list.add( new ColumnInfo( "TypeID", 6 ) );
            break;
      }
      return list;
   }

   /**
    * Appends 19 values in the order of the infos columns CmpName through
    * CmpImageDistanceTolerance. Some are Booleans and some are strings, matching what each column
    * expects.
    */
   static void addProfileValues( IProfile profile, List<Object> values )
   {
      values.add( profile.getString( "PROFIL_NAME" ) );
      // The comparison counts as continuous only when the CONTINUOUS_COMPARE value equals
      // "CONTINUOUS", ignoring case.
      boolean continuous = "CONTINUOUS".equalsIgnoreCase( profile.getString( PDFCProperty.CONTINUOUS_COMPARE ) );
      values.add( Boolean.valueOf( continuous ) );
      // The header/footer flag and both fixed sizes are written as strings, for example "true" and
      // "-1".
      boolean headF = containsValue( PDFCProperty.FILTERS, "HEADERFOOTER", profile );
      values.add( String.valueOf( headF ) );
      int fhS = profile.getInt( PDFCProperty.FIXED_HEADER_SIZE );
      values.add( String.valueOf( fhS ) );
      int ffS = profile.getInt( PDFCProperty.FIXED_FOOTER_SIZE );
      values.add( String.valueOf( ffS ) );
      // Auto-detect is reported when either fixed size is negative and the comparison is
      // continuous; for example, a header size of -1 in continuous mode gives true.
      values.add(
         Boolean.valueOf( ( ffS < 0 || fhS < 0 ) && continuous ) );
      values.add(
         Boolean.valueOf( containsValue( PDFCProperty.FILTERS, "MULTICOLUMN", profile ) ) );
      values.add(
         Boolean.valueOf(
            containsValue( PDFCProperty.FILTERS, "INVISIBLEELEMENTS", profile ) ) );
      // Compare types are tested as list membership, using the text form of each CompareType
      // constant.
      boolean text = containsValue( PDFCProperty.COMPARE_TYPES, CompareType.TEXT, profile );
      values.add( Boolean.valueOf( text ) );
      values.add( String.valueOf( profile.getDouble( PDFCProperty.TEXT_ALIGN_RATIO ) ) );
      // In continuous mode the text location, line position and image distance tolerances are
      // written as "-1" in place of the profile value.
      if( !continuous )
      {
         values.add( String.valueOf( profile.getInt( PDFCProperty.TOLERANCE_TEXT_LOCATION ) ) );
      }
      else
      {
         values.add( "-1" );
      }
      boolean line = containsValue( PDFCProperty.COMPARE_TYPES, CompareType.LINE, profile );
      values.add( Boolean.valueOf( line ) );
      values.add( String.valueOf( profile.getDouble( PDFCProperty.TOLERANCE_LINE_SIZE ) ) );
      values.add( String.valueOf( profile.getInt( PDFCProperty.TOLERANCE_LINE_THICKNESS ) ) );
      if( !continuous )
      {
         values.add( String.valueOf( profile.getInt( PDFCProperty.TOLERANCE_LINE_POSITION ) ) );
      }
      else
      {
         values.add( "-1" );
      }
      boolean image = containsValue( PDFCProperty.COMPARE_TYPES, CompareType.IMAGE, profile );
      values.add( Boolean.valueOf( image ) );
      values.add( String.valueOf( profile.getDouble( PDFCProperty.TOLERANCE_IMAGE_PIXEL_VALUE ) ) );
      values.add( String.valueOf( profile.getDouble( PDFCProperty.TOLERANCE_IMAGE_SIZE ) ) );
      if( !continuous )
      {
         values.add( String.valueOf( profile.getInt( PDFCProperty.TOLERANCE_IMAGE_DISTANCE ) ) );
      }
      else
      {
         values.add( "-1" );
      }
   }

   /**
    * Test whether a property value contains the specified value.
    *
    * @param property The property to test.
    * @param value The value to test.
    * @param profile The profile.
    * @return true if the value is part of the property-value.
    */
   private static boolean containsValue( PDFCProperty<?> property, Object value, IProfile profile )
   {
      // A missing property or value, or an empty property value, counts as not contained.
      if( property == null || value == null )
      {
         return false;
      }
      String pv = profile.getString( property );
      if( pv == null || pv.length() == 0 )
      {
         return false;
      }
      String v = value.toString();
      // Items are separated by a comma or semicolon with any surrounding whitespace. The match is
      // exact and case-sensitive: "INVISIBLEELEMENTS; MULTICOLUMN" contains "MULTICOLUMN" but not
      // "multicolumn".
      String[] values = pv.split( "\\s*[,;]\\s*" );
      for( String cValue : values )
      {
         if( cValue.trim().equals( v ) )
         {
            return true;
         }
      }
      return false;
   }

   private String getTableName( TableSource ts )
   {
      // For example, CATALOG_NAME followed by ".infos" becomes "infos", and an unqualified name is
      // returned unchanged.
      String name = ts.getDatabaseIdentifier();
      if( name.startsWith( CATALOG_NAME + "." ) )
      {
         name = name.substring( CATALOG_NAME.length() + 1 );
      }
      return name;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void setConfiguration( @Nonnull DatabaseConfiguration configuration )
   {
      // Replaces the configuration that getConfiguration returns.
      this.configuration = configuration;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public DatabaseConfiguration getConfiguration()
   {
      return configuration;
   }

}

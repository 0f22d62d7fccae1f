/*
 * Converts an old ad hoc report XML definition into ad hoc report pages and their page header
 * properties. The constructor does all the work: parseXml and parsePages turn the stream into
 * ReportPage elements, which are processed in document order. Each element type adds to shared
 * builders: per-page renderer property maps keyed by an index, table columns, groups, filters and
 * a data view property map. These are then spread onto the pages and wrapped into AdHocReportPage
 * objects. Field names are translated by resolveFieldName according to flags set when a DataView
 * element is met, so an element is resolved with the flags set by the elements read before it.
 */
package com.inet.report.adhoc.server.migration;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.dataview.DataFilter.DataFilterEntry;
import com.inet.report.adhoc.server.api.dataview.DataViewAccessList;
import com.inet.report.adhoc.server.api.dataview.DataViewDefinition;
import com.inet.report.adhoc.server.api.dataview.DataViewPropertyKey;
import com.inet.report.adhoc.server.api.dataview.PersistenceTemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.model.AdHocReportPage;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.api.renderer.DataField;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.renderer.SortOrder;
import com.inet.report.adhoc.server.api.renderer.SummaryOperation;
import com.inet.report.adhoc.server.api.renderer.table.TableColumnData;
import com.inet.report.adhoc.server.api.renderer.table.TableSortingData;
import com.inet.report.adhoc.server.dataview.datasource.DataSourceDataView;
import com.inet.report.adhoc.server.dataview.template.TemplateDataView;
import com.inet.report.adhoc.server.dataview.template.TemplateDataViewManager;
import com.inet.report.adhoc.server.migration.xml.ReportPage;
import com.inet.report.adhoc.server.migration.xml.ElementType;
import com.inet.report.adhoc.server.migration.xml.SortDefinition;
import com.inet.report.adhoc.server.migration.xml.SummaryDefinition;
import com.inet.report.adhoc.server.migration.xml.DataSourceDefinition;
import com.inet.report.adhoc.server.migration.xml.XmlListNode;
import com.inet.report.adhoc.server.migration.xml.ChartInfo;
import com.inet.report.adhoc.server.migration.xml.ColumnListInfo;
import com.inet.report.adhoc.server.migration.xml.CrossTabInfo;
import com.inet.report.adhoc.server.migration.xml.DatasetInfo;
import com.inet.report.adhoc.server.migration.xml.DriverInfo;
import com.inet.report.adhoc.server.migration.xml.ReportProperties2;
import com.inet.report.adhoc.server.migration.xml.ConditionInfo2;
import com.inet.report.adhoc.server.migration.xml.FieldInfo;
import com.inet.report.adhoc.server.migration.xml.FieldInfo.FieldType2;
import com.inet.report.adhoc.server.migration.xml.SelectionInfo;
import com.inet.report.adhoc.server.migration.xml.FormatInfo;
import com.inet.report.adhoc.server.migration.xml.GroupingInfo;
import com.inet.report.adhoc.server.migration.xml.GroupingInfo.SortOrder2;
import com.inet.report.adhoc.server.migration.xml.TableSourcesInfo;
import com.inet.report.adhoc.server.migration.xml.JoinDefinition;
import com.inet.report.adhoc.server.migration.xml.JoinCondition;
import com.inet.report.adhoc.server.migration.xml.MailingLabelPreset;
import com.inet.report.adhoc.server.migration.xml.NumberValue;
import com.inet.report.adhoc.server.migration.xml.SuppressFlags;
import com.inet.report.adhoc.server.migration.xml.XmlFactories;
import com.inet.report.adhoc.server.renderer.chart.ChartRendererFactory;
import com.inet.report.adhoc.server.renderer.chart.ChartType;
import com.inet.report.adhoc.server.renderer.crosstab.CrosstabRendererFactory;
import com.inet.report.adhoc.server.renderer.pageheader.PageHeaderRendererFactory;
import com.inet.report.adhoc.server.renderer.table.TableRendererFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.annotation.SuppressFBWarnings;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Helper class to import an old ad hoc report definition into the ad hoc in
 * memory format.
 */
class ReportPageMigrator {

  /**
   * Set from the storagename element by parseXml, but only when that element comes before the
   * pages element.
   */
  private String              name;

  /**
   * Text of the layoutref element; isLandscape looks inside it for the word landscape.
   */
  private String              layout;

  /**
   * Result of the conversion, filled only at the very end of the constructor, so any caught parse
   * failure leaves it empty.
   */
  private List<AdHocReportPage>   pages = new ArrayList<>();
  
  /**
   * Renderer properties for the page header, currently only the report title taken from a Document
   * element.
   */
  private Map<RendererPropertyKey<?>, String> pageHeaderProperties = new HashMap<>();
  
  /**
   * Set when a DataView element names a known old data set, so that resolveFieldName translates
   * old display names through fieldNameMap.
   */
  private boolean useFieldMapping = false;

  /**
   * Set together with useFieldMapping when the data set is the asset list, so that assetFieldMap
   * takes priority over fieldNameMap.
   */
  private boolean useAssetFieldMapping = false;

  /**
   * Index of the last chart or crosstab page seen; both element types share this numbering, so a
   * crosstab followed by a chart yields pages 1 and 2, while index 0 collects table properties.
   */
  private int chartCounter = 0;

  /**
   * Maps old data set names to template data view names; several old names share one target, so
   * distinct old reports can end up on the same template.
   */
  private static Map<String, String> templateNameMap = new HashMap<String, String>() {
    {
      put("Abrechnung", "Tickets_billing");
      put("Aktionen", "helpdesk_actions");
      put("Anfragen", "Tickets_inquiries");
      put("Auftraege", "Tickets_all");
      put("Auftraege_Anfragen", "Tickets_open");
      put("Auftraege_Beendet", "Tickets_closed");
      put("Auftraege_Dispatcher", "Tickets_open");
      put("AuftragsAutorisierung", "Tickets_open");
      put("Benutzer", "Tickets_open");
      put("Eskalationen", "Tickets_escalation");
      put("Geraetebestand", "dataview_assets");
      put("ITIL_mssql", "ItilLinks");
      put("ITIL_mysql", "ItilLinks");
      put("ITIL_oracle", "ItilLinks");
      put("Lizenzen", "assets_licensess");
      put("MyCallOverview", "Tickets_open");
      put("Orteliste", "Tickets_all");
      put("Ressourcen", "group_members");
      put("Verkaeuferliste", "assets_vendors");
    }
  };

  /**
   * Maps old display names, with or without a table prefix, to field ids of the template data
   * views; used only while useFieldMapping is set.
   */
  private static Map<String, String> fieldNameMap = new HashMap<String, String>() {
    {
      put("Abteilung", "UserAdhoc.department");
      put("tblUser.Abteilung", "UserAdhoc.department");
      put("tblGeraeteBestand.Anlagennummer", "AssetsAdhoc.assetnumber");
      put("Anfragedatum", "TicketAdhoc.inquirydate");
      put("Auftrags-Nr.", "TicketAdhoc.ticketid");
      put("Auf.-Nr.", "TicketAdhoc.ticketid");
      put("Auftragsbetreff", "TicketAdhoc.subject");
      put("Bearbeiter", "TicketAdhoc.lasteditorid");
      put("tblBuendel.Bearbeiter", "TicketAdhoc.lasteditorid");
      put("Bearbeitungszeit in Minuten", "qryAbrechnungProAuftrag.Bearbeitungszeit");
      put("Beendigung", "TicketAdhoc.closeddate");
      put("Beschreibung", "tblRealisierung.Description");
      put("tblGeraeteBestand.Beschreibung", "AssetsAdhoc.description");
      put("Betreff", "TicketAdhoc.subject");
      put("Betreff Primär", "tblAuftraege.DerBetreff");
      put("Betreff Sekundär", "tblAuftraege2.DerBetreff");
      put("Bezeichnung", "tblAktionen.AktBezeichnung");
      put("Client-Anzahl", "tblLizenzen.ClientAnzahl");
      put("Computername", "UserAdhoc.computername");
      put("tblGeraeteBestand.Computername", "AssetsAdhoc.computername");
      put("tblUser.Computername", "UserAdhoc.computername");
      put("Datum der Anfrage", "TicketAdhoc.inquirydate");
      put("Deadline", "TicketAdhoc.deadline");
      put("Email", "UserAdhoc.email");
      put("tblUser.Email", "UserAdhoc.email");
      put("Ende", "qryAbrechnungProAuftrag.Endzeit");
      put("Erwerbsdatum", "tblLizenzen.ErwerbsDatum");
      put("Eskalations-Zeit", "tblRealisierung.StartZeit");
      put("Folgestatus", "tblStatus.StatusBezeichnung");
      put("Gerätetyp", "AssetsAdhoc.type");
      put("Gesamtkosten", "qryAbrechnungProAuftrag.Kosten");
      put("Gewährleistung", "AssetsAdhoc.warranty");
      put("Itil-Bezeichnung Primär", "tblItil.ItilBezeichnung");
      put("Itil-Bezeichnung Sekundär", "tblItil2.ItilBezeichnung");
      put("Itil-Prozess", "TicketAdhoc.itilid");
      put("ITIL-Typ", "TicketAdhoc.itilid");
      put("Klassifizierung", "TicketAdhoc.classificationid");
      put("Kostenpauschale", "tblAktionen.AktPauschale");
      put("Kostenstelle", "UserAdhoc.costcentre");
      put("tblGeraeteBestand.Kostenstelle", "AssetsAdhoc.costcenter");
      put("tblUser.Kostenstelle", "UserAdhoc.costcentre");
      put("Kurzbezeichnung", "tblLizenzen.KurzBezeichnung");
      put("Letzte Bearbeitung", "TicketAdhoc.lastchanged");
      put("letzter Bearbeiter", "TicketAdhoc.lasteditorid");
      put("Lizenz", "AssetsAdhoc.license");
      put("Ort", "UserAdhoc.location");
      put("tblGeraeteBestand.Preis", "AssetsAdhoc.price");
      put("Priorität", "TicketAdhoc.priorityid");
      put("tblGeraeteBestand.Rechnungsnummer", "AssetsAdhoc.invoicenumber");
      put("Ressource", "TicketAdhoc.resourceid");
      put("tblGeraeteBestand.Seriennummer", "AssetsAdhoc.serialnumber");
      put("Server-Anzahl", "tblLizenzen.ServerAnzahl");
      put("Sprache", "UserAdhoc.language");
      put("Start", "qryAbrechnungProAuftrag.Startzeit");
      put("Status", "TicketAdhoc.statusid");
      put("Teil von Gerät", "AssetsAdhoc.parent");
      put("Telefon", "UserAdhoc.telephone");
      put("tblUser.Telefon", "UserAdhoc.telephone");
      put("Ticketverantwortlicher", "TicketAdhoc.ownerid");
      put("Verkäufer", "AssetsAdhoc.vendor");
      put("ZeitKosten.Endzeit", "qryAbrechnungProAuftrag.Endzeit");
      put("ZeitKosten.Kosten", "qryAbrechnungProAuftrag.Kosten");
      put("ZeitKosten.Startzeit", "qryAbrechnungProAuftrag.Startzeit");
      put("Zimmer", "UserAdhoc.room");
      put("tblGeraeteBestand.Zimmer", "AssetsAdhoc.room");
      put("tblUser.Zimmer", "UserAdhoc.room");
      put("tblRessourcen.Email", "UserAdhoc.email");
      put("tblRessourcen.Stundensatz", "UserGroups.resourcehourlyrate");
      put("qryBericht_UserList.Telefon", "UserAdhoc.telephone");
      put("qryBericht_UserList.Zimmer", "UserAdhoc.room");
      put("qryBericht_UserList.Computername", "UserAdhoc.computername");
      put("qryBericht_UserList.Abteilung", "UserAdhoc.department");
      put("qryBericht_UserList.Kostenstelle", "UserAdhoc.costcentre");
      put("", "");
    }
  };

  /**
   * Asset specific overrides for display names whose meaning differs in the asset list, for
   * example Bezeichnung, which fieldNameMap would send to an action field.
   */
  private static Map<String, String> assetFieldMap = new HashMap<String, String>() {
    {
      put("Bezeichnung", "AssetsAdhoc.name");
      put("Erwerbsdatum", "AssetsAdhoc.purchasedate");
      put("Ort", "AssetsAdhoc.location");
      put("", "");
    }
  };

  /**
   * Tag names of the report XML file.
   */
  @SuppressWarnings("unused")
  private enum ReportXmlTag {
      /**
       * Matched against element names through name(), so the constant spelling must equal the XML
       * tag exactly.
       */
      store, storagename, layoutref, pages, page, pageType
  }

  /**
   * @param fileInputStream the stream with the report XML to migrate
   */
  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "URL is used to read the davaview file, parse it and set the properties for it.")
  ReportPageMigrator( InputStream fileInputStream ) {
    // Parse, I/O and parser setup failures, including those from importDatasourceFile, are caught
    // below and only logged; an element type that is not handled throws IllegalArgumentException,
    // which is not caught here.
    try {
      List<ReportPage> pagesList = parseXml( fileInputStream );
      Json json = new Json();
      // Page index to renderer type (chart, crosstab or table); only indices listed here become
      // report pages.
      Map<Integer, String> pageTypes = new HashMap<Integer, String>();
      // Page index to renderer properties; an index can hold properties without being a page, for
      // example index 0 when a chart exists.
      Map<Integer, Map<RendererPropertyKey<?>, String>> pageProperties = new HashMap<Integer, Map<RendererPropertyKey<?>, String>>();
      ArrayList<TableColumnData> tableColumns = new ArrayList<TableColumnData>();
      ArrayList<GroupData> groupData = new ArrayList<GroupData>();
      // One inner list per filter group read from a Filter element; all groups end up in one
      // DataFilter.
      List<List<DataFilterEntry>> filterData = new ArrayList<List<DataFilterEntry>>();
      // Collects the data source or template name and the table key; turned into a data view
      // definition for every page after the loop.
      Map<DataViewPropertyKey<?>, String> dataview = new HashMap<>();
      ArrayList<TableSortingData> tableSorting;
      for( ReportPage e : pagesList ) {
        switch( e.getPageType() ) {
          case Crosstab:
            // Incremented before the properties are fetched, so the first crosstab or chart uses
            // index 1 and never shares index 0 with the table sorting.
            chartCounter++;
            CrossTabInfo crossTabInfo = (CrossTabInfo)e.getUserChoices();

            // options
            HashMap<Integer, SuppressFlags> options = crossTabInfo.getOptions();
            // Created on demand and registered in pageProperties, so the puts below land in the
            // shared map.
            Map<RendererPropertyKey<?>, String> crossTabProperties = getPageProperties( chartCounter, pageProperties );

            // Each option key is matched against the three SuppressFlags constants; a set column
            // or row flag stores true for the matching crosstab property, and flags left unset add
            // nothing.
            for( Integer key : options.keySet() ) {
              SuppressFlags flags = options.get( key );
              if( SuppressFlags.SUPPRESS_IF_EMPTY.equals( key ) ) {
                if( flags.getColumn() ) {
                  crossTabProperties.put( CrosstabRendererFactory.columnsSuppressIfEmpty, "true" );
                }
                if( flags.getRow() ) {
                  crossTabProperties.put( CrosstabRendererFactory.rowsSuppressIfEmpty, "true" );
                }
              } else  if( SuppressFlags.SUPPRESS_TOTALS.equals( key ) ) {
                if( flags.getColumn() ) {
                  crossTabProperties.put( CrosstabRendererFactory.columnsSuppressGrandTotal, "true" );
                }
                if( flags.getRow() ) {
                  crossTabProperties.put( CrosstabRendererFactory.rowsSuppressGrandTotal, "true" );
                }
              } else if ( SuppressFlags.TOTALS_IN_HEADER.equals( key )) {
                if( flags.getColumn() ) {
                  crossTabProperties.put( CrosstabRendererFactory.columnsShowTotalsOnTop, "true" );
                }
                if( flags.getRow() ) {
                  crossTabProperties.put( CrosstabRendererFactory.rowsShowTotalsOnTop, "true" );
                }
              }
            }

            // col groups
            ArrayList<GroupData> crossTabColumnGroups = new ArrayList<GroupData>();
            // Each old column grouping becomes a GroupData with its resolved field, converted sort
            // order and a value format derived from the field's data type code.
            for( GroupingInfo groupingInfo : crossTabInfo.getColumns() ) {
              FieldInfo gField = groupingInfo.getField();
              SortOrder sortOrder = toSortOrder( groupingInfo.getSortOrder() );
              crossTabColumnGroups.add( new GroupData( resolveFieldName( gField ), sortOrder, getDefaultValueFormatForDataType( gField.getValueType() ) ) );
            }
            // Lists are stored as JSON text, because every renderer property value in these maps
            // is a string.
            crossTabProperties.put( CrosstabRendererFactory.columnGroups, json.toJson( crossTabColumnGroups ) );

            // row groups
            ArrayList<GroupData> crossTabRowGroups = new ArrayList<GroupData>();
            for( GroupingInfo groupingInfo : crossTabInfo.getRows() ) {
              FieldInfo gField = groupingInfo.getField();
              SortOrder sortOrder = toSortOrder( groupingInfo.getSortOrder() );
              crossTabRowGroups.add( new GroupData( resolveFieldName( gField ), sortOrder, getDefaultValueFormatForDataType( gField.getValueType() ) ) );

            }
            crossTabProperties.put( CrosstabRendererFactory.rowGroups, json.toJson( crossTabRowGroups ) );

            // data fields
            ArrayList<DataField> crossTabDataFields = new ArrayList<DataField>();
            for( SummaryDefinition summary : crossTabInfo.getSums() ) {
              FieldInfo source = summary.getSource();
              // The old summary type is turned into the numeric index expected by
              // SummaryOperation.
              int operation = getSummaryOperationIndex( summary );
              FieldInfo field = summary.getField();
              // The secondary field is needed only by summaries that use one; when it is absent,
              // null is passed instead of a resolved name.
              crossTabDataFields.add( new DataField( resolveFieldName( source ), new SummaryOperation( operation, summary.getNth(), field == null ? null : resolveFieldName( field ) ), getDefaultValueFormatForDataType( source.getValueType() ) ) );
            }
            crossTabProperties.put( CrosstabRendererFactory.dataFields, json.toJson( crossTabDataFields ) );
            break;
          case Chart:
            // Charts share the counter with crosstabs, so the page index also reflects crosstabs
            // read earlier.
            chartCounter++;
            Map<RendererPropertyKey<?>, String> chartProperties = getPageProperties( chartCounter, pageProperties );

            // chart type
            ChartInfo chartInfo = (ChartInfo)e.getUserChoices();
            ChartType chartType;
            // Folds the many old chart variants (2D, 3D, stacked, percent, marker) into the five
            // chart types; any variant not listed falls back to bar.
            switch( chartInfo.getChartType() ) {
              case Bar_2D:
              case Bar_2D_Stacked:
              case Bar_2D_Percent:
              case Bar_2D_Boxed:
              case Bar_3D:
              case Bar_3D_Stacked:
              case Bar_3D_Percent:
                chartType = ChartType.bar;
                break;
              case Line:
              case Line_Stacked:
              case Line_Percent:
              case Line_Marker:
              case Line_Marker_Stacked:
              case Line_Marker_Percent:
                chartType = ChartType.line;
                break;
              case Area_2D_Stacked:
              case Area_2D_Percent:
              case Area_3D_Stacked:
              case Area_3D_Percent:
                chartType = ChartType.scatter;
                break;
              case Pie_2D:
              case Pie_3D:
                chartType = ChartType.pie;
                break;
              case Ring_2D:
              case Ring_3D:
                chartType = ChartType.doughnut;
                    break;
              default:
                chartType = ChartType.bar;
            }

            // categories
            GroupingInfo category = chartInfo.getCategory();
            // Without a category no category key is written, and the series below is then ignored
            // as well.
            if( category != null ) {
              FieldInfo gField = category.getField();
              GroupData groupData2 = new GroupData( resolveFieldName( gField ), toSortOrder( category.getSortOrder() ) );
              chartProperties.put( ChartRendererFactory.categoryKey, json.toJson( groupData2 ) );
            }

            // series
            GroupingInfo series = chartInfo.getSeries();
            if( series != null && category != null ) {
              FieldInfo gField = series.getField();
              GroupData groupData2 = new GroupData( resolveFieldName( gField ), toSortOrder( category.getSortOrder() ) );
              chartProperties.put( ChartRendererFactory.categoryKey, json.toJson( groupData2 ) );
            }

            // data fields
            List<SummaryDefinition> sums = chartInfo.getSums();
            // A null sum list leaves the data fields key unset instead of writing an empty list.
            if( sums != null ) {
              ArrayList<DataField> exportSums = new ArrayList<DataField>();
              for( SummaryDefinition sum : sums ) {
                FieldInfo source = sum.getSource();
                int operation = getSummaryOperationIndex( sum );
                FieldInfo field = sum.getField();
                exportSums.add( new DataField( resolveFieldName( source ), new SummaryOperation( operation, sum.getNth(), field == null ? null : resolveFieldName( field ) ), getDefaultValueFormatForDataType( source.getValueType() ) ) );
              }
              chartProperties.put( ChartRendererFactory.dataFieldsKey, json.toJson( exportSums ) );
            }

            // Stored as the enum constant name, for example bar or doughnut.
            chartProperties.put( ChartRendererFactory.chartTypeKey, chartType.name() );
            break;
          case Column:
            ColumnListInfo columnListInfo = (ColumnListInfo)e.getUserChoices();
            // Only database fields become table columns; columns built from other field types are
            // dropped from the migrated table.
            for( FormatInfo formatInfo : columnListInfo.getColumns() ) {
              FieldInfo fieldInfo = formatInfo.getField();
              if( fieldInfo.getFieldType().equals( FieldType2.DatabaseField ) ) {
                tableColumns.add( new TableColumnData( resolveFieldName(  fieldInfo ) ) );
              }
            }
            // A fresh list per Column element, so a later Column element replaces the sorting
            // stored at index 0 rather than extending it.
            tableSorting = new ArrayList<TableSortingData>();
            for( SortDefinition sort : columnListInfo.getSorts() ) {
              FieldInfo fieldInfo = sort.getSource();
              if( fieldInfo.getFieldType().equals( FieldType2.DatabaseField ) ) {
                // Any old sort order other than Ascending, including Descending, gives false for
                // the ascending flag.
                tableSorting.add( new TableSortingData( resolveFieldName( fieldInfo ), SortOrder2.Ascending.equals( sort.getSortOrder() ) ) );
              }
            }
            // Sorting always goes to index 0, which becomes a page only when the report has no
            // chart or crosstab.
            getPageProperties( 0, pageProperties ).put( TableRendererFactory.sorting, json.toJson( tableSorting ) );
            break;
          case DataView:
            DatasetInfo d = (DatasetInfo)e.getUserChoices();
            // A known old data set switches on name translation and uses the mapped template name,
            // so no file has to be imported.
            if (templateNameMap.containsKey(  d.getName() ) ){
              useFieldMapping   = true;
              // We have to add the asset specific datafield definitions, if the asset list definition has been loaded.
              if (d.getName().equalsIgnoreCase( "Geraetebestand" )) {
                useAssetFieldMapping = true;
              }
              // For example Auftraege is stored as the template name Tickets_all.
              dataview.put( TemplateDataView.NAME_KEY, templateNameMap.get(  d.getName() ) );
            } else {
              // Unknown data sets keep their own field names, so translation is switched off
              // again.
              useFieldMapping   = false;
              // An import is tried only when no template data view with this extension name exists
              // yet, so running the migration again does not import the same file twice.
              if( TemplateDataViewManager.getInstance().getByExtensionName( d.getName() ) == null ) {
                File xmlFile = null;
                // The URL is tried first as a file URI; a URI that is malformed or not a local
                // file leaves xmlFile null and the raw URL text is used instead.
                URL dataViewUrl = d.getUrl();
                if( dataViewUrl != null ) {
                  try {
                    xmlFile = new File( dataViewUrl.toURI() );
                  } catch( URISyntaxException | IllegalArgumentException uex ) {
                    // do nothing
                  }
                }
                if( xmlFile == null ) {
                  String urlText = d.getUrlText();
                  if( urlText != null ) {
                    // Text before the first colon is cut off, so abc:def becomes def; a colon at
                    // position 0 or no colon keeps the text whole, and the result is resolved to
                    // an absolute path.
                    if( urlText.indexOf( ':' ) > 0 ) {
                      urlText = urlText.substring( urlText.indexOf( ':' ) + 1 );
                    }
                    xmlFile = new File( urlText ).getAbsoluteFile();
                  }
                }

                if( xmlFile != null && xmlFile.exists() ) {
                  String name = xmlFile.getName();
                  // Only the last extension is removed, so orders.v1.zip yields the template name
                  // orders.v1.
                  int lastDot = name.lastIndexOf( '.' );
                  if( lastDot > -1 ) {
                    name = name.substring( 0, lastDot );
                  }
                  // Failures while reading the archive propagate to the constructor's catch, which
                  // aborts the whole migration.
                  importDatasourceFile( name, xmlFile );
                } else {
                  // A missing file is only logged; the page still points at the data set name,
                  // which then may not resolve.
                  AdHocServerPlugin.LOGGER.warn( "Dataview file for " + d.getName() + " not found." );
                }
              }
              // The template key uses the old data set name, matching the name given to an
              // imported template.
              dataview.put( TemplateDataView.NAME_KEY, d.getName() );
            }
            break;
          case Datasource:
            String originalDrivername  = ((DriverInfo)e.getUserChoices()).getName();
            // Once set, this key wins over any template name when data view definitions are built
            // after the loop.
            dataview.put( DataSourceDataView.dataSourceNameKey, originalDrivername );
            break;
          case Document:
            ReportProperties2 properties2 = (ReportProperties2)e.getUserChoices();
            // Read with a null locale; a missing title leaves the page header without a title
            // property.
            String title = properties2.getReportTitle((Locale)null);
            if (title != null) {
                pageHeaderProperties.put(PageHeaderRendererFactory.titleKey, title);
            }
            break;
          case Filter:
            SelectionInfo filterItems = (SelectionInfo)e.getUserChoices();
            XmlListNode groups = filterItems.getGroups();
            // Each item in the group list is itself a list of conditions, and each of those lists
            // becomes one filter group.
            if( groups.size() > 0 ) {
              List items = groups.getItems();
              if( items != null ) {
                for( Object x : items ) {
                  XmlListNode item = (XmlListNode)x;
                  // Created per group even if none of its conditions survives, so a group can add
                  // an empty entry list.
                  List<DataFilterEntry> filterEntries = new ArrayList<DataFilterEntry>();
                  for( Object y : item.getItems() ) {
                    ConditionInfo2 filter = (ConditionInfo2)y;
                    // An operation id missing from the switch keeps this default of equals.
                    DataFilter.Operation operation = DataFilter.Operation.equals;
                    switch( filter.getOperation().getId() ) {
                      case 0x02:
                        operation = DataFilter.Operation.equals; // is equal
                        break;
                      case 0x03:
                        operation = DataFilter.Operation.notequals; // isn't equal
                        break;
                      case 0x04:
                        operation = DataFilter.Operation.greaterthanequals; // is bigger or equal
                        break;
                      case 0x05:
                        operation = DataFilter.Operation.greaterthan; // is bigger
                        break;
                      case 0x06:
                        operation = DataFilter.Operation.lessthanequals; // is smaller or equal
                        break;
                      case 0x07:
                        operation = DataFilter.Operation.lessthan; // is smaller
                        break;
                      case 0x08:
                        operation = DataFilter.Operation.contains; // is like
                        break;
                      case 0x09:
                        operation = DataFilter.Operation.notcontains; // is not like
                        break;
                      case 0x0a:
                        operation = DataFilter.Operation.inrange; // is in specified range
                        break;
                      case 0x0d:
                        operation = DataFilter.Operation.startswith; // start with
                        break;
                      case 0x0e:
                        operation = DataFilter.Operation.notstartswith; // doesn't start with
                        break;
                      case 0x0f:
                        operation = DataFilter.Operation.endswith; // end with
                        break;
                      case 0x10:
                        operation = DataFilter.Operation.notendswith; // doesn't end with
                        break;
                    }
                    FieldInfo fieldInfo = filter.getField();
                    // Conditions on anything other than a database field are skipped.
                    if( fieldInfo.getFieldType().equals( FieldType2.DatabaseField ) ) {
                      // Both sides of the expression are turned into text with String.valueOf and
                      // stored as the two filter operands.
                      DataFilterEntry dataFilterEntry = new DataFilterEntry( resolveFieldName( fieldInfo ), operation, String.valueOf( filter.getExpressionValue().getLeftValue() ), String.valueOf( filter.getExpressionValue().getRightValue() ) );
                      filterEntries.add( dataFilterEntry );
                    }
                  }
                  filterData.add( filterEntries );
                }
              }
            }
            break;
          case Groups:
            XmlListNode groupingItems = (XmlListNode)e.getUserChoices();
            // A null item list adds no groups; the collected groups are later given only to table
            // and crosstab pages.
            List items = groupingItems.getItems();
            if( items != null ) {
              for( Object x : items ) {
                GroupingInfo item = (GroupingInfo)x;
                FieldInfo groupInfo = item.getField();
                // As with columns, only groupings on database fields are migrated.
                if( groupInfo.getFieldType().equals( FieldType2.DatabaseField ) ) {
                  groupData.add( new GroupData( resolveFieldName( groupInfo ), toSortOrder( item.getSortOrder() ) ) );
                }
              }
            }
            break;
          case MailingLabel:
            // Read, but nothing from mailing label presets is carried over.
            MailingLabelPreset mailingLabelPreset = (MailingLabelPreset)e.getUserChoices();
            break;
          case Report:
            NumberValue version  = (NumberValue)e.getUserChoices();
            break;
          case Summary:
            XmlListNode summaryItems = (XmlListNode)e.getUserChoices();
            List summaries = summaryItems.getItems();
            // Summaries can only attach to table columns already collected, so they take effect
            // only when the Column element comes first.
            if( summaries != null ) {
              for( Object x : summaries ) {
                SummaryDefinition item = (SummaryDefinition)x;
                FieldInfo sourceField = item.getSource();
                if( sourceField != null ) {
                  TableColumnData found = null;
                  // Matches by the resolved key; only the first column with that key is updated.
                  for( TableColumnData t : tableColumns ) {
                    if( t.getColumnKey().equals( resolveFieldName( sourceField ) ) ) {
                      found = t;
                      break;
                    }
                  }
                  if( found != null ) {
                    // The column is removed and a new one with the summary is appended, so a
                    // summarized column moves to the end of the column order.
                    tableColumns.remove( found );
                    int summaryOperationIndex = getSummaryOperationIndex( item );
                    FieldInfo secondary = item.getField();
                    List<SummaryOperation> summariesList = new ArrayList<SummaryOperation>();
                    summariesList.add( new SummaryOperation( summaryOperationIndex, item.getNth(), secondary == null ? null : resolveFieldName( secondary ) ) );
                    // Carries exactly one summary operation, replacing any summary an earlier
                    // Summary element put on this column.
                    tableColumns.add( new TableColumnData( found.getColumnKey(), summariesList ) );
                  }
                }
              }
            }
            break;
          case VisualLinking:
            TableSourcesInfo visualLinkingDs = (TableSourcesInfo)e.getUserChoices();
            // Each table source overwrites the same key, so the last one listed remains.
            for( DataSourceDefinition item : visualLinkingDs.getTableSources() ) {
              dataview.put( DataSourceDataView.dataSourceTableKey, item.getName() );
            }
            // The first join, if any, then overrides the table chosen above with its first source.
            for( JoinDefinition item : visualLinkingDs.getJoins() ) {
              // only the first join is taken into account
              dataview.put( DataSourceDataView.dataSourceTableKey, item.getFirstSourceName() );
              break;
            }
            break;
          default:
            // Any element type without a case aborts the migration with the type name as message.
            throw new IllegalArgumentException( e.getPageType().name() );
        }
        // Records the renderer type under the index just used by the chart or crosstab; other
        // element types add no page.
        if (e.getPageType().equals( ElementType.Chart) ) {
          pageTypes.put( chartCounter, "chart" );
        } else if ( e.getPageType().equals( ElementType.Crosstab)){
          pageTypes.put( chartCounter, "crosstab" );
        }
      }
      // With no chart or crosstab the counter is still 0, so a plain report becomes one table page
      // at index 0, where the sorting was stored.
      if( pageTypes.size() == 0 ) {
        pageTypes.put( chartCounter, "table" );
      }

      // We add the data view definition to each page
      for( Integer i : pageProperties.keySet() ) {
        // Every index with properties gets the data view definition, including index 0 when it
        // does not become a page.
        Map<RendererPropertyKey<?>, String> properties = getPageProperties( i, pageProperties );
        // A data source name takes precedence; the template form is used only when no data source
        // name was read.
        if( dataview.containsKey( DataSourceDataView.dataSourceNameKey )) {

          DataViewDefinition dataViewDefinition = new DataViewDefinition( "datasource", dataview);
          properties.put( AdHocRendererFactory.DATA_DEFINITION, json.toJson( dataViewDefinition ));
        } else if( dataview.containsKey( TemplateDataView.NAME_KEY )) {
          DataViewDefinition dataViewDefinition = new DataViewDefinition( "template", dataview);
          properties.put( AdHocRendererFactory.DATA_DEFINITION, json.toJson( dataViewDefinition ));
        }
      }

      // We add the columns
      if( tableColumns.size() > 0 ) {
        // Every page type gets the same column list, chart and crosstab pages included.
        for( Integer i : pageTypes.keySet() ) {
          Map<RendererPropertyKey<?>, String> properties = getPageProperties( i, pageProperties );
          properties.put( TableRendererFactory.columns, json.toJson( tableColumns ) );
        }
      }

      // We add group information to all table pages and crosstab pages
      if( groupData.size() > 0 ) {
        // Only crosstab and table pages get the collected groups; chart pages keep their own
        // category grouping.
        for( Integer i : pageTypes.keySet() ) {
          // Looked up by the key set of pageTypes, so the type is never missing here.
          if(pageTypes.get( i ).equalsIgnoreCase( "crosstab" )) {
            getPageProperties( i, pageProperties ).put( CrosstabRendererFactory.groups, json.toJson( groupData ));
          } else if(pageTypes.get( i ).equalsIgnoreCase( "table" )){
            getPageProperties( i, pageProperties ).put( TableRendererFactory.groups, json.toJson( groupData ));
          }
        }
      }

      // We add the filters to each page
      if( filterData.size() > 0 ) {
        // Filters go to every index with properties, not only to the indices that become pages.
        for( Integer i : pageProperties.keySet() ) {
          Map<RendererPropertyKey<?>, String> properties = getPageProperties( i, pageProperties );
          // A new DataFilter per index, each wrapping the same list of filter groups.
          DataFilter filter = new DataFilter(filterData);
          properties.put( AdHocRendererFactory.FILTER_DEFINITION, json.toJson( filter ) );
        }
      }

      // We generate the report pages with the collected data
      for( Integer i : pageTypes.keySet() ) {
        // Each page gets a new GUID and exactly one definition holding the renderer type and the
        // properties gathered for its index.
        AdHocDefinition page1 = new AdHocDefinition(GUID.generateNew(), pageTypes.get(  i ), pageProperties.get( i ));
        List<AdHocDefinition> l = new ArrayList<AdHocDefinition>();
        l.add( page1);
        AdHocReportPage adHocReportPage = new AdHocReportPage( l);
        pages.add( adHocReportPage);
      }
    } catch( SAXException | IOException | ParserConfigurationException ex ) {
      // The exception is only logged; the migrator stays usable, but getPages returns whatever was
      // added before the failure, which is nothing.
      AdHocServerPlugin.LOGGER.error( ex );
    }
  }

  /**
   * Checks, if there is an entry in {@code pageProperties} for the specified
   * page and creates a new one, if required.
   *
   * @param pageIdx
   *          The current page index
   * @param pageProperties
   *          The map holding all page properties
   * @return The map, we should add properties for
   */
  private Map<RendererPropertyKey<?>, String> getPageProperties( Integer pageIdx,  Map<Integer, Map<RendererPropertyKey<?>, String>> pageProperties) {
    Map<RendererPropertyKey<?>, String> output;
    // An absent index gets a new map that is stored before it is returned, so later calls with the
    // same index return the same map and callers can fill it directly.
    if( pageProperties.containsKey( pageIdx ) ) {
      output = pageProperties.get( pageIdx );
    } else {
      output = new HashMap<>();
      pageProperties.put( pageIdx, output );
    }
    return output;
  }

  /**
   * Checks, whether the {@link FieldInfo} field is known internal or has to be
   * translated to a valid 'AdHoc-Field' to work with a TemplateDataView.
   *
   * @param fieldInfo
   *          A 'FieldInfo' instance from the intermediate model
   * @return The 'Field.id'
   */
  private String resolveFieldName( FieldInfo fieldInfo ) {
    // Starts from the display name; when no mapping applies, it is returned as is.
    String output = fieldInfo.getDisplayName();
    // The asset map is checked first only when both flags are set, so with the asset list Ort
    // becomes AssetsAdhoc.location rather than UserAdhoc.location; names not in the asset map fall
    // through to fieldNameMap.
    if (useFieldMapping && useAssetFieldMapping && assetFieldMap.containsKey( output ) ) {
       output = assetFieldMap.get( output );
    } else if (useFieldMapping && fieldNameMap.containsKey( output ) ) {
       output = fieldNameMap.get( output );
     }
    return output;
  }

  /**
   * Reads the data view definition from the content.xml of the given zip file
   * and saves it as a template data view.
   *
   * @param driverName
   *          the name of the template data view to create
   * @param fileToTransform
   *          the zip file containing the content.xml
   * @throws SAXException
   * @throws IOException
   * @throws ParserConfigurationException
   */
  @SuppressFBWarnings(value = "XXE_DOCUMENT", justification = "DTD is disabled to prevent XXE")
  private void importDatasourceFile( String driverName, File fileToTransform ) throws SAXException, IOException, ParserConfigurationException {
    Object context = null;
    // The data view file is read as a zip archive, and only its content.xml entry is used.
    try( ZipFile zip = new ZipFile( fileToTransform, ZipFile.OPEN_READ ) ) {
      try( InputStream is = zip.getInputStream( zip.getEntry( "content.xml" ) ) ) {
        // Uses the shared document builder factory, as parseXml does.
        Document doc = XmlFactories.getDocumentBuilderFactory().newDocumentBuilder().parse( is );
        Element documentElement = doc.getDocumentElement();
        NodeList root = documentElement.getChildNodes();
        DriverInfo driverInfo = new DriverInfo( "datasource", null );
        List<DataSourceDefinition> dataSources = new ArrayList<DataSourceDefinition>();
        TableSourcesInfo tableSources = new TableSourcesInfo();

        // Only direct children of the root element are examined; other element names are ignored.
        for( int iRoot = 0; iRoot < root.getLength(); iRoot++ ) {
          Node node = root.item( iRoot );
          if( "Datasource".equals( node.getNodeName() ) ) {
            NodeList dataSourceNodes = node.getChildNodes();
            for( int iDs = 0; iDs < dataSourceNodes.getLength(); iDs++ ) {
              Node dataSourceNode = dataSourceNodes.item( iDs );
              // The DataSourceConfiguration node fills the driver info whose name later becomes
              // the template's data source; each Tablesource node adds one table definition.
              if( "DataSourceConfiguration".equals( dataSourceNode.getNodeName() ) ) {
                driverInfo.parse( (Element)dataSourceNode );
              } else if( "Tablesource".equals( dataSourceNode.getNodeName() ) ) {
                DataSourceDefinition d = new DataSourceDefinition();
                d.readXml( (Element)dataSourceNode );
                dataSources.add( d );
              }
            }
          } else if( "Database".equals( node.getNodeName() ) ) {
            // The Database node supplies the joins used below.
            tableSources.parse( (Element)node );
          }
        }

        // extract all join info
        List<PersistenceTemplateDataViewDefaults.Join> joins = new ArrayList<PersistenceTemplateDataViewDefaults.Join>();
        // Join type and the two table names come from the join definition, shared by all its
        // conditions.
        for( JoinDefinition joinDefinition : tableSources.getJoins() ) {
          int joinType = joinDefinition.getJoinType();
          String tableNameFrom = joinDefinition.getFirstSourceName();
          String tableNameTo = joinDefinition.getSecondSourceName();
          // Each condition becomes its own Join entry, so a join on two field pairs yields two
          // entries with the same tables and type.
          for( JoinCondition condition : joinDefinition.getConditions() ) {
            // extract data for new join
            int op = condition.getOperation();
            String fieldNameFrom = condition.getFirstField().getName();
            String fieldNameTo = condition.getSecondField().getName();
            // create new join
            joins.add( new PersistenceTemplateDataViewDefaults.Join( tableNameFrom, fieldNameFrom, tableNameTo, fieldNameTo, joinType, op ) );
          }
        }

        TemplateDataViewManager templateDataViewManager = TemplateDataViewManager.getInstance();
        List<LocalizedKey> columns = new ArrayList<LocalizedKey>();
        List<LocalizedKey> tables = new ArrayList<LocalizedKey>();
        // Each table is listed under its alias, and each column is keyed alias.name with the bare
        // name as label, for example alias o and field id give the key o.id labeled id.
        for( DataSourceDefinition dataSource : dataSources ) {
          String alias = dataSource.getAlias();
          tables.add( new LocalizedKey( alias, alias ) );
          for( FieldInfo field : dataSource.getColumns() ) {
            columns.add( new LocalizedKey( alias + '.' + field.getName(), field.getName() ) );
          }
        }

        // empty access list without any users or groups
        DataViewAccessList accessList = new DataViewAccessList( Collections.<GUID> emptySet(), Collections.<GUID> emptySet() );
        Json json = new Json();
        Map<DataViewPropertyKey<?>, String> dataViewValues = new HashMap<>();
        dataViewValues.put( TemplateDataViewDefaults.TEMPLATESOURCE_TABLES_KEY, json.toJson( tables ) );
        dataViewValues.put( TemplateDataViewDefaults.TEMPLATESOURCE_DATASOURCE, driverInfo.getName() );
        dataViewValues.put( TemplateDataViewDefaults.TEMPLATESOURCE_COLUMNS_KEY, json.toJson( columns ) );
        dataViewValues.put( TemplateDataViewDefaults.TEMPLATESOURCE_JOINS_KEY, json.toJson( joins ) );
        // The table, column and join settings are wrapped in a datasource definition and stored as
        // JSON under the template source key.
        DataViewDefinition dataView = new DataViewDefinition( "datasource", dataViewValues );
        Map<RendererPropertyKey<?>, String> templateDataViewEntries = new HashMap<>();
        templateDataViewEntries.put( TemplateDataViewDefaults.TEMPLATESOURCE_KEY, json.toJson( dataView ) );

        // Saved under the name derived from the file name, which the DataView branch also stores
        // as the template name; the new GUID gives each import a fresh id.
        PersistenceTemplateDataViewDefaults dataViewdefaults = new PersistenceTemplateDataViewDefaults( GUID.generateNew(), driverName, null, accessList, templateDataViewEntries );

        templateDataViewManager.save( dataViewdefaults );
      }
    }
  }

  /**
   * Returns the live map, so changes by the caller affect this migrator's state.
   */
  public Map<RendererPropertyKey<?>, String> getPageHeaderProperties() {
    return pageHeaderProperties;
  }

  /**
   * Translates the old summary type to the numeric operation index passed to SummaryOperation; the
   * numbers follow that class's ordering, not the order of the cases.
   */
  private int getSummaryOperationIndex( SummaryDefinition summary ) {
    int operation;
    switch( summary.getOperation() ) {
      case Average:
          operation = 1;
          break;
      case Correlation:
          operation = 10;
          break;
      case Count:
          operation = 6;
          break;
      case Covariance:
          operation = 11;
          break;
      case DistinctCount:
          operation = 9;
          break;
      case Maximum:
          operation = 4;
          break;
      case Mode:
          operation = 17;
          break;
      case Median:
          operation = 13;
          break;
      case Minimum:
          operation = 5;
          break;
      case Percentage:
          operation = 19;
          break;
      case Percentile:
          operation = 14;
          break;
      case PopStdVariance:
          operation = 8;
          break;
      case PopVariance:
          operation = 7;
          break;
      case Sum:
          operation = 0;
          break;
      case StdDeviation:
          operation = 3;
          break;
      case NthLargest:
          operation = 15;
          break;
      case NthSmallest:
          operation = 16;
          break;
      case NthMostFrequent:
          operation = 18;
          break;
      case Variance:
          operation = 2;
          break;
      case WeightedAverage:
          operation = 12;
          break;
      // Any type without a case, including none, gets index 20.
      default:
          // None
          operation = 20;
    }
    return operation;
  }

  /**
   * Converts an old grouping sort order to the new SortOrder; only Descending keeps a descending
   * order.
   */
  private SortOrder toSortOrder( GroupingInfo.SortOrder2 sortOrder2 ) {
    SortOrder sortOrder;
    switch( sortOrder2 ) {
      case Ascending:
          sortOrder = SortOrder.ASCENDING;
          break;
      case Descending:
          sortOrder = SortOrder.DESCENDING;
          break;
      // The original order has no equivalent and becomes ascending, as does any unknown value.
      case Original:
          sortOrder = SortOrder.ASCENDING;
          break;
      default:
          sortOrder = SortOrder.ASCENDING;
    }
    return sortOrder;
  }
  
  /**
   * Picks a display format from the old data type code, for example code 7 gives the currency
   * number format and code 15 the medium date and time format; unlisted codes stay unformatted.
   */
  public static AbstractFormatableColumn.ValueFormat getDefaultValueFormatForDataType( int dataType ) {
    // data type codes of the old report format
    switch (dataType) {
        case 7:
            return AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_CURRENCY;
        case 9:
            return AbstractFormatableColumn.ValueFormat.DATE_FORMAT_MEDIUM;
        case 10:
            return AbstractFormatableColumn.ValueFormat.TIME_FORMAT_MEDIUM;
        case 15:
            return AbstractFormatableColumn.ValueFormat.DATETIME_FORMAT_MEDIUM;
        case 6:
            return AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_FRACTIONAL;
        default:
            return AbstractFormatableColumn.ValueFormat.UNFORMATTED;
    }
  }

  String getTheme() {
    return "";
  }

  /**
   * Raw layoutref text, or null when the XML had none before the pages element.
   */
  String getLayout() {
    return layout;
  }

  /**
   * A null layout counts as portrait; otherwise the check is a case sensitive substring search.
   */
  boolean isLandscape() {
    return layout != null && layout.contains( "landscape" );
  }

  /**
   * Returns the live list built by the constructor; it is empty when the migration failed.
   */
  List<AdHocReportPage> getPages() {
    return pages;
  }

  /**
   * Parses the report XML document in {@code stream}.
   *
   * @param stream
   *          the stream with the report XML
   * @return the pages of the report, or <code>null</code> if no pages element was found
   * @throws SAXException
   *           If an error occured during SAX parsing
   * @throws IOException
   *           If an error occured while reading {@code stream}
   * @throws ParserConfigurationException
   *           If {@link javax.xml.parsers.DocumentBuilderFactory#newDocumentBuilder()} fails
   */
  @SuppressFBWarnings(value = "XXE_DOCUMENT", justification = "DTD is disabled to prevent XXE")
  private List<ReportPage> parseXml( InputStream stream ) throws SAXException, IOException, ParserConfigurationException {
    // The whole document is loaded into a DOM before anything is read.
    Document doc = XmlFactories.getDocumentBuilderFactory().newDocumentBuilder().parse( stream );
    Element documentElement = doc.getDocumentElement();
    NodeList root = documentElement.getChildNodes();
    // Root children are scanned in order, so storagename and layoutref are recorded only when they
    // appear before the pages element.
    for( int i = 0; i < root.getLength(); i++ ) {
      Node node = root.item( i );
      if( node instanceof Element ) {
        if( node.getNodeName().equals( ReportXmlTag.storagename.name() ) ) {
          name = node.getTextContent();
        } else if( node.getNodeName().equals( ReportXmlTag.layoutref.name() ) ) {
          layout = node.getTextContent();
        } else if( node.getNodeName().equals( ReportXmlTag.pages.name() ) ) {
          // Returns at the first pages element; any further siblings are not read.
          return parsePages( node );
        }
      }
    }
    // the root element itself may be the pages element
    if( documentElement.getNodeName().equals( ReportXmlTag.pages.name() ) ) {
      // Fallback for documents whose root element is itself the pages element; any other document
      // yields null.
      return parsePages( documentElement );
    }
    return null;
  }

  /**
   * Reads all page elements below the given node.
   *
   * @param node the node containing the pages
   * @return the read pages
   */
  private List<ReportPage> parsePages( Node node ) {
    ArrayList<ReportPage> pages = new ArrayList<>();
    NodeList pageNodes = node.getChildNodes();
    // Two forms are accepted: a lowercase page wrapper whose first element child holds the page
    // data, and an uppercase Page element that holds the data itself.
    for( int i = 0; i < pageNodes.getLength(); i++ ) {
      Node pageNode = pageNodes.item( i );
      if( pageNode instanceof Element ) {
        if( pageNode.getNodeName().equals( ReportXmlTag.page.name() ) ) {
          ReportPage page = new ReportPage();
          // Text and other non-element nodes such as whitespace are skipped to reach the first
          // element inside the wrapper.
          Node child = pageNode.getFirstChild();
          while( child != null && !(child instanceof Element) ) {
            child = child.getNextSibling();
          }
          page.readXml( (Element)child );
          pages.add( page );
        }
        // Checked separately from the lowercase form, since the names differ only in case and each
        // element matches at most one of the two checks.
        if( pageNode.getNodeName().equals( "Page" ) ) {
          ReportPage page = new ReportPage();
          page.readXml( (Element)pageNode );
          pages.add( page );
        }
      }
    }
    return pages;
  }
}

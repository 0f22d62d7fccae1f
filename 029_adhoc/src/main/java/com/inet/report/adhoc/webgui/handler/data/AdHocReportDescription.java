/*
 * Converts an ad hoc report between the server model and a UI form. from() flattens every page's
 * definitions into one map keyed by component id, and each page keeps only the ordered ids.
 * convertToAdHocReport() walks the pages again, looks up each id in that map, and rebuilds
 * definitions through ComponentSettings.toServerModel. A theme is "" on the UI side and null on
 * the server side. from() always supplies a page header.
 */
package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.report.adhoc.server.api.model.AdHocReport;
import com.inet.report.adhoc.server.api.model.AdHocReportPage;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.webgui.controls.ComponentSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

@JsonData
public class AdHocReportDescription {

  private String theme;
  private String layout;
  private boolean landscape;
  /**
   * Each page lists component ids, which are resolved through the components map.
   */
  private List<AdHocPage> pages;
  /**
   * Component id to component, shared by all pages.
   */
  private Map<@Nonnull GUID, @Nonnull AdHocComponent> components;

  private AdHocComponent pageHeader;

  private AdHocReportDescription()
  {
  }

  public AdHocReportDescription( String theme, String layout, boolean landscape, AdHocComponent pageHeader, List<AdHocPage> pages, Map<@Nonnull GUID, @Nonnull AdHocComponent> components )
  {
    this.theme = theme;
    this.layout = layout;
    this.landscape = landscape;
    this.pageHeader = pageHeader;
    this.pages = pages;
    this.components = components;
  }

  public String getLayout()
  {
    return layout;
  }

  public List<AdHocPage> getPages()
  {
    return pages;
  }

  public Map<@Nonnull GUID, @Nonnull AdHocComponent> getComponents()
  {
    return components;
  }

  public AdHocComponent getPageHeader()
  {
    return pageHeader;
  }

  public String getTheme()
  {
    return theme;
  }

  public boolean isLandscape()
  {
    return landscape;
  }

  /**
   * @return AdHocReport
   */
  @Nonnull
  public AdHocReport convertToAdHocReport()
  {

    List<AdHocReportPage> serverPages = new ArrayList<>();

    // Page order is kept, and pages must not be null here.
    for( AdHocPage pageDesc : pages )
    {
      List<AdHocDefinition> pageComponents = new ArrayList<>();

      for( GUID componentId : pageDesc.getComponentIds() )
      {
        AdHocComponent componentDefinition = components.get(componentId);
        // An id with no entry in the map is skipped, so the page simply loses that component
        // instead of failing.
        if( componentDefinition != null )
        {
          pageComponents.add(ComponentSettings.toServerModel(componentId, componentDefinition.getComponentType(), componentDefinition.getProperties(), false));
        }
      }
      serverPages.add(new AdHocReportPage(pageComponents));

    }

    // convert header component into definition
    AdHocDefinition header = ComponentSettings.toServerModel(pageHeader.getComponentId(), pageHeader.getComponentType(), pageHeader.getProperties(), false);

    // An empty or null theme becomes null. This reverses from(), which turns a null theme into "".
    return new AdHocReport(StringFunctions.isEmpty(theme) ? null : theme, layout, landscape, header, serverPages);
  }

  @Nonnull
  public static AdHocReportDescription from( AdHocReport source )
  {
    // If the same id appears on two pages, the later definition overwrites the earlier one in this
    // map, while both pages still list the id.
    Map<GUID, AdHocComponent> components = new HashMap<>();
    List<AdHocPage> pages = new ArrayList<>();
    for( AdHocReportPage pageDesc : source.getPages() )
    {
      List<GUID> componentIds = new ArrayList<>();
      for( AdHocDefinition componentDesc : pageDesc.getDefinitions() )
      {
        Map<String, String> uiProperties = ComponentSettings.toUiModel(componentDesc);
        GUID id = componentDesc.getComponentId();
        // The extension name becomes the UI component type.
        components.put(id, new AdHocComponent(id, componentDesc.getExtensionName(), uiProperties));

        componentIds.add(id);
      }

      AdHocPage page = new AdHocPage(componentIds);
      pages.add(page);
    }

    AdHocDefinition pageHeaderDef = source.getPageHeader();
    // A missing header is replaced by a new id with type "pageheader" and no settings. This
    // ensures the description always has a header, which convertToAdHocReport reads without a null
    // check.
    if( pageHeaderDef == null )
    {
      pageHeaderDef = new AdHocDefinition(GUID.generateNew(), "pageheader", Map.of());
    }

    AdHocComponent pageHeader = new AdHocComponent(pageHeaderDef.getComponentId(), pageHeaderDef.getExtensionName(), ComponentSettings.toUiModel(pageHeaderDef));
    return new AdHocReportDescription(source.getTheme() == null ? "" : source.getTheme(), source.getLayout(), source.isLandscape(), pageHeader, pages, components);
  }
}

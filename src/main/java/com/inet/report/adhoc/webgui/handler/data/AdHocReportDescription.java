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

/**
 * Class representing a JSON Model of an AdHoc report
 */
@SuppressWarnings("nls")
@JsonData
public class AdHocReportDescription
{

    private String theme;

    private String layout;

    private boolean landscape;

    private List<AdHocPage> pages;

    private Map<@Nonnull GUID, @Nonnull AdHocComponent> components;

    private AdHocComponent pageHeader;

    /**
     * for serialization
     */
    @SuppressWarnings("unused")
    private AdHocReportDescription()
    {
    }

    /**
     * Creates a new instance with parameters filled.
     * 
     * @param theme The theme which is choosen by user
     * @param layout The layout which is choosen by user
     * @param landscape <code>true</code> if the user choose landscape, <code>false</code> if the user choose portrait
     * @param pageHeader The page header of the report
     * @param pages The list of pages in the report
     * @param components The collection of components with the id as reference point
     */
    public AdHocReportDescription(String theme,
                                  String layout,
                                  boolean landscape,
                                  AdHocComponent pageHeader,
                                  List<AdHocPage> pages,
                                  Map<@Nonnull GUID, @Nonnull AdHocComponent> components)
    {
        this.theme = theme;
        this.layout = layout;
        this.landscape = landscape;
        this.pageHeader = pageHeader;
        this.pages = pages;
        this.components = components;
    }

    /**
     * Getter for layout name
     * 
     * @return The name of the selected layout
     */
    public String getLayout()
    {
        return layout;
    }

    /**
     * Returns the list of pages of the report
     * 
     * @return Pages
     */
    public List<AdHocPage> getPages()
    {
        return pages;
    }

    /**
     * Returns the map of the components
     * 
     * @return Components
     */
    public Map<@Nonnull GUID, @Nonnull AdHocComponent> getComponents()
    {
        return components;
    }

    /**
     * Returns the page header component
     * 
     * @return Page Header
     */
    public AdHocComponent getPageHeader()
    {
        return pageHeader;
    }

    /**
     * Returns the name of the selected theme
     * 
     * @return Theme name
     */
    public String getTheme()
    {
        return theme;
    }

    /**
     * Returns the orientation of the report
     * 
     * @return The orientatio
     */
    public boolean isLandscape()
    {
        return landscape;
    }

    /**
     * Converts this description into an {@link AdHocReport} object. The conversion uses the
     * {@link ComponentSettings} class for the serialization of the component condigurations.
     * 
     * @return The converted object
     */
    public @Nonnull AdHocReport convertToAdHocReport()
    {

        List<AdHocReportPage> resultPages = new ArrayList<>();
        for (AdHocPage p : pages)
        {
            List<AdHocDefinition> definitions = new ArrayList<>();
            for (GUID id : p.getComponentIds())
            {
                AdHocComponent component = components.get(id);
                if (component != null)
                {
                    definitions.add(ComponentSettings.toServerModel(id, component.getComponentType(),
                                                                    component.getProperties(), false));
                }
            }

            resultPages.add(new AdHocReportPage(definitions));
        }

        AdHocDefinition headerDefinition = ComponentSettings.toServerModel(pageHeader.getComponentId(),
                                                                           pageHeader.getComponentType(),
                                                                           pageHeader.getProperties(), false);

        return new AdHocReport(StringFunctions.isEmpty(theme) ? null : theme, layout, landscape, headerDefinition,
                               resultPages);
    }

    /**
     * Creates a new report description from the given report model
     * 
     * @param report the server model of and AdHoc report
     * @return the client model for rendering
     */
    public static @Nonnull AdHocReportDescription from(AdHocReport report)
    {
        Map<@Nonnull GUID, @Nonnull AdHocComponent> components = new HashMap<>();
        List<AdHocPage> pages = new ArrayList<>();
        for (AdHocReportPage serverPage : report.getPages())
        {
            List<GUID> pageComponentIds = new ArrayList<>();

            for (AdHocDefinition component : serverPage.getDefinitions())
            {
                Map<String, String> properties = ComponentSettings.toUiModel(component);
                GUID componentId = component.getComponentId();
                components.put(componentId,
                               new AdHocComponent(componentId, component.getExtensionName(), properties));
                pageComponentIds.add(componentId);
            }

            pages.add(new AdHocPage(pageComponentIds));
        }
        AdHocDefinition headerDef = report.getPageHeader();
        if (headerDef == null)
        {
            headerDef = new AdHocDefinition(GUID.generateNew(), "pageheader", Map.of());
        }
        AdHocComponent pageHeaderClient = new AdHocComponent(headerDef.getComponentId(), headerDef.getExtensionName(),
                                                             ComponentSettings.toUiModel(headerDef));

        return new AdHocReportDescription(report.getTheme() == null ? "" : report.getTheme(), report.getLayout(),
                                          report.isLandscape(), pageHeaderClient, pages, components);
    }

}

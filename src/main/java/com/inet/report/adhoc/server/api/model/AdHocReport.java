package com.inet.report.adhoc.server.api.model;

import com.inet.annotations.JsonData;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The model of an ad hoc report: theme, page layout, orientation, the page header component and the pages with their
 * components. It is stored as JSON.
 */
@JsonData
public class AdHocReport
{
    @Nullable
    private String                        theme;

    @Nullable
    private String                        layout;

    private boolean                       landscape;

    @Nullable
    private AdHocDefinition               pageHeader;

    @Nonnull
    private List<@Nonnull AdHocReportPage> pages = new ArrayList<>();

    /**
     * Only for JSON deserialization.
     */
    @SuppressWarnings( "unused" )
    private AdHocReport()
    {
    }

    /**
     * Creates the report model.
     * @param theme the name of the theme, null for the default theme
     * @param layout the name of the page layout, null for the default layout
     * @param landscape true for landscape orientation
     * @param pageHeader the definition of the page header component, can be null
     * @param pages the pages, the list is used as it is
     */
    public AdHocReport( @Nullable String theme, @Nullable String layout, boolean landscape, @Nullable AdHocDefinition pageHeader, @Nonnull List<@Nonnull AdHocReportPage> pages )
    {
        this.theme = theme;
        this.layout = layout;
        this.landscape = landscape;
        this.pageHeader = pageHeader;
        this.pages = pages;
    }

    /**
     * @return the name of the theme, null for the default theme
     */
    @Nullable
    public String getTheme()
    {
        return theme;
    }

    /**
     * @param theme the name of the theme, null for the default theme
     */
    public void setTheme( @Nullable String theme )
    {
        this.theme = theme;
    }

    /**
     * @return the name of the page layout, null for the default layout
     */
    @Nullable
    public String getLayout()
    {
        return layout;
    }

    /**
     * @param layout the name of the page layout, null for the default layout
     */
    public void setLayout( @Nullable String layout )
    {
        this.layout = layout;
    }

    /**
     * @return true for landscape orientation
     */
    public boolean isLandscape()
    {
        return landscape;
    }

    /**
     * @param landscape true for landscape orientation
     */
    public void setLandscape( boolean landscape )
    {
        this.landscape = landscape;
    }

    /**
     * @return the definition of the page header component, can be null
     */
    @Nullable
    public AdHocDefinition getPageHeader()
    {
        return pageHeader;
    }

    /**
     * @param pageHeader the definition of the page header component
     */
    public void setPageHeader( @Nullable AdHocDefinition pageHeader )
    {
        this.pageHeader = pageHeader;
    }

    /**
     * @return the live list of the pages
     */
    @Nonnull
    public List<@Nonnull AdHocReportPage> getPages()
    {
        if( pages == null )
        {
            pages = new ArrayList<>(); // after JSON deserialization without pages
        }
        return pages;
    }
}

package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.PageType;
import com.inet.remote.gui.modules.adhoc.AdHocPanel;
import com.inet.remote.gui.style.AdHocStyle;

import java.util.Locale;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.ContentPane;

/**
 * Base class of the ad hoc pages.
 */
public class AdhocPage extends ContentPane
{
    /**
     * ContentPane is Serializable, so the version id is fixed for the session state.
     */
    private static final long serialVersionUID = 481978523329104176L;

    /** The horizontal gap between components */
    public static final int H_GAP = 20;

    private AdHocPanel viewContext;

    private PageType pageType;

    /**
     * The constructor.
     * 
     * @param pageType the {@link PageType}
     */
    public AdhocPage( PageType pageType )
    {
        this.pageType = pageType;
        setStyleName( AdHocStyle.pagePanel.getName() );

    }

    /**
     * Here the page data can be set.
     * 
     * @param pageData the page-data inclusive references
     */
    public void setPageData( VO pageData )
    {
    }

    /**
     * Sets the choices of the user.
     * 
     * @param userChoices the data from the user
     */
    public void setUserChoices( VO userChoices )
    {
    }

    /**
     * Gets the choices from the user.
     * 
     * @return the result of the user.
     */
    public VO getUserChoices()
    {
        // The base page has no choices; subclasses return their own value object.
        return null;
    }

    /**
     * Gets the {@link Locale} from the current user.
     * 
     * @return the current {@link Locale}
     */
    public Locale getUserLocale()
    {
        ApplicationInstance app = ApplicationInstance.getActive();
        // Without an active application instance, for example outside a request, the JVM default
        // locale is used.
        return app == null ? Locale.getDefault() : app.getLocale();
    }

    /**
     * Gets the {@link PageType}
     * 
     * @return the {@link PageType} of this page
     */
    public PageType getPageType()
    {
        return pageType;
    }

    /**
     * Sets the {@link AdHocPanel}
     * 
     * @param viewContext the {@link AdHocPanel}
     */
    public void setViewContext( AdHocPanel viewContext )
    {
        // The view context is not set by the constructor; callers of getViewContext must set it
        // before rendering.
        this.viewContext = viewContext;
    }

    /**
     * Gets the {@link AdHocPanel}
     * 
     * @return the {@link AdHocPanel}
     */
    public AdHocPanel getViewContext()
    {
        return viewContext;
    }

}

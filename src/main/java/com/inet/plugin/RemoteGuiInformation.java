package com.inet.plugin;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.config.ModulePriority;
import com.inet.config.RecoveryConfigValue;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Font;
import java.net.URL;

/**
 * Configuration for remote user interface components (Remote GUI). Contains
 * information about title, logo, favicon and colors, depending on current
 * product name.
 *
 */
@InternalApi
public class RemoteGuiInformation
{

    /**
     * Shared by all instances. An empty configured product name is replaced by the application
     * name before it is stored.
     */
    private static final RecoveryConfigValue<String> productNameConfig = new RecoveryConfigValue<String>(
        ConfigKey.PRODUCT_NAME )
    {
        @Override
        protected void setValue( String strValue ) throws IllegalArgumentException
        {
            // Null and empty both fall back to ApplicationDescription.get().getApplicationName().
            if( StringFunctions.isEmpty( strValue ) )
            {
                strValue = ApplicationDescription.get().getApplicationName();
            }

            super.setValue( strValue );
        }
    };

    private ModulePriority priority;

    private String productTitle;

    /**
     * Default color, used until setMainColor is called.
     */
    private String mainColor = "#406BBC";

    private URL logoURL;

    private URL authenticationIconURL;

    private URL faviconURL;

    private URL favIcnsURL;

    private Font defaultHtmlEditorFont;


    /**
     * Create an instance of this class.
     *
     * @param modulePriority server modules prioritized by product version
     */
    public RemoteGuiInformation( ModulePriority modulePriority )
    {
        priority = modulePriority;
        // Read once at construction. Later changes to the product name do not reach an existing
        // instance.
        productTitle = productNameConfig.get();
    }

    /**
     * This object contains the configuration how and if the modules should be prioritized based on versions.
     * 
     * @return Modules prioritized by product version
     */
    public ModulePriority getModulePriority()
    {
        return priority;
    }

    /**
     * Get title for this application. In recovery mode this contains the display name of the current user in
     * addition to {@link #getProductTitle()}.
     * 
     * @return the title
     */
    public String getTitle()
    {
        // The user's name is prefixed only in recovery mode and only when a current user exists.
        // Otherwise this is the plain product title.
        if( ConfigurationManager.isRecoveryMode() )
        {
            UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
            if( userAccount != null )
            {
                // Non-breaking spaces around the dash keep the separator from wrapping. For
                // example, the display name "Admin" and the title "i-net Enterprise" give "Admin -
                // i-net Enterprise".
                return userAccount.getDisplayName() + "\u00A0 - \u00A0" + productTitle;
            }
        }
        return productTitle;
    }

    /**
     * Get product title.
     * 
     * @return the title
     */
    public String getProductTitle()
    {
        return productTitle;
    }

    /**
     * Set logo URL
     * 
     * @param logoURL the logo URL
     */
    public void setLogoURL( URL logoURL )
    {
        this.logoURL = logoURL;
    }

    /**
     * Get logo URL
     * 
     * @return logo URL
     */
    public URL getLogoURL()
    {
        return logoURL;
    }

    /**
     * Set favicon URL
     * 
     * @param faviconURL the favicon URL
     */
    public void setFaviconURL( URL faviconURL )
    {
        this.faviconURL = faviconURL;
    }

    /**
     * Set favicon file for macos dock
     * 
     * @param favIcnsURL the icns favicon URL
     */
    public void setFavIcnsURL( URL favIcnsURL )
    {
        this.favIcnsURL = favIcnsURL;
    }

    /**
     * Get favicon URL
     * 
     * @return favicon URL
     */
    public URL getFaviconURL()
    {
        return getFaviconURL( false );
    }

    /**
     * Get the favicon. If the icns variant is requested and set, it is returned.
     * 
     * @param icns true to prefer the icns favicon
     * @return favicon URL
     * @see #getFaviconURL()
     */
    public URL getFaviconURL( boolean icns )
    {
        // The icns file is used only when it is requested and set. Otherwise faviconURL is
        // returned, which may be null.
        return ( icns && ( favIcnsURL != null ) ) ? favIcnsURL : faviconURL;
    }

    /**
     * Set authentication icon URL
     * 
     * @param authenticationIconURL the authentication icon URL
     */
    public void setAuthenticationIconURL( URL authenticationIconURL )
    {
        this.authenticationIconURL = authenticationIconURL;
    }

    /**
     * Get authentication icon URL
     * 
     * @return authentication icon URL
     */
    public URL getAuthenticationIconURL()
    {
        return authenticationIconURL;
    }

    /**
     * Set default html editor font.
     * 
     * @param defaultHtmlEditorFont The default html editor font
     */
    public void setDefaultHtmlEditorFont( Font defaultHtmlEditorFont )
    {
        this.defaultHtmlEditorFont = defaultHtmlEditorFont;
    }

    /**
     * Get default html editor font.
     * 
     * @return Returns the default html editor font.
     */
    public Font getDefaultHtmlEditorFont()
    {
        return defaultHtmlEditorFont;
    }

    /**
     * Set main color.
     * 
     * @param mainColor the color
     */
    public void setMainColor( String mainColor )
    {
        this.mainColor = mainColor;
    }

    /**
     * Get main color.
     * 
     * @return the color
     */
    public String getMainColor()
    {
        return mainColor;
    }
}

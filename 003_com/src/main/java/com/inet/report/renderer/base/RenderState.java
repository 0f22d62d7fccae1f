package com.inet.report.renderer.base;

import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.ReportRenderer;
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.logging.LogContext;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.renderer.TextLayoutFactory;

import java.util.HashMap;
import java.util.Locale;

/**
 * internal state object used by the renderer to keep the state.
 */
public class RenderState {

    private ReportRenderer report;
    private WebUserInfo userInfo;
    private Locale locale;
    private String logId;
    private final HashMap<Element, ElementState> elementStates = new HashMap<Element, ElementState>();
    private TextLayoutFactory cache;

    /**
     * Constructs a new instance of <code>RenderState</code>.
     * @param report the {@link ReportRenderer}
     */
    public RenderState( ReportRenderer report ) {
        this.report = report;
    }

    /**
     * Stores the {@link WebUserInfo} of the current session, the current locale and the log ID.
     * 
     */
    public void saveSession() {
        // Captures the values so restoreSession can reapply them. Until the first call all three
        // are null, and restoreSession would set null.
        userInfo = WebUserInfoFactory.getSessionWebUserInfo();
        locale = LocalizedMessages.getLocale();
        logId = LogContext.getID();
    }

    /**
     * Restores a {@link WebUserInfo} set with {@link #saveSession()} via
     * {@link WebUserInfoFactory#setWebUserInfo(WebUserInfo)}, the locale via
     * {@link LocalizedMessages#setLocale(Locale)} and the log ID.
     * 
     */
    public void restoreSession() {
        // Restores exactly what the last saveSession captured, including null values.
        WebUserInfoFactory.setWebUserInfo( userInfo );
        LocalizedMessages.setLocale( locale );
        LogContext.setID( logId );
    }
    
    /**
     * Clears the current {@link WebUserInfo}.
     */
    public void clearUserInfo() {
        WebUserInfoFactory.setWebUserInfo( null );
    }

    /**
     * @return the current report
     */
    public ReportRenderer getReport() {
        return report;
    }

    /**
     * @return the {@link Engine} of this report if it is the main report, else the {@link Engine} of the parent
     */
    public Engine getMainEngine() {
        if( report.isMainReport() ) {
            return report.getEngine();
        }
        // Goes only one level up: a report that is not the main report uses the engine of its
        // parent renderer.
        return report.getParentRenderer().getEngine();
    }


    /**
     * @return the {@link Engine} of this report
     */
    public Engine getEngine() {
        return report.getEngine();
    }

    /**
     * @param item the element
     * @param state the state of the element
     */
    public void putElementState( Element item, ElementState state ) {
        // Keyed by the element, so putting a state again for the same element replaces the
        // previous one.
        elementStates.put( item, state );
    }

    /**
     * @param item the element
     * @return the state
     */
    public ElementState getElementState( Element item ) {
        return elementStates.get( item );
    }

    /**
     * @return the cache
     */
    public TextLayoutFactory getCache() {
        // Created on first use and then kept for the life of this state.
        if( cache == null ) {
            cache = new TextLayoutFactory();
        }
        return cache;
    }

}

package com.inet.adhoc.server;

import com.inet.adhoc.base.model.NumberVO;
import com.inet.adhoc.base.model.PasswordData;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Implementation of ISessionData
 */
public class SessionData implements ISessionData {

    /**
     * A Simple implementation of the PasswordsData interface. Is not thread-safe. Do not use it where thread-safety is needed.
     */
    private static class PasswordStore implements PasswordData, Serializable {
        /**
         * Keys are compared by equals and hashCode of the item, so the same item object or an
         * equal one returns the stored password; an unknown item yields null.
         */
        private HashMap<Object, String> passwordMap = new HashMap<>();

        @Override
        public String getPassword( Object item ) {
            return passwordMap.get( item );
        }

        @Override
        public void setPassword( String pass, Object item ) {
            // A later call for the same item replaces the earlier password; storing null for an
            // item makes getPassword return null, as for an unknown item.
            passwordMap.put( item, pass );
        }
    }

    private int chosenReportType;

    private List<Page> pages = new ArrayList<Page>();

    private Locale locale = Locale.getDefault();

    private Properties customData = new Properties();

    private boolean copy;

    //the counter of session changes.
    private int revision;

    private LinkedList<HistoryEntry> historyEntries = new LinkedList<HistoryEntry>();

    private final PasswordData passwordData;

    /**
     * Constructor. Creates a session data with an empty pages list and the default locale.
     */
    public SessionData() {
        super();
        chosenReportType = 0;
        //empty password store by default.
        passwordData = new PasswordStore();
    }

    public SessionData( PasswordData passwordData ) {
        super();
        if( passwordData != null ) {
            this.passwordData = passwordData;
        } else {
            this.passwordData = new PasswordStore();
        }
        chosenReportType = 0;
    }

    /**
     * Copy Constructor used by createCopy()
     * 
     * @param data the ISessionData which is copied.
     */
    public SessionData( ISessionData data ) {
        super();
        this.chosenReportType = data.getChosenReportType();
        this.locale = data.getUserLocale();
        customData.putAll( data.getCustomData() );
        for( Page d : data.getPagesList() ) {
            // Each page is copied so that edits in the copy do not change the pages of the source
            // session.
            pages.add( d.copy() );
        }
        // The copy delegates passwords to the source session, so passwords set on the copy land in
        // the source and both always see the same passwords.
        this.passwordData = data;
        // History entries are shared by reference, not copied, so both sessions hold the same
        // HistoryEntry objects.
        historyEntries.addAll( data.getAllHistoryEntries() );
        // Revision is not copied and starts at 0 in the copy.
        this.copy = true;
    }

    /**
     * {@inheritDoc}
     *
     * @see ISessionData#getAvailablePageTypes()
     */
    @Override
    public List<PageType> getAvailablePageTypes() {
        List<PageType> availablePages = new ArrayList<PageType>();
        for( Page p : getPagesList() ) {
            if( p.isAvailable() ) {
                availablePages.add( p.getPageType() );
            }
        }
        return availablePages;
    }

    /**
     * {@inheritDoc}
     *
     * @see ISessionData#getChosenReportType()
     */
    @Override
    public int getChosenReportType() {
        return chosenReportType;
    }

    /**
     * {@inheritDoc}
     *
     * @see ISessionData#getCustomData()
     */
    @Override
    public Properties getCustomData() {
        return customData;
    }

    /**
     * {@inheritDoc}
     *
     * @see ISessionData#getEnabledPageTypes()
     */
    @Override
    public List<PageType> getEnabledPageTypes() {
        List<PageType> enabledPages = new ArrayList<PageType>();
        for( Page p : getPagesList() ) {
            if( p.isAvailable() ) {
                enabledPages.add( p.getPageType() );
            }
            //stop after the first data page without user choices
            if( p.getUserChoices() == null && ( p.getPageType() == PageType.Report || p.getPageType() == PageType.VisualLinking || p.getPageType() == PageType.Datasource || p.getPageType() == PageType.DataView ) ) {
                // Example: pages A, Datasource with no choices, B gives A and Datasource only.
                break;
            }
        }
        return enabledPages;
    }

    /**
     * {@inheritDoc}
     *
     * @see ISessionData#getPage(PageType)
     */
    @Override
    public Page getPage( PageType type ) {
        // Returns the first page of that type in list order, or null when no page matches.
        for( Page p : getPagesList() ) {
            if( p.getPageType() == type ) {
                return p;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     *
     * @see ISessionData#getPagesList()
     */
    @Override
    public List<Page> getPagesList() {
        // Returns the live list; changes by callers change this session directly.
        return pages;
    }

    /**
     * {@inheritDoc}
     *
     * @see ISessionData#getUserLocale()
     */
    @Override
    public Locale getUserLocale() {
        return locale;
    }

    /**
     * {@inheritDoc}
     *
     * @see ISessionData#setChosenReportType(int)
     */
    @Override
    public void setChosenReportType( int type ) {
        this.chosenReportType = type;
    }

    /**
     * {@inheritDoc}
     *
     * @see ISessionData#setUserLocale(Locale)
     */
    @Override
    public void setUserLocale( Locale locale ) {
        this.locale = locale;
    }

    /**
     * @return if this is a createCopy()
     */
    @Override
    public boolean isCopy() {
        return copy;
    }

    /**
     * @param pages all pages at once to set
     */
    @Override
    public void setPagesList( List<Page> pages ) {
        if( pages == null ) {
            throw new IllegalArgumentException( "Parameter 'pages' is null." );
        }
        // The given list is kept as is, not copied, so later changes to it by the caller show up
        // here.
        this.pages = pages;
    }

    /**
     * @see ISessionData#getRevision(boolean)
     */
    @Override
    public int getRevision( boolean increment ) {
        // The counter only changes when increment is true; a false call just reads it.
        if( increment ) {
            revision++;
        }
        return revision;
    }

    /**
     * @see ISessionData#getAttribute(String)
     */
    @Override
    public Object getAttribute( String name ) {
        // Attributes share the Properties object returned by getCustomData, so both views see the
        // same entries.
        return customData.get( name );
    }

    /**
     * @see ISessionData#removeAttribute(String)
     */
    @Override
    public void removeAttribute( String name ) {
        customData.remove( name );
    }

    /**
     * @see ISessionData#setAttribute(String, Object)
     */
    @Override
    public void setAttribute( String name, Object value ) {
        customData.put( name, value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPassword( Object type ) {
        return passwordData.getPassword( type );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPassword( String password, Object type ) {
        passwordData.setPassword( password, type );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ISessionData createCopy() {
        return new SessionData( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void storeHistoryEntry( String name ) {
        //first create the copies of the pages list.
        List<Page> pagesCopies = new ArrayList<Page>();
        for( Page p : pages ) {
            Page clone = p.copy();
            // Report pages are stored with their page data dropped and the chosen report type as
            // user choices, so history comparison and restore depend on the type only.
            if( clone.getPageType() == PageType.Report ) {
                clone.setPageData( null );
                clone.setUserChoices( new NumberVO( getChosenReportType() ) );
            }
            pagesCopies.add( clone );
        }

        //Do not insert the state if it is the same as the previous one
        if( historyEntries.size() > 0 ) {
            //if the pages list is unchanged, so we have nothing to store.
            if( historyEntries.peekLast().getPages().equals( pagesCopies ) ) {
                return;
            }
        }

        //add state with time to the end
        //if there is an explicit name, add it
        String suffix = " (" + DateFormat.getTimeInstance( DateFormat.SHORT ).format( new Date() ) + ")";
        // With name null the entry name is only the time in brackets, e.g. " (10:15 AM)".
        String stateName = name == null ? suffix : name + suffix;
        historyEntries.offer( new HistoryEntry( stateName, pagesCopies ) );
        // Keeps at most 5 entries; adding a sixth drops the oldest from the front.
        if( historyEntries.size() > 5 ) {
            //limit to 5
            historyEntries.poll();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<HistoryEntry> getAllHistoryEntries() {
        return historyEntries;
    }
}

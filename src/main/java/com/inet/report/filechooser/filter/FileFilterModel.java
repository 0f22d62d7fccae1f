package com.inet.report.filechooser.filter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileFilter;

/**
 * Holds the file filters, the selected filter and a name pattern. Only setSelectedFilter and
 * setPattern notify listeners; addFileFilter does not.
 */
public class FileFilterModel
{
    private List<FileFilter> fileFilters = new ArrayList<FileFilter>();

    private Set<FilterChangeListener> listeners = new HashSet<FilterChangeListener>();

    private FileFilter selectedFilter;

    private String pattern;

    public void addListener( FilterChangeListener listener )
    {
        listeners.add( listener );
    }

    public void removeListener( FilterChangeListener listener )
    {
        listeners.remove( listener );
    }

    private void notifyListeners()
    {
        for( FilterChangeListener listener : listeners )
        {
            listener.onFilterChanged();
        }
    }

    public void addFileFilter( FileFilter filter )
    {
        fileFilters.add( filter );
    }

    public List<FileFilter> getFileFilters()
    {
        // Returns the internal list itself, so changes made by callers do not notify listeners.
        return fileFilters;
    }

    public void setSelectedFilter( FileFilter filter )
    {
        this.selectedFilter = filter;
        notifyListeners();
    }

    public FileFilter getSelectedFilter()
    {
        return selectedFilter;
    }

    /**
     * @param pattern the pattern to set
     */
    public void setPattern( String pattern )
    {
        this.pattern = pattern;
        notifyListeners();
    }

    /**
     * @return the pattern
     */
    public String getPattern()
    {
        return pattern;
    }

    /**
     * Returns the pattern as case insensitive regex. The Pattern.quote() is used to treat all special chars as real
     * chars, only "*" and "?" are used as wildcards.
     * 
     * @return the regex, or the pattern itself if it is null or empty
     */
    public String getPatternRegex()
    {
        if( pattern != null && pattern.length() > 0 )
        {
            // The "(?i)" is added only after the replacements, because replacing "?" before that
            // would change it too. Example: "a*b?" quotes to "\Qa*b?\E" and becomes
            // "\Qa\E.*\Qb\E.?\Q\E". A "?" therefore matches zero or one character.
            String escaped = Pattern.quote( pattern ).replace( "*", "\\E.*\\Q" ).replace( "?", "\\E.?\\Q" );
            return "(?i)" + escaped; // (?i) = case insensitive
        }
        return pattern;
    }
}

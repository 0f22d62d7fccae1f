/*
 * Combo box model over the keyword tags known to a TagStore, showing only those that start with a
 * typed prefix. The full list is kept in tags; filterTags rebuilds the visible elements from it.
 */
package com.inet.report.filechooser.keywords;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

public class KeywordListModel extends DefaultComboBoxModel
{
    private Vector<String> tags = new Vector<String>();
    private final TagStore tagStore;

    public KeywordListModel( final TagStore parent )
    {
        super();
        this.tagStore = parent;
        // If the store is not loaded yet, the model registers with it and starts with an empty
        // list.
        if( parent.isLoaded() )
        {
            tags.addAll( parent.getTags() );
        }
        else
        {
            parent.registerListener( this );
        }
        // Case-insensitive order applies to the initial tags. Tags added later by addTag go to the
        // end.
        Collections.sort( tags, new Comparator<String>()
        {
            @Override
            public int compare( String o1, String o2 )
            {
                return o1.compareToIgnoreCase( o2 );
            }
        } );
        filterTags( "" );
    }

    /**
     * Adds a tag to local Tags and TagStore
     * 
     * @param tag
     */
    public void addTag( String tag )
    {
        if( !this.tags.contains( tag ) )
        {
            this.tags.add( tag );
            this.tagStore.addTag( tag );
        }
        // reset the filter
        filterTags( "" );
    }

    /**
     * Filters the tags (case insensitive) via prefix
     * 
     * @param prefix
     */
    public void filterTags( String prefix )
    {
        removeAllElements();
        for( String tag : tags )
        {
            // An empty prefix matches every tag; for example, "ja" matches "Java".
            if( tag.toLowerCase().startsWith( prefix.toLowerCase() ) )
            {
                insertElementAt( tag, getSize() );
            }
        }
    }
}

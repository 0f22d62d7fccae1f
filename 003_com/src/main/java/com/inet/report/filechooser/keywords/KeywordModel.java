package com.inet.report.filechooser.keywords;

import com.inet.report.filechooser.model.IFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Model class for the tags on the files.
 */
public class KeywordModel {

    /**
     * <code>panels</code> stores instances of {@link KeywordTag}. They also are the graphical "presentators" of the
     * keywords. <code>panels</code> should readonly used (to access it's content). Any modification concerning the
     * panels should be done using some method in this class.
     */
    private List<KeywordTag> panels;

    /**
     * Creates a model from an IFile-list and tags set from the IFiles.
     * 
     * @param fileList a list of IFiles
     * @param editable shows or hides close buttons for this tags later
     */
    public KeywordModel( List<IFile> fileList, boolean editable ) {
        // The model builds one tag per distinct non-blank keyword, in alphabetical order.
        panels = new ArrayList<KeywordTag>();

        Map<String, List<IFile>> mapKeywords = new TreeMap<String, List<IFile>>();
        // group files by keywords
        mapKeywords = groupByKeyword( fileList );
        // create panels of filtered data
        for( String tagname : mapKeywords.keySet() ) {
            // Every tag gets the size of the whole file list as its total, so its label compares
            // its own files with all files.
            KeywordTag panel = new KeywordTag( tagname, mapKeywords.get( tagname ), fileList.size(), editable );
            panels.add( panel );
        }
    }

    /**
     * Groups the files by their keywords. Because any tag could have many files they are associated with, the files
     * are grouped by the tags in a map.
     * 
     * @param fileList List to group by tag-names
     * @return a Map with (tag-name, files associated with the tag) as (key, value). The tags are sorted.
     */
    private Map<String, List<IFile>> groupByKeyword( List<IFile> fileList ) {
        // Sort the keywords alphabetically
        Map<String, List<IFile>> keysToFiles = new TreeMap<String, List<IFile>>();
        // Files whose keyword list is null are skipped.
        for( IFile file : fileList ) {
            List<String> tagList = file.getKeywords();
            if( tagList != null ) {
                // check each keyword of the file
                for( String keyword : tagList ) {
                    // check if the keyword is longer then 0 (spaces are removed)
                    if( keyword.trim().length() > 0 ) {
                        if( !keysToFiles.containsKey( keyword ) ) {
                            // if not already present, add the keyword to the map with a new list holding the file
                            List<IFile> resFiles = new ArrayList<IFile>();
                            resFiles.add( file );
                            keysToFiles.put( keyword, resFiles );
                        } else {
                            // If present get previous file list and add file to the keyword file list
                            List<IFile> resFiles = keysToFiles.get( keyword );
                            // A file that lists the same keyword twice appears twice in that
                            // keyword's list.
                            resFiles.add( file );
                            keysToFiles.put( keyword, resFiles );
                        }
                    }
                }
            }
        }
        return keysToFiles;
    }

    /**
     * Adds the tagPanel to {@link #panels}, or replaces the panel with the same keyword if one is found.
     * 
     * @param tagPanel keyword tagPanel to add or replace
     * @return true, in case that the panel is not already present in this model
     */
    public boolean addOrReplace( KeywordTag tagPanel ) {
        boolean added = false;
        // Keywords are matched by exact string equality on toString. A replaced tag keeps its
        // position in the list.
        int idx = indexOfKeyword( panels, tagPanel.toString() );
        if( idx == -1 ) {
            panels.add( tagPanel );
            added = true;
        } else {
            panels.set( idx, tagPanel );
        }
        return added;
    }

    /**
     * Returns the {@link #panels}
     * 
     * @return the {@link #panels} of the model
     */
    public List<KeywordTag> getPanels() {
        // This is the live internal list, not a copy.
        return panels;
    }

    /**
     * Searches for the keyword in keyword-Panels
     * 
     * @param panels List of panels to search
     * @param keyword Keyword to search
     * @return index of keyword, -1 if not found.
     */
    private int indexOfKeyword( List<KeywordTag> panels, String keyword ) {
        int idx = -1;
        for( int i = 0; i < panels.size(); i++ ) {
            // If found return the position
            if( panels.get( i ).toString().equals( keyword ) ) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * Sticks a files to it's keywords
     * 
     * @return a map with the (File, list of keywords for the file) from the current model
     */
    public HashMap<IFile, List<String>> buildFileKeywordMap() {
        // Every file of any tag gets an entry. A file whose tags are all marked for removal
        // therefore maps to an empty list instead of being absent.
        HashMap<IFile, List<String>> refacturedCache = new HashMap<IFile, List<String>>();
        for( KeywordTag panel : panels ) {
            // The keywords of each file follow the order of the panels.
            if( !panel.isMarkedForRemoval() ) {
                for( IFile resource : panel.getResources() ) {
                    if( !refacturedCache.containsKey( resource ) ) {
                        List<String> tagsList = new ArrayList<String>();
                        tagsList.add( panel.toString() );
                        refacturedCache.put( resource, tagsList );
                    } else {
                        List<String> tagsList = refacturedCache.get( resource );
                        tagsList.add( panel.toString() );
                        refacturedCache.put( resource, tagsList );
                    }
                }
            } else {
                // A tag marked for removal adds no keyword, but it still ensures that its files
                // are present in the map.
                for( IFile resource : panel.getResources() ) {
                    if( !refacturedCache.containsKey( resource ) ) {
                        // the file gets an empty keyword list
                        List<String> tagsList = new ArrayList<String>();
                        tagsList.remove( panel.toString() );
                        refacturedCache.put( resource, tagsList );
                    } else {
                        List<String> tagsList = refacturedCache.get( resource );
                        tagsList.remove( panel.toString() );
                        refacturedCache.put( resource, tagsList );
                    }
                }
            }
        }
        return refacturedCache;
    }
}

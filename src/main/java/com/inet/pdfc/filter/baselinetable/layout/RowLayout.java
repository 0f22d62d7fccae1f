package com.inet.pdfc.filter.baselinetable.layout;

import com.inet.pdfc.filter.baselinetable.model.scan.BaselineTableBuilder.TableCandidate;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.util.ElementSearch;

import java.awt.Dimension;
import java.util.List;

/**
 * Analyze the layout of rows of table candidates and change their row size and layout if needed.
 */
public interface RowLayout {

    /**
     * Analyze the layout of rows of table candidates and change their row size and layout if needed.
     * 
     * @param candidates list of candidate tables
     * @param elements search tree with elements
     * @param size of the overall page
     * @return the changed list of table candidates, the list without changed rows is returned
     */
    public List<TableCandidate> layoutRows(List<TableCandidate> candidates, ElementSearch<DrawableElement> elements, Dimension size);
}

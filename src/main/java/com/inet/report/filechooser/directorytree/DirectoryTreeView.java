/*
 * A view contract with one callback, onRefresh, for the directory tree.
 */
package com.inet.report.filechooser.directorytree;

public interface DirectoryTreeView {
    void onRefresh();
}

package com.inet.viewer;

import com.inet.viewer.i18n.MessageLookup;

/**
 * GroupView is a NavigationTab with a GroupTree.
 *
 */
public interface GroupView extends NavigationTab {
    /**
     * Translation of "Group Tree".
     */
    public static final String TAB_GROUP_TREE = MessageLookup.getMessage("grouptree");

    /**
     * Shows the passed error message.
     * 
     * @param e the error
     */
    void showError(Throwable e);

    /**
     * @return the data
     */
    RenderData getReportData();

    /**
     * Creates the GroupTree for the passed groups.
     * 
     * @param groups as ElementInfos
     * @param recreateGroupTree true to recreate an entire new group tree
     */
    void createGroupTree(ElementInfo[] groups, boolean recreateGroupTree);
}

package com.inet.viewer;

import com.inet.viewer.i18n.Messages;

/**
 * A navigationtab for the RenderData. This tab displays the group tree ( if available ).<br>
 */
public interface GroupView extends NavigationTab {

    /**
     * Localized once, when the interface is initialized, so the tab title keeps that locale.
     */
    static final String TAB_GROUP_TREE = Messages.getMsg("grouptree");

    /**
     * Displays an error message in this view.
     *
     * @param th The error
     */
    void showError(Throwable th);

    /**
     * Return the underlying report data.
     *
     * @return the underlying report data.
     */
    RenderData getReportData();

    /**
     * Create GroupTree from report.<br>
     *
     * @param infos The initial groups
     * @param force Force rebuilding of the group tree.
     *
     */
    void createGroupTree(GroupInfo[] infos, boolean force);
}

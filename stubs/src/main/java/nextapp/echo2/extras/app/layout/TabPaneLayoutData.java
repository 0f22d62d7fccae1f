// Stand-in for the Echo2 Extras library class nextapp.echo2.extras.app.layout.TabPaneLayoutData, which no served artifact offers. It
// holds only the members the web GUI calls.
package nextapp.echo2.extras.app.layout;

import nextapp.echo2.app.LayoutData;

/**
 * The layout data of a child of a TabPane: the title of its tab.
 */
public class TabPaneLayoutData implements LayoutData {

    private static final long serialVersionUID = 1L;

    private String title;

    /**
     * @param title the title of the tab
     */
    public void setTitle( String title ) {
        this.title = title;
    }

    /**
     * @return the title of the tab
     */
    public String getTitle() {
        return title;
    }
}

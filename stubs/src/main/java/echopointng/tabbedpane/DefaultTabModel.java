// Stand-in for the EchoPointNG library class echopointng.tabbedpane.DefaultTabModel, which no
// served artifact offers. It holds only the members the web GUI calls.
package echopointng.tabbedpane;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import echopointng.ButtonEx;
import echopointng.TabbedPane;
import nextapp.echo2.app.Component;

/**
 * The tabs of a tabbed pane: for each tab the component of its tab and the component of its
 * content.
 */
public class DefaultTabModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Component> tabs = new ArrayList<>();

    private final List<Component> contents = new ArrayList<>();

    private TabbedPane tabbedPane;

    /**
     * @param tab the component of the tab, mostly a button
     * @param content the content
     */
    public void addTab( Component tab, Component content ) {
        tabs.add( tab );
        contents.add( content );
        changed();
    }

    /**
     * @param title the text of a button that becomes the tab
     * @param content the content
     */
    public void addTab( String title, Component content ) {
        addTab( new ButtonEx( title ), content );
    }

    /**
     * @param index the index of a tab
     */
    public void removeTabAt( int index ) {
        tabs.remove( index );
        contents.remove( index );
        changed();
    }

    /**
     * @return the number of tabs
     */
    public int size() {
        return tabs.size();
    }

    /**
     * @param index the index of a tab
     * @return the component of the tab
     */
    public Component getTabAt( int index ) {
        return tabs.get( index );
    }

    /**
     * @param index the index of a tab
     * @return the content of the tab, or null if there is no such tab
     */
    public Component getTabContentAt( int index ) {
        return index < 0 || index >= contents.size() ? null : contents.get( index );
    }

    /**
     * @param content a content
     * @return the index of the tab of the content or -1
     */
    public int indexOfTabContent( Component content ) {
        return contents.indexOf( content );
    }

    /**
     * Lets the tab component show whether it is selected; the pane calls it for each tab whenever
     * it lays out its tabs.
     * @param tabbedPane the pane
     * @param tabComponent the component of the tab
     * @param selected true if the tab is selected
     * @param tabIndex the index of the tab
     */
    protected void paintTabComponent( TabbedPane tabbedPane, Component tabComponent, boolean selected, int tabIndex ) {
        tabComponent.setFont( selected ? new nextapp.echo2.app.Font( null, nextapp.echo2.app.Font.BOLD, null ) : null );
    }

    /**
     * Called by the pane for each tab.
     * @param pane the pane
     * @param index the index of the tab
     * @param selected true if the tab is selected
     */
    public void paintTab( TabbedPane pane, int index, boolean selected ) {
        paintTabComponent( pane, tabs.get( index ), selected, index );
    }

    /**
     * @param pane the pane that shows this model; it is told of each change
     */
    public void setTabbedPane( TabbedPane pane ) {
        this.tabbedPane = pane;
    }

    /**
     * Tells the pane to lay out the tabs anew.
     */
    private void changed() {
        if( tabbedPane != null ) {
            tabbedPane.modelChanged();
        }
    }
}

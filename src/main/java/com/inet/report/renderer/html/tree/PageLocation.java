package com.inet.report.renderer.html.tree;

/**
 * Position der Node
 */
public class PageLocation
{

    /**
     * Seite der Node
     */
    private String page;

    /**
     * Anchor 
     */
    private String section;

    /**
     * Default Konstruktor
     */
    @SuppressWarnings("unused")
    private PageLocation()
    {
        // default
    }

    /**
     * Erstellt die Position mit den Seiten Attributen
     * 
     * @param page Seite auf der die Node liegt
     * @param section Anchor der Node
     */
    PageLocation( String page, String section )
    {
        // Several nodes can share one instance; GroupTree passes the same one to any unnamed nodes
        // it inserts. A setter call on it affects all of those nodes.
        this.page = page;
        this.section = section;
    }

    /**
     * legt die Seite Fest 
     * 
     * @param page seite für die node.
     */
    public void setPage( String page )
    {
        // The setters change the object in place, so every node that references it sees the
        // change.
        this.page = page;
    }

    /**
     * Gibt die Seite die dieser Node zugeordnet ist
     * 
     * @return Nummer der Seite
     */
    public String getPage()
    {
        return page;
    }

    /**
     * Setzt die Sektion (Anchor) für diese Node 
     * 
     * @param section der Anchor in dem die Node im HTML-Doc liegt
     */
    public void setSection( String section )
    {
        this.section = section;
    }

    /**
     * Gibt die Sektion (Anchor) für diese Node 
     * 
     * @return section des Anchors im HTML-Doc
     */
    public String getSection()
    {
        // For GroupTree nodes this holds the id returned by addNode.
        return section;
    }
}

package com.inet.report.renderer.html.tree;

/**
 * Die Klasse setzt mehrere Details/Detailbereiche zusammen, von denen jedes einzelne in einer Markierungszeile eines
 * Baumdiagramms angezeigt wird.
 */
public class GroupNode implements NodeContainer
{
    /**
     * Zu zeichnender Abschnitt
     */
    private String node;

    /**
     * Link ab diesem Abschnitt
     */
    private LinkHtml link;

    /**
     * Die URL des Anforderungsabschnitts
     */
    private String url;

    /**
     * Liste untergeordneter Baumstrukturen
     */
    private final GroupNodeList childs = new GroupNodeList();

    /**
     * @see NodeContainer#addChild(java.lang.String, java.lang.String)
     */
    @Override
    public GroupNode addChild( String node, String url )
    {
        // Returns the new child, not this node, so the caller can go on one level deeper.
        return childs.addChild( node, url );
    }

    /**
     * Den Gruppenabschnitt definieren, an dem der Baum-Element erstellt werden soll
     * 
     * @param node Gruppe/Abschnitt/Detailname
     */
    public void setNode( String node )
    {
        this.node = node;
    }

    /**
     * Den Anchor-Link definieren, von dem aus der Baum-Element erstellt werden soll
     * 
     * @param link Anchor-Link
     */
    public void setLink( LinkHtml link )
    {
        this.link = link;
    }

    /**
     * Die URL definieren, die den Bericht anfordern soll
     * 
     * @param url Request-URL
     */
    public void setRequestUrl( String url )
    {
        this.url = url;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int size()
    {
        // Counts only direct children. buildNodeId uses this count as the position of the latest
        // child.
        return childs.size();
    }
}

package com.inet.report.renderer.html.tree;

import com.inet.report.SkipDotNetCapitalizing;

/**
 * Ein Knoten wird zu der Liste von Knoten hinzugefügt, die einen Baum &uuml;berspannen.
 */
@SkipDotNetCapitalizing
public interface NodeContainer
{
    /**
     * Einen neuen Knoten zur Liste hinzuf&uuml;gen.
     * 
     * @param node Neuer Knoten
     * @param request URL, welcher den Bericht sendet
     * @return Der neue Knoten
     */
    GroupNode addChild( String node, String request );

    /**
     * Adds a new node, the name used by the report engine for {@link #addChild(String, String)}.
     *
     * @param name the name of the node
     * @param url the request url
     * @return the new node
     */
    default GroupNode addGroupNode( String name, String url )
    {
        return addChild( name, url );
    }

    /**
     * Anzahl der aktuellen Knoten in der Liste
     * 
     * @return Die Anzahl der aktuellen Knoten
     */
    int size();
}

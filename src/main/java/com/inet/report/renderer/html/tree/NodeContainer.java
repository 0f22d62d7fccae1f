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
     * Anzahl der aktuellen Knoten in der Liste
     * 
     * @return Die Anzahl der aktuellen Knoten
     */
    int size();
}

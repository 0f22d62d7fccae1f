package com.inet.report.renderer.html.tree;

/**
 * Implementierung des Baumdiagramms
 */
public interface TreeBuilder
{
    /**
     * Den Knoten zum Baum hinzufügen.
     * 
     * @param level Baumhöhe
     * @param link HREF, das zum Abschnitt oder zur Detailgruppe der Gruppen-/Abschnitts-/Detailgruppe zeigt
     * @param node Gruppen-/Abschnitts-/Detailname
     * @param requestUrl Die URL, die den Bericht erstellt
     * @return ID des tag-zielknotens(node)
     */
    String addNode( int level, String link, String node, String requestUrl );

    /**
     * Liefert Baum in serialisierter Form.
     * 
     * @return Ein JSON-Text
     */
    String toJson2();
}

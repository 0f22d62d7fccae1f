package com.inet.report.renderer.html.tree;

/**
 * Container für Kinder einer Node
 */
public interface ChildContainer
{

    /**
     * Fügt ein Kind hinzu
     * 
     * @param name Name der Node
     * @param info Position der Node
     * @return die neue Node
     */
    public TreeNode2 addChild( String name, PageLocation info );
}

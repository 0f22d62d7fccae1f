package com.inet.report.renderer.html.tree;

/**
 * Node in einem {@link GroupTree}
 */
public class TreeNode2 implements ChildContainer
{

    /**
     * Name der Node
     */
    private String name;

    /**
     * Infos zur Seitenlage
     */
    private PageLocation info;

    /**
     * Children der Node
     */
    private NodeList2 children = new NodeList2();

    /**
     * Fügt eine Child-Node hinzu 
     * 
     * @param childName Name der Node
     * @param info Position der Node 
     * @return die neue Node
     */
    public TreeNode2 addChild( String childName, PageLocation info )
    {
        // The new node is added to this node's own list, so it becomes a child of this node.
        return children.addChild( childName, info );
    }

    /**
     * Setzt den Node-Namen
     * 
     * @param name Name der Node
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * Gibt Namen der Node zurück 
     * 
     * @return Name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Setzt die Infos zu der Node (Position)
     * 
     * @param info Seite sowie Anchor der Node 
     */
    public void setInfo( PageLocation info )
    {
        this.info = info;
    }

    /**
     * Gibt die Infos, Position der Node, zurück
     * 
     * @return Seite sowie Anchor der Node  
     */
    public PageLocation getInfo()
    {
        return info;
    }

    /**
     * Setzt die Children
     * 
     * @param list Liste der Children
     */
    public void setChildren( NodeList2 list )
    {
        // Replaces the whole list. Nodes handed out earlier by addChild stay in the old list.
        children = list;
    }

    /**
     * Gibt die Liste der Children
     * 
     * @return die Liste der Children
     */
    public NodeList2 getChildren()
    {
        // This is the live list, so changes to it change the tree.
        return children;
    }
}

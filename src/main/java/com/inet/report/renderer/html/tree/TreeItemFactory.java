package com.inet.report.renderer.html.tree;

/**
 * Erzeugt die Elemente einer Gruppe im Navigationsbaum.
 */
public class TreeItemFactory
{
    /**
     * Gruppen-Level.
     */
    private int level;

    /**
     * Größe.
     */
    private int span;

    /**
     * Anzahl der erzeugten Kinder.
     */
    private int id;

    /**
     * Zeigt an, ob ein erzeugtes Element geändert wurde
     */
    private boolean dirty;

    /**
     * Basisname der Kinder.
     */
    private String baseName;

    /**
     * Flag des zuletzt erzeugten Kindes.
     */
    private boolean last;

    /**
     * Konstruktor.
     * 
     * @param baseName Basisname der Kinder.
     * @param level Der Baum-Level des Abschnitts
     * @param section Der Daten-Level des Abschnitts
     */
    public TreeItemFactory( String baseName, int level, int section )
    {
        this.baseName = baseName;
        this.level = level;
        span = section;
    }

    /**
     * Basisname der Kinder.
     * 
     * @return Der Basisname.
     */
    public String getBaseName()
    {
        return baseName;
    }

    /**
     * Erzeugt ein neues Kind.
     * 
     * @param shared Bestimmt, ob der Besitzer des Treeitems der Gruppe das letzte von den Besitzern gleicher Baumstrukturen
     *            ist (Setzt das Flag 'shared' im tree item).
     * @param p Übergeordnetes Element.
     * @return Treeitem mit dem Basisnamen und einem Index ('name', 'name_1', 'name_2', ...).
     */
    public TreeItem createChild( boolean shared, TreeItem p )
    {
        // last is overwritten by every call, so it always reflects the newest child and is read by
        // all items of this group.
        this.last = shared; // last sibling member
        // Both names are taken before id is incremented. Children of "Row" are named "Row",
        // "Row_1", "Row_2".
        String name = getIndexedName();
        String uniqueKey = buildIndexedName();
        // id now counts the children created so far.
        id++;
        // Baum-Element erzeugen.
        return new TreeItem( this, name, uniqueKey, p, last );
    }

    /**
     * Liefert den Basisnamen mit dem aktuellen Index.
     * 
     * @return Der Name, ohne Index beim ersten Kind.
     */
    public String getIndexedName()
    {
        // The first child (id 0) gets the bare base name.
        return id == 0 ? baseName : baseName + '_' + id;
    }

    /**
     * Liefert den Basisnamen mit dem aktuellen Index als eindeutigen Schlüssel.
     * 
     * @return Ein Name ('original name'+ index)
     */
    private String buildIndexedName()
    {
        return id == 0 ? baseName : baseName + '_' + id;
    }

    /**
     * Definiere, ob ein Element dieser Gruppe geändert ist.
     * 
     * @param d Eine flag für Dirty-status.
     */
    void setDirty( boolean d )
    {
        // Set by TreeItem.addDistance for the whole group.
        dirty = d;
    }

    /**
     * Liefert das Flag des zuletzt erzeugten Kindes.
     * 
     * @return true, wenn die letzte group
     */
    boolean isLast()
    {
        return last;
    }

    /**
     * Liefert den Dirty-Status.
     * 
     * @return true, wenn die flag aktualisiert werden müssen.
     * @see #dirty
     */
    boolean isDirty()
    {
        return dirty;
    }

}

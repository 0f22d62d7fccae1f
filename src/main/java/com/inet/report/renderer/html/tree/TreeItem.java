package com.inet.report.renderer.html.tree;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Einträge im Navigationsbaum.
 */
public class TreeItem
{

    /**
     * Rahmengruppe, die dieses Objekt enthält.
     */
    private TreeItemFactory group;

    /**
     * Position Y-Achse
     */
    private int y1 = -1;

    /**
     * Position Y-Achse
     */
    private int y2;

    /**
     * Maximale Breite der Box
     */
    private int width;

    /**
     * Name des Objekts
     */
    private String name;

    /**
     * Einzigartige TreeItem-ID
     */
    private String uniqueKey;

    /**
     * Uebergeordnete Baumstruktur. kann null sein (für root-Knoten)
     */
    private TreeItem parent;

    /**
     * Nächste gleichgestellte Baumstruktur.
     */
    private TreeItem nextSibling;

    /**
     * Ist markiert (border ab diesem Element oder mit line verbunden mit nachfolgendem Element).
     */
    private boolean shared = false;

    /**
     * Verschiebung zum originalen Ort.
     */
    private int distance;

    /**
     * Reihenfolge des Baument.
     */
    private int position;

    /**
     * Konstruktor.
     * 
     * @param group Enthaltene Rahmengruppe
     * @param name Name des Baument
     * @param uniqueKey ID des Baument.
     * @param p Übergeordneter Baument.
     * @param lastSibling Markiert dieses tree-item als letztes begrenzter-Element.
     */
    TreeItem( @Nonnull TreeItemFactory group, @Nonnull String name, @Nonnull String uniqueKey, @Nullable TreeItem p,
              boolean lastSibling )
    {
        // The group is shared by all of its items. addDistance and isOwnerLast act on it.
        this.group = group;
        this.name = name;
        this.uniqueKey = uniqueKey;
        this.parent = p;
        // shared is fixed here and never changed later. isShared and isMarked both return it.
        this.shared = lastSibling;
    }

    /**
     * Liefert die Gruppe, die dieses Element erzeugt hat.
     * 
     * @return Rahmengruppe - die Items enthaelt.
     */
    @Nonnull
    public TreeItemFactory getGroup()
    {
        return group;
    }

    /**
     * Der Treeitem wird vom parent (links vom Baum) geteilt.
     * 
     * @return der beim Erzeugen gesetzte shared-Wert.
     */
    public boolean isShared()
    {
        return shared;
    }

    /**
     * Der Treeitem is das letzte von genau diesem Level
     * 
     * @return true, wenn es das letzt "sibling group members" ist
     */
    public boolean isOwnerLast()
    {
        // Reads the flag of the group's most recently created child, so the value can change after
        // this item was created.
        return getGroup().isLast();
    }

    /**
     * Die Instanz, die mit getGroup() bekommen worden ist, wurde geändert
     * 
     * @return true, wenn es geändert ist.
     */
    public boolean isOwnerDirty()
    {
        return getGroup().isDirty();
    }

    /**
     * Die Höhe des Baument.
     * 
     * @return <b>y2 - y1</b>, oder <b>0</b>, wenn nicht initialisiert worden ist (y1 bleibt <b>-1</b>).
     */
    public int getHeight()
    {
        // A y1 of -1 marks it as unset. Example: y1 = 100 and y2 = 130 give 30. A y2 below y1,
        // including the initial 0, gives 0 rather than a negative height.
        return y1 == -1 || y2 < y1 ? 0 : y2 - y1;
    }

    /**
     * @return Der Name des Baument.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Erste Y-Koordinate, der Baum gezeichnet werden muss.
     * 
     * @return Y1
     */
    public int getY1()
    {
        return y1;
    }

    /**
     * Setzt die erste Y-Koordinate.
     * 
     * @param y1 Erste Y-Koordinate, der Baum gezeichnet werden muss
     */
    public void setY1( int y1 )
    {
        this.y1 = y1;
    }

    /**
     * Erhöht Y2 auf y, falls y größer ist.
     * 
     * @param y Y-Koordinate
     */
    public void setY2( int y )
    {
        // nur den größten Wert übernehmen
        if( y2 < y )
        {
            // y2 starts at 0, so a negative y never takes effect and y2 never decreases.
            y2 = y;
        }
    }

    /**
     * @return Die maximale Baumbreite in pixel.
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * @param width Breite der Box in Pixel (Box links vom Baum).
     */
    public void setWidth( int width )
    {
        this.width = width;
    }

    /**
     * Liefert den shared-Wert.
     * 
     * @return true, wenn das tree-item markiert ist.
     */
    public boolean isMarked()
    {
        return shared;
    }

    /**
     * @return Y2
     */
    public int getY2()
    {
        return y2;
    }

    /**
     * @param sibling Nächste Baumstruktur mit gleicher Tiefe.
     */
    public void setNextSibling( TreeItem sibling )
    {
        this.nextSibling = sibling;
    }

    /**
     * @return Nächster Baument.
     */
    @Nullable
    public TreeItem getNextSibling()
    {
        return nextSibling;
    }

    /**
     * @return Übergeordneter Baument.
     */
    @Nullable
    public TreeItem getParent()
    {
        return parent;
    }

    /**
     * Fügt eine Distanzverschiebung hinzu.
     * 
     * @param d Verschiebung um addieren oder subtrahieren. Es können positive oder negative Zahlen sein
     */
    public void addDistance( int d )
    {
        // Distances accumulate: +5 then -2 leaves 3. The dirty flag is group-wide, so every item
        // of the same group then reports isOwnerDirty.
        distance += d;

        // Sagt dem Besitzer, dass dieser Baument geändert ist.
        group.setDirty( true );
    }

    /**
     * @return Bewegung zum originalen Ort.
     */
    public int getDistance()
    {
        return distance;
    }

    /**
     * @param p Reihenfolge des Baument.
     */
    public void setPosition( int p )
    {
        position = p;
    }

    /**
     * @return Reihenfolge.
     */
    public int getPosition()
    {
        return position;
    }

    /**
     * Liefere eindeutigen Schlüssel/ID (identifiziert den Knoten im Baum).
     * 
     * @return Eine eindeutige ID.
     */
    public String getUniqueKey()
    {
        return uniqueKey;
    }

    /**
     * Kann nur ein "shared" 'tree item' (wo der Besitzer letzter oder veränderte ist) aktualisiert werden.
     * 
     * @return true, wenn der Status aktualisiert werden muss.
     */
    public boolean needsRedraw()
    {
        return shared && (isOwnerDirty() || isOwnerLast());
    }
}

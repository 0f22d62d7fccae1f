package com.inet.report.list;

import com.inet.lib.list.ObjectList;
import com.inet.report.DatabaseField;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Erzeugt eine Liste von Datenbankfelddefinitionen, die sich auf eine Datenbanktabelle bezieht.
 * Es können keine Duplikate enthalten sein (keine Felder, die den gleichen Namen haben), sofern
 * Duplikate nicht ausdrücklich erlaubt werden. Die ToString-Methode ist ein '(' gefolgt vom Ergebnis
 * der ToString-Methode jedes Elements, getrennt durch ', ', gefolgt von einer ')'.
 */
public final class DatabaseFieldList implements Externalizable, Cloneable {

    // Das Array, welches die Elemente dieser DatabaseFieldList enthält
    private DatabaseField[] elements;

    // Die Anzahl der enthaltenen Elemente
    private int size;

    // Der Kapazitätszuwachs, der an ObjectList.computeMinCapacity übergeben wird
    private int capacityIncrement;
    
    /**
     * When false, add() skips any field that matches an existing entry, either by identity or by
     * name ignoring case.
     */
    private boolean allowDuplicates = false;

    /**
     * Erzeugt eine neue leere DatabaseFieldList.
     */
    public DatabaseFieldList() {
        // The default capacity is 10. An increment of 0 is passed to
        // ObjectList.computeMinCapacity, which then chooses the growth step.
        this(10);
    }

    /**
     * Erzeugt eine neue leere DatabaseFieldList mit einem bestimmten Anfang für die Array-Größe.
     * @param cap Der Anfang für die Array-Größe, in der die Elemente gespeichert werden.
     */
    public DatabaseFieldList(int cap) {
        this(cap, 0);
    }
    /**
     * Erzeugt eine neue DatabaseFieldList.
     * @param initialCapacity Der Anfang für die Array-Größe, in der die Elemente gespeichert werden.
     * @param capacityIncrement Der Kapazitätszuwachs beim Vergrößern des Arrays.
     */
    public DatabaseFieldList(int initialCapacity, int capacityIncrement) {
        this.elements = new DatabaseField[initialCapacity];
        this.capacityIncrement = capacityIncrement;
    }

    /**
     * This only affects later add calls. Entries already in the list are not checked again when
     * the flag changes.
     */
    public void setAllowDuplicates(boolean allowDuplicates) {
        this.allowDuplicates = allowDuplicates;
    }
    
    /**
     * Ermittelt das an einer bestimmten Position gespeicherte Element.
     * Der Index beginnt bei Null für das erste Element (wie bei einem Array).
     * @param index Die gewünschte Position.
     * @return Das Element an der Position index.
     * @exception ArrayIndexOutOfBoundsException Wenn der Index kleiner als Null ist
     * oder größer gleich der derzeitigen Anzahl der Elemente.
     */
    public final DatabaseField get(int index) {
        // Only the upper bound is checked here. A negative index reaches the array access, which
        // throws ArrayIndexOutOfBoundsException itself.
        if (index < size) {
            return (this.elements[index]);
        }
        throw new ArrayIndexOutOfBoundsException(index);
    }

    /**
     * Setzt die Kapazität, die es gibt, um Elemente zu speichern. Ist die neue Kapazität kleiner
     * als die Anzahl der Elemente, werden die überzähligen Elemente entfernt. Weicht die Kapazität
     * von der aktuellen ab, wird das Array kopiert. Das Array wird unverändert gelassen, wenn die
     * gleiche Kapazität angefordert wird, wie die aktuelle.
     * @param cap Die neue Kapazität, die angefordert wird.
     */
    public final void setCapacity(int cap) {
        //remove trailing elements
        if (cap < size) {
            // Size is reduced before the copy so that arraycopy moves only the surviving elements.
            // For example, size 5 with cap 3 copies 3 elements.
            size = cap;
        }

        if (cap != this.elements.length) {
            DatabaseField[] o = new DatabaseField[cap];
            System.arraycopy(this.elements, 0, o, 0, this.size);
            this.elements = o;
        }
    }

    /**
     * Gibt sicher, dass die DatabaseFieldList Speicherplatz für mindestens <tt>minCapacity</tt> Elemente
     * enthält.
     * @param minCapacity Die benötigte Speichermenge.
     */
    private final void ensureCapacity(int minCapacity) {
        // The growth amount is chosen by ObjectList. The array is reallocated only when the
        // computed capacity differs from the current length.
        int newCapacity = ObjectList.computeMinCapacity(minCapacity, this.elements.length, this.capacityIncrement);
        if (newCapacity != this.elements.length) {
            setCapacity(newCapacity);
        }
    }

    /**
     * Fügt das spezifizierte Element in die Liste ein, sofern es noch nicht enthalten ist oder
     * Duplikate erlaubt sind.
     * @param o Das Element welches hinzugefügt wird.
     * @exception NullPointerException Wenn das Element null ist.
     */
    public final void add(DatabaseField o) {
        // Null is rejected before the duplicate test, so add() never stores null. set() does not
        // check for null.
        if (o == null) {
            throw new NullPointerException();
        }
        // A field is appended when neither its identity nor its name (ignoring case) is already
        // present. With duplicates allowed, every non-null field is appended.
        if (indexOf(o) == -1 || allowDuplicates) {
            // The array grows only when it is full. Otherwise the free slot at index size is used
            // directly.
            if (this.size >= this.elements.length) {
                ensureCapacity(this.size + 1);
            }
            this.elements[this.size] = o;
            this.size++;
        }
    }

    /**
     * Entfernt das Element an der spezifizierten Position in dieser Liste.
     * @param pos Index des zu entferndenen Elements.
     * @return Das zuvor an der spezifizierten Position in dieser Liste gespeicherte Element.
     */
    public final DatabaseField remove(int pos) {
        // The element is read before the shift overwrites its slot. For example, size 4 with pos 1
        // moves the 2 trailing elements one step left.
        DatabaseField d = this.elements[pos];
        if (pos < this.size - 1) {
            System.arraycopy(this.elements, pos + 1, this.elements, pos, this.size - pos - 1);
        }
        // The last slot is cleared so the array holds no stale reference past the new size.
        this.elements[--this.size] = null;
        return d;
    }

    /**
     * Ermittelt die Anzahl der Elemente dieser Liste.
     * @return Die Anzahl der Elemente.
     */
    public final int size() {
        return this.size;
    }

    /**
     * Setzt die gegenwärtige Anzahl von Elementen, die in dieser Liste enthalten sind. Die Kapazität
     * hat mindestens die angeforderte Kapazität.
     * @param cap Die neue Anzahl von Elementen
     */
    public final void setSize(int cap) {
        // Slots beyond the new size are cleared before the size drops. When the list grows, the
        // new slots stay null.
        for (int i = cap; i < this.size; i++) {
            this.elements[i] = null;
        }
        ensureCapacity(cap);
        this.size = cap;
    }

    /**
     * Entfernt alle Elemente dieser Liste.
     */
    public final void clear() {
        setSize(0);
    }

    /**
     * Schreibt die DatabaseFieldList. Die Größe wird vor den eigentlichen Objekten geschrieben.
     */
    final public void writeExternal(ObjectOutput o) throws IOException {
        // The format is the int count followed by each field as an object. readExternal reads in
        // exactly this order.
        o.writeInt(this.size);
        for (int i = 0; i < this.size; i++) {
            o.writeObject(this.elements[i]);
        }
    }

    /**
     * Liest das Format der DatabaseFieldList, wie geschrieben. Die Größe wird vor den eigentlichen
     * Objekten gelesen und mindestens diese Anzahl von Objekten werden erzeugt.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The existing array is reused when it is large enough. Otherwise a new array of exactly
        // the read size is allocated.
        this.size = in.readInt();
        if (this.elements.length < this.size) {
            this.elements = new DatabaseField[size];
        }
        for (int i = 0; i < this.size; i++) {
            this.elements[i] = (DatabaseField)in.readObject();
        }
    }

    /**
     * Erzeugt den Index des spezifizierten Objektes in der Liste. Es wird zuerst auf Identität geprüft,
     * danach auf Gleichheit des Namens (ohne Beachtung der Groß-/Kleinschreibung).
     * @param o Das Element, nach dem gesucht wird.
     * @return <tt>-1</tt>, wenn das Element nicht gefunden wird, anderweitig den Index des Elements.
     */
    public final int indexOf(DatabaseField o) {
        // Identity is checked first. Only if no slot holds the same instance does the lookup fall
        // back to a name comparison ignoring case.
        if (o == null) {
            return -1;
        }
        for (int i = 0; i < this.elements.length; i++) {
            if (this.elements[i] == o) {
                return i;
            }
        }
        return indexOfName(o.getName());
    }

    /**
     * Erzeugt den Index des Elements mit dem spezifizierten Namen in der Liste. Es wird geprüft, ob
     * namentlich eine Gleichheit besteht (ohne Beachtung der Groß-/Kleinschreibung).
     * @param name Der Name, nach dem gesucht wird.
     * @return <tt>-1</tt>, wenn das Element nicht gefunden wird, anderweitig den Index des Elements.
     */
    public final int indexOfName(String name) {
        if (name == null) {
            return -1;
        }
        for (int i = 0; i < this.elements.length; i++) {
            // Null slots pass null to equalsIgnoreCase, which returns false, so empty slots never
            // match.
            if (name.equalsIgnoreCase(this.elements[i] != null ? ((DatabaseField)this.elements[i]).getName() : null)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Erzeugt den Index des Elements mit dem spezifizierten Kurznamen in der Liste. Es wird geprüft, ob
     * beim Kurznamen eine Gleichheit besteht (ohne Beachtung der Groß-/Kleinschreibung).
     * @param name Der Kurzname, nach dem gesucht wird.
     * @return <tt>-1</tt>, wenn das Element nicht gefunden wird, anderweitig den Index des Elements.
     */
    public final int indexOfShortName(String name) {
        if (name == null) {
            return -1;
        }
        for (int i = 0; i < this.elements.length; i++) {
            // This is the same lookup as indexOfName, but it compares the short name instead.
            if (name.equalsIgnoreCase(this.elements[i] != null ? ((DatabaseField)this.elements[i]).getShortName() : null)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Entfernt das spezifizierte Objekt aus dieser Liste (wenn es vorhanden ist) (die erste Vorkommnis).
     * @param o Das Element, welches entfernt wird.
     */
    public final void remove(DatabaseField o) {
        // An object that is not found leaves the list unchanged.
        int i = indexOf(o);
        if (i < 0) {
            return;
        }
        remove(i);
    }

    /**
     * Ermittelt, ob das angegebene Objekt in dieser Liste enthalten ist. Es wird zuerst auf Identität
     * geprüft, danach auf Gleichheit des Namens.
     * @param o Das Element, nach dem gesucht wird.
     * @return <b>true</b> wenn das Element existiert;
     * <b>false</b> ansonsten.
     */
    public final boolean contains(DatabaseField o) {
        return indexOf(o) >= 0;
    }

    /**
     * Ermittelt, ob ein Element mit dem angegebenen Namen in dieser Liste enthalten ist. Es wird auf
     * Gleichheit des Namens geprüft (ohne Beachtung der Groß-/Kleinschreibung).
     * @param name Der Name, nach dem gesucht wird.
     * @return <b>true</b> wenn das Element existiert;
     * <b>false</b> ansonsten.
     */
    public final boolean containsName(String name) {
        return indexOfName(name) >= 0;
    }
    
    public final DatabaseField getByName(String fieldName) {
        int index = indexOfName(fieldName);
        // Returns null when no field has the name, so callers must check the result.
        return index>=0 ? (DatabaseField)get(index) : null;
    }
    
    /**
     * Erzeugt ein neues Array, welches diese Liste wiederspiegelt. Das neu zurückgegebene Array
     * spiegelt nicht die Implementierung der Liste wieder. Der genaue Typ des Arrays, welches die
     * Liste wiederspiegelt hat, wird <code>DatabaseField</code> sein. Dieser Methode ist eine Brücke
     * zwischen Array-basierten und Collection-basierten APIs. 
     * @return Ein Array, welches die gleiche Zeichenfolge der Elemente in dieser Liste enthält.
     * In der richtigen Reihenfolge.
     */
    public final DatabaseField[] toArray() {
        return toArray(new DatabaseField[size]);
    }

    /**
     * Elements are copied in order. FieldList.add does not filter duplicates, so every entry
     * carries over.
     */
    public final FieldList toFieldList() {
        FieldList result = new FieldList(size);
        for (int i=0; i<size(); i++) {
            result.add(get(i));
        }
        return result;
    }
    /**
     * Kopiert die Elemente dieser DatabaseFieldList in das spezifizierte Array mit dem gleichen Typ. Die
     * Elemente der ersten Daten im Array mit dieser Liste werden erzeugt. Wenn das angegebene Array
     * nicht das passende Format hat, erzeugt diese Methode ein neues, passendes Array.
     * @param o Ein Array. Wenn es das passende Format hat, wird dieses Array genutzt.
     * @return Ein Array, welches die gleichen Zeichenketten von Elementen, wie diese Liste
     * enthält. In der richtigen Reihenfolge und vom gleichen Typ.
     */
    public final DatabaseField[] toArray(DatabaseField[] o) {
        // The passed array is reused only when its length equals size exactly. A larger array is
        // replaced by a new one.
        if (o == null || o.length != this.size) {
            o = new DatabaseField[this.size];
        }
        System.arraycopy(this.elements, 0, o, 0, this.size);
        return o;
    }

    /**
     * Fügt alle Elemente der angegebenen DatabaseFieldList in diese Liste ein.
     * @param l Die Liste der Elemente, die in diese Liste eingefügt werden.
     */
    public final void addAll(DatabaseFieldList l) {
        // Space is reserved once for the whole batch. Because add() may skip duplicates, the final
        // size can stay below the reserved amount.
        ensureCapacity(this.size + l.size);
        for(int i= 0; i < l.size(); i++) {
            add(l.get(i));
        }
    }

    public final void addAll(DatabaseField[] l) {
        // A null array is ignored.
        if (l == null) {
            return;
        }
        ensureCapacity(this.size + l.length);
        for(int i= 0; i < l.length; i++) {
            add(l[i]);
        }
    }

    /**
     * Ersetzt das Objekt an einer spezifizierten Position in der Liste.
     * @param o Das Element, welches als Ersatz genutzt werden soll.
     * @param pos Der Index des Elements, welches ersetzt werden soll.
     * @exception ArrayIndexOutOfBoundsException Wenn der Index kleiner als Null ist oder größer gleich
     * der derzeitigen Anzahl von Elementen.
     */
    public final void set(DatabaseField o, int pos) {
        // set() bypasses both the null check and the duplicate check that add() applies.
        if (pos < this.size) {
            this.elements[pos] = o;
            return;
        }
        throw new ArrayIndexOutOfBoundsException(pos);
    }

    /**
     * Erzeugt eine flache Kopie dieser Liste. Die Kapazität dieser Liste bleibt in der Kopie erhalten.
     * @return Eine flache Kopie dieser Liste.
     */
    @Override
    public final Object clone() {
        DatabaseFieldList l;
        try {
            l = (DatabaseFieldList) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
        // The copy gets its own array of the same capacity, so adding to one list never affects
        // the other. The fields themselves are shared.
        l.elements = new DatabaseField[this.elements.length];
        System.arraycopy(this.elements, 0, l.elements, 0, this.size);
        return l;
    }

    /**
     * Der String, der mit dieser Liste dargestellt wird ist analog zur ToString-Methode.
     * @return Der String, der die Liste darstellt.
     */
    @Override
    public final String toString() {
        // Produces "(a, b)", and "()" for an empty list.
        StringBuffer buffer = new StringBuffer();
        buffer.append('(');
        for(int i= 0; i < this.size; i++) {
            if (i > 0) {
                buffer.append(',').append(' ');
            }
            buffer.append(this.elements[i]);
        }
        buffer.append(')');
        return buffer.toString();
    }
}

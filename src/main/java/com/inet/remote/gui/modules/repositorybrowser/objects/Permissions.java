package com.inet.remote.gui.modules.repositorybrowser.objects;

/**
 * Diese Klasse findet ihre Anwendung in Spaltenbeschreibungen, wo das Feld &quot;value&quot; einen Integerwert von 0-7 enthält,
 * wobei Bit 4 Lesezugriff, Bit 2 Schreibzugriff und Bit 1 Ausführungskapazität anzeigt. Beispiel der Darstellung: &quot;r - x&quot;.
 */
public class Permissions implements Comparable{
    
    private final int value;
    
    public Permissions(int newValue){
        this.value=newValue;
    }
    
    /**
     * Diese Methode gibt den gespeicherten Wert zurück.
     * 
     * @return Der Wert, der die Berechtigungen widerspiegelt
     */
    public int getValue(){
        return value;
    }
    
    /**
     * Mithilfe dieser Methode können die Werte zweier Permissions-Objekte verglichen und das Ergebnis als int geliefert werden (&quot;-1, 0 oder 1)&quot;
     * 
     * @param p2 Das zweite Permissions-Objekt
     * @return Das Ergebnis des Vergleiches: -1, 0 oder 1
     */
    public int compareValue(Permissions p2) {
        // Orders by the raw integer, so 4 ("r - -") sorts after 3 ("- w x").
        return Integer.valueOf(value).compareTo(Integer.valueOf(p2.getValue()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Example: 5 gives "r - x", 6 gives "r w -".
        result.append((value & 4) != 0 ? "r" : "-");
        result.append(' ');
        result.append((value & 2) != 0 ? "w" : "-");
        result.append(' ');
        result.append((value & 1) != 0 ? "x" : "-");
        return result.toString();
    }

    /**
     * Diese Methode implementiert das Comparable-Interface und vergleicht zwei Permissions-Objekte, wobei als Ergebnis ein int-Wert geliefert wird:
     * &quot;-1, 0 oder 1&quot;
     * 
     * @param o Das zu vergleichende Permissions-Objekt
     * @return  Das Ergebnis des Vergleiches: &quot;-1, 0 oder 1&quot;
     */
    public int compareTo(Object o) {
        // Throws ClassCastException if o is not a Permissions.
        return compareValue((Permissions)o);
    }
}

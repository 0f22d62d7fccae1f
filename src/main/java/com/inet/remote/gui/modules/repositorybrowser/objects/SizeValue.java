package com.inet.remote.gui.modules.repositorybrowser.objects;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Diese Klasse wird verwendet, wenn eine Spalte angelegt werden soll, welche Größen von Objekten präsentiert.
 * Falls ein Objekt nur einen kleinen Speicherplatz beherbergt, wird dies durch einen passenden Wert in Byte sichtbar gemacht, ansonsten wird eine entsprechende Kilo- / Mega- / Giga- / Teraanzahl in Byte genannt.    
 */
public class SizeValue implements Comparable{

    private final Long size;
    
    private NumberFormat formatter;
    
    /**
     * SizeValue-Konstruktor.
     * 
     * @param longValue Die Objektgröße, welche dargestellt werden soll.
     * @param locale Die Locale, welche sich als landestypischer Grundstock für die Darstellung verwendet wird. 
     */
    public SizeValue(Long longValue,Locale locale){
        if (longValue==null)
            throw new NullPointerException("longValue should not be null.");
        // Always two fraction digits, so even plain byte counts show as "100.00 Byte" in the given
        // locale's format.
        formatter=NumberFormat.getNumberInstance(locale);
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
        this.size=longValue;
    }

    /**
     * Mithilfe dieser Methode lassen sich zwei {@link SizeValue}-Objekte vergleichen und das Ergebnis als Integer ausgeben.
     * 
     * @param s2 Das zu vergleichende {@link SizeValue}-Objekt
     * @return Das Ergebnis des Vergleiches, quasi &quot;-1, 0 oder 1&quot;
     */
    public int compareSizes(SizeValue s2) {
        // Sorting uses the exact byte count, not the rounded text.
        return size.compareTo(s2.size);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        //Double bekommt genügend Platz
        double s2=size.doubleValue();
        int step=0;
        // Divides while the value exceeds 512, so 600 bytes show as "0.59 KB" and 512 stays
        // "512.00 Byte". Beyond TB, step 5 or more falls to the default label and shows "Byte"
        // with a scaled number.
        while (Math.floor(s2)>512){
            s2=s2/1024;
            step++;
        }
        String result="";
        result=result+formatter.format(Double.valueOf(s2));
        result+=" ";
        switch (step) {
            case 1: result+="KB"; break;
            case 2: result+="MB"; break;
            case 3: result+="GB"; break;
            case 4: result+="TB"; break;
            default:result+="Byte"; break;
        }
        
        
        return result;
    }

    /**
     * Diese Methode implementiert das Comparable-Interface und vergleicht zwei {@link SizeValue}-Objekte, wobei als Ergebnis ein Integer-Wert geliefert wird.
     * 
     * @param o Das zu vergleichende {@link SizeValue}-Objekt
     * @return Das Ergebnis des Vergleiches: &quot;-1, 0 oder 1&quot;.
     */
    public int compareTo(Object o) {
        return compareSizes((SizeValue)o);        
    }
}

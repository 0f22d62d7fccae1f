package com.inet.remote.gui.modules.repositorybrowser.objects;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Diese Klasse wird für einen Spalteneintrag verwendet, wenn dort ein Modifizierungsdatum gewisser Items aufscheinen soll. 
 */
public class DateValue implements Comparable{

    private final Date date;
    private DateFormat formatter;
    
    /**
     * DateValue-Konstruktor.
     * 
     * @param dateValue Das Datum, welches als Eintrag präsentiert werden soll.
     * @param locale Die Locale, welche angibt, welche landestypische Zeitkonfiguration in Bezug auf Datum und Uhrzeit verwendet wird. 
     */
    public DateValue(Date dateValue,Locale locale){
        // A null date is rejected here so compareDates and toString never need to check.
        if (dateValue==null)
            throw new NullPointerException("dateValue should not be null.");
        formatter=DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM,locale);
        this.date=dateValue;
    }

    /**
     * Mithilfe dieser Methode lassen sich zwei DateValue-Objekte vergleichen und die Vergleichsergebnisse als Integer verwerten.
     * 
     * @param d2 Das zweite DateValue-Objekt
     * @return Das Ergebnis des Vergleiches, quasi -1, 0 oder 1.
     */
    public int compareDates(DateValue d2) {
        // Equal dates give 0; the formatter and locale do not affect ordering.
        return date.compareTo(d2.date);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return formatter.format(date);
    }

    /**
     * Diese Methode implementiert das Comparable-Interface.
     * Bei einem Vergleich zwischen zwei DateValue-Objekten wird <code>compareDates</code> ausgeführt.
     * 
     * @param o Das andere DateValue-Objekt
     * @return Quasi &quot;-1, 0 oder 1&quot;
     */
    public int compareTo(Object o) {
        // Throws ClassCastException if o is not a DateValue.
        return compareDates((DateValue)o);
    }
}

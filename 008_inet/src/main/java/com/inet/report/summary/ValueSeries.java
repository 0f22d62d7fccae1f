package com.inet.report.summary;

import com.inet.report.SummaryField;

/**
 * Eine Kollektion von Summary Ergebnissen. Diese KLasse dient als allgemaines Ergebnis
 * der unterschiedlichen Summary Klassen. Je nachdem welche Implementierung gewählt werden muss
 * gibt es die Möglichkeit beliebig viele Ergebnisswerte zu speichern, oder einen einzelnen Wert
 */
public abstract class ValueSeries {

    /**
     * Returns null for a null field. The branches match SummaryState.create, so each state type
     * gets its store type.
     */
    static ValueSeries create( SummaryField field, int nth )
    {
        ValueSeries result = null;
        if( field == null )
        {
            result = null;
        }
        else if( field.getRunningTotal() )
        {
            if( field.getChangeField() == null )
            {
                // Running totals without a change field receive nth, or 512 when nth is negative.
                result = new IndexedValueList( nth >= 0 ? nth : 512 );
            }
            else
            {
                result = new TimedValueStore();
            }
        }
        else if( field.getChangeField() == null && field.getGroup() == null )
        {
            result = new LastSummary();
        }
        else
        {
            result = new TimedValueStore();
        }
        return result;
    }

    public abstract void store( Object value, int index );

    public abstract Object getValue( int index );

    public abstract void clear();

}

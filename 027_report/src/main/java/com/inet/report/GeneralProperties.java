package com.inet.report;

/**
 * Definiert die allgemeinen Eigenschaften, die allen Objekten der
 * Designoberflaeche gemeinsam sind.
 */
public interface GeneralProperties {

    /** no alignment */
    public static final int ALIGN_HORIZONTAL_DEFAULT = 0;
    /** no alignment */
    public static final int DEFAULT_ALIGN = 0;
    /** left aligned */
    public static final int ALIGN_HORIZONTAL_LEFT = 1;
    /** left aligned */
    public static final int LEFT_ALIGN = 1;
    /** centered */
    public static final int ALIGN_HORIZONTAL_CENTER = 2;
    /** centered */
    public static final int CENTER_ALIGN = 2;
    /** right aligned */
    public static final int ALIGN_HORIZONTAL_RIGHT = 3;
    /** right aligned */
    public static final int RIGHT_ALIGN = 3;
    /** justified */
    public static final int ALIGN_HORIZONTAL_JUSTIFIED = 4;
    /** justified */
    public static final int JUSTIFIED_ALIGN = 4;

    /** no rotation */
    public static final int ROTATE_0 = 0;
    /** rotated 90 degree */
    public static final int ROTATE_90 = 90;
    /** rotated 180 degree */
    public static final int ROTATE_180 = 180;
    /** rotated 270 degree */
    public static final int ROTATE_270 = 270;

    /**
     * Aendert das Verhalten eines Objektes bei einem Seitenwechsel. Wenn der Wert
     * <code>true</code> gesetzt wird, wird das Objekt, auch wenn es sich ueber
     * mehrere Seiten ausdehnt, immer als ganzes auf eine Seite gesetzt.
     *
     * @param keepTogether
     *            keepTogether gibt an, ob das Objekt als ganzes auf eine Seite
     *            gesetzt wird
     */
    public void setKeepTogether( boolean keepTogether );

    /**
     * Gibt zurueck, ob das Objekt immer auf einer Seite liegt.
     *
     * @return <code>true</code>, wenn es immer auf einer Seite liegt, sonst
     *         <code>false</code>
     */
    public boolean isKeepTogether();

    /**
     * Gibt zurueck, ob das Objekt immer auf einer Seite liegt.
     *
     * @return true, wenn es immer auf einer Seite liegt, sonst false
     */
    public boolean getKeepTogether();

    /**
     * Setzt eine optionelle Formel fuer den KeepTogether - Parameter
     *
     * @param formula optional formula
     */
    public void setKeepTogetherFormula( FormulaField formula );

    /**
     * Gibt die Formel zurueck, um den KeepTogether-Parameter zu bestimmen.
     *
     * @return Formel zum bestimmen des KeepTogether-Parameter
     */
    public FormulaField getKeepTogetherFormula();

    /**
     * Wenn der Parameter auf true gesetzt ist, werden bei einem Seitenwechsel
     * die Linien entsprechend der aktuellen Auswahl auf beiden Seiten dargestellt.
     *
     * @param closeBorderOnPageBreak gibt an, ob die Auswahl auf beiden Seite den Rahmen zeichnet
     */
    public void setCloseBorderOnPageBreak( boolean closeBorderOnPageBreak );

    /**
     * Gibt zurueck, ob der Rahmen bei einem Seitenwechsel auf beiden Seiten geschlossen wird.
     *
     * @return true, wenn der Rahmen geschlossen wird, sonst false
     */
    public boolean getCloseBorderOnPageBreak();

    /**
     * Setzt eine optionelle Formel fuer den CloseBorderOnPageBreak - Parameter
     *
     * @param formula optional formula
     */
    public void setCloseBorderOnPageBreakFormula( FormulaField formula );

    /**
     * Gibt die Formel zurueck, um den CloseBorderOnPageBreak-Parameter zu bestimmen.
     *
     * @return Formel zum bestimmen des CloseBorderOnPageBreak-Parameter
     */
    public FormulaField getCloseBorderOnPageBreakFormula();

    /**
     * Setzt den Schalter, ob ein Schatten um des Objekt gezeichnet werden soll.
     *
     * @param bool
     *            <code>true</code> = Schatten, sonst kein Schatten
     */
    public void setDropShadow( boolean bool );

    /**
     * Gibt zurueck, ob ein Schatten um das Object gezeichnet werden soll.
     *
     * @return <code>true</code> = Schatten, sonst kein Schatten
     */
    public boolean getDropShadow();

    /**
     * Gibt den Schatten - Parameter als Formel zurueck.
     *
     * @return Formel zum Schatten
     */
    public FormulaField getDropShadowFormula();

    /**
     * Setzt ein Formel, um den Schatten - Parameter auszueben.
     *
     * @param formula
     *            Formel zum ausueben des Schatten-Parameters.
     */
    public void setDropShadowFormula( FormulaField formula );

    /**
     * Setzt den Supress - Parameter.
     *
     * @param bool
     *            <code>true</code> = Supress das Objekt, das Objekt wird
     *            nicht gezeichnet
     */
    public void setSuppress( boolean bool );

    /**
     * Gibt zurueck, ob ein Supress - Parameter eingestellt ist, in der Regel
     * wird dieser Parameter ueber die Formel ausgewertet.
     *
     * @return <code>true</code>, wenn das Objekt nicht gezeichnet wird
     */
    public boolean isSuppress();

    /**
     * Gibt zurueck, ob ein Supress - Parameter eingestellt ist, in der Regel
     * wird dieser Parameter ueber die Formel ausgewertet.
     *
     * @return <code>true</code>, wenn das Objekt nicht gezeichnet wird
     */
    public boolean getSuppress();

    /**
     * Setzt eine optionelle Formel fuer den Supressed - Parameter
     *
     * @param formula optional formula
     */
    public void setSuppressFormula( FormulaField formula );

    /**
     * Gibt den Formel zurueck, um den Supress-Parameter zu bestimmen.
     *
     * @return Formel zum bestimmen des Supress-Parameter
     */
    public FormulaField getSuppressFormula();

    /**
     * Gibt zurueck, ob das Objekt in seiner Groesse angepasst werden kann, wenn
     * sich der Inhalt veraendert.
     *
     * @return true, wenn es angepasst werden kann, sonst false
     */
    public boolean getCanGrow();

    /**
     * Gibt zurueck, ob das Objekt in seiner Groesse angepasst werden kann, wenn
     * sich der Inhalt veraendert.
     *
     * @return <code>true</code>, wenn es angepasst werden kann, sonst
     *         <code>false</code>
     */
    public boolean isCanGrow();

    /**
     * Definiert, ob ein Objekt in seiner Groesse an den Content angepasst
     * werden kann.
     *
     * @param canGrow
     *            <code>true</code>, wenn das Objekt anpassbar ist
     */
    public void setCanGrow( boolean canGrow );

    /**
     * Setzt ein Formel, um den CanGrow Parameter zu bestimmen.
     *
     * @param newFormula
     *            Formel zum Einstellen des CanGrow Parameters
     */
    public void setCanGrowFormula( FormulaField newFormula );

    /**
     * Gibt die Formel zurueck, die bestimmt, ob das Objekt in seiner Groesse
     * angepasst werden kann.
     *
     * @return Formel, um den CanGrow Parameter zu bestimmen
     */
    public FormulaField getCanGrowFormula();

    /**
     * Gibt die maximale Anzahl von Zeilen in einem Feld an. Wenn der Wert 0 ist,
     * dann ist die Anzahl der Zeilen unbegrenzt.
     *
     * @return maximale Anzahl von Zeilen in einem Feld
     */
    public int getCanGrowCount();

    /**
     * Setzt eine maximale Anzahl von Zeilen in einem Feld.
     *
     * @param canGrowCount Anzahl der Zeilen
     */
    public void setCanGrowCount( int canGrowCount );

    /**
     * Gibt die horizontale Ausrichtung des Objekts zurueck.
     *
     * @return Konstante, welche die horizontale Ausrichtung angibt
     */
    public int getHorAlign();

    /**
     * Stellt die Ausrichtung des Objektes ein.
     *
     * @param align
     *            Wert, fuer die horizontale Ausrichtung
     */
    public void setHorAlign( int align );

    /**
     * Gibt ein Formel zurueck, um die Horizontale Ausrichtung des Objektes
     * anzugeben.
     *
     * @return die Formel, um die Horizontale Ausrichtung des Objektes anzugeben
     */
    public FormulaField getHorAlignFormula();

    /**
     * Setzt ein Formel, um die Horizontale Ausrichtung des Objektes anzugeben.
     *
     * @param horAlignFormula Formel, um die Horizontale Ausrichtung des Objektes anzugeben
     */
    public void setHorAlignFormula( FormulaField horAlignFormula );

    /**
     * Stellt den Rotate - Parameter ein.
     *
     * @param rotateValue
     *            ROTATE_0, ROTATE_90, ROTATE_180, ROTATE_270
     */
    public void setTextRotation( int rotateValue );

    /**
     * Gibt den Rotate - Parameter zurueck.
     *
     * @return ROTATE_0, ROTATE_90, ROTATE_180, ROTATE_270
     */
    public int getTextRotation();

    /**
     * Returns if the object is suppressed if it is duplicated
     * @return true if the object is suppressed if it is duplicated
     * @see #setSuppressIfDuplicated(boolean)
     */
    public boolean isSuppressIfDuplicated();

    /**
     * Set if the object should be suppressed if it is duplicated
     * @param suppressIfDuplicated
     * @see #isSuppressIfDuplicated()
     */
    public void setSuppressIfDuplicated( boolean suppressIfDuplicated );

    /**
     * Returns if the object is suppressed if it is duplicated
     * @return true if the object is suppressed if it is duplicated
     * @see #isSuppressIfDuplicated()
     */
    public boolean getSuppressIfDuplicated();

    /**
     * get suppressIfDuplicated formula of object
     * @see #getSuppressIfDuplicated()
     * @return FormulaField
     */
    public FormulaField getSuppressIfDuplicatedFormula();

    /**
     * set supressIfDuplicated formula of object
     * @see #setSuppressIfDuplicated(boolean)
     * @param suppressIfDuplicatedFormula
     */
    public void setSuppressIfDuplicatedFormula( FormulaField suppressIfDuplicatedFormula );

    // ///////// tool tips
    public FormulaField getToolTipsTextFormel();
    /**
     * Declared next to getToolTipsTextFormel. Both return the formula for the tool tip text, so an
     * implementation has to provide both methods.
     */
    public FormulaField getToolTipsTextFormula();
    /**
     * Sets the formula that computes the tool tip text of the object.
     */
    public void setToolTipsTextFormula( FormulaField formula );
    /**
     * Returns the fixed tool tip text of the object.
     */
    public String getToolTipsText();
    /**
     * Sets the fixed tool tip text of the object.
     */
    public void setToolTipsText( String t );
}

package com.inet.report.layout;

/**
 * Ein Run von Text mit einer Richtungsinformation
 */
public class BidiRun {
    
    /**
     * Der Text
     */
    StringBuffer text;

    /**
     * Die Richtung
     */
    boolean rightToLeft;
    
    /**
     * Das Richtungsverschachtelungslevel
     */
    int level;

    /**
     * Erzeugt einen neuen Direction-Run
     * @param text der Text
     * @param level das Level
     */
    BidiRun(StringBuffer text, int level) {
        this.text= text;
        this.level= level;
    }
    
    /**
     * Haengt dem aktuellen Run den Text des angegebenen Runs an
     */
    void appendRun(BidiRun appendix) {
        // Only the text is appended; this run keeps its own level.
        text.append(appendix.text);
    }
    
    /**
     * Kehrt die Reihenfolge der Zeichen innerhalb des Textes um
     */
    void reverse() {
        
        // Swap characters from in front of the string to position at its end
        int i = 0;
        // Swaps characters pairwise from both ends, in place. Surrogate pairs get reversed too,
        // and texts of length 0 or 1 stay as they are.
        int j = text.length() - 1;
        while(i < j) {
            char ci = text.charAt(i);
            text.setCharAt(i,text.charAt(j));
            text.setCharAt(j,ci);
            i++;
            j--;
        }
    }

    /**
     * This class appends only its text; the digits buffer is not used here.
     */
    void appendTo(StringBuffer target, StringBuffer digits) {
        target.append(text);
    }

}

package com.inet.remote.gui.modules.repositorybrowser.manage;

/**
 * Anwendung bei einem EditDialog
 * die Methode validate(Object value) sollte keine Exceptions werfen
 * ein return null heisst der Wert ist ok
 */
public interface Validator {
    /**
     * @param value Der zu prüfende Wert
     * @return Message String bei Fehler, sonst <code>null</code>
     */
    public String validate(Object value);

}

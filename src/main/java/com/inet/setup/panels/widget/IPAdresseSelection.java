package com.inet.setup.panels.widget;

/**
 * Interface that must be implemented for the IP address selection components.
 */
public interface IPAdresseSelection extends Selectable {

    /**
     * liefert die aktuell eingegebene IP-Adresse zurück
     *
     * @return die IP-Adresse
     */
    String getIPAdresse();

    /**
     * liefert den aktuell eingegebenen Hostnamen zurück
     * 
     * @return der Hostname
     */
    String getHostName();
}

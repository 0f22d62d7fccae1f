package com.inet.report.configuration.view;

import com.inet.report.config.structure.model.ConfigLink;
import com.inet.report.configuration.renderer.Renderer;

import java.awt.Component;
import java.util.List;

import javax.swing.JComponent;

/**
 * MVP-View Interface zur Anzeige einer Kategorie in einem Dialog oder Popup.
 *
 */
public interface CategoryView {

    /**
     * Die View im Dialog schliessen.
     */
    void hide();

    /**
     * Die View auf dem Bildschirm anzeigen.
     */
    void show();

    /**
     * Wandelt die View Klasse in eine AWT Component um.
     *
     * Dies ermoeglicht die Verwendung in den meisten bestehenden UI Frameworks fuer Swing und AWT, indem dieses
     * Frameworks Swing Komponenten unterstuetzen.
     *
     * @return jComponent
     */
    Component asComponent();

    /**
     * Falls die Validierung bzw. das Speichern aufgrund von Exceptions nicht durchgefuehrt werden konnte, koennen mit
     * dieser Methode die entsprechenden Fehlermeldungen zur Anzeige gebracht werden.
     *
     * @param saveErrors List of ValidateProblems
     */
    void setSaveErrors( List<String> saveErrors );

    /**
     * Zur Aktualisierung des Messages und Inhalts einzelner Zeilen nach einer Syntax die z.B das Oeffnen des POP Links.
     */
    void refresh();

    /**
     * Zum Disablen des Speichernbuttons bei Fehlplausibilitaeten.
     *
     * @param isDirty true wenn das Speichern erlaubt und sinnvoll ist
     */
    void setDirty( boolean isDirty );

    /**
     * Der CategoriePresenter.
     *
     */
    public interface Presenter {

        /**
         * Renderer hinzufuegen.
         *
         * @param renderer the renderer to add
         */
        void addRenderer( Renderer renderer );

        /**
         * Speichern.
         * 
         * @param asyncroniss true when called from the accept button, false when called from the apply button
         * @return a value greater than 0 if saving was successful
         */
        int save( boolean asyncroniss );

        /**
         * Close Presenter.
         */
        void close();

        /**
         * Show Presenter.
         */
        void show();


        /**
         * Checks all dependencies ConditionProperties have to measure if ExpertProperties should be visible or not.
         */
        void checkConditions();

        /**
         * Opens Link with JDialog
         *
         * @param configLink the ConfigLink
         * @param invokerComponent the Component which invoke the Link
         */
        void openLink( ConfigLink configLink, JComponent invokerComponent );

        /**
         * Refreshes the View.
         */
        void refresh();

        /**
         * Check for changes on properties of a ConfigCategory.
         * @return true if changes exist, else false
         */
        boolean hasChanges();

        /**
         * PropertyModified
         * @param isModified true if a property was modified
         */
        void onPropertyModified( boolean isModified );

    }

}

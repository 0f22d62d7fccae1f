package com.inet.report.adhoc.webgui.handler.freedesign.data;

import com.inet.annotations.JsonData;
import com.inet.lib.ui.UIGroup;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Response payload with values and UI groups for selected freedesign elements.
 */
@JsonData
public class FreedesignPropertiesResponse {

    /**
     * The caller's map and set are stored as given, not copied.
     */
    private Map<String, Object> values;

    private List<@Nonnull UIGroup> uiGroups;

    /**
     * Declared as a HashSet rather than Set, so the constructor requires that exact type.
     */
    private HashSet<String> mixedStates;

    /**
     * Stays false in the three-argument constructor.
     */
    private boolean sessionExpired;

    /**
     * Create a properties response.
     *
     * @param values values keyed by property ID
     * @param uiGroups grouped UI property definitions
     * @param mixedStates IDs whose selected target values are inconsistent
     */
    public FreedesignPropertiesResponse( Map<String, Object> values, List<@Nonnull UIGroup> uiGroups, HashSet<String> mixedStates ) {
        this.values = values;
        this.uiGroups = uiGroups;
        this.mixedStates = mixedStates;
    }

    /**
     * Create a properties response indicating that the session no longer exists.
     *
     * @param sessionExpired whether the session expired
     */
    public FreedesignPropertiesResponse( boolean sessionExpired ) {
        // An expired response still carries empty values, groups and mixed states rather than
        // nulls, so the client can read all fields.
        this.values = Map.of();
        this.uiGroups = List.of();
        this.mixedStates = new HashSet<>();
        this.sessionExpired = sessionExpired;
    }
}

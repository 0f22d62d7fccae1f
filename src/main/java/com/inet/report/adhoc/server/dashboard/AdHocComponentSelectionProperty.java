package com.inet.report.adhoc.server.dashboard;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.lib.ui.UIProperty;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Property for selecting an AdHoc Component from an AdHoc file.
 */
@JsonData
@PublicApi
public class AdHocComponentSelectionProperty extends UIProperty
{

    @Nonnull
    private List<String> possibleProtocols;

    /**
     * @param key The key of this property.
     * @param label The label of this property which is displayed in front of the field.
     * @param tooltip The optional tooltip which is displayed over the control.
     * @param possibleProtocols a list of protocols which should be shown in the protocol select
     */
    public AdHocComponentSelectionProperty( @Nonnull String key, @Nullable String label, @Nullable String tooltip,
                                            @Nonnull List<String> possibleProtocols )
    {
        super( "ui-dashboard-adhoccomponentselection", key, label, tooltip );
        this.possibleProtocols = possibleProtocols;
    }
}

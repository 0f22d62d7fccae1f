package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.pdfc.plugin.persistence.ComparePersistence;

/**
 * The data of a publish state on a comparison request.
 */
@JsonData

public class PublishedData {

    private ComparePersistence.PUBLICATION_MODE publishing;

    private String publishingLabel;


    /**
     * Private no-argument constructor left for the JSON reader; code builds instances through the
     * public constructor.
     */
    private PublishedData() {
        // empty for json
    }

    /**
     * Both values are stored as given; null is not checked.
     */
    public PublishedData( ComparePersistence.PUBLICATION_MODE publishing, String publishingLabel ) {
        this.publishing = publishing;
        this.publishingLabel = publishingLabel;
    }

    /**
     * @return the publishing
     */
    public ComparePersistence.PUBLICATION_MODE getPublishing() {
        return publishing;
    }

}

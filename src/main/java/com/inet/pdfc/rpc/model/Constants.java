package com.inet.pdfc.rpc.model;

import com.inet.annotations.JsonData;

/**
 * Constants shared with JSON clients.
 */
@JsonData
public interface Constants {

    /**
     * The PDFC RPC mDNS service type.
     */
    static String MDNS_SERVICE_TYPE = "_pdfcrpc._tcp";

    /**
     * Scale factor for received images when compared to real PDF document.
     */
    public static final double PAGE_IMAGE_SCALE = 2.0;

}

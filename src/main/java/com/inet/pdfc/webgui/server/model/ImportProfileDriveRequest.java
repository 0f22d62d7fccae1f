package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Request object to import a comparison profile from the drive.
 */
@JsonData
public class ImportProfileDriveRequest {

    /**
     * May be null, as the constructor allows.
     */
    private GUID guid;

    /**
     * Required by the constructor contract, but the no-argument constructor leaves it null.
     */
    private String drivePath;

    private String name;

    /**
     * Default constructor
     */
    public ImportProfileDriveRequest() {
        //  client JSON serializer constructor
    }

    /**
     * Create a new instance.
     * 
     * @param guid guid of the profile parent or <code>null</code>
     * @param drivePath path in the drive
     * @param name name for the file
     */
    public ImportProfileDriveRequest( @Nullable GUID guid, @Nonnull String drivePath, @Nonnull String name ) {
        // No null check is done; the annotations only document the contract.
        this.guid = guid;
        this.drivePath = drivePath;
        this.name = name;
    }

    /**
     * @return the guid
     */
    public GUID getGuid() {
        return guid;
    }

    /**
     * @return the drive path
     */
    public String getDrivePath() {
        return drivePath;
    }

    /**
     * Name of the profile file.
     * 
     * @return name of returned profile file.
     */
    public String getName() {
        return name;
    }
}

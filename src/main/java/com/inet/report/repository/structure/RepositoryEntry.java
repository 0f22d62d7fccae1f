package com.inet.report.repository.structure;

import com.inet.annotations.JsonData;

/**
 * Represents a Repository in the Repository Structure
 */
@JsonData
class RepositoryEntry
{
    /**
     * Special Status of this Repository.
     */
    @JsonData
    static enum Status
    {
        /**
         * Its a valid Repository
         */
        Valid,

        /**
         * Repository is broken an cant be used.
         */
        Invalid,

        /**
         * Repository is locked an cant be used.
         */
        Locked,

        /**
         * Not tested.
         */
        Unknown;
    }

    /**
     * Which constructor created the entry fixes this kind; each constructor fills only the URL and
     * credential fields of its own kind and leaves the others null.
     */
    @JsonData
    static enum RepositoryType
    {
        Filesystem, Database, Persistence;
    }

    /**
     * Transient, so it is skipped by Java serialization; no constructor or getter here sets or
     * reads it.
     */
    private transient String templates;

    private boolean active;

    private Status status;

    /**
     * May be null when the test of the repository gave no error; nothing here checks that it
     * agrees with status.
     */
    private String error;

    private String fsURL;

    private String dbURL;

    private String dbUsername;

    /**
     * Held and returned as plain text; getDBPassword() hands out this same reference.
     */
    private String dbPassword;

    private String dbDriverclass;

    private RepositoryType type;

    /**
     * No-argument constructor for deserialization; an entry created this way has every field null,
     * including type, and active is false.
     */
    private RepositoryEntry()
    {
    }

    /**
     * Constructor to create a new Repository that is saved in the Database.
     * 
     * @param dbURL the URL to connect the Database
     * @param status The connection status
     * @param error A error thats happen when the database is tested
     * @param dbUsername The Username that will be used to connect the Database
     * @param dbPassword The Password that will be used to connect the Database
     * @param dbDriverclass The Driverclass that will be used to connect the Database
     * @param active whether this Repository is active
     */
    public RepositoryEntry( String dbURL, Status status, String error, String dbUsername, String dbPassword, String dbDriverclass, boolean active )
    {
        this.dbURL = dbURL;
        this.status = status;
        this.error = error;
        this.dbUsername = dbUsername;
        this.dbPassword = dbPassword;
        this.dbDriverclass = dbDriverclass;
        this.active = active;
        // Set last and never passed in, so the type always matches the constructor used and
        // callers cannot make a database entry with a filesystem type.
        type = RepositoryType.Database;
    }

    /**
     * Constructor to create a new Repository that is saved in the filesystem.
     * 
     * @param fsURL The path to the Repository
     * @param status the Status that shows if the File System is Valid, Invalid, Locked or Unknown
     * @param error A error thats happen when the File System is tested
     * @param active whether this Repository is active
     */
    public RepositoryEntry( String fsURL, Status status, String error, boolean active )
    {
        this.fsURL = fsURL;
        this.status = status;
        this.error = error;
        this.active = active;
        type = RepositoryType.Filesystem;
    }

    /**
     * Constructor to create a new Repository that is a persistence repository.
     * 
     * @param status the Status that shows if the Repository is Valid, Invalid, Locked or Unknown
     * @param error A error thats happen when the Repository is tested
     * @param active whether this Repository is active
     */
    public RepositoryEntry( Status status, String error, boolean active )
    {
        // A persistence repository has no path, so its type name is stored as fsURL; getFSURL()
        // therefore returns "Persistence" for this kind instead of null.
        fsURL = RepositoryType.Persistence.name();
        this.status = status;
        this.error = error;
        this.active = active;
        type = RepositoryType.Persistence;
    }

    /**
     * @return if this Repository active
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * @return the FSURL
     */
    public String getFSURL()
    {
        return fsURL;
    }

    /**
     * @return the DBURL
     */
    public String getDBURL()
    {
        // Null for filesystem and persistence entries; check getType() before connecting.
        return dbURL;
    }

    /**
     * @return the username that will be used to connect to the database
     */
    public String getDBUsername()
    {
        return dbUsername;
    }

    /**
     * @return the password that will be used to connect to the database
     */
    public String getDBPassword()
    {
        return dbPassword;
    }

    /**
     * @return the driverclass that will be used to connect to the database
     */
    public String getDBDriverclass()
    {
        return dbDriverclass;
    }

    /**
     * @return the Repository Type (Filesystem/Database/Persistence)
     */
    public RepositoryType getType()
    {
        return type;
    }
}

package com.inet.report.plugins.json.repository.shared;

import com.inet.annotations.JsonData;

/**
 * Description of a repository folder as sent to the designer.
 */
@JsonData
public class FolderDescription {

    private String name;

    private int    permission;

    private int    type;

    /**
     * only for deserialization
     */
    FolderDescription() {
        // fields are set by the JSON reader
    }

    /**
     * Creates a description.
     *
     * @param name the name of the folder
     * @param permission the permission bits: 2 writable, 4 readable
     * @param type the type bits of a child of the root: 1 virtual folder, 2 users folder with virtual home folders
     */
    public FolderDescription( String name, int permission, int type ) {
        this.name = name;
        this.permission = permission;
        this.type = type;
    }

    /**
     * Returns the name of the folder.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the permission bits: 2 writable, 4 readable.
     *
     * @return the permission bits
     */
    public int getPermission() {
        return permission;
    }

    /**
     * Returns the type bits: 1 virtual folder, 2 users folder with virtual home folders.
     *
     * @return the type bits
     */
    public int getType() {
        return type;
    }
}

package com.inet.report.repository;

/**
 * An {@link IllegalArgumentException} that is thrown if a file or folder has an illegal name.
 *
 */
public class IllegalNameException extends IllegalArgumentException {

    private final boolean file;
    private final String invalidName;

    /**
     * Creates a regular {@link IllegalNameException} for an illegal name.
     *
     * @param file true for a file or false for a sub-folder.
     * @param invalidName the invalid name as entered by the user.
     */
    public IllegalNameException( boolean file, String invalidName ) {
        super( RepositoryServerPlugin.REPOSITORY_MSG.getMsg( file ? "error.IAE.file.invalide" : "error.IAE.subfolder.invalide", invalidName ) );
        this.file = file;
        this.invalidName = invalidName;
    }

    /**
     * @return true if it is a file that has an illegal name or false if it is a folder.
     */
    public boolean isFile() {
        return file;
    }

    /**
     * @return the invalid name as entered by the user.
     */
    public String getInvalidName() {
        return invalidName;
    }

}

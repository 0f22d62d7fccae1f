package com.inet.report.plugins.json.repository.shared;

/**
 * The methods of the JSON-RPC command "repository". The method name of a request must match a constant exactly.
 */
public enum RepositoryMethods {
    /** Description of the root folder. */
    Root,
    /** Descriptions of the sub folders of a folder; parameter: folder path. */
    Folders,
    /** Descriptions of the files of a folder; parameter: folder path. */
    Files,
    /** Deletes a file or folder; parameter: path. */
    Delete,
    /** Whether a file or folder exists; parameter: path. */
    Exists,
    /** Description of a sub folder; parameters: folder path, name. */
    Folder,
    /** Description of a file in a folder; parameters: folder path, name. */
    File,
    /** Creates a file in a folder; parameters: folder path, name. */
    CreateFile,
    /** Creates a sub folder; parameters: folder path, name. */
    CreateFolder,
    /** Renames a file or folder; parameters: path, new name. */
    Rename,
    /** The thumbnail of a file; parameter: file path. */
    Thumbnail,
    /** The keywords of a file; parameter: file path. */
    Keywords,
    /** Replaces the keywords of a file; parameters: file path, keywords. */
    SetKeywords,
    /** The paths of the files that match a search term; parameter: search term. */
    Search,
    /** The version of the server. */
    ServerVersion,
    /** The fonts available on the server. */
    AvailableFonts,
    /** Saves the data of a file, creating it if needed; parameters: file path, data. */
    Save,
    /** Loads the data of a file; parameter: file path. */
    Load
}

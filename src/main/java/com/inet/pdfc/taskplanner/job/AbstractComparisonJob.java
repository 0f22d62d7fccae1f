package com.inet.pdfc.taskplanner.job;

import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.taskplanner.utils.TaskPlannerMessages;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.StorageEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Superclass for all comparison job implementations.
 */
public abstract class AbstractComparisonJob extends Job
{

    /**
     * Looked up on every call from the server plugin manager, so the single registered factory
     * instance is returned rather than one held by this class.
     */
    @Nonnull
    public static PersistenceFactory getPersistenceFactory()
    {
        return ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
    }

    private JobDefinition definition;

    /**
     * Creates a new instance.
     * 
     * @param definition of this job
     */
    public AbstractComparisonJob( @Nonnull JobDefinition definition )
    {
        // The job's run condition is taken from the definition before the definition itself is
        // stored; the definition must therefore not be null.
        super( definition.getCondition() );
        this.definition = definition;
    }

    /**
     * @return the summary info of this job
     */
    @Nonnull
    public abstract JobSummaryInfo getSummaryInfo();

    /**
     * Validates the settings of this job.
     * 
     * @throws ValidationException if the settings are not valid
     */
    public abstract void validate() throws ValidationException;

    /**
     * Checks whether a profile is accessible.
     * 
     * @param profilename name of the profile
     * @param messages accessible error messages
     */
    protected void checkProfile( String profilename, List<String> messages )
    {
        // A null profile name means no profile was chosen, which is not an error and adds no
        // message.
        if( profilename != null )
        {
            ProfilePersistenceManager profileManager =
                    ServerPluginManager.getInstance().getSingleInstance( ProfilePersistenceManager.class );
            ProfilePersistence profile = null;
            try
            {
                // The profile is looked up for the user running the check, so a profile owned by
                // someone else counts as missing.
                profile = profileManager.getUserProfile( UserManager.getInstance().getCurrentUserAccountID(), profilename );
            }
            catch( IOException e )
            {
                // ignore, not existing is covered in the next check.
            }
            // Both an IOException and a null result end up here and produce the same
            // missing-profile message.
            if( profile == null )
            {
                messages.add( TaskPlannerMessages.getMessage( "error.missingProfile", profilename ) );
            }
        }
    }

    /**
     * @return Returns a list of flavors produced by this job
     */
    @Nonnull
    public abstract List<ResultFlavor> getResultFlavors();

    /**
     * Executes this job.
     * 
     * @throws ValidationException if the settings are not valid
     */
    public abstract void execute() throws ValidationException;

    /**
     * Checks whether a file can be read.
     * 
     * @param errors accessible error messages
     * @param fieldName name of the file
     * @param propertyName name of the property
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Only the administrator is allowed to use files, which is checked first.")
    protected void checkFileProperty( @Nonnull List<String> errors, @Nonnull String fieldName, @Nonnull String propertyName )
    {
        // Checks run in a fixed order: unset, then local file or file URL (hosting access only),
        // then file URL refusal, then any other URL, then drive and fallback errors.
        String path = getDefinition().getProperty( propertyName );
        if( path == null )
        {
            errors.add( TaskPlannerMessages.getMessage( "error.notset." + fieldName ) );
            return;
        }
        // Plain paths and file URLs are only accepted for users with hosting access to the
        // configuration.
        if( hasHostingAccess() )
        {
            File file = new File( path );
            if( file.exists() )
            {
                try
                {
                    // An existing file whose URL can be built is accepted; if the URL fails, the
                    // file is still accepted when it is readable.
                    file.toURI().toURL();
                    // readable file
                    return;
                }
                catch( MalformedURLException e )
                {
                    if( !file.canRead() )
                    {
                        errors.add( TaskPlannerMessages.getMessage( "error.cannotread." + fieldName, path ) );
                        return;
                    }
                }
            }

            // Reached for a path that does not exist locally, or an existing file that was
            // readable but whose URL could not be built.
            if( path.toLowerCase().startsWith( "file:" ) )
            {
                try
                {
                    new URL( path );
                    // readable file
                    return;
                }
                catch( MalformedURLException e )
                {
                    // cannot read
                    errors.add( TaskPlannerMessages.getMessage( "error.cannotread." + fieldName, path ) );
                    return;
                }
            }
        }
        // Without hosting access a file URL is always refused; with it, this line is only reached
        // for paths not starting with "file:".
        if( path.toLowerCase().startsWith( "file:" ) )
        {
            // reference to an unaccessible file
            errors.add( TaskPlannerMessages.getMessage( fieldName ) + ": "
                    + TaskPlannerMessages.getMessage( "error.noFilePermission" ) );
            return;
        }
        try
        {
            // Any other well-formed URL, such as a drive URL, passes here without checking that
            // the target exists.
            new URL( path );
            // readable url, existing drive file
            return;
        }
        catch( MalformedURLException e )
        {
            // wrong path. Can we help?
            if( path.toLowerCase().startsWith( "drive:" ) )
            {
                // A malformed "drive:" path means the drive protocol is not known to the URL
                // handler, so the error points to the drive plugin.
                errors.add( TaskPlannerMessages.getMessage( fieldName ) + ": "
                        + TaskPlannerMessages.getMessage( "error.noDrivePlugin" ) );
            }
            else
            {
                // A plain path without hosting access gets the permission message instead of a
                // read error, so it does not hint whether the file exists.
                if( hasHostingAccess() )
                {
                    // generic error
                    errors.add( TaskPlannerMessages.getMessage( "error.cannotread." + fieldName, path ) );
                }
                else
                {
                    errors.add( TaskPlannerMessages.getMessage( fieldName ) + ": "
                            + TaskPlannerMessages.getMessage( "error.noFilePermission" ) );
                }
            }
        }
    }

    /**
     * @return the definition
     */
    @Nonnull
    public JobDefinition getDefinition()
    {
        return definition;
    }

    /**
     * Get the export format
     * 
     * @return the format
     */
    @Nonnull
    protected ComparisonJobFactory.EXPORT getExportFormat()
    {
        // An unset or unknown format falls back to pdf. The value is lower-cased, so "PDF" and
        // "Pdf" both map to the pdf constant.
        String format = getDefinition().getProperties().get( "comparison.exportformat" );
        if( format == null )
        {
            return ComparisonJobFactory.EXPORT.pdf;
        }
        String efLower = format.toLowerCase();
        try
        {
            return ComparisonJobFactory.EXPORT.valueOf( efLower );
        }
        catch( IllegalArgumentException e )
        {
            return ComparisonJobFactory.EXPORT.pdf;
        }
    }

    /**
     * @return true if text changes should be aggregated
     */
    protected boolean isCollapse()
    {
        String collapse = getPropertyOrDefault( "comparison.collapse", "false" );
        return Boolean.valueOf( collapse ).booleanValue();
    }

    /**
     * @return true if fine grained text differences should be detected
     */
    protected boolean isDetailed()
    {
        String collapse = getPropertyOrDefault( "comparison.detailed", "false" );
        return Boolean.valueOf( collapse ).booleanValue();
    }

    /**
     * @return true if the comparison diagrams should be shown
     */
    protected boolean isShowDiagrams()
    {
        String collapse = getPropertyOrDefault( "comparison.showDiagrams", "true" );
        return Boolean.valueOf( collapse ).booleanValue();
    }

    /**
     * @return true if the settings should be appended to each page
     */
    protected boolean isAppendSettings()
    {
        String collapse = getPropertyOrDefault( "comparison.appendSettings", "false" );
        return Boolean.valueOf( collapse ).booleanValue();
    }

    /**
     * @return true if an pdf output should be generated only when there are differences, false if also when there are none
     */
    protected boolean isPdfForNoDiffs()
    {
        // Negated: an unset value or "false" gives true, and "true" gives false.
        String collapse = getPropertyOrDefault( "comparison.pdffornodiffs", "false" );
        return !Boolean.valueOf( collapse ).booleanValue();
    }

    /**
     * @return true if the two compared files should be scaled to fit
     */
    protected boolean isScaleToFit()
    {
        String collapse = getPropertyOrDefault( "comparison.export.scaletofit", "false" );
        return Boolean.valueOf( collapse ).booleanValue();
    }

    /**
     * @return true if the output pdf should contain headers and footers
     */
    protected boolean isHeaderFooter()
    {
        String collapse = getPropertyOrDefault( "comparison.export.headerfooter", "false" );
        return Boolean.valueOf( collapse ).booleanValue();
    }

    /**
     * @return true if the output pdf should contain text comments, where comments are differences
     */
    protected boolean isExportComments()
    {
        String collapse = getPropertyOrDefault( "comparison.export.comments", "false" );
        return Boolean.valueOf( collapse ).booleanValue();
    }

    /**
     * @return true if the output pdf should contain markup annotations, where comments are differences
     */
    protected boolean isExportMarkup()
    {
        String collapse = getPropertyOrDefault( "comparison.export.markup", "false" );
        return Boolean.valueOf( collapse ).booleanValue();
    }

    /**
     * @return true if the output pdf should be in portrait mode
     */
    protected boolean isPortrait()
    {
        String collapse = getPropertyOrDefault( "comparison.export.orientation", "landscape" );
        // The value defaults to "landscape"; only "portrait" yields true.
        return "portrait".equals( collapse );
    }

    /**
     * @return true if the embedding fonts should be disabled in pdf export
     */
    protected boolean isFontEmbeddingDisabled()
    {
        String value = getPropertyOrDefault( "comparison.export.pdf.fontebedding", "true" );
        // The key is spelled "fontebedding". Embedding is disabled only when the value is anything
        // other than "true"; it is disabled when unset.
        return !Boolean.valueOf( value ).booleanValue();
    }

    /**
     * @return documents to be exported, in lower case
     */
    protected String getExportDocuments()
    {
        String collapse = getPropertyOrDefault( "comparison.export.documents", "both" );
        return collapse.toLowerCase();
    }

    /**
     * Reads a property value from the task properties
     * 
     * @param key the property key
     * @param defaultValue the default value for the case the property value is not set
     * @return the property value
     */
    private String getPropertyOrDefault( String key, String defaultValue )
    {
        // The raw value is cast to String, so a non-String value under this key throws
        // ClassCastException.
        String value = getDefinition().getProperties().get( key );
        return value != null ? value : defaultValue;
    }

    /**
     * Returns the pageformat supplied in the properties
     * 
     * @return the page format supplied in the properties or null of no page format is supplied or the page format value is invalid !
     */
    protected Dimension getPageDimension()
    {
        // The switch lower-cases its input; unknown values and the "default" default fall through
        // and return null. For example, "A4" gives 793 x 1122.
        switch( getPropertyOrDefault( "comparison.export.pageformat", "default" ).toLowerCase() )
        {
            case "a5":
                return new Dimension( 559, 793 );
            case "a4":
                return new Dimension( 793, 1122 );
            case "a3":
                return new Dimension( 1122, 1587 );
            case "b5":
                return new Dimension( 687, 971 );
            case "b4":
                return new Dimension( 971, 1375 );
            case "letter":
                return new Dimension( 816, 1056 );
            case "legal":
                return new Dimension( 816, 1344 );
        }
        return null;
    }

    /**
     * Get the report format
     * 
     * @return the format
     */
    protected String getReportFormat()
    {
        String exportFormat =
                getDefinition().getProperties().get( "comparison.export.report.format" );
        if( exportFormat == null )
        {
            exportFormat = "PDF";
        }
        // Matching is case-sensitive here, unlike the export format, so "pdf" falls back to "PDF".
        switch( exportFormat )
        {
            case "PDF":
            case "XLS":
            case "XLSX":
            case "RTF":
            case "ODS":
                return exportFormat;
            default:
                return "PDF";
        }
    }

    /**
     * Create a url for the given path, if possible
     * 
     * @param path to the document
     * @param first true, if the url should be used as first document
     * @return the url
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Only the administrator is allowed to use files, which is checked first.")
    protected URL toDocumentUrl( String path, boolean first )
    {
        // The prefix is used only to build the error messages for the first or second document.
        String prefix = first ? "first" : "second";
        if( path == null )
        {
            throw new IllegalArgumentException( "The " + prefix + " document has to be set" );
        }
        // local path or file url?
        if( hasHostingAccess() )
        {
            File file = new File( path );
            if( file.exists() )
            {
                // An existing directory is rejected at once instead of falling through to the URL
                // parsing.
                if( file.isDirectory() )
                {
                    throw new IllegalArgumentException( "The reference to the " + prefix
                            + " document is a directory, required is a file. Path was " + path );
                }
                try
                {
                    return file.toURI().toURL();
                }
                catch( MalformedURLException e )
                {
                    // should not happen
                }
            }

            // A file URL that does not exist on disk is still returned if it parses, so its
            // existence is checked later by the reader.
            if( path.toLowerCase().startsWith( "file:" ) )
            {
                try
                {
                    return new URL( path );
                }
                catch( MalformedURLException e )
                {
                    // cannot read
                    throw new IllegalArgumentException(
                            "The reference to the " + prefix + " document is not a valid URL: '" + path + "'", e );
                }
            }
        }
        // security check. if the given path is a file url, we must have hosting access
        if( path.toLowerCase().startsWith( "file:" ) )
        {
            // Reached by a file URL only when the user lacks hosting access, because with access a
            // file URL has already returned or thrown above.
            throw new IllegalArgumentException(
                    "Using the file URL '" + path + "' is only permitted for administrators." );
        }
        // Drive URLs need drive permission, checked before the generic URL parse would accept
        // them.
        if( path.toLowerCase().startsWith( "drive:" ) && !hasDriveAccess() )
        {
            throw new IllegalArgumentException(
                    "Using the Drive URL '" + path + "' requires the Drive permission." );
        }

        // drive or ftp?
        try
        {
            // let's try it
            return new URL( path );
        }
        catch( MalformedURLException e )
        {
            // wrong path. Let's see what we could do now
            if( path.matches( "^[a-z0-9]+:.*" ) )
            {
                // a protocol was specified
                throw new IllegalArgumentException(
                        "The reference to the " + prefix + " document is not a valid URL: '" + path + "'", e );
            }
            else
            {
                // a plain file path without the required permission
                throw new IllegalArgumentException( "Using the file reference '" + path
                        + "' is only permitted for administrators." );
            }
        }
    }

    /**
     * Hosting access to the configuration is what gates all local file use in this class.
     */
    static boolean hasHostingAccess()
    {
        return SystemPermissionChecker.checkHostingAccess( Permission.CONFIGURATION );
    }

    static boolean hasDriveAccess()
    {
        return SystemPermissionChecker.checkAccess( Permission.valueOf( "drive" ) );
    }

    static boolean hasFileOrDriveAccess()
    {
        return hasHostingAccess() || hasDriveAccess();
    }

    /**
     * A name for the currently compared documents.
     * 
     * @param document1 path
     * @param document2 path
     * @return a name like "path of first" versus "path of second"
     */
    @Nonnull
    protected String getComparisonName( @Nullable String document1, @Nullable String document2 )
    {
        String name1 = getDocumentName( document1 );
        String name2 = getDocumentName( document2 );
        // If both names are null the result is a single "unset" message; otherwise each null side
        // is replaced before building the "versus" message.
        if( name1 == null && name2 == null )
        {
            return TaskPlannerMessages.getMessage( "unset" );
        }
        if( name1 == null )
        {
            name1 = TaskPlannerMessages.getMessage( "unset" );
        }
        if( name2 == null )
        {
            name2 = TaskPlannerMessages.getMessage( "unset" );
        }
        return TaskPlannerMessages.getMessage( "versus", name1, name2 );
    }

    /**
     * Calculate a nice name for a path.
     * 
     * @param path for a document
     * @return a good name
     */
    @Nullable
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Only the administrator is allowed to use files, which is checked first.")
    protected String getDocumentName( @Nullable String path )
    {
        if( path == null )
        {
            return null;
        }
        // URL?
        try
        {
            URL url = new URL( path );
            // Local file names are only shown to users with hosting access; other users fall
            // through to the URL path below.
            if( "file".equals( url.getProtocol() ) && hasHostingAccess() )
            {
                // local file
                try
                {
                    File file = new File( url.toURI() );
                    return file.getName();
                }
                catch( URISyntaxException e )
                {
                    // should not happen
                }
            }
            if( hasDriveAccess() && "drive".equals( url.getProtocol() ) )
            {
                // Only a drive entry that resolves gives its storage name; otherwise the URL path
                // is used.
                StorageEntry entry = StorageEntry.resolve( url );
                if( entry != null )
                {
                    return entry.getName();
                }
            }
            path = url.getPath();
        }
        catch( MalformedURLException e )
        {
            // no URL, use the path as it is
        }

        if( path != null )
        {
            // take some string "slice"
            int i = path.lastIndexOf( '/' );
            if( i < 0 )
            {
                i = path.lastIndexOf( '\\' );
            }
            // The part after the last separator is used only if it is at least two characters
            // long. For example, "/a/bc" gives "bc", but "/a/b" is returned whole.
            if( i >= 0 && i < path.length() - 2 )
            {
                return path.substring( i + 1 );
            }
            return path;
        }

        return path;
    }
}

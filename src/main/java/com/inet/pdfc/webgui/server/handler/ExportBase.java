package com.inet.pdfc.webgui.server.handler;

import com.inet.annotations.JsonData;
import com.inet.drive.api.DataEntry;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.Content;
import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.server.ServerUtil;
import com.inet.pdfc.server.model.ExportSetting;
import com.inet.pdfc.webgui.i18n.ComparisonErrorCode;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Base class containing common export functionalities.<br>
 * Extenders must make sure to enforce {@link com.inet.drive.api.DrivePermission#DRIVE_PERMISSION}
 * 
 */
public abstract class ExportBase<T extends ExportBase.ExportBaseData> extends ServiceMethod<T, ExportBase.ResponseData>
{
    /**
     * Request body shared by the drive export methods; subclasses add their own format options on
     * top of these fields.
     */
    @JsonData
    public static class ExportBaseData
    {
        private String guid;

        private String drivePath;

        /**
         * Defaults to false, so a request that omits the flag never replaces an existing drive
         * file.
         */
        private boolean overwrite = false;

        String getGuid()
        {
            return guid;
        }

        String getDrivePath()
        {
            return drivePath;
        }

        boolean isOverwrite()
        {
            return overwrite;
        }
    }

    @JsonData
    public static class ResponseData
    {
        /**
         * Only sent back when the target existed and was not overwritten; callers otherwise return
         * null, so a present response always means "already exists".
         */
        private boolean alreadyExists = true;
    }

    /**
     * 
     * @param drivePath the target path in the Drive
     * @param overwrite set to true to overwrite an existing file
     * @param outputWriter the consumer of the OutputStream to write the file to
     * @return true, if the file already exists and overwriting was not allowed
     * @throws IOException if any case of an IOException
     */
    protected boolean writeToDrive( @Nonnull String drivePath, boolean overwrite, @Nonnull Consumer<OutputStream> outputWriter )
            throws IOException
    {
        // Accepts both a plain drive path and a "drive:" prefixed form; the prefix is matched
        // case-insensitively and its 6 characters are cut off before URL decoding, so
        // "drive:/a%20b.pdf" becomes "/a b.pdf".
        if( drivePath.toLowerCase().startsWith( "drive:" ) )
        {
            drivePath = URLDecoder.decode( drivePath.substring( 6 ), StandardCharsets.UTF_8 );
        }
        @Nullable
        DriveEntry targetEntry = Drive.getInstance().resolve( drivePath );
        // A missing target is created as an empty data entry first, so the later permission check
        // and content write work on a real entry.
        if( targetEntry == null || !targetEntry.exists() )
        {
            // A path without any slash is taken as a file name in the root folder, e.g.
            // "report.pdf" gives parent "/" and name "report.pdf".
            int lastIndexOfSlash = drivePath.lastIndexOf( '/' );
            String fileName;
            // from here on drivePath holds the parent folder of the new file
            if( lastIndexOfSlash < 0 )
            {
                fileName = drivePath;
                drivePath = "/";
            }
            else
            {
                fileName = drivePath.substring( lastIndexOfSlash + 1 );
                drivePath = drivePath.substring( 0, lastIndexOfSlash );
            }
            // getOrCreateChild receives the parent folder path, not the full file path, because
            // drivePath was cut down just above.
            targetEntry = DriveUtils.getOrCreateChild( Drive.getInstance(), drivePath, new DataEntry( fileName, new byte[0] ) );
        }
        else if( !overwrite )
        {
            // An existing file without overwrite permission returns before any permission check or
            // write, leaving the file unchanged.
            return true;
        }
        // The EDITOR permission is checked on both new and existing targets, after creation, so a
        // freshly created empty entry may remain if this check fails.
        if( !Drive.getInstance().getPermissionChecker().hasPermission( targetEntry.getID(), false, "EDITOR" ) )
        {
            throw new ComparisonException( ComparisonErrorCode.driveWriteProtected, drivePath );
        }
        Content targetContent = targetEntry.getFeature( Content.class );
        if( targetContent == null )
        {
            // should only happen if there is an overwrite when the target is a folder
            throw new ComparisonException( ComparisonErrorCode.driveFolderOverwrite, drivePath );
        }
        // The stream is closed even when the writer throws, so a failed export does not leave the
        // drive stream open.
        try (OutputStream out = targetContent.getOutputStream())
        {
            outputWriter.accept( out );
        }
        return false;
    }

    /**
     * @param guid the ID of the Persistence
     * @return the {@link ComparePersistence} with the ID 'guid'
     * @throws IOException
     *             if no Persistence is found
     */
    @Nonnull
    protected ComparePersistence loadPersistence( @Nonnull String guid ) throws IOException
    {
        // Accepts only a parsable GUID whose persistence exists and already holds a result; every
        // other case ends in a ComparisonException, so the return value is never null.
        GUID id = null;
        try
        {
            id = GUID.valueOf( guid );
        }
        catch( IllegalArgumentException iae )
        {
            throw new ComparisonException( ComparisonErrorCode.comparisonIDinvalid );
        }
        if( id == null )
        {
            throw new ComparisonException( ComparisonErrorCode.comparisonIDnotFound, "<none>" );
        }
        ComparePersistence persistence = ServerPluginManager.getInstance()
                                                            .getSingleInstance( PersistenceFactory.class )
                                                            .getPersistence( id );
        if( persistence == null )
        {
            throw new ComparisonException( ComparisonErrorCode.comparisonIDnotFound, id );
        }
        else if( persistence.getResult() == null )
        {
            throw new ComparisonException( ComparisonErrorCode.comparisonHasNoResult, id );
        }
        return persistence;
    }

    /**
     * 
     * @param requestData the {@link ExportBaseData} of the request, containing the target Drive information
     * @param persistence see {@link #loadPersistence(String)}
     * @param settings the settings to be applied
     * @param setting the {@link ExportSetting} to be used to export the data
     * @return a new {@link ResponseData} if the file already exists and was not overwritten, {@code null} otherwise
     * @throws IOException
     *             on any writer errors
     */
    @Nullable
    protected ResponseData exportPersistence( @Nonnull ExportBaseData requestData,
                                              @Nonnull ComparePersistence persistence, @Nonnull Settings settings,
                                              @Nonnull ExportSetting setting )
            throws IOException
    {
        // The export runs inside the writer callback, so nothing is exported when the target
        // already exists and overwrite is off.
        boolean alreadyExists = writeToDrive( requestData.getDrivePath(), requestData.isOverwrite(),
                                              out -> {
                                                  try
                                                  {
                                                      ServerUtil.exportComparePersistence( persistence, out, setting,
                                                                                           settings );
                                                  }
                                                  catch( IOException e )
                                                  {
                                                      // Consumer cannot declare IOException, so the
                                                      // checked exception is rethrown unchecked to reach
                                                      // the caller of writeToDrive unchanged.
                                                      ErrorCode.throwAny( e );
                                                  }
                                              } );
        return alreadyExists ? new ResponseData() : null;
    }
}

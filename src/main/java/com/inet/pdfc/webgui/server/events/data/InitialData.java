package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.webgui.server.model.ViewOptionsData;
import com.inet.pdfc.webgui.server.model.VisibilitySetting;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Data that is sent on the init event
 */
@JsonData
public class InitialData extends AbstractData {

    /**
     * Every field except grantedPermissions stays null until its setter is called, and null fields
     * reach the client as missing.
     */
    private List<UserSession> viewers;
    private Properties metaData;
    private ComparePersistence.PUBLICATION_MODE publishing;
    private String publishingLabel;
    private OwnerData ownerData;
    private DocumentData firstDocument;
    private DocumentData secondDocument;
    private ArrayList<Page> firstPages;
    private ArrayList<Page> secondPages;
    private Progress progress;
    private String error;
    private String configurationid;
    private PageDiffs pageDiffs;
    private ViewOptionsData viewOptions;
    private ArrayList<CompareProfile> compareProfiles;
    private Set<String> supportedExtensions;
    private Contingent contingent;
    /**
     * Starts empty and holds only the keys of permissions that passed the access check in
     * addPermission.
     */
    private ArrayList<String> grantedPermissions = new ArrayList<>();
    private ArrayList<VisibilitySetting> differenceVisibilities;

    /**
     * Defaults to false until setConfigurationDefined is called.
     */
    private boolean configurationDefined;

    private TotalSize totalSize;

    private Properties settings;

    /**
     * Used only for JSON deserialization and leaves the guid null.
     */
    @SuppressWarnings("unused")
    private InitialData() {
        super( null );
    }

    /**
     * @param guid guid of the session
     */
    public InitialData( GUID guid ) {
        super( guid );
    }

    /**
     * @param viewers
     *            the viewers to set
     */
    public void setViewers( List<UserSession> viewers ) {
        this.viewers = viewers;
    }

    /**
     * @param metaData the metaData to set
     */
    public void setMetaData( Properties metaData ) {
        this.metaData = metaData;
    }

    /**
     * @param publishing the publishing to set
     */
    public void setPublishing( ComparePersistence.PUBLICATION_MODE publishing ) {
        this.publishing = publishing;
    }

    /**
     * @param ownerData the ownerData to set
     */
    public void setOwner( OwnerData ownerData ) {
        this.ownerData = ownerData;
    }

    /**
     * @param firstDocument the firstDocument to set
     */
    public void setFirstDocument( DocumentData firstDocument ) {
        this.firstDocument = firstDocument;
    }

    /**
     * @param secondDocument the secondDocument to set
     */
    public void setSecondDocument( DocumentData secondDocument ) {
        this.secondDocument = secondDocument;
    }

    /**
     * @param firstPages the firstPages to set
     */
    public void setFirstPages( ArrayList<Page> firstPages ) {
        this.firstPages = firstPages;
    }

    /**
     * @param secondPages the secondPages to set
     */
    public void setSecondPages( ArrayList<Page> secondPages ) {
        this.secondPages = secondPages;
    }

    /**
     * @param progress the progress to set
     */
    public void setProgress( Progress progress ) {
        this.progress = progress;
    }

    /**
     * @param error the error to set
     */
    public void setError( String error ) {
        this.error = error;
    }

    /**
     * @param pageDiffs the pageDiffs to set
     */
    public void setPageDiffs( PageDiffs pageDiffs ) {
        this.pageDiffs = pageDiffs;
    }

    /**
     *
     * @param compareProfiles list of compareProfiles the current user has access to
     */
    public void setCompareProfiles(ArrayList<CompareProfile> compareProfiles) {
        this.compareProfiles = compareProfiles;
    }

    /**
     * @param viewOptions the viewOptions to set
     */
    public void setViewOptions( ViewOptionsData viewOptions ) {
        this.viewOptions = viewOptions;
    }

    /**
     * Set the supported extensions
     *
     * @param supportedExtensions supported extensions
     */
    public void setSupportedExtensions( Set<String> supportedExtensions ) {
        this.supportedExtensions = supportedExtensions;
    }

    /**
     * @param contingent the contingent to set
     */
    public void setContingent( Contingent contingent ) {
        this.contingent = contingent;
    }

    /**
     * @param configurationid configurationid
     */
    public void setConfigurationid( String configurationid ) {
        this.configurationid = configurationid;
    }

    /**
     * add a permission, if the permission is present for the user.
     * 
     * @param permission permission to add
     */
    public void addPermission( Permission permission ) {
        // The check uses the permission context of the current caller, so this must run on that
        // user's request thread.
        if( SystemPermissionChecker.checkAccess( permission ) ) {
            // A denied permission is left out silently; the client sees only the keys that were
            // granted.
            grantedPermissions.add( permission.getKey() );
        }
    }

    /**
     * @param configurationDefined the configurationDefined to set
     */
    public void setConfigurationDefined( boolean configurationDefined ) {
        this.configurationDefined = configurationDefined;
    }

    /**
     * @param totalSize the totalSize to set
     */
    public void setTotalSize( TotalSize totalSize ) {
        this.totalSize = totalSize;
    }

    /**
     * @param settings the settings to set
     */
    public void setSettings( Properties settings ) {
        this.settings = settings;
    }

    /**
     * visibility settings for all pagediff categories
     *
     * @param differenceVisibilities the visibility settings
     */
    public void setDifferenceVisibilities( ArrayList<VisibilitySetting> differenceVisibilities ) {
        this.differenceVisibilities = differenceVisibilities;
    }

    /**
     * @return the pageDiffs
     */
    public PageDiffs getPageDiffs() {
        return pageDiffs;
    }

    /**
     * @param publishingLabel the publishingLabel to set
     */
    public void setPublishingLabel(String publishingLabel) {
        this.publishingLabel = publishingLabel;
    }
}

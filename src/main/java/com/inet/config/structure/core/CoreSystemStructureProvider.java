package com.inet.config.structure.core;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.core.license.LicenseConfigProperty;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Basic structure for the system settings: the system group with the license category. Its resource bundle holds the
 * texts that are shared by all providers, like the names of the common groups.
 */
@InternalApi
public class CoreSystemStructureProvider extends AbstractStructureProvider
{

    /**
     * The single instance; it is the first provider of every configuration structure.
     */
    public static final CoreSystemStructureProvider INSTANCE = new CoreSystemStructureProvider();

    /**
     * Key of the license category in the system group.
     */
    static final String CATEGORY_LICENSE = "category.license";

    /**
     * Key of the property group with the license keys.
     */
    static final String GROUP_LICENSE_KEY = "group.license.key";

    /**
     * How the server was found to run in a container, "" if it does not; null until it was checked.
     */
    private static volatile String containerDetection;

    private CoreSystemStructureProvider()
    {
    }

    /**
     * Whether the server runs in a container (Docker, Podman, Kubernetes, LXC). In a container the addresses and the
     * processors of the machine are not those of the host, so they can't identify a licence of the machine.
     *
     * @return true if a container was detected
     */
    public static boolean isDocker()
    {
        return !detectContainer().isEmpty();
    }

    /**
     * Describes how the container was detected, for example "Docker (/.dockerenv)".
     *
     * @return the description, null if the server does not run in a container
     */
    @Nullable
    public static String getMessageFromIsDockerMethod()
    {
        String detection = detectContainer();
        return detection.isEmpty() ? null : detection;
    }

    /**
     * Checks once whether the server runs in a container: by the marker files of Docker and Podman, the environment
     * variables that container runtimes and Kubernetes set, and the control groups of the first process.
     *
     * @return how the container was detected, "" if none
     */
    @Nonnull
    private static String detectContainer()
    {
        String detection = containerDetection;
        if( detection != null )
        {
            return detection;
        }
        detection = "";
        if( Files.exists( Paths.get( "/.dockerenv" ) ) )
        {
            detection = "Docker (/.dockerenv)";
        }
        else if( Files.exists( Paths.get( "/run/.containerenv" ) ) )
        {
            detection = "Podman (/run/.containerenv)";
        }
        else if( System.getenv( "KUBERNETES_SERVICE_HOST" ) != null )
        {
            detection = "Kubernetes (KUBERNETES_SERVICE_HOST)";
        }
        else if( System.getenv( "container" ) != null && !System.getenv( "container" ).isEmpty() )
        {
            detection = "Container (container=" + System.getenv( "container" ) + ")";
        }
        else
        {
            Path cgroup = Paths.get( "/proc/1/cgroup" );
            if( Files.isReadable( cgroup ) )
            {
                try
                {
                    List<String> lines = Files.readAllLines( cgroup, StandardCharsets.UTF_8 );
                    for( String line : lines )
                    {
                        String lower = line.toLowerCase( Locale.ROOT );
                        for( String runtime : new String[] { "docker", "kubepods", "containerd", "lxc" } )
                        {
                            if( lower.contains( runtime ) )
                            {
                                detection = "Container (cgroup " + runtime + ")";
                                break;
                            }
                        }
                        if( !detection.isEmpty() )
                        {
                            break;
                        }
                    }
                }
                catch( IOException e )
                {
                    // not readable: no container found this way
                }
            }
        }
        containerDetection = detection;
        return detection;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings configurationPart )
    {
        groups.add( new ConfigGroup( 100, CATEGORY_GROUP_SYSTEM, translate( configurationPart, CATEGORY_GROUP_SYSTEM ) ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced, @Nonnull ConfigStructureSettings configurationPart )
    {
        // the license can not be changed in the designer
        if( CATEGORY_GROUP_SYSTEM.equals( groupKey ) && !isDesigner() )
        {
            categories.add( new ConfigCategory( 100, CATEGORY_LICENSE, translate( configurationPart, CATEGORY_LICENSE ), "system-license" ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        if( CATEGORY_LICENSE.equals( categoryKey ) )
        {
            return getClass().getResource( "license_48.png" );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String category, boolean advanced, @Nonnull ConfigStructureSettings configurationPart )
    {
        if( CATEGORY_LICENSE.equals( category ) )
        {
            propertyGroups.add( new ConfigPropertyGroup( 200, GROUP_LICENSE_KEY, translate( configurationPart, GROUP_LICENSE_KEY ) ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> result, @Nonnull String propertyGroup, boolean advanced, @Nonnull ConfigStructureSettings configurationPart )
    {
        if( GROUP_LICENSE_KEY.equals( propertyGroup ) )
        {
            result.add( new LicenseConfigProperty( configurationPart ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( @Nullable String category, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ArrayList<ConfigConditionAction> enableConditions, @Nonnull ConfigStructureSettings configurationPart )
    {
    }

    /**
     * The license list of the user interface is saved in the comma separated format of the configuration.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings )
    {
        if( ConfigKey.LICENSEKEY.getKey().equals( key ) )
        {
            settings.save( key, LicenseConfigProperty.convertToLicenseList( value ) );
            return ConfigStructure.SaveState.SAVE;
        }
        return super.save( key, value, settings );
    }
}

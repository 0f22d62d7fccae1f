package com.inet.authentication.base;

import com.inet.authentication.UsersAndGroupsProvider;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Gives the {@link UsersAndGroupsProvider} of the server: the users and groups of all providers that the plugins
 * register, each name once in the order of the providers.
 */
public class UsersAndGroupsProviderFactory {

    private UsersAndGroupsProviderFactory() {
        // static access only
    }

    /**
     * @return the provider, not null; without registered providers it knows no users and groups
     */
    public static UsersAndGroupsProvider getProvider() {
        final List<UsersAndGroupsProvider> providers = ServerPluginManager.getInstance().get( UsersAndGroupsProvider.class );
        return new UsersAndGroupsProvider() {
            @Override
            public List<String> getUsers() {
                Set<String> users = new LinkedHashSet<>();
                for( UsersAndGroupsProvider provider : providers ) {
                    users.addAll( provider.getUsers() );
                }
                return new ArrayList<>( users );
            }

            @Override
            public List<String> getGroups() {
                Set<String> groups = new LinkedHashSet<>();
                for( UsersAndGroupsProvider provider : providers ) {
                    groups.addAll( provider.getGroups() );
                }
                return new ArrayList<>( groups );
            }
        };
    }
}

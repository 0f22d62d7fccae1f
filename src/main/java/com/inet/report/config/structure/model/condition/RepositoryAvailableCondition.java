package com.inet.report.config.structure.model.condition;

import com.inet.report.config.structure.model.properties.ConfigProperty;

/**
 * a condition to check if any repo is checked
 */
public class RepositoryAvailableCondition implements ConfigCondition {
    /**
     * For GWT
     */
    @SuppressWarnings("unused")
    private RepositoryAvailableCondition() {
    }

    private ConfigProperty<?> property;

    /**
     *
     * @param property the property holding the '|' separated repository entries
     */
    public RepositoryAvailableCondition(ConfigProperty<?> property) {
        this.property = property;
    }


    @Override
    public boolean check() {
        // Entries are separated by '|'; the text after the last ';' of each entry is its
        // availability flag.
        String repos = property.getValueAsString();
        if(repos != null && repos.length() > 0) {
            for(String repo:repos.split("\\|")) {
                // An entry without ';' is read as a whole, so a bare "true" entry counts as
                // available.
                String available = repo.substring(repo.lastIndexOf(';') + 1);
                // The flag is compared ignoring surrounding whitespace and case.
                if(available.trim().toLowerCase().equals("true")) {
                    return true;
                }
            }
        }
        return false;
    }
}

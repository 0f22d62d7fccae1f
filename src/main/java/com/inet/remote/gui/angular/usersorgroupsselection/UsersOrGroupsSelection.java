package com.inet.remote.gui.angular.usersorgroupsselection;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The users and groups that the user picked in the users-or-groups selection of the web modules, for example who can see
 * a published item. The preselection names a choice that stands for a whole audience, like "public" or "custom" (the
 * picked members).
 */
@JsonData
public class UsersOrGroupsSelection
{
    private String preselection;

    private List<SelectedMember> selectedMembers;

    /**
     * Constructor for the JSON reader.
     */
    private UsersOrGroupsSelection()
    {
    }

    /**
     * Creates a selection of members.
     *
     * @param selectedMembers the picked users and groups
     */
    public UsersOrGroupsSelection( @Nonnull List<SelectedMember> selectedMembers )
    {
        this.selectedMembers = selectedMembers;
    }

    /**
     * The preselection.
     *
     * @return the preselection, for example "public" or "custom", null if none
     */
    @Nullable
    public String getPreselection()
    {
        return preselection;
    }

    /**
     * Sets the preselection.
     *
     * @param preselection the preselection, for example "public" or "custom"
     */
    public void setPreselection( @Nullable String preselection )
    {
        this.preselection = preselection;
    }

    /**
     * The picked users and groups.
     *
     * @return the members, null if none were sent
     */
    @Nullable
    public List<Member> getSelectedMembers()
    {
        return selectedMembers == null ? null : Collections.unmodifiableList( selectedMembers );
    }

    /**
     * A picked user or group.
     */
    public interface Member
    {
        /**
         * Whether it is a user or a group.
         *
         * @return the type
         */
        Type getType();

        /**
         * The ID of the user or group.
         *
         * @return the ID
         */
        GUID getId();
    }

    /**
     * A picked user or group.
     */
    @JsonData
    public static class SelectedMember implements Member
    {
        private Type type;

        private GUID id;

        /**
         * Constructor for the JSON reader.
         */
        private SelectedMember()
        {
        }

        /**
         * Creates a member.
         *
         * @param type user or group
         * @param id the ID of the user or group
         */
        public SelectedMember( @Nonnull Type type, @Nonnull GUID id )
        {
            this.type = type;
            this.id = id;
        }

        @Override
        public Type getType()
        {
            return type;
        }

        @Override
        public GUID getId()
        {
            return id;
        }
    }
}

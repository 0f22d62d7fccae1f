/*
 * Holds a global and a local permission bit value, which callers can read separately or merged
 * with a bitwise OR.
 */
package com.inet.report.repository.permission;

public class PermissionDefiner
{

    private final int globalPermission;

    private final int localPermission;

    public PermissionDefiner(int globalPermission, int localPermission){
        this.globalPermission = globalPermission;
        this.localPermission = localPermission;
    }

    public int getGlobalPermission()
    {
        return globalPermission;
    }

    public int getLocalPermission()
    {
        return localPermission;
    }

    /**
     * OR keeps every bit set in either value, e.g. global 4 and local 1 give 5.
     */
    public int getCombinedPermission(){
        return globalPermission | localPermission;
    }

    @Override
    public String toString(){
        // Joins both decimal values with no separator, so 7 and 0 become "70".
        return globalPermission + "" + localPermission;
    }
}

// Stand-in for the WebDAV server library milton 1.x (com.bradmcevoy.http), which no served artifact holds
// (io.milton 2.x has other packages and another API). It carries only the members the repository code uses.
package com.bradmcevoy.http;

/**
 * What a LOCK asks for: scope, type, owner and depth.
 */
public class LockInfo {

    /** The scope of a lock. */
    public enum LockScope {
        NONE, SHARED, EXCLUSIVE
    }

    /** The type of a lock. */
    public enum LockType {
        READ, WRITE
    }

    /** The depth of a lock. */
    public enum LockDepth {
        ZERO, INFINITY
    }

    public LockScope scope;

    public LockType type;

    public String owner;

    public LockDepth depth;

    /**
     * @param scope the scope
     * @param type the type
     * @param owner the owner as the client named it
     * @param depth the depth
     */
    public LockInfo( LockScope scope, LockType type, String owner, LockDepth depth ) {
        this.scope = scope;
        this.type = type;
        this.owner = owner;
        this.depth = depth;
    }
}

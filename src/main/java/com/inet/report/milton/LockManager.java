/*
 * Keeps WebDAV locks in memory, one per resource URI, and serves them through the synchronized
 * lock, refresh and unlock calls. Each lock is one entry reachable from two maps, by URI and by
 * token id, and every add or remove changes both maps so they stay in step. Expired locks are not
 * swept; getActiveToken drops them when lock or unlock next looks at that URI.
 */
package com.inet.report.milton;

import com.bradmcevoy.http.LockInfo;
import com.bradmcevoy.http.LockResult;
import com.bradmcevoy.http.LockTimeout;
import com.bradmcevoy.http.LockToken;
import com.inet.report.repository.RepositoryServerPlugin;

import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LockManager {

    /**
     * Ties a token to the URI it locks and to the owner text, so removeLock can clear the URI map
     * starting from a token id alone.
     */
    private static class LockEntry {

        private final URI uri;

        private final LockToken token;

        private final String owner;

        private LockEntry(URI uri, LockToken token, String owner) {
            this.uri = uri;
            this.token = token;
            this.owner = owner;
        }
    }

    /**
     * Holds the same entries as locksByToken; a URI maps to at most one lock, so a resource has
     * one lock holder at a time.
     */
    private Map<URI, LockEntry> locksByUri = new HashMap<URI, LockEntry>();

    private Map<String, LockEntry> locksByToken = new HashMap<String, LockEntry>();

    public LockManager() {
    }

    /**
     * Fails with ALREADY_LOCKED while an unexpired lock exists for the URI; otherwise it issues a
     * random UUID token that carries the requested timeout.
     */
    public synchronized LockResult lock(LockTimeout timeout, LockInfo lockInfo, ResourceBase res) {
        log("lock " + res.getUri());
        LockResult result;
        LockToken token = getActiveToken(res);
        if (token != null) {
            result = LockResult.failed(LockResult.FailureReason.ALREADY_LOCKED);
        } else {
            String tokenId = UUID.randomUUID().toString();
            token = new LockToken(tokenId, lockInfo, timeout);
            LockEntry entry = new LockEntry(res.getUri(), token, lockInfo.owner);
            locksByUri.put(res.getUri(), entry);
            locksByToken.put(token.tokenId, entry);
            result = LockResult.success(token);
        }
        return result;
    }

    /**
     * Looks the lock up by token id only and restarts its timeout clock from now; an unknown or
     * already removed token yields PRECONDITION_FAILED.
     */
    public synchronized LockResult refresh(String tokenId, ResourceBase res) {
        log("refresh " + res.getUri());
        LockEntry entry = locksByToken.get(tokenId);
        if (entry == null) {
            return LockResult.failed(LockResult.FailureReason.PRECONDITION_FAILED);
        }
        entry.token.setFrom(new Date());
        return LockResult.success(entry.token);
    }

    /**
     * Removes the lock only when the given id matches the live lock on this URI; a wrong id, an
     * expired lock or no lock at all changes nothing and reports nothing.
     */
    public synchronized void unlock(String tokenId, ResourceBase res) {
        log("unlock " + res.getUri());
        LockToken token = getActiveToken(res);
        if (token != null && token.tokenId.equals(tokenId)) {
            removeLock(token);
        }
    }

    /**
     * Returns null both when there is no lock and when the lock has expired, deleting the expired
     * one on the way, so callers treat it as free.
     */
    private LockToken getActiveToken(ResourceBase res) {
        LockEntry entry = locksByUri.get(res.getUri());
        if (entry == null) {
            return null;
        }
        LockToken token = entry.token;
        if (token.isExpired()) {
            removeLock(token);
            return null; // expired so treat as unlocked
        }
        return token;
    }

    /**
     * An unknown token id is ignored, so removing the same lock twice does nothing the second
     * time.
     */
    private void removeLock(LockToken token) {
        LockEntry entry = locksByToken.get(token.tokenId);
        if (entry != null) {
            locksByUri.remove(entry.uri);
            locksByToken.remove(entry.token.tokenId);
        }
    }

    /**
     * Builds a new token that describes the stored lock as exclusive, write and depth zero; it
     * reads the URI map directly, without the expiry check that getActiveToken does.
     */
    public LockToken getLockToken(ResourceBase res) {
        LockToken result;
        LockEntry entry = locksByUri.get(res.getUri());
        if (entry == null) {
            result = null;

        } else {
            result = new LockToken();
            result.info = new LockInfo(LockInfo.LockScope.EXCLUSIVE, LockInfo.LockType.WRITE, entry.owner, LockInfo.LockDepth.ZERO);
            result.timeout = entry.token.timeout;
            result.tokenId = entry.token.tokenId;
        }
        return result;
    }

    private void log(String string) {
        RepositoryServerPlugin.LOGGER.debug(string);
    }
}

/*
 * Keeps in-memory exclusive locks for WebDAV resources. Each lock is one CurrentLock entry stored
 * twice: under the resource's file in lockedFiles and under its token id in lockedTokens.
 * removeLock clears both entries together so the maps stay in step. createLock, refreshLock and
 * unlock are synchronized on the manager, and expired locks are purged only when findLock meets
 * them.
 */
package com.inet.report.milton;

import com.bradmcevoy.http.LockInfo;
import com.bradmcevoy.http.LockResult;
import com.bradmcevoy.http.LockTimeout;
import com.bradmcevoy.http.LockToken;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LockManager {

    private Map lockedFiles = new HashMap();

    private Map lockedTokens = new HashMap();

    /**
     * Fails with ALREADY_LOCKED while an unexpired lock exists on the same file. An expired one is
     * dropped by findLock first, so the file can be locked again.
     */
    public synchronized LockResult createLock(LockTimeout timeout, LockInfo lockInfo, BaseResource resource) {
        log("lock " + resource.getFile().getName());
        LockToken existingLock = findLock(resource);
        if (existingLock != null) {
            return LockResult.failed(LockResult.FailureReason.ALREADY_LOCKED);
        }

        LockToken token = new LockToken(UUID.randomUUID().toString(), lockInfo, timeout);
        CurrentLock current = new CurrentLock(resource.getFile(), token, lockInfo.owner);

        lockedFiles.put(resource.getFile(), current);
        lockedTokens.put(token.tokenId, current);

        return LockResult.success(token);
    }

    /**
     * The lock is found by token id alone; the resource is only used for logging. Setting the
     * token's start to now restarts its timeout.
     */
    public synchronized LockResult refreshLock(String token, BaseResource resource) {
        log("refresh " + resource.getFile().getName());
        CurrentLock current = (CurrentLock)lockedTokens.get(token);
        if (current == null) {
            return LockResult.failed(LockResult.FailureReason.PRECONDITION_FAILED);
        }
        current.token.setFrom(new Date());
        return LockResult.success(current.token);
    }

    /**
     * Nothing happens if the resource has no live lock or the given id differs from its current
     * token.
     */
    public synchronized void unlock(String tokenId, BaseResource resource) {
        log("unlock " + resource.getFile().getName());
        LockToken token = findLock(resource);
        if (token != null && token.tokenId.equals(tokenId)) {
            removeLock(token);
        }
    }

    private LockToken findLock(BaseResource resource) {
        CurrentLock currentLock = (CurrentLock)lockedFiles.get(resource.getFile());
        if (currentLock == null) {
            return null;
        }

        LockToken token = currentLock.token;
        if (token.isExpired()) {
            removeLock(token);
            return null;
        }

        return token;
    }

    private void removeLock(LockToken lock) {
        CurrentLock current = (CurrentLock)lockedTokens.get(lock.tokenId);
        if (current != null) {
            lockedFiles.remove(current.file);
            lockedTokens.remove(current.token.tokenId);
        }
    }

    private void log(String val) {
        System.out.println("******** " + val);
    }

    /**
     * Builds a new token describing an exclusive write lock of depth zero for the recorded owner,
     * copying only timeout and id from the stored token.
     */
    public LockToken getLockToken(BaseResource resource) {
        CurrentLock currentLock = (CurrentLock)lockedFiles.get(resource.getFile());
        if (currentLock == null) {
            return null;
        }

        LockToken result = new LockToken();
        result.info = new LockInfo(LockInfo.LockScope.EXCLUSIVE, LockInfo.LockType.WRITE, currentLock.owner,
                                   LockInfo.LockDepth.ZERO);
        result.timeout = currentLock.token.timeout;
        result.tokenId = currentLock.token.tokenId;

        return result;
    }

    private static class CurrentLock {

        private final File file;

        private final LockToken token;

        private final String owner;

        private CurrentLock(File file, LockToken token, String owner) {
            this.file = file;
            this.token = token;
            this.owner = owner;
        }
    }
}

package com.inet.authentication.stayloggedin;

import com.inet.annotations.JsonData;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.authentication.base.TwoFactorManager;
import com.inet.cache.MemoryStoreMap;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.http.ExpandableHttpSessionListener;
import com.inet.http.servlet.CookieWithSameSite;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.PasswordHashing;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.SecurityEventLog;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceListener;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoManager;
import com.inet.thread.ThreadUtils;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Handle the stay logged in cookie
 */
public class StayLoggedInHandler {
    /**
     * The SameSite value of the login cookie
     */
    public static final ConfigValue<String> SAME_SITE = new ConfigValue<>(ConfigKey.COOKIE_SAME_SITE);

    /**
     * If authentication should stay logged in.
     */
    public static final ConfigValue<Boolean> AUTHENTICATION_STAY_LOGGED_IN = new ConfigValue<>(ConfigKey.AUTHENTICATION_STAY_LOGGED_IN);

    /**
     * The cookie name is this prefix plus the local port, so each connector port keeps its own
     * login cookie.
     */
    private static final String COOKIE = "SID";

    // 4 Week
    private static final int MAX_LOGIN_TIME_SECONDS = 28 * 24 * 60 * 60;


    /**
     * Upper bound of stored sessions per user; when exceeded, the oldest entry at the list head is
     * dropped.
     */
    private static final int MAX_SESSION_COUNT = 100;

    private static final Json json = new Json();

    /**
     * Maps a validated session to its plain token so a request that comes in again shortly after
     * can reuse the token without a new hash check.
     */
    private static final MemoryStoreMap<StayLoggedInSession, String[]> tokenCache = new MemoryStoreMap<>(5, false);

    private static final TwoFactorManager twoFactorManager;

    static {
        // Registered once per class load so delete events from other nodes invalidate matching
        // sessions here too.
        Persistence.getInstance().registerListener(new StayLoggedInNodeListener());
        twoFactorManager = ServerPluginManager.getInstance().getOptionalInstance(TwoFactorManager.class);
    }

    /**
     * Check for the stay logged in cookie. If created a new session will be created if the cookie was valid.
     *
     * @param loginProvider login provider for the user
     * @param request the http request for the session
     * @param response the http response
     * @param addNewSession true to create a new session
     * @return true if the cookie was set or updated, false if the cookie was removed
     */
    public static boolean handleCookie(String loginProvider, @Nonnull HttpServletRequest request,
                                       @Nonnull HttpServletResponse response, boolean addNewSession) {

        // Creating a new session from the cookie is refused when the feature is switched off;
        // updating an existing one is still allowed.
        if (addNewSession && !AUTHENTICATION_STAY_LOGGED_IN.get()) {
            return false;
        }
        GUID userID = UserManager.getInstance().getCurrentUserAccountID();
        String cookieValue = getLoginCookieValue(request);
        String[] loginToken = decodeLoginToken(cookieValue);
        // While vetoed and without a user manager nothing can be validated, so the cookie is left
        // untouched and reported as kept.
        if (VetoManager.getInstance().isCurrentlyVetoed() && LoginManager.isUserManagerAvailable() == false) {
            return true;
        }
        if (loginToken != null) {
            String active = loginToken[0];
            // A cookie naming another user than the logged in one is dropped from that user's
            // stored sessions before a fresh token is built.
            if (userID != null && StringFunctions.isEmpty(active) == false && active.equals(userID.toString()) == false) {
                // clear the cookies session if it is from an other user
                validateLoginToken(null, loginToken, request, false);
                loginToken = null;
            }
        }
        if (loginToken == null) {
            if (userID == null) {
                return false;
            }
            if (loginProvider == null) {
                // disable cookie
                return false;
            }
            // Fresh token layout is [user ID, client ID, plain token]; slots 1 and 2 stay null
            // until validateLoginToken fills them.
            loginToken = new String[3];
            loginToken[0] = userID.toString();
        }

        if (cookieValue != null && addNewSession) {
            // Locks on the cookie value so parallel requests carrying the same cookie do not each
            // consume and rotate the token; the second one finds the session already logged in.
            synchronized (ThreadUtils.getSemaphore(cookieValue)) {
                HttpSession session = request.getSession(false);
                if (LoginManager.getLoginProcessor(session) != null) {
                    LoginManager.initUserAccount(request.getSession());
                    return true;
                }
                return writeLoginCookie(loginProvider, loginToken, request, response, addNewSession);
            }
        }
        return writeLoginCookie(loginProvider, loginToken, request, response, addNewSession);
    }

    /**
     * Write or remove the login cookie
     *
     * @param loginProvider login provider for the user
     * @param loginToken login token
     * @param request the http request
     * @param response the http response
     * @param addNewSession true to create a new session
     * @return true to add a new session for the current user
     */
    private static boolean writeLoginCookie(String loginProvider, @Nonnull String[] loginToken,
                                            @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                            boolean addNewSession) {
        // May null loginToken[0], which makes encodeLoginToken return an empty value and thus
        // deletes the cookie.
        validateLoginToken(loginProvider, loginToken, request, addNewSession);
        String cookieData = encodeLoginToken(loginToken);
        String cookieName = COOKIE + request.getLocalPort();
        CookieWithSameSite loginCookie = new CookieWithSameSite(cookieName, cookieData);
        // protect from cookie theft
        loginCookie.setHttpOnly(true);
        // Secure only when the request came over HTTPS, otherwise the browser would not return it
        // on plain HTTP.
        loginCookie.setSecure(request.isSecure());
        String path = request.getContextPath();
        loginCookie.setPath(path.isEmpty() ? "/" : path);
        loginCookie.setSameSite(StayLoggedInHandler.SAME_SITE.get());

        if (StringFunctions.isEmpty(cookieData)) {
            loginCookie.setMaxAge(0);
            LoginProcessor.LOGGER.debug("Delete login cookie");
        } else {
            loginCookie.setMaxAge(MAX_LOGIN_TIME_SECONDS);
            LoginProcessor.LOGGER.debug("Send new login cookie");
            // keep the cookie in the session to resend it if the client has not received it
            request.getSession().setAttribute(COOKIE, loginCookie);
        }
        loginCookie.addCookieTo(response);
        // update the session?
        return !StringFunctions.isEmpty(loginToken[0]);
    }

    /**
     * Send the login cookie if it does not exist on the client.
     *
     * @param session the http session
     * @param request the http request
     * @param response the http response
     */
    @SuppressFBWarnings(value = "COOKIE_USAGE", justification = "cookie data need live longer as session")
    public static void checkCookie(@Nonnull HttpSession session, @Nonnull HttpServletRequest request,
                            @Nonnull HttpServletResponse response) {
        Object loginCookiObj = session.getAttribute(COOKIE);
        if (loginCookiObj != null && loginCookiObj instanceof CookieWithSameSite) {
            CookieWithSameSite loginCookie = (CookieWithSameSite) loginCookiObj;
            // The client sent back the same value, so it has the cookie and the resend copy is no
            // longer needed.
            if (Objects.equals(getLoginCookieValue(request), loginCookie.getValue())) {
                // remove the cookie from the session when the request is handled and a login is detected
                request.getSession().removeAttribute(COOKIE);
            } else {
                if (LoginProcessor.LOGGER.isDebug()) {
                    // cookie values contain login tokens, so only the names are logged
                    StringBuilder builder = new StringBuilder("Resend login cookie: ");
                    builder.append(loginCookie.getName());

                    builder.append("\tReceived cookies:\n");
                    Cookie[] cookies = request.getCookies();
                    if (cookies != null) {
                        for (Cookie cookie : cookies) {
                            builder.append('\t').append(cookie.getName()).append('\n');
                        }
                    }
                    LoginProcessor.LOGGER.debug(builder);
                }
                loginCookie.addCookieTo(response);
            }
        }
    }

    /**
     * Find the cookie with the login data and return the value
     *
     * @param request the http request
     * @return the value, null if no SID cookie exist or it has no value
     */
    @Nullable
    @SuppressFBWarnings(value = "COOKIE_USAGE", justification = "cookie data need live longer as session")
    private static String getLoginCookieValue(@Nonnull HttpServletRequest request) {
        String cookieName = COOKIE + request.getLocalPort();
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookieName.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /**
     * @param loginProvider the login provider for the account, null to login from a session.
     * @param loginToken the login token, content depends on loginProvider
     * @param request the current request
     * @param addNewSession true to create a new session
     */
    private static void validateLoginToken(String loginProvider, @Nonnull String[] loginToken, HttpServletRequest request,
            boolean addNewSession) {
        // A null or unknown user makes getUserAccount yield no account, and the token is cleared.
        GUID guid = GUID.valueOf(loginToken[0]);
        UserManager userManager = UserManager.getInstance();
        UserAccount userAccount = userManager.getUserAccount(guid);
        if (userAccount == null || !userAccount.isActive()) {
            loginToken[0] = null;
            return;
        }

        // When two-factor is enforced but the user has not set it up, all stored stay-logged-in
        // sessions of the user are erased.
        if (twoFactorManager != null && twoFactorManager.forceTwoFactor()
            && twoFactorManager.hasTwoFactorSettings(userAccount) == false) {
            loginToken[0] = null;
            userManager.updateUserData(guid, FieldStayLoggedIn.INSTANCE, json -> null);
            return;
        }

        userManager.updateUserData(guid, FieldStayLoggedIn.INSTANCE, jsonData -> {
            List<StayLoggedInSession> sessions;
            try {
                // Unreadable stored data is treated as no sessions rather than failing the login.
                sessions = json.fromJson(jsonData, new JsonParameterizedType(ArrayList.class, StayLoggedInSession.class));
            } catch (Throwable ex) {
                sessions = new ArrayList<>();
            }
            
            String currentProvider = loginProvider;
            boolean isNewSession = addNewSession;
            String clientID = loginToken[1];
            // A token without client ID has nothing to check against, so it counts as validated
            // until proven otherwise.
            boolean validated = clientID == null;
            String[] oldTokens = null;
            // Sessions unused for more than the cookie lifetime, 28 days, are pruned on every
            // call.
            long outdatedBefore = System.currentTimeMillis() - MAX_LOGIN_TIME_SECONDS * 1000L;
            for (Iterator<StayLoggedInSession> iterator = sessions.iterator(); iterator.hasNext(); ) {
                StayLoggedInSession sessionCmp = iterator.next();
                if (sessionCmp.getLastUse() < outdatedBefore) {
                    iterator.remove();
                    if (LoginProcessor.LOGGER.isDebug()) {
                        LoginProcessor.LOGGER.debug("Login token removed because outdated: user: " + userAccount.getDisplayName()
                                + "; os: "
                                + sessionCmp.getOS() + "; browser: " + sessionCmp.getBrowser() + "; date: "
                                + new Timestamp(sessionCmp.getLastUse()));
                    }
                    continue;
                }
                if (clientID == null || !clientID.equals(sessionCmp.getClientID())) {
                    continue;
                }

                // The matched session is removed and, if validated, re-added below with a new
                // last-use time and rotated token.
                iterator.remove();
                currentProvider = sessionCmp.getProvider();
                if (isNewSession) {
                    oldTokens = tokenCache.get(sessionCmp);
                    // A cached entry skips the hash compare; otherwise a wrong plain token logs a
                    // security event and discards the client ID.
                    if (oldTokens == null
                            && !PasswordHashing.isMatching(sessionCmp.getHashToken(), loginToken[2].toCharArray())) {
                        validated = false;
                        clientID = null;
                        loginToken[1] = null;
                        try (UserAccountScope uas = UserAccountScope.create(guid)) {
                            SecurityEventLog.InvalidSessionCookie.log();
                        }
                        LoginProcessor.LOGGER.debug("Invalid session cookie");
                    } else if (!LoginManager.getActiveStayLoginProviders().contains(currentProvider)) {
                        // provider not available so login not possible
                        validated = false;
                        clientID = null;
                        loginToken[1] = null;
                        oldTokens = null;
                        try (UserAccountScope uas = UserAccountScope.create(guid)) {
                            SecurityEventLog.InvalidSessionCookie.log();
                        }
                    } else {
                        validated = true;
                        LoginProcessor.LOGGER.debug("Login token validated");
                    }
                }
                break;
            }
            // A login with an explicit provider always gets a brand new client ID and token, even
            // after a failed cookie check.
            if (isNewSession && !validated && loginProvider != null && loginToken[0] != null) {
                // a login provider is given, create a new token for it
                validated = true;
                clientID = null;
                currentProvider = loginProvider;
            }
            if (isNewSession && validated) {
                // add new session
                if (oldTokens != null) {
                    // Reuses the plain token just issued to a concurrent request so both end up
                    // with the same cookie value.
                    loginToken[2] = oldTokens[2];
                } else {
                    if (clientID == null) {
                        loginToken[1] = GUID.generateNew().toString();
                    }
                    loginToken[2] = GUID.generateNew().toString();
                }
                StayLoggedInSession stayLoggedInSession = new StayLoggedInSession(request, currentProvider, loginToken);
                tokenCache.put(stayLoggedInSession, loginToken);
                // Links the HTTP session to this entry so deleteSessions can invalidate it and
                // getActiveSession can find it.
                request.getSession().setAttribute(StayLoggedInSession.class.getName(), stayLoggedInSession);
                sessions.add(stayLoggedInSession);
            } else {
                loginToken[0] = null;
            }
            if (sessions.size() > MAX_SESSION_COUNT) {
                sessions.remove(0);
            }
            return json.toJson(sessions);
        });
        // Only a cookie-based login, without provider, sets the login processor and account for
        // the session here.
        if (!StringFunctions.isEmpty(loginToken[0]) && loginProvider == null) {
            // set the login type for the current session
            LoginManager.setCurrentLoginProcessor(request, userManager.getNonSessionLoginProcessor(guid));
            LoginManager.initUserAccount(request.getSession());
        }
    }

    /**
     * Encode the login token to a cookie value
     *
     * @param loginToken the token or null
     * @return the cookie value
     */
    private static String encodeLoginToken(String[] loginToken) {
        if (loginToken == null || StringFunctions.isEmpty(loginToken[0])) {
            return "";
        }
        // The JSON of the three strings is Base64 URL encoded so it contains no characters invalid
        // in a cookie.
        return Base64.getUrlEncoder().encodeToString(json.toJson(loginToken).getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Decode the login token from a cookie value
     *
     * @param cookieValue the cookie value
     * @return the token or null
     */
    private static String[] decodeLoginToken(@Nullable String cookieValue) {
        if (StringFunctions.isEmpty(cookieValue)) {
            return null;
        }
        try {
            byte[] data = Base64.getUrlDecoder().decode(cookieValue);
            String[] token = json.fromJson(data, String[].class);
            // Exactly three non-null entries are required; anything else is treated as no cookie.
            if (token == null || token.length != 3) {
                return null;
            }
            if (token[0] == null || token[1] == null || token[2] == null) {
                return null;
            }
            return token;
        } catch (Exception ex) {
            // invalid cookie value
            return null;
        }
    }

    /**
     * Get all session for the given user
     *
     * @param accountID account ID
     * @return the current sessions
     */
    @Nonnull
    public static List<StayLoggedInSession> getSessions(GUID accountID) {
        return getSessions(accountID, UserManager.getInstance());
    }

    /**
     * Get all session for the given user
     *
     * @param accountID account ID
     * @param userManager {@link UserManager}
     * @return the current sessions
     */
    @Nonnull
    @SuppressWarnings("unchecked")
    public static List<StayLoggedInSession> getSessions(GUID accountID, UserManager userManager) {
        UserAccount user = userManager.getUserAccount(accountID);
        if (user == null) {
            return Collections.emptyList();
        }
        String jsonData = user.getValue(FieldStayLoggedIn.INSTANCE);
        if (jsonData == null) {
            return Collections.emptyList();
        }
        return (List<StayLoggedInSession>)new Json().fromJson(jsonData,
                                                              new JsonParameterizedType(ArrayList.class, StayLoggedInSession.class));
    }

    /**
     * Get the session used for the current login.
     *
     * @param sessions of the user
     * @return the session or null
     */
    public static StayLoggedInSession getActiveSession(List<StayLoggedInSession> sessions) {
        HttpServletRequest request = SessionStore.getHttpServletRequest();
        if (request == null) {
            return null;
        }
        String[] loginToken = decodeLoginToken(StayLoggedInHandler.getLoginCookieValue(request));
        if (loginToken == null) {
            // no stay logged in cookie found, maybe there is a none persistent session from a stay logged in session
            HttpSession httpSession = SessionStore.getHttpSession();
            if (httpSession != null) {
                String sessionId = httpSession.getId();
                // search all sessions for the correct session based on the id
                for (HttpSession sessionCmp : ExpandableHttpSessionListener.getActiveSessions()) {
                    if (sessionId.equals(sessionCmp.getId())) {
                        StayLoggedInSession stayLoggedInSession = (StayLoggedInSession)sessionCmp
                                .getAttribute(StayLoggedInSession.class.getName());
                        if (stayLoggedInSession != null) {
                            // Only the client ID is needed for the lookup below, so the other
                            // slots stay null.
                            loginToken = new String[] { null, stayLoggedInSession.getClientID(), null };
                        }
                    }
                }
            }
        }
        if (loginToken == null) {
            return null;
        }
        for (StayLoggedInSession session : sessions) {
            if (session.getClientID().equals(loginToken[1])) {
                return session;
            }
        }
        return null;
    }

    /**
     * Delete the login cookies from the user for all nodes. If the cookie is in use it will be deleted on all active sessions.
     *
     * @param accountID account ID
     * @param toDelete the sessions to delete
     */
    public static void deleteSessions(@Nonnull GUID accountID, @Nonnull List<StayLoggedInSession> toDelete) {
        deleteSessions(accountID, toDelete, UserManager.getInstance());

    }

    /**
     * Delete the login cookies from the user for all nodes. If the cookie is in use it will be deleted on all active sessions.
     *
     * @param accountID account ID
     * @param toDelete the sessions to delete
     * @param userManager {@link UserManager}
     */
    public static void deleteSessions(@Nonnull GUID accountID,
                                      @Nonnull List<StayLoggedInSession> toDelete,
                                      UserManager userManager) {
        LoginProcessor.LOGGER.debug("Delete login cookie sessions");
        userManager.updateUserData(accountID, FieldStayLoggedIn.INSTANCE, jsonData -> {
            List<StayLoggedInSession> sessions;
            try {
                sessions = json.fromJson(jsonData, new JsonParameterizedType(ArrayList.class, StayLoggedInSession.class));
            } catch (Throwable ex) {
                sessions = new ArrayList<>();
            }
            // Removal relies on equals, which matches on client ID and hashed token.
            sessions.removeAll(toDelete);
            return json.toJson(sessions);
        });

        // Missing session-listener classes, as in setups without a servlet container, are ignored.
        try {
            invalidateSessions(toDelete);
        } catch (NoClassDefFoundError ex) {
            // ignore
        }

        // notify other nodes
        StayLoggedinNodeEvent event = new StayLoggedinNodeEvent();
        event.delete = toDelete;
        Persistence.getInstance().sendEvent(event);
    }

    /**
     * Invalidate all sessions from the list.
     *
     * @param list the session data to invalidate
     */
    private static void invalidateSessions(List<StayLoggedInSession> list) {
        for (HttpSession session : ExpandableHttpSessionListener.getActiveSessions()) {
            Object storedSession = session.getAttribute(StayLoggedInSession.class.getName());
            if (storedSession != null && list.contains(storedSession)) {
                try {
                    session.invalidate();
                } catch (IllegalStateException ex) {
                    // session is already invalidated
                }
            }
        }
    }

    /**
     * Listener to invalidate the deleted sessions on this node when another node sends a delete event.
     */
    private static class StayLoggedInNodeListener implements PersistenceListener {

        @Override
        public void eventReceived(Object event) {
            onNodeEvent((StayLoggedinNodeEvent)event);
        }

        public void onNodeEvent(StayLoggedinNodeEvent event) {
            invalidateSessions(event.delete);
        }
    }

    /**
     * Event send when a session should be deleted.
     */
    @JsonData
    private static class StayLoggedinNodeEvent {

        private List<StayLoggedInSession> delete;
    }
}

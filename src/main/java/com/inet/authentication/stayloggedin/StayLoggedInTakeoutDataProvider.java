/*
 * Turns a user's stored stay-logged-in sessions into takeout text entries: one per session,
 * labelled with the operating system's display name and holding the last-use time, the provider
 * and the browser. The sessions come from StayLoggedInHandler.getSessions, and all entries go into
 * one TakeoutData titled by the takeout.sessions message.
 */
package com.inet.authentication.stayloggedin;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.base.LoginApiAccessor;
import com.inet.authentication.base.LoginManager;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.takeout.TakeoutData;
import com.inet.usersandgroups.api.takeout.TakeoutDataProvider;
import com.inet.usersandgroups.api.takeout.TakeoutDataEntry;
import com.inet.usersandgroups.api.takeout.TextTakeoutDataEntry;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Provide the current stay logged in cookies
 */
public class StayLoggedInTakeoutDataProvider implements TakeoutDataProvider {

    @Override
    public List<TakeoutData> getTakeoutData(GUID accountID) {
        List<StayLoggedInSession> sessions = StayLoggedInHandler.getSessions(accountID);
        // Date and time use the short style of the current thread's client locale, so the output
        // follows the requesting client's language.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                                DateFormat.SHORT,
                                                ClientLocale.getThreadLocale());
        List<AuthenticationDescription> descriptions = LoginManager.getAllAuthenticationDescriptions();
        List<TakeoutDataEntry> entries = new ArrayList<>();
        for (StayLoggedInSession session : sessions) {
            String sessionOS = session.getOS().getDisplayName();
            String provider = session.getProvider();
            // Replaces the stored provider name with its display name; an unknown name is shown as
            // stored.
            for (AuthenticationDescription authenticationDescription : descriptions) {
                // The loop does not stop at a match, so later descriptions are compared against
                // the already replaced display name.
                if (Objects.equals(provider, authenticationDescription.getName())) {
                    provider = authenticationDescription.getDisplayName();
                }
            }
            // Each value reads as last-use time, provider, browser, joined by comma and space.
            String data = dateFormat.format(new Date(session.getLastUse())) + ", "
                + provider + ", "
                + session.getBrowser().getDisplayName();
            entries.add(new TextTakeoutDataEntry(sessionOS, data));
        }

        // Returns null instead of an empty list when the user has no stored sessions.
        if (entries.isEmpty()) {
            return null;
        }
        // The last argument is the same value 42 that getPriority returns.
        TakeoutData takeoutData = new TakeoutData(LoginApiAccessor.I18N.getMsg("takeout.sessions"), null,
                entries,
                42);
        return Collections.singletonList(takeoutData);
    }

    @Override
    public int getPriority() {
        return 42;
    }

}

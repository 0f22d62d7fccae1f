package com.inet.thread;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.id.GUID;
import com.inet.logging.LogID;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Implementation without a locale.
 */
@InternalApi
public class BaseRunnableSession implements RunnableSession
{
    /**
     * The log id of the session.
     */
    protected String logID;

    private SessionLocal.SessionValues sessionLocals;

    private long consumedCpuTime;

    /**
     * Constructor that copy current session values.
     */
    public BaseRunnableSession()
    {
        copyThreadLocal();
    }

    /**
     * Create with an account id. Do not copy any other UserManager related values.
     *
     * @param accountID the user account id
     */
    public BaseRunnableSession(GUID accountID)
    {
        this.logID = LogID.getID();
        this.sessionLocals = SessionLocal.newValues();
        UserManager.getInstance().setCurrentUserAccountID(this, accountID);
        LoginProcessor loginProcessor;
        try (UserAccountScope uas = UserAccountScope.create(accountID))
        {
            loginProcessor = LoginProcessor.getCurrent();
        }
        LoginProcessor.setCurrent(this, loginProcessor);
    }

    /**
     * Copy all values of the current thread.
     */
    protected void copyThreadLocal()
    {
        this.logID = LogID.getID();
        sessionLocals = SessionLocal.snapshotValues();
    }

    /**
     * Set all values to the current thread.
     */
    @Override
    public void setThreadLocal()
    {
        SessionLocator.setCurrent(this);
        LogID.setID(logID);
        SessionLocal.restoreValues(sessionLocals);
    }

    /**
     * Clear all values form the current context.
     */
    @Override
    public void resetThreadLocal()
    {
        SessionLocal.allRemoveThreadFromSession();
    }

    /**
     * Get the value for the given {@link SessionLocal} stored in this session.
     *
     * @param session the session local
     * @param <T> the the type of the session local value
     * @return the stored value
     */
    public <T> T getSessionValue(SessionLocal<T> session)
    {
        return sessionLocals.getValue(session);
    }

    /**
     * Set the value for the given {@link SessionLocal} in this session.
     *
     * @param session the session local
     * @param value the value to store
     * @param <T> the the type of the session local value
     */
    public <T> void setSessionValue(SessionLocal<T> session, T value)
    {
        sessionLocals.setValue(session, value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCpuTime(long cpuTime)
    {
        consumedCpuTime += cpuTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getConsumedCpuTime()
    {
        return consumedCpuTime;
    }
}

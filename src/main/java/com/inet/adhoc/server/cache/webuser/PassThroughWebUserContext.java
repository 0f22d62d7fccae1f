package com.inet.adhoc.server.cache.webuser;

/**
 * WebUserContext that does run in the current thread of execution with the current WebUserInfo.
 * 
 */
public class PassThroughWebUserContext implements WebUserContext
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void applyWebUser()
    {
        // do nothing, pass through
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void runAsWebUser( Runnable runWithThisWebUser )
    {
        // A null task is ignored; the current WebUserInfo is neither applied nor changed, so the
        // task sees the caller's user.
        if( runWithThisWebUser != null )
        {
            runWithThisWebUser.run();
        }
    }

}

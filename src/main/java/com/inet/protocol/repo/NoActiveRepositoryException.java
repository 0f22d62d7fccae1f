package com.inet.protocol.repo;

import com.inet.error.HasErrorCode;
import com.inet.report.repository.i18n.RepositoryErrorCode;

/**
 * An exception which points out, that no active repository was found.
 */
class NoActiveRepositoryException extends RuntimeException implements HasErrorCode
{

    /**
     * Creates a new exception
     */
    public NoActiveRepositoryException()
    {
        // The message and the error code both come from the same repository error-code entry, so
        // they stay consistent.
        super( RepositoryErrorCode.noActiveRepository.getMsg() );
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.error.HasErrorCode#getErrorCode()
     */
    @Override
    public int getErrorCode()
    {
        return RepositoryErrorCode.noActiveRepository.getErrorCodeNumber();
    }

}

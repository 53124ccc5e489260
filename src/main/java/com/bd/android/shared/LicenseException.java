package com.bd.android.shared;

/**
 * Local definition of exception type
 */
public final class LicenseException
    extends
    Exception
{

    /**
     * Constructor
     */
    public LicenseException(final String exception)
    {
        // Carries only a message, with no cause.
        super(exception);
    }

}

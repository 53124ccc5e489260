package com.bd.android.shared;

/**
 * License record kept in LicensePreferences; the timestamps and validUntil, the time left before
 * expiry, are in milliseconds.
 */
final class LicenseInfo
{
    public String md5                      = "";
    public String modules                  = "";
    public String license                  = null;
    public long   checkTime                = 0L;
    public long   validUntil               = 0L;
    public long   firstTime                = 0L;
    public int    partnerId                = -1;
    public int    interval                 = 0;

    /**
     * Validity rests only on a non-empty md5; the other fields are not checked.
     */
    final boolean isValid()
    {
        return this.md5.length() > 0;
    }
}

package com.bd.android.shared;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Hashes strings
 * */
public final class HashUtil
{
    /**
     * Hash string
     *
     * @param algorithm
     *            hash algorithm
     *
     * @param data
     *            string to hash
     *
     * @param uppercase
     *            returned hash is uppercase if true
     *
     * @return hash value, or an empty string on failure
     * */
    public static String hash(final int algorithm, final String data, final boolean uppercase)
    {
        String ret = "";

        try
        {
            // An unknown algorithm passes null to getInstance, which throws and leaves the empty
            // result.
            final MessageDigest md = MessageDigest
                .getInstance(HashAlgorithm.MD5 == algorithm ? "MD5"
                    : HashAlgorithm.SHA1 == algorithm ? "SHA1" : null);

            md.update(data.getBytes(), 0, data.length());
            // Two hex digits per byte, e.g. 32 for MD5 and 40 for SHA1, so leading zeros are
            // padded back.
            final int l = md.getDigestLength() * 2;
            final byte[] b = md.digest();
            ret = String.format("%0"+l+"x", new BigInteger(1, b));
            if(uppercase)
                ret = ret.toUpperCase(Locale.ENGLISH);
        }
        catch (final Exception ignore) {}

        return ret;
    }
}

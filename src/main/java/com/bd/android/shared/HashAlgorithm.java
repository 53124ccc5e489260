/*
 * Holds the integer constants that choose the digest HashUtil.hash computes, MD5 or SHA1.
 */
package com.bd.android.shared;

/**
 * Enumerator for hashes
 * */
public final class HashAlgorithm
{
    protected HashAlgorithm() {}



    public final static int MD5 = 1, SHA1 = 2;


    private final static int[] ALGORITHMS = {

        MD5, SHA1,

    };
}

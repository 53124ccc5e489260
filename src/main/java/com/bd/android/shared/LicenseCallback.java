package com.bd.android.shared;

/**
 * Tagging interface for license callback
 * */
public interface LicenseCallback {
}

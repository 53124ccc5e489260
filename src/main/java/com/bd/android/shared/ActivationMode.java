/*
 * Event sent with a license request: check the stored serial, or activate a new one.
 */
package com.bd.android.shared;

enum ActivationMode
{
    CHECK,
    NEW_SERIAL
}

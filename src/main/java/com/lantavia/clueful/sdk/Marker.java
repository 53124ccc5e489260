/*
 * Declares no members; DatabaseManager holds a Marker field that starts null.
 */
package com.lantavia.clueful.sdk;

public interface Marker {
}

package com.lantavia.clueful.sdk;

/**
 * Called once per stored APPCLUES row by forEachAppClues.
 */
public interface AppCluesCallback {
    // should return: -1 'stop enumeration', 0 'continue enumeration'
    int onAppClues(AppClues c);
}

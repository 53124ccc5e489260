/*
 * Mutable holder for one APPCLUES row, written and read by CluesDatabase.
 */
package com.lantavia.clueful.sdk;

public final class AppClues {
    public String packageName;
    public String version;
    public int    rev;
    public String clues;
    public String params;
}

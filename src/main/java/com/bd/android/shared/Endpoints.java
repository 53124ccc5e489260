package com.bd.android.shared;

/**
 * Endpoints shared by the license code.
 */
final class Endpoints
{
    /**
     * This class only holds constants, so no instance is ever made.
     */
    private Endpoints() {}

    /**
     * Receives the product license status updates.
     */
    static final Endpoint LITHIUM = new Endpoint("jose", "lithium");
}

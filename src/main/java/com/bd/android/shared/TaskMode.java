package com.bd.android.shared;

/**
 * Enumerator with task modes
 * */
enum TaskMode
{
    /* modes of action */
    CHECK, NEW_SERIAL
}

/*
 * Declares operations on an accessibility record that take and return plain Object references, so
 * callers need no AccessibilityRecord type.
 */
package accessibility.compat;

/**
 * Access to {@link android.view.accessibility.AccessibilityRecord} through
 * plain objects.
 */
interface AccessibilityRecordApi {
    Object obtain();

    void setFromIndex(Object recordObj, int value);

    void setScrollable(Object recordObj, boolean scrollable);

    void setItemCount(Object recordObj, int count);

    void setToIndex(Object recordObj, int index);

}

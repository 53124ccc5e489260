package accessibility.compat;

/**
 * Access to {@link android.view.accessibility.AccessibilityRecord} through
 * plain objects.
 */
interface AccessibilityRecordApi {
    /**
     * Returns a new record as a plain object; pass it as recordObj to the setters below.
     */
    Object obtain();

    void setFromIndex2(Object recordObj, int value);

    void setScrollable2(Object recordObj, boolean scrollable);

    void setItemCount2(Object recordObj, int count);

    void setToIndex2(Object recordObj, int index);

}

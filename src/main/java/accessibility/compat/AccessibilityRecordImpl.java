/*
 * Forwards each operation to the platform AccessibilityRecord by casting the Object argument back,
 * so any argument that is not an AccessibilityRecord throws ClassCastException.
 */
package accessibility.compat;

import android.view.accessibility.AccessibilityRecord;

class AccessibilityRecordImpl extends AccessibilityRecordStub
{
    @Override
    public final Object obtain() { return AccessibilityRecord.obtain(); }

    @Override
    public final void setFromIndex(Object recordObj, int value) { ((AccessibilityRecord)recordObj).setFromIndex(value); }

    @Override
    public final void setScrollable(Object recordObj, boolean scrollable) { ((AccessibilityRecord)recordObj).setScrollable(scrollable); }

    @Override
    public final void setItemCount(Object recordObj, int count) { ((AccessibilityRecord)recordObj).setItemCount(count); }

    @Override
    public final void setToIndex(Object recordObj, int index) { ((AccessibilityRecord)recordObj).setToIndex(index); }
}

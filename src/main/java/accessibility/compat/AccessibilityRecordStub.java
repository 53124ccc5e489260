/*
 * Gives every operation a no-op body: obtain() returns null and the setters ignore their
 * arguments, so subclasses override only what they forward.
 */
package accessibility.compat;

/**
 * Implementation that does nothing.
 */
class AccessibilityRecordStub implements AccessibilityRecordApi
{
    @Override
    public Object obtain() { return null; }
    @Override
    public void setFromIndex(Object recordObj, int value) {}
    @Override
    public void setItemCount(Object recordObj, int count) {}
    @Override
    public void setScrollable(Object recordObj, boolean scrollable) {}
    @Override
    public void setToIndex(Object recordObj, int index) {}
}

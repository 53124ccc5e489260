/*
 * Adds no behavior; AccessibilityRecordImplFinal extends it and inherits the platform-forwarding
 * methods unchanged.
 */
package accessibility.compat;

class AccessibilityRecordImplCompat extends AccessibilityRecordImpl
{
}

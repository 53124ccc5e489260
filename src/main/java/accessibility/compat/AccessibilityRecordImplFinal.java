/*
 * Adds no behavior, so every call reaches AccessibilityRecordImpl's forwarding methods.
 */
package accessibility.compat;

final class AccessibilityRecordImplFinal extends AccessibilityRecordImplCompat
{
}

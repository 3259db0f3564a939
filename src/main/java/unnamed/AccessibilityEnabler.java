/*
 * Subclasses Gson's reflection accessor so that makeAccessible calls setAccessible(true) directly
 * on each member it receives.
 */
package unnamed;

import com.google.gson.internal.reflect.ReflectionAccessor;

import java.lang.reflect.AccessibleObject;

public final class AccessibilityEnabler extends ReflectionAccessor
{
    @Override
    public void makeAccessible(final AccessibleObject accessibleObject) {
        accessibleObject.setAccessible(true);
    }
}

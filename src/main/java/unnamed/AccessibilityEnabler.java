package unnamed;

import java.lang.reflect.AccessibleObject;

public final class AccessibilityEnabler extends ReflectionHook
{
    @Override
    public void makeAccessible(final AccessibleObject accessibleObject) {
        accessibleObject.setAccessible(true);
    }
}

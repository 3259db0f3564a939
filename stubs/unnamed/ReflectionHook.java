package unnamed;

import java.lang.reflect.AccessibleObject;

/** Stand-in for the bundled JSON library's reflection accessor base: opens a field or method to reflection. */
public abstract class ReflectionHook {
    public abstract void makeAccessible(AccessibleObject accessibleObject);
}

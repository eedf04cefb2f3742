/*
 * Reads a lazily delegated property by reflection. Each invoke looks up the owner's declared
 * name$delegate field and returns its Lazy value for the receiver passed as the first argument.
 */
package unnamed;

import java.lang.reflect.Field;

/**
 * Reference to the lazily delegated property name of owner; invoking it with a receiver yields
 * the value held by the receiver's name$delegate.
 */
public final class PropertyReference1Impl implements Callable<Object> {
    private final Class<?> owner;

    private final String name;

    private final String signature;

    public PropertyReference1Impl(Class<?> owner, String name, String signature) {
        this.owner = owner;
        this.name = name;
        this.signature = signature;
    }

    @Override
    public Object invoke(Object... parameters) {
        try {
            // The field is looked up on every call, not cached; getDeclaredField finds only fields
            // that owner itself declares, not inherited ones.
            Field delegate = owner.getDeclaredField(name + "$delegate");
            delegate.setAccessible(true);
            return ((Lazy<?>) delegate.get(parameters[0])).getValue();
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked, with the signature as the message.
            throw new IllegalStateException(signature, e);
        }
    }
}

/*
 * Specialises ObjectMessage for an Object array payload, adding a size, indexed access and a
 * readable toString on top of the inherited compression.
 */
package com.renrilin.messaging.message;

import java.util.Arrays;

public abstract class ObjectArrayMessage extends ObjectMessage {

    private static final long serialVersionUID = -7765108924600098531L;

    public ObjectArrayMessage() {
        super();
    }

    public ObjectArrayMessage(Object[] array) {
        super(array);
    }

    public Object[] getObjectArray() {
        // Throws ClassCastException if the stored object is something other than an Object array.
        return (Object[]) super.getObject();
    }

    public int size() {
        Object[] array = getObjectArray();
        return array != null ? array.length : 0;
    }

    public Object get(int index) {
        Object[] array = getObjectArray();
        // A null array returns null for any index; otherwise an index out of range throws.
        return array != null ? array[index] : null;
    }

    @Override
    public String toString() {
        Object[] array = getObjectArray();
        StringBuilder buffer = new StringBuilder();
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append(Arrays.toString(array));
        buffer.append(" ]");
        return buffer.toString();
    }
}

/*
 * Hands out reusable JNA out-parameter holders, one pool for pointer references and one for size_t
 * references, behind a lazily built singleton. A caller takes a wrapper from getPointerByReference
 * or getSizeTPointer, passes it to a native call, reads the result and then closes it, for example
 * in try-with-resources. Closing zeroes the stored value and pushes the wrapper back onto its
 * pool's free stack. Both pools use MAX_PTR_BY_REF only as the count at which growth starts being
 * logged, and they create new wrappers whenever none are free.
 */
package com.renrilin.jna.pool;

import com.renrilin.jna.types.SizeTPointerByReference;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import org.apache.commons.lang3.concurrent.LazyInitializer;

@PropertyContainer
public class ByReferencePool {
    /**
     * Read once when the singleton is first built, so a change takes effect only after restart; it
     * is a logging threshold, not a hard cap.
     */
    @Property(name = "c42.jna.pool.by_reference.size", defaultValue = "64", requiresRestart = true)
    @PropertyDescription(
        "Largest number of ByReference objects that we expect to need concurrently;  "
            + "this can grow but there will be log warnings")
    public static IntProperty MAX_PTR_BY_REF = IntProperty.create();

    private final ResettableObjectPool<PointerByReferenceWrapper> pointerByReferencePool =
        new ResettableObjectPool<>("PointerByReferencePool", MAX_PTR_BY_REF.getValueAsPrimitive(),
            PointerByReferenceWrapper::new);

    private final ResettableObjectPool<SizeTPointerByReferenceWrapper> sizeTPointerByReferencePool =
        new ResettableObjectPool<>("SizeTPointerByReferencePool", MAX_PTR_BY_REF.getValueAsPrimitive(),
            SizeTPointerByReferenceWrapper::new);

    /**
     * LazyInitializer builds the pool object on the first get() and returns that same instance
     * afterwards.
     */
    private static final LazyInitializer<ByReferencePool> Instance = new LazyInitializer<ByReferencePool>() {

        @Override protected ByReferencePool initialize() {
            return new ByReferencePool();
        }
    };

    public static PointerByReferenceWrapper getPointerByReference() {
        // LazyInitializer.get() declares a checked ConcurrentException, so it and any failure
        // while creating a wrapper are rethrown unchecked.
        try {
            return Instance.get().pointerByReferencePool.checkoutObject();
        } catch (Exception ex) {
            throw new RuntimeException("Cannot get pooled PointerByReference", ex);
        }
    }

    public static SizeTPointerByReferenceWrapper getSizeTPointer() {
        try {
            return Instance.get().sizeTPointerByReferencePool.checkoutObject();
        } catch (Exception ex) {
            throw new RuntimeException("Cannot get pooled SizeTPointerByReference", ex);
        }
    }

    public static class PointerByReferenceWrapper extends PointerByReference implements IResettableObject {
        private final ResettableObjectPool<PointerByReferenceWrapper> pool;

        /**
         * With no pool, close() only clears the value.
         */
        public PointerByReferenceWrapper() {
            this.pool = null;
        }

        public PointerByReferenceWrapper(final ResettableObjectPool<PointerByReferenceWrapper> pool) {
            this.pool = pool;
        }

        /**
         * Zeroing before release means the next borrower starts from a NULL pointer rather than
         * the previous call's result.
         */
        @Override public void close() {
            super.setValue(Pointer.NULL);
            if (pool != null) {
                pool.releaseObject(this);
            }
        }
    }

    public static class SizeTPointerByReferenceWrapper extends SizeTPointerByReference implements IResettableObject {
        private final ResettableObjectPool<SizeTPointerByReferenceWrapper> pool;

        public SizeTPointerByReferenceWrapper() {
            this.pool = null;
        }

        public SizeTPointerByReferenceWrapper(final ResettableObjectPool<SizeTPointerByReferenceWrapper> pool) {
            this.pool = pool;
        }

        @Override public void close() {
            super.setValue(0);
            if (pool != null) {
                pool.releaseObject(this);
            }
        }
    }
}

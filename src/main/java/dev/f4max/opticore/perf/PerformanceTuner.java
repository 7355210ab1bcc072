/*
 * Keeps a flag, two ints and a double per instance, but no method here reads or writes them
 * directly. Each public method unboxes its arguments from an Object array and passes the instance,
 * a value, a constant long and a long key to one of eleven static linkSite methods. Each linkSite
 * method builds a CallSite once, through the handle for CallSiteBootstrap.bootstrap. It caches the
 * site, or the LinkageError raised while building it, in a shared twelve-slot array and then calls
 * the site's target with invokeExact. The constructor links the first three sites, and each public
 * method uses one of the rest.
 */
package dev.f4max.opticore.perf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Holds runtime performance settings: tick rate, buffer size and boost factor.
 * All access goes through dynamically linked call sites.
 */
public final class PerformanceTuner {

    private boolean prepared;
    private int tickRate;
    private int bufferSize;
    private double boostFactor;

    /**
     * The key is built as keyHigh in bits 32–63, the low 16 bits of keyMiddle in bits 16–31 and
     * keyLow in bits 0–15. The left shift by 48 followed by an unsigned right shift drops any
     * higher bits without sign extension. For example, keyHigh 1, keyMiddle 2 and keyLow 3 give
     * 0x0000000100020003.
     */
    public PerformanceTuner(int keyHigh, int keyMiddle, char keyLow) {
        // The three arguments are packed into one key passed to every call site
        long key = (long) keyHigh << 32 | (long) keyMiddle << 48 >>> 32 | (long) keyLow << 48 >>> 48;
        // The int handed to the site comes from lookupMemo, whose second argument mixes a constant
        // with the key, so the value depends on both.
        linkSite0(this, lookupMemo(16292, 0x606b0c080fcab139L ^ key), 6026405948380792752L, key);
        linkSite1(this, lookupMemo(12864, 0x4533bea1f57abcdcL ^ key), 6026547575421373588L, key);
        linkSite2(this, 1.0, 6023186224154691334L, key);
    }

    public void enable(Object[] args) {
        // args[0] must be a non-null Long. Anything else fails at the cast or the unboxing before
        // any site is touched.
        long key = (Long) args[0];
        linkSite3(this, true, -1582036673555343502L, key);
    }

    public void setBufferSize(Object[] args) {
        long key = (Long) args[0];
        int value = (Integer) args[1];
        linkSite4(this, value, 6813440311955999388L, key);
    }

    public void setTickRate(Object[] args) {
        long key = (Long) args[0];
        int value = (Integer) args[1];
        linkSite5(this, value, -8311957011553102957L, key);
    }

    public void setBoostFactor(Object[] args) {
        // Unlike the other setters, the value comes first and the key second in the array.
        double value = (Double) args[0];
        long key = (Long) args[1];
        linkSite6(this, value, -4466543008416606573L, key);
    }

    public boolean isPrepared(Object[] args) {
        long key = (Long) args[0];
        return linkSite7(this, -8685135758629815807L, key);
    }

    public int getTickRate(Object[] args) {
        long key = (Long) args[0];
        return linkSite8(this, -7164634841534625664L, key);
    }

    public int getBufferSize(Object[] args) {
        long key = (Long) args[0];
        return linkSite9(this, 1017973785815535894L, key);
    }

    public double getBoostFactor(Object[] args) {
        long key = (Long) args[0];
        return linkSite10(this, -6585139468553179124L, key);
    }

    /**
     * The slot is the XOR of the ordinal, the low 15 bits of site and a constant. It must come out
     * as 0 or 1, because seeds and memo both have length 2. Each slot is computed once, so only
     * the first call for a slot decides its cached value, whatever site later callers pass.
     */
    private static int lookupMemo(int seedOrdinal, long site) {
        int slot = seedOrdinal ^ (int) (site & 0x7fffL) ^ 0x5d2f;
        if (memo[slot] == null) {
            memo[slot] = (int) (seeds[slot] ^ site);
        }
        return memo[slot];
    }

    /**
     * T is erased, so the original throwable, checked or not, propagates unchanged. The
     * RuntimeException return type lets callers write throw rethrow(t), so the compiler sees that
     * path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Filled by the static initializer, with one long per 8-character chunk of the packed text.
     */
    private static final long[] seeds;
    /**
     * Lazily filled cache of lookupMemo results, indexed by the same slot as seeds.
     */
    private static final Integer[] memo;

    // Each 8-byte chunk of the packed text decodes to one seed
    static {
        // Each pass takes the next 8 characters, turns them into bytes and folds them into one
        // long XORed with decodeKey.
        try {
            long decodeKey = 68261782982863L;
            long[] decoded = new long[2];
            int index = 0;
            String packed = "";
            int length = "".length();
            int offset = 0;
            while (true) {
                int start = offset;
                offset += 8;
                byte[] bytes = packed.substring(start, offset).getBytes("");
                // Big-endian assembly: bytes[0] becomes the top byte. The & 0xff masks stop sign
                // extension, since without them a byte of -1 would set every higher bit.
                decoded[index++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                        | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ decodeKey;
                // seeds and memo are assigned only here, once the offset reaches the text length,
                // so each final field is set exactly once.
                if (offset >= length) {
                    seeds = decoded;
                    memo = new Integer[2];
                    break;
                }
            }
        } catch (Throwable t) {
            // Any throwable leaves the static initializer. The JVM wraps a non-Error in
            // ExceptionInInitializerError, and after that the class cannot be used.
            throw rethrow(t);
        }
    }

    /**
     * Slot 0 is read first. If it is empty, the site is built and stored, or the LinkageError is
     * stored instead, so later calls rethrow that same error rather than retry. invokeExact needs
     * the target type to match void(Object,int,long,long) exactly, and Linkage.site checks this
     * before caching.
     */
    private static void linkSite0(Object arg0, int arg1, long arg2, long arg3) {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intStoreType()), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(0, null, err);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * The bootstrap handle lives in slot 1 and is shared by every linkSite method. A failed
     * findStatic is turned into a LinkageError by Linkage.failure and cached like any other.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(CallSiteBootstrap.class, "bootstrap", handleType()), null);
            } catch (ReflectiveOperationException e) {
                cell = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError err) {
                cell = Linkage.keep(1, null, err);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * This is the standard bootstrap shape: a Lookup, a name and a MethodType, returning a
     * CallSite.
     */
    private static MethodType handleType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType intStoreType() {
        return MethodType.methodType(void.class, Object.class, int.class, long.class, long.class);
    }

    /**
     * Same as linkSite0, but cached in slot 2. Both ask for an empty name and the same type, so
     * only the constant and key passed at call time tell their calls apart.
     */
    private static void linkSite1(Object arg0, int arg1, long arg2, long arg3) {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intStoreType()), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(2, null, err);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses slot 3 and the double store type. The constructor passes 1.0 here.
     */
    private static void linkSite2(Object arg0, double arg1, long arg2, long arg3) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleStoreType()), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(3, null, err);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType doubleStoreType() {
        return MethodType.methodType(void.class, Object.class, double.class, long.class, long.class);
    }

    /**
     * Uses slot 4. enable always passes true here.
     */
    private static void linkSite3(Object arg0, boolean arg1, long arg2, long arg3) {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanStoreType()), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(4, null, err);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType booleanStoreType() {
        return MethodType.methodType(void.class, Object.class, boolean.class, long.class, long.class);
    }

    /**
     * Uses slot 5 and serves setBufferSize.
     */
    private static void linkSite4(Object arg0, int arg1, long arg2, long arg3) {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intStoreType()), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(5, null, err);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses slot 6 and serves setTickRate.
     */
    private static void linkSite5(Object arg0, int arg1, long arg2, long arg3) {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intStoreType()), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(6, null, err);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses slot 7 and serves setBoostFactor.
     */
    private static void linkSite6(Object arg0, double arg1, long arg2, long arg3) {
        Linkage cell = Linkage.cells.get(7);
        if (cell == null) {
            try {
                cell = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleStoreType()), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(7, null, err);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses slot 8 and serves isPrepared.
     */
    private static boolean linkSite7(Object arg0, long arg1, long arg2) {
        Linkage cell = Linkage.cells.get(8);
        if (cell == null) {
            try {
                cell = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanLoadType()), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(8, null, err);
            }
        }
        try {
            // The (boolean) cast is part of the call's symbolic type. Without it invokeExact would
            // expect an Object return and throw WrongMethodTypeException.
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1, arg2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType booleanLoadType() {
        return MethodType.methodType(boolean.class, Object.class, long.class, long.class);
    }

    /**
     * Uses slot 9 and serves getTickRate. As in linkSite7, the (int) cast fixes the exact return
     * type.
     */
    private static int linkSite8(Object arg0, long arg1, long arg2) {
        Linkage cell = Linkage.cells.get(9);
        if (cell == null) {
            try {
                cell = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intLoadType()), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(9, null, err);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1, arg2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType intLoadType() {
        return MethodType.methodType(int.class, Object.class, long.class, long.class);
    }

    /**
     * Uses slot 10 and serves getBufferSize. It shares intLoadType with linkSite8, so the constant
     * argument is what differs between them.
     */
    private static int linkSite9(Object arg0, long arg1, long arg2) {
        Linkage cell = Linkage.cells.get(10);
        if (cell == null) {
            try {
                cell = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intLoadType()), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(10, null, err);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1, arg2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Uses slot 11 and serves getBoostFactor.
     */
    private static double linkSite10(Object arg0, long arg1, long arg2) {
        Linkage cell = Linkage.cells.get(11);
        if (cell == null) {
            try {
                cell = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", doubleLoadType()), null);
            } catch (LinkageError err) {
                cell = Linkage.keep(11, null, err);
            }
        }
        try {
            return (double) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1, arg2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType doubleLoadType() {
        return MethodType.methodType(double.class, Object.class, long.class, long.class);
    }

    /**
     * Each cell holds either the linked object or the LinkageError that linking raised, never both
     * as produced by these callers.
     */
    private static final class Linkage {
        /**
         * Slot 0 is linkSite0, slot 1 the bootstrap handle, and slots 2–11 linkSite1 through
         * linkSite10.
         */
        static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<>(12);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, and reading back returns whatever won.
         * Threads that race to link therefore all use the first cell stored.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is thrown again on every access.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        /**
         * Reflective exceptions become the matching LinkageError, for example
         * NoSuchMethodException becomes NoSuchMethodError with the same message. A cause that is
         * already a LinkageError is returned as is. The three exception types are unrelated, so at
         * most one override applies, and IncompatibleClassChangeError is the fallback.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) failure = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) failure = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) failure = new NoSuchFieldError(e.getMessage());
            failure.initCause(e.getCause() == null ? e : e.getCause());
            return failure;
        }

        /**
         * The bootstrap must take at least two parameters, with Lookup first. Its result is passed
         * through an identity handle for the class in args[2], which converts it to that type.
         * Errors pass through, and anything else is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * args[2] is the requested MethodType. The check that the target type equals it means a
         * cached site will not fail later inside invokeExact on a type mismatch. A non-CallSite
         * result or a mismatch ends in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object created = bootstrap.invokeWithArguments(args);
                if (!(created instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) created).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return created;
            } catch (Error err) {
                throw err;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }
    }
}

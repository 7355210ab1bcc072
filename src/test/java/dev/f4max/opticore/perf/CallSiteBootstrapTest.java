/*
 * Checks that CallSiteBootstrap links a void-returning site to a setter and an int-returning site
 * to a getter of the same field, ignoring the trailing long arguments.
 */
package dev.f4max.opticore.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import org.junit.jupiter.api.Test;

class CallSiteBootstrapTest {

    private int tickRate;

    @Test
    void storeSiteWritesTheNamedFieldAndLoadSiteReadsItBack() throws Throwable {
        // The lookup's class is this test class, so bootstrap resolves tickRate on this instance.
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodType store = MethodType.methodType(void.class, Object.class, int.class, long.class, long.class);
        MethodType load = MethodType.methodType(int.class, Object.class, long.class, long.class);

        CallSiteBootstrap.bootstrap(lookup, "tickRate", store).getTarget().invokeExact((Object) this, 40, 1L, 2L);
        int read = (int) CallSiteBootstrap.bootstrap(lookup, "tickRate", load).getTarget().invokeExact((Object) this, 3L, 4L);

        assertEquals(40, tickRate);
        assertEquals(40, read);
    }
}

package dev.f4max.opticore.perf;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Links PerformanceTuner's call sites to the fields of the calling class.
 * A site returning void stores its value into the field its name gives; any other site loads it.
 */
public final class CallSiteBootstrap {

    public static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type)
            throws ReflectiveOperationException {
        Class<?> owner = lookup.lookupClass();
        MethodHandle access = type.returnType() == void.class
                ? lookup.findSetter(owner, name, type.parameterType(1))
                : lookup.findGetter(owner, name, type.returnType());
        // The trailing site number and key are dropped, never read
        int used = access.type().parameterCount();
        MethodHandle target = access.asType(type.dropParameterTypes(used, type.parameterCount()));
        return new ConstantCallSite(MethodHandles.dropArguments(target, used,
                type.parameterList().subList(used, type.parameterCount())));
    }
}

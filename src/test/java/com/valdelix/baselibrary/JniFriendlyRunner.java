package com.valdelix.baselibrary;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Loads the JNI classes with the normal class loader instead of each sandbox's, so each native
 * stand-in is bound once per JVM (a JVM binds a native library to one class loader).
 */
public class JniFriendlyRunner extends RobolectricTestRunner {
    public JniFriendlyRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("com.valdelix.macrochip.OpenglJni")
                .doNotAcquireClass("com.valdelix.macrochip.sdk.JNIManage")
                .doNotAcquireClass("com.valdelix.macrochip.sdk.FFmpegJni")
                .build();
    }
}

package com.pelmezo.ktv.activity;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with the service replacement (stubs/ktvserver) loaded once for the JVM rather than once per sandbox,
 * so that every test class, whatever its configuration, starts and stops the same server.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Classes under "ktvserver." load from the JVM's own loader, not each sandbox's, so every
        // sandbox sees one server and its static state.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("ktvserver.").build();
    }
}

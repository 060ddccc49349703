package com.zenbetix.android;

import backend.Backend;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with the backend replacement: one backend for the JVM, started before the app's
 * classes load, and its classes (with gson, which its state is made of) kept out of the sandboxes so
 * that every test talks to the same one.
 */
public class StampoTestRunner extends RobolectricTestRunner {
    public StampoTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        // a fresh connection for each request, as the backend may close an idle one between two
        System.setProperty("http.keepAlive", "false");
        Backend.shared();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("backend")
                .doNotAcquirePackage("com.google.gson")
                // Packages don't count in a sandbox's identity, classes do: this keeps plain Robolectric
                // tests (which start the app without the backend) out of these tests' sandbox.
                .doNotAcquireClass(Backend.class.getName())
                .build();
    }
}

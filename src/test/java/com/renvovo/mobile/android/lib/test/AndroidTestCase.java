/*
 * Lets JUnit 3-style TestCase subclasses run under RobolectricTestRunner. Runner replaces JUnit
 * 4's method discovery with testMethods, both in the outer runner and in the helper runner that
 * Robolectric builds inside its sandbox, so both pick the same methods. A method is picked when it
 * is public, takes no arguments and has a name starting with "test", inherited methods included.
 */
package com.renvovo.mobile.android.lib.test;

import junit.framework.TestCase;

import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the instrumentation-style tests: a JUnit 3 TestCase whose public test* methods run
 * under Robolectric, which stands for the device here.
 */
@RunWith(AndroidTestCase.Runner.class)
public abstract class AndroidTestCase extends TestCase {

    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected List<FrameworkMethod> computeTestMethods() {
            // Picks methods by name, not by @Test annotation.
            return testMethods(getTestClass().getJavaClass());
        }

        @Override
        protected HelperTestRunner getHelperTestRunner(Class<?> bootstrappedTestClass) throws InitializationError {
            // The helper runner works on the class as loaded in Robolectric's sandbox, so it needs
            // the same selection as the outer runner.
            return new HelperTestRunner(bootstrappedTestClass) {
                @Override
                protected List<FrameworkMethod> computeTestMethods() {
                    return testMethods(getTestClass().getJavaClass());
                }
            };
        }
    }

    /** The public no-argument test* methods, as JUnit 3 finds them. */
    static List<FrameworkMethod> testMethods(Class<?> testClass) {
        List<FrameworkMethod> methods = new ArrayList<FrameworkMethod>();
        // getMethods returns public methods only, inherited ones included; for example testLogin()
        // is picked, while testLogin(int) and setUp() are not.
        for (Method m : testClass.getMethods()) {
            if (m.getName().startsWith("test") && m.getParameterTypes().length == 0) {
                methods.add(new FrameworkMethod(m));
            }
        }
        return methods;
    }
}

/*
 * Stand-in for the wnyzfmrdwa runtime library: getRuntime wraps java.lang.Runtime.getRuntime().
 */
package wnyzfmrdwa;

public class Runtime {
    private static final Runtime instance = new Runtime(java.lang.Runtime.getRuntime());

    private final java.lang.Runtime runtime;

    private Runtime(java.lang.Runtime runtime) {
        this.runtime = runtime;
    }

    public static Runtime getRuntime() {
        return instance;
    }
}

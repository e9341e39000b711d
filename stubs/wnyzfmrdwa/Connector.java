/*
 * Stand-in for the wnyzfmrdwa connector library: hands each call on to javax.microedition.io.Connector.
 */
package wnyzfmrdwa;

import java.io.IOException;

import javax.microedition.io.Connection;

public class Connector {
    public static Connection open(String name) throws IOException {
        return javax.microedition.io.Connector.open(name);
    }

    public static Connection open(String name, int mode, boolean timeouts) throws IOException {
        return javax.microedition.io.Connector.open(name, mode, timeouts);
    }
}

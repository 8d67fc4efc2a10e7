/*
 * Holds a name and a URL in package-visible fields, with no methods.
 */
package telbedor.startup;

import java.net.URL;

public class App {
	String name;
	URL url;
}

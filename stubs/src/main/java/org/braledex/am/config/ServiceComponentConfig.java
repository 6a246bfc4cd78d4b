// Stand-in for the server configuration framework's type of a service's configuration.
package org.braledex.am.config;

/** The configuration of a service component. */
public interface ServiceComponentConfig {
}

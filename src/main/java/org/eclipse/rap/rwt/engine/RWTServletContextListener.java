/*
 * Implements a servlet context listener whose startup and shutdown callbacks both do nothing.
 */
package org.eclipse.rap.rwt.engine;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

public class RWTServletContextListener implements ServletContextListener {
  /**
   * Runs when the web application starts; the empty body performs no setup.
   */
  @Override
  public void contextInitialized( ServletContextEvent context ) {
  }

  @Override
  public void contextDestroyed( ServletContextEvent sce ) {
  }
}

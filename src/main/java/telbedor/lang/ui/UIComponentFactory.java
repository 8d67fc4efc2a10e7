package telbedor.lang.ui;

/**
 * Makes UI components for tools; the host hands one in with a request.
 */
public interface UIComponentFactory {
}

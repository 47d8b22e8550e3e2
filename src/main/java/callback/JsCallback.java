package callback;

/**
 * Handed with each call from a page to the app's bridge methods, for their answer to the page.
 */
public interface JsCallback {
}

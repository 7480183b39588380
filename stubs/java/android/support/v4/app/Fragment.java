/*
 * Replacement for the support library's Fragment (android.support.v4 is not served in a usable
 * version): hands on to the framework's android.app.Fragment.
 */
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}

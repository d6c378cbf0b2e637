/*
 * Sits in FragmentManager's own package so app code can reach its package-private
 * noteStateNotSaved through one static call.
 */
package androidx.fragment.app;

/** Reaches FragmentManager's package-private members from the app. */
public class FragmentManagerHelper {

    /** Clears the manager's "state saved" mark, so transactions may be committed again. */
    public static void noteStateNotSaved(FragmentManager fragmentManager) {
        fragmentManager.noteStateNotSaved();
    }
}

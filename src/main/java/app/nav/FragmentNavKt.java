/*
 * Finds the NavController for a fragment by delegating to NavHostFragment's lookup.
 */
package app.nav;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import kotlin.jvm.internal.Intrinsics;

public final class FragmentNavKt {
    public static final NavController findNavController(Fragment fragment) {
        Intrinsics.checkNotNullParameter(fragment, "<this>");
        // Throws if the fragment is not inside a navigation host.
        return NavHostFragment.Companion.findNavController(fragment);
    }
}

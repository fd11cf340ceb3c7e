/*
 * Declares a final utility class with one static method taking a placement listener and a
 * placement.
 */
package placement;

import com.hyprmx.android.sdk.placement.Placement;
import com.hyprmx.android.sdk.placement.PlacementListener;

public final class PlacementUtils {

    public static void notifyPlacement(PlacementListener listener, Placement placement) {
    }
}

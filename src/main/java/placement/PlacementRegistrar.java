/*
 * Holds one static entry point that takes a placement listener together with a placement.
 */
package placement;

import com.hyprmx.android.sdk.placement.Placement;
import com.hyprmx.android.sdk.placement.PlacementListener;

public final class PlacementRegistrar {
    public static void registerPlacement(PlacementListener callback, Placement placement) {
   }
}

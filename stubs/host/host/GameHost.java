// Stand-in for the game's native engine: launches MainActivity under Robolectric and sends each
// line of a calls file (-Dcalls=FILE, default stubs/host/calls.txt) to NativeBridge, as the engine
// would. "NAME JSON" goes to call, "async NAME JSON" to callAsync with a fresh id; blank lines and
// lines starting with # are skipped. Each reply is printed as "NAME -> JSON"; callbacks and events
// are printed by NativeEngineShadow. Run: mvn -q test -Dtest=GameHost -Dcalls=FILE
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.glera.mobilesdk.MainActivity;

import gms.nativeBridge.NativeBridge;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameHost {

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        int callbackId = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "stubs/host/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            boolean async = line.startsWith("async ");
            if (async) {
                line = line.substring("async ".length()).trim();
            }
            int space = line.indexOf(' ');
            String name = space < 0 ? line : line.substring(0, space);
            String params = space < 0 ? "{}" : line.substring(space + 1).trim();
            String reply = async
                    ? NativeBridge.callAsync(name, params, ++callbackId)
                    : NativeBridge.call(name, params);
            System.out.println(name + " -> " + reply);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

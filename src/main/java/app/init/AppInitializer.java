/*
 * Registers three fixed strings through FlicManager.setAppCredentials in a single static call.
 */
package app.init;

import flic.FlicManager;

public class AppInitializer {
    public static void initialize() {
        FlicManager.setAppCredentials(
                "YOUR_APP_ID",
                "YOUR_APP_SECRET",
                "DemoApp"
        );
    }
}

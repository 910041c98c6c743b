package app.init;

import flic.ipc.h_2;

public class AppInitializer {
    public static void initialize() {
        h_2.t(
                "YOUR_APP_ID",
                "YOUR_APP_SECRET",
                "DemoApp"
        );
    }
}

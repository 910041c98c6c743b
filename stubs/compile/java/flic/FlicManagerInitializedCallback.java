// Stand-in for the Flic button library (not served by any registry): told when the manager is connected
// to the Flic app.
package flic;

public interface FlicManagerInitializedCallback {
  void onInitialized(FlicManager manager);
}

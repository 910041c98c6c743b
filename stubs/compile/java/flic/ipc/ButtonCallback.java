// Stand-in for the Flic button library (not served by any registry): the callback a library client may
// register with the Flic app. The app listens through broadcasts only, so it registers none.
package flic.ipc;

import android.os.IInterface;

public interface ButtonCallback extends IInterface {
}

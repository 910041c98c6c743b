// Stands in for the old Android support library's android.support.v4.view.ViewCompat, which is not served;
// slidinguppanel 3.4.0 was built against it. Only the members slidinguppanel calls, each passed on to the
// framework's View.
package android.support.v4.view;

import android.view.View;

public final class ViewCompat {

  public static boolean canScrollHorizontally(View view, int direction) {
    return view.canScrollHorizontally(direction);
  }

  public static boolean canScrollVertically(View view, int direction) {
    return view.canScrollVertically(direction);
  }

  public static void postInvalidateOnAnimation(View view) {
    view.postInvalidateOnAnimation();
  }

  public static void setTranslationY(View view, float translationY) {
    view.setTranslationY(translationY);
  }
}

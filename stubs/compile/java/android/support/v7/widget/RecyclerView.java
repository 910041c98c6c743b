// Stands in for the old Android support library's android.support.v7.widget.RecyclerView, which is not
// served; slidinguppanel 3.4.0 (ScrollableViewHelper) tests its scrollable view against it. Only the types
// and members slidinguppanel calls. No view of this app is one (the app uses androidx), so the test is
// always false and nothing here is ever run; the types only have to exist.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class RecyclerView extends ViewGroup {

  public RecyclerView(Context context) {
    super(context);
  }

  public abstract Adapter getAdapter();

  public abstract LayoutManager getLayoutManager();

  public abstract int getChildLayoutPosition(View child);

  public abstract static class Adapter {
    public abstract int getItemCount();
  }

  public abstract static class LayoutManager {
    public abstract int getDecoratedBottom(View child);

    public abstract int getDecoratedMeasuredHeight(View child);

    public abstract int getDecoratedTop(View child);
  }
}

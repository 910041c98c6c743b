/*
 * Shows one drawable from an array of resource ids in an ImageView, chosen by index.
 */
package app.alert;

import android.widget.ImageView;

public class FrameAnimator {
    private ImageView view;
    private int[] frames;

    public FrameAnimator(ImageView view, int[] drawableFrames) {
        setup(view, drawableFrames);
    }

    private void setup(ImageView view, int[] drawableFrames) {
        this.view = view;
        frames = drawableFrames;
        start();
    }

    private void start() {
        drawFrame(0);
    }

    private void drawFrame(int i) {
        // Frame 0 is drawn during construction, so an empty array throws there. Any index outside
        // the array throws here.
        view.setImageResource(frames[i]);
    }

    public void showFrame(int i) {
        drawFrame(i);
    }
}

/*
 * A horizontal scroll view that reports every scroll position change to one optional listener,
 * after running the base class handling.
 */
package app.schedule;

import android.content.Context;
import android.widget.HorizontalScrollView;

public class ObservableScrollView extends HorizontalScrollView {

    public ScrollListener scrollViewListener = null;

    public ObservableScrollView(Context context) {
        super(context);
    }


    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollViewListener != null) {
            scrollViewListener.onScrolled(this, l, t, oldl, oldt);
        }
    }

    /**
     * A later call replaces the earlier listener, and passing null stops the notifications.
     */
    public void setScrollViewListener(ScrollListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }
}

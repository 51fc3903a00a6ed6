/*
 * Callback that receives the scrolled view together with its new and previous scroll positions.
 */
package app.schedule;

public interface ScrollListener {
    void onScrolled(ObservableScrollView scrollView, int l, int t, int oldl, int oldt);
}

// Stand-in for the LazyLayout library, which no registry here serves: a layout that shows its one
// content child, a progress bar, or an error text, by state. Written from the app's calls only.
package me.mauricee.lazyLayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class LazyLayout extends FrameLayout {
    public static final int ERROR = -1;
    public static final int LOADING = 0;
    public static final int SUCCESS = 1;

    private final ProgressBar progress;
    private final TextView error;
    private SwipeRefreshLayout swipeRefreshLayout;
    private int state = SUCCESS;

    public LazyLayout(Context context) {
        this(context, null);
    }

    public LazyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        progress = new ProgressBar(context);
        error = new TextView(context);
        error.setGravity(Gravity.CENTER);
        error.setCompoundDrawablePadding((int) (8 * getResources().getDisplayMetrics().density));
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LazyLayout);
        error.setText(a.getText(R.styleable.LazyLayout_errorText));
        state = a.getInt(R.styleable.LazyLayout_state, SUCCESS);
        a.recycle();
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(error, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        show();
    }

    /**
     * A pager can take its page out in the middle of a layout pass and put it back later; the
     * window then drops the layout request of the parents and leaves this one's, which stops every
     * later request of the content. It is asked for again here, so that the new parents carry it.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isLayoutRequested()) requestLayout();
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        setState(state, true);
    }

    /** [animate] is accepted for the callers; the stand-in switches at once. */
    public void setState(int state, boolean animate) {
        this.state = state;
        if (swipeRefreshLayout != null && state != LOADING) swipeRefreshLayout.setRefreshing(false);
        show();
    }

    public CharSequence getErrorText() {
        return error.getText();
    }

    public void setErrorText(CharSequence text) {
        error.setText(text);
    }

    public void setErrorIcon(Drawable icon) {
        error.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
    }

    /** While the content shows, a pull refreshes it; the layout's own progress stays hidden. */
    public void setupWithSwipeRefreshLayout(SwipeRefreshLayout layout) {
        swipeRefreshLayout = layout;
    }

    private void show() {
        boolean pulled = swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing();
        progress.setVisibility(state == LOADING && !pulled ? VISIBLE : GONE);
        error.setVisibility(state == ERROR ? VISIBLE : GONE);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != progress && child != error) child.setVisibility(state == SUCCESS ? VISIBLE : INVISIBLE);
        }
    }
}

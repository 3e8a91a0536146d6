/*
 * Passes every touch on to the wrapped scrolling view without consuming any. The y of each press
 * is kept. A later move more than pullDistance above it, while the first child cannot scroll
 * further down and nothing is refreshing, turns refreshing on and calls the listener once. The
 * spinner is created after inflation and is shown or hidden only through setRefreshing, which the
 * owner must call with false to end a refresh and allow the next pull.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Wraps a scrolling view: pulling up when the view can scroll no further down calls the
 * listener and shows a spinner at the bottom until setRefreshing(false).
 */
public class BottomSwipeRefreshLayout extends FrameLayout
{
	/** Called when the user pulls up at the bottom. */
	public interface OnBottomRefreshListener
	{
		void onBottomRefresh();
	}

	/** True while the bottom spinner shows. */
	public boolean refreshing;
	private OnBottomRefreshListener listener;
	private ProgressBar progress;
	private float downY;
	/**
	 * Threshold in pixels: 64 dp times the display density, e.g. 128 px at density 2.
	 */
	private final float pullDistance;

	public BottomSwipeRefreshLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		pullDistance = 64 * context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// Added last, so it is drawn over the list
		progress = new ProgressBar(getContext());
		progress.setIndeterminate(true);
		progress.setVisibility(View.GONE);
		addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
	}

	public void setOnBottomRefreshListener(OnBottomRefreshListener listener)
	{
		this.listener = listener;
	}

	public void setRefreshing(boolean refreshing)
	{
		this.refreshing = refreshing;
		progress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			downY = event.getY();
		}
		else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing && listener != null
				&& downY - event.getY() > pullDistance && !getChildAt(0).canScrollVertically(1))
		{
			setRefreshing(true);
			listener.onBottomRefresh();
		}
		// Events always reach the children, so the list keeps scrolling while the pull is being
		// detected.
		return super.dispatchTouchEvent(event);
	}
}

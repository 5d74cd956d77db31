/*
 * Acts fluently on one current view at a time. selectView or setView picks the view, and each
 * setter changes it only when it is non-null or of the needed widget type, then returns the
 * builder as the subclass type T so calls chain. Views are looked up under a parent view or,
 * failing that, an activity. Resources come from the context of the activity, the parent view or a
 * plain context, in that order. Choosing a new view clears the per-view state held in extra, tag,
 * state, index and host.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.WeakHashMap;

import org.apache.http.HttpHost;

import com.androidquery.util.Constants;

public abstract class ViewBuilder<T extends ViewBuilder<T>> {
	private Activity activity;
	private View parentView;
	protected View view;
	private Context context;
	protected ViewExtra extra;
	private ViewState state ;
	protected Object tag;
	private int index = 0;
	private static final Class<?>[] viewOnlyTypes = new Class<?>[] {
			View.class
	};
	private static Class<?>[] adapterItemClickTypes = new Class<?>[] {
			AdapterView.class, View.class, int.class, long.class
	};
	private static Class<?>[] absListViewTypes = new Class<?>[] {
			AbsListView.class, int.class
	};
	private static final Class<?>[] charSequenceTypes = new Class<?>[] {
			CharSequence.class, int.class, int.class, int.class
	};
	private static Class<?>[] twoIntTypes = new Class<?>[]{
		int.class,int.class	
	};
	private static WeakHashMap<Dialog, Void> dialogRegistry = new WeakHashMap<Dialog, Void>();
	private static final Class<?>[] oneIntTypes = new Class<?>[] {
			int.class
	};
	private static Class<?>[] intPaintTypes = new Class<?>[] {
			int.class, Paint.class
	};
	private HttpHost host;
	/**
	 * The parent view takes precedence over the activity. With neither, or with no view of that
	 * id, the result is null and later setters do nothing.
	 */
	private View findView(final int id) {
		View view = null;
		if (parentView != null) {
			view = parentView.findViewById(id);
		} else if (activity != null) {
			view = activity.findViewById(id);
		}
		return view;
	}
	/**
	 * This unchecked cast holds when each subclass passes itself as T, so chained calls keep the
	 * subclass's methods.
	 */
	protected T self() {
		return (T) this;
	}
	public T selectView(final int id) {
		final View view = findView(id);
		return setView(view);
	}

	/**
	 * Each new view resets the per-view fields, so state set for the previous view does not carry
	 * over.
	 */
	public T setView(final View view) {
		this.view = view;
		reset();
		return self();
	}


	public T setText(final CharSequence text) {
		if (view instanceof TextView)
			((TextView) view).setText(text);
		return self();
	}

	public T setTextColor(final int color) {
		if (view instanceof TextView)
			((TextView) view).setTextColor(color);
		return self();
	}

	public T setTextColorRes(final int res) {
		return setTextColor(getContext().getResources().getColor(res));
	}

	public T setAdapter(final Adapter adapter) {
		if (view instanceof AdapterView<?>) {
			((AdapterView<Adapter>) view).setAdapter(adapter);
		}
		return self();
	}

	public T setImage(final Bitmap bitmap) {
		if (this.view instanceof ImageView) {
			final ImageView imageView;
			imageView = (ImageView) this.view;
			// clear the tag kept under this key before showing the new bitmap
			imageView.setTag(Constants.TAG_URL, null);
			imageView.setImageBitmap(bitmap);
		}
		return self();
	}

	public T setEnabled(final boolean enabled) {
		if (view != null) {
			view.setEnabled(enabled);
		}
		return self();
	}

	public T setChecked(final boolean checked) {
		if (view instanceof CompoundButton) {
			((CompoundButton) view).setChecked(checked);
		}
		return self();
	}
	/**
	 * The view is only touched when its visibility actually changes.
	 */
	public T setVisibility(final int visibility) {
		if (view != null && view.getVisibility() != visibility) {
			view.setVisibility(visibility);
		}
		return self();
	}

	public T setBackground(final int resId) {
		if (view != null) {
			// A resource id of 0 removes the background instead of loading a resource.
			if (resId != 0) {
				view.setBackgroundResource(resId);
			} else {
				view.setBackgroundDrawable(null);
			}
		}
		return self();
	}

	/**
	 * These are plain casts: a view of another type throws ClassCastException, and a null view
	 * returns null.
	 */
	public ImageView asImageView() {
		return (ImageView) view;
	}

	public CheckBox asCheckBox() {
		return (CheckBox) view;
	}

	public Spinner asSpinner() {
		return (Spinner) view;
	}

	public T setSelection(final int position) {
		if (view instanceof AdapterView<?>) {
			((AdapterView<Adapter>) view).setSelection(position);
		}
		return self();
	}

	// 0 - left, 1-top, 2-right, 3-bottom
	public T setMargins(final float left, final float top, final float right,
                         final float bottom) {
		// Nothing happens unless the layout params support margins. Each value goes through
		// UiUtils.dpToPx and is cast to int.
		if (this.view != null) {
			final ViewGroup.LayoutParams params = this.view.getLayoutParams();
			if (params instanceof ViewGroup.MarginLayoutParams) {
				final Context context = getContext();
				final int leftPx = (int) UiUtils.dpToPx(left, context);
				final int topPx = (int) UiUtils.dpToPx(top, context);
				final int rightPx = (int) UiUtils.dpToPx(right, context);
				final int bottomPx = (int) UiUtils.dpToPx(bottom, context);
				((ViewGroup.MarginLayoutParams) params).setMargins(leftPx,
						topPx, rightPx, bottomPx);
				this.view.setLayoutParams(params);
			}
		}
		return self();
	}


	/**
	 * The width is taken as dp and converted only when deviceUnit is true.
	 */
	public T setWidth(final int width, final boolean deviceUnit) {
		applyLayoutSize(true, width, deviceUnit);
		return self();
	}

	private void applyLayoutSize(final boolean width, final int size,
                                 final boolean deviceUnit) {
		if (this.view != null) {
			final ViewGroup.LayoutParams params = this.view.getLayoutParams();
			final Context context = getContext();
			// Only positive sizes are converted. Zero and the negative constants MATCH_PARENT (-1)
			// and WRAP_CONTENT (-2) are stored as given, even when deviceUnit is true.
			final int sizePx = size > 0 && deviceUnit ? (int) UiUtils.dpToPx(size, context) : size;
			if (width)
				params.width = sizePx;
			else
				params.height = sizePx;
			this.view.setLayoutParams(params);
		}
	}
	/**
	 * The given view serves both as the current view and as the parent for later lookups.
	 */
	public ViewBuilder(final Activity activity, final View view) {
		this.parentView = this.view = view;
		this.activity = activity;
	}

	public ViewBuilder(final View view) {
		this.parentView = this.view = view;
	}

	/**
	 * With only a context, findView always returns null, so views must be supplied through
	 * setView.
	 */
	public ViewBuilder(final Context context) {
		this.context = context;
	}

	/**
	 * The context comes from the activity, then the parent view, then the stored context. It is
	 * null when none of them was given.
	 */
	public Context getContext() {
		final Context result;
		if (activity != null)
			result = activity;
		else if (parentView != null) {
			result = parentView.getContext();
		} else {
			result = context;
		}
		return result;
	}

	protected void reset() {
		this.extra = null;
		this.tag = null;
		this.state = null;
		this.index = 0;
		this.host = null;
	}

	public T startAnimation(final Animation animation) {
		// A null view or a null animation is ignored.
		if (this.view != null && animation != null)
			this.view.startAnimation(animation);
		return self();
	}
}

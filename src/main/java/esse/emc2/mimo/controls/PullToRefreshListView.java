/*
 * Adds pull-down refresh to a ListView. init inflates the header, sizes it and hides it above the
 * first row with a negative top padding. onTouchEvent turns a downward drag at the top of the list
 * into padding that uncovers the header, and moves from pull to release once the drag passes
 * headerHeight. Lifting in release fires the OnRefreshListener, and the header stays open until
 * onRefreshComplete calls setState(STATE_PULL).
 */
package esse.emc2.mimo.controls;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvano.mimovn.R;

import java.util.Date;

/**
 * A ListView with one header of its own, ptr_header, hidden above the first row. Pulling the
 * list down past that header and releasing it calls the OnRefreshListener; the header then shows
 * "refreshing" until onRefreshComplete. Item clicks reach the caller with the headers taken off
 * the position, so a row's position is its data index.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int STATE_PULL = 0;
	private static final int STATE_RELEASE = 1;
	private static final int STATE_REFRESHING = 2;
	/**
	 * The drag is divided by this, so 170 px of finger travel uncovers 100 px of header.
	 */
	private static final float PULL_RESISTANCE = 1.7f;
	private static final int MIN_PULL_DP = 60;

	private View header;
	private View image;
	private View spinner;
	private TextView text;
	private TextView lastUpdated;
	/**
	 * The pull in pixels that arms a refresh, and also the padding that hides the header.
	 */
	private int headerHeight;
	private int state = STATE_PULL;
	/**
	 * -1 means no pull is being tracked.
	 */
	private float downY = -1;
	private OnRefreshListener onRefreshListener;
	private OnItemClickListener onItemClickListener;

	public PullToRefreshListView(Context context) {
		super(context);
		init();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		header = LayoutInflater.from(getContext()).inflate(R.layout.ptr_header, this, false);
		image = header.findViewById(R.id.ptr_id_image);
		spinner = header.findViewById(R.id.ptr_id_spinner);
		text = (TextView) header.findViewById(R.id.ptr_id_text);
		lastUpdated = (TextView) header.findViewById(R.id.ptr_id_last_updated);
		// The header is not selectable and is counted by getHeaderViewsCount, which the click
		// wrapper subtracts.
		addHeaderView(header, null, false);
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// At density 2.0 with a 40 px header this is max(40, 120) = 120, so even a short header
		// needs a real pull.
		headerHeight = Math.max(header.getMeasuredHeight(),
				(int) (MIN_PULL_DP * getResources().getDisplayMetrics().density));
		setState(STATE_PULL);
		// Registered on super because the override below only stores the caller's listener; with
		// one header, the first data row reports position 0, not 1.
		super.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (onItemClickListener != null) {
					onItemClickListener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
				}
			}
		});
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	/**
	 * Hides the header again and stamps the time of this refresh. Safe when no refresh runs.
	 */
	public void onRefreshComplete() {
		setState(STATE_PULL);
		lastUpdated.setText(getContext().getString(R.string.ptr_last_updated) + " "
				+ DateFormat.getTimeFormat(getContext()).format(new Date()));
		lastUpdated.setVisibility(View.VISIBLE);
	}

	private void setState(int newState) {
		state = newState;
		image.setVisibility(state == STATE_REFRESHING ? View.GONE : View.VISIBLE);
		spinner.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
		text.setText(state == STATE_PULL ? R.string.ptr_pull_to_refresh
				: state == STATE_RELEASE ? R.string.ptr_release_to_refresh : R.string.ptr_refreshing);
		// In RELEASE the padding is left to onTouchEvent, which follows the finger; REFRESHING
		// pins the header fully shown, and PULL hides it.
		if (state != STATE_RELEASE) {
			setHeaderPadding(state == STATE_REFRESHING ? 0 : -headerHeight);
		}
	}

	private void setHeaderPadding(int top) {
		header.setPadding(header.getPaddingLeft(), top, header.getPaddingRight(), header.getPaddingBottom());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag that scrolls the list back to its top starts counting the pull from that
			// point.
			if (downY < 0 && getFirstVisiblePosition() == 0) {
				downY = ev.getY();
			}
			int pull = downY < 0 ? 0 : (int) ((ev.getY() - downY) / PULL_RESISTANCE);
			// With headerHeight 120, a 240 px drag gives pull 141, so the state is RELEASE and the
			// padding is 21; returning true keeps the list from scrolling during the pull.
			if (state != STATE_REFRESHING && pull > 0) {
				setState(pull > headerHeight ? STATE_RELEASE : STATE_PULL);
				setHeaderPadding(pull - headerHeight);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			// Lifting in RELEASE starts the refresh, lifting in PULL snaps the header hidden, and
			// lifting during a refresh changes nothing.
			if (state == STATE_RELEASE) {
				setState(STATE_REFRESHING);
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh();
				}
			} else if (state == STATE_PULL) {
				setHeaderPadding(-headerHeight);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}

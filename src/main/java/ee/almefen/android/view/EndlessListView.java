package ee.almefen.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ee.almefen.android.model.Question;
import ee.almefen.android.model.User;

import java.util.List;

public class EndlessListView extends ListView implements
		AbsListView.OnScrollListener {

	public interface EndlessListener {
		void loadData();
	}

	private boolean isLoading;
	private boolean noMoreData;
	private EndlessListener listener;
	private View footer;
	private ArrayAdapter adapter;

	public EndlessListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setOnScrollListener(this);
	}

	public EndlessListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnScrollListener(this);
	}

	public EndlessListView(Context context) {
		super(context);
		this.setOnScrollListener(this);
	}

	public void setListener(EndlessListener listener) {
		this.listener = listener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (this.getAdapter() != null) {
			// An empty adapter never triggers loadData, so the first page must be loaded some
			// other way.
			if (this.getAdapter().getCount() != 0) {
				int l = visibleItemCount + firstVisibleItem;
				// A load fires once the last row is on screen. For example, first 10 plus visible
				// 5 reaches total 15. isLoading then blocks further calls until data is added.
				if (l >= totalItemCount && !this.noMoreData && !this.isLoading) {
					// It is time to add new data. We call the listener
					if (getFooterViewsCount() == 0) {
						// add footer view to the list if there is no one
						addFooterView(footer);
					}
					// show the footer as visible
					if (footer != null) {
						footer.setVisibility(View.VISIBLE);
					}

					// Set before calling the listener, so scroll events during loadData do not
					// start a second load.
					this.isLoading = true;
					if (listener != null) {
						listener.loadData();
					}
				} else if (l >= totalItemCount && this.noMoreData
						&& !this.isLoading) {
					// Finds the footer by the tag that setLoadingView gives it, when none is kept.
					if (footer == null)
						footer = this.findViewWithTag("Footer");
					// hide the footer if there is no more data available
					if (footer != null) {
						footer.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Inflates the given layout as the loading footer of this list and shows
	 * it.
	 * 
	 * @param layout
	 *            resource id of the footer layout
	 */
	public void setLoadingView(int layout) {
		LayoutInflater inflater = (LayoutInflater) super.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footer = inflater.inflate(layout, null);
		footer.setTag("Footer");
		if (this.getFooterViewsCount() == 0) {
			// add footer view
			this.addFooterView(footer);
		}
		footer.setVisibility(View.VISIBLE);
	}

	public void setAdapter(ArrayAdapter adapter) {
		super.setAdapter(adapter);
		// Kept so addNewData and addNewUsers can append to it.
		this.adapter = adapter;
	}

	public void removeFooter() {
		this.removeFooterView(footer);
	}

	public void hideFooter() {
		// INVISIBLE keeps the footer's space, unlike GONE when data runs out.
		footer.setVisibility(View.INVISIBLE);
	}

	public void showFooter() {
		footer.setVisibility(View.VISIBLE);

	}

	public void addNewData(List<Question> data) {
		// add new data to the endless adapter that is populating this list
		if (data != null) {
			for (Question question : data) {
				if (adapter != null)
					adapter.add(question);
			}
		}
		if (adapter != null)
			adapter.notifyDataSetChanged();

		// Cleared even for null or empty data, so the next scroll to the end can load again.
		isLoading = false;
	}
	
	public void addNewUsers(List<User> data) {
		// add new data to the endless adapter that is populating this list
		if (data != null) {
			for (User user : data) {
				if (adapter != null)
					adapter.add(user);
			}
		}
		if (adapter != null)
			adapter.notifyDataSetChanged();
		isLoading = false;
	}

	public EndlessListener getListener() {
		return listener;
	}

	public boolean isLoading() {
		return isLoading;
	}

	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	public boolean isNoMoreData() {
		return noMoreData;
	}

	/**
	 * While true, reaching the end hides the footer and stops calls to loadData.
	 */
	public void setNoMoreData(boolean noMoreData) {
		this.noMoreData = noMoreData;
	}

}

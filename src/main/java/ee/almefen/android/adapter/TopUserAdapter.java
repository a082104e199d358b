/*
 * Fills each row of a top-users list with a 1-based rank, the avatar loaded through AQuery, the
 * user name, the full name and a count. Views are reused through a ViewHolder stored as the row's
 * tag. The unit after the count depends on the list type given to the constructor.
 */
package ee.almefen.android.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import ee.almefen.android.R;
import ee.almefen.android.model.User;

import java.util.List;

/**
 * Rows of a top users list: rank, avatar, user name, full name and the user's count for the list.
 * The type ("Askers", "Voters" or "Commenters") names what the count is. Row taps are handled by
 * the list's item click listener in TopUserFragment.
 */
public final class TopUserAdapter extends ArrayAdapter<User> {

	/**
	 * The layout inflated for every row. The same layout id is also passed to ArrayAdapter.
	 */
	private int mLayoutId;
	private Context mContext = null;
	private AQuery mAq = null;
	private FragmentManager mFragmentManager = null;
	private Fragment mFragment = null;
	private String mType = null;

	/**
	 * The users list is handed to ArrayAdapter, and getItem reads rows from it.
	 */
	public TopUserAdapter(Context context, int layout_id, FragmentManager fm, List<User> users, Fragment fragment, String type) {
		super(context, layout_id, users);

		mLayoutId = layout_id;
		mContext = context;
		mAq = new AQuery(mContext);
		mFragmentManager = fm;
		mFragment = fragment;
		mType = type;
	}

	/**
	 * Caches a row's five views so that recycled rows skip findViewById.
	 */
	public class ViewHolder {
		private TextView tv_rank;
		private ImageView iv_avatar;
		private TextView tv_name;
		private TextView tv_full_name;
		private TextView tv_count;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated and its views looked up only when there is no recycled view. Otherwise
		// the holder comes from the view's tag.
		if (convertView == null) {
			holder = new ViewHolder();

			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(mLayoutId, parent, false);

			holder.tv_rank = (TextView) convertView.findViewById(R.id.tv_rank);
			holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_full_name = (TextView) convertView.findViewById(R.id.tv_full_name);
			holder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		User user = getItem(position);
		// The rank is the position plus one, so the first row shows "1".
		holder.tv_rank.setText(String.valueOf(position + 1));
		// AQuery loads the image from user.getImage() into the avatar of this holder.
		mAq.id(holder.iv_avatar).image(user.getImage());
		holder.tv_name.setText(user.getUsername());
		holder.tv_full_name.setText(user.getName());

		String unit;
		// Any type other than "Askers" or "Voters", null included, gives " comments". For example,
		// "Voters" with a number of 12 shows "12 votes".
		if ("Askers".equals(mType))
			unit = " questions";
		else if ("Voters".equals(mType))
			unit = " votes";
		else
			unit = " comments";
		holder.tv_count.setText(user.getNumber() + unit);

		return convertView;
	}
}

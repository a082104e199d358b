/*
 * Binds channels to rows that are either a top-user heading or a colored channel tile. Each row
 * holds both layouts plus a lock image, and getView sets the visibility of both layouts on every
 * bind, so a recycled row does not keep the look of the other kind. A tile shows the channel's
 * image in place of its name when one is set, and tints the tile's gradient background with the
 * channel's color.
 */
package ee.almefen.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;

import ee.almefen.android.R;
import ee.almefen.android.application.ApplicationController;
import ee.almefen.android.model.Account;
import ee.almefen.android.model.Channel;
import ee.almefen.android.model.Model;

import java.util.ArrayList;
import java.util.List;

public final class ChannelAdapter
	extends ArrayAdapter<Channel>
{
	private List<Channel>				mChannels = null;
	private Context						mContext = null;
	private Model						mModel = null;
	private FragmentManager				mFragmentManager = null;
	private Account						mMyAccount = null;
	private AQuery						mAq = null;
	private int							mLayoutId;
	
	//**********************************************************************************************
	// Classes
	//**********************************************************************************************
	public class ViewHolder
	{
	    private RelativeLayout			rl_channel;
	    private RelativeLayout			rl_top_user;
	    private ImageView				iv_lock;
	}
	
	//**********************************************************************************************
	// Constructors
	//**********************************************************************************************
	public ChannelAdapter(Context context, int layout_id, FragmentManager fm, List<Channel> channels, Fragment fragment, Account myAccount)
	{
		// Keeps the model from the application object, the fragment manager and the account; a
		// null channel list is replaced by an empty one, so getCount returns 0.
		super(context, layout_id, channels);
		mContext = context;
	    ApplicationController AC = (ApplicationController)mContext.getApplicationContext();
	    mModel = AC.getModel();
		mLayoutId = layout_id;
		
		if (channels != null)
			mChannels = channels;
		else
			mChannels = new ArrayList<Channel>();
		
		mFragmentManager = fm;
		mMyAccount = myAccount;
		mAq = new AQuery(mContext);
	}
	
	//**********************************************************************************************
	// Accessors
	//**********************************************************************************************
	
	@Override
	public int getCount()
	{
		return mChannels.size();
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}

	//**********************************************************************************************
	// Public methods
	//**********************************************************************************************
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
        // The first bind of a row inflates mLayoutId and caches its three views in a ViewHolder
        // tag, and later binds reuse that holder.
        ViewHolder holder = null;

	    if (convertView == null)
	    {  
	    	holder = new ViewHolder();
	    	
	        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	        convertView = inflater.inflate(mLayoutId, parent, false);
	        
	        holder.rl_channel = (RelativeLayout) convertView.findViewById(R.id.rl_channel);
	        holder.rl_top_user = (RelativeLayout) convertView.findViewById(R.id.rl_top_user);
	        holder.iv_lock = (ImageView) convertView.findViewById(R.id.iv_lock);
	        
	        convertView.setTag(holder);
	    }
	    else 
	    	holder = (ViewHolder)convertView.getTag();
	    
	    Channel channel = mChannels.get(position);

	    if (channel.isTop())
	    {
	    	// Top entries whose name contains the text "null" collapse by hiding both layouts;
	    	// other top entries show their name in the top-user heading.
	    	if(!channel.getName().contains("null"))
	    	{
	    		holder.rl_channel.setVisibility(View.GONE);
	    		holder.rl_top_user.setVisibility(View.VISIBLE);
		    	
		    	((TextView)holder.rl_top_user.getChildAt(0)).setText(channel.getName());
	    	}
	    	else
	    	{
	    		holder.rl_channel.setVisibility(View.GONE);
	    		holder.rl_top_user.setVisibility(View.GONE);
		    	
		    	((TextView)holder.rl_top_user.getChildAt(0)).setText(channel.getName());
	    	}
	    } 
	    else
        {
		   holder.rl_channel.setVisibility(View.VISIBLE);
		   holder.rl_top_user.setVisibility(View.GONE);
		   ((TextView)holder.rl_channel.getChildAt(0)).setText(channel.getName());
		   
		   // if channel has an image, show it instead of the text
		   String image = channel.getImage();
		   
		   // A non-null image URL is loaded into iv_lock by AQuery and the name text becomes
		   // INVISIBLE, so the tile keeps its size; without an image the text shows and the image
		   // is hidden.
		   if(image != null)
		   {
			   holder.iv_lock.setVisibility(View.VISIBLE);
			   mAq.id(holder.iv_lock).image(channel.getImage());
			   ((TextView)holder.rl_channel.getChildAt(0)).setVisibility(View.INVISIBLE);
		   }
		   else
		   {
			   holder.iv_lock.setVisibility(View.INVISIBLE);
			   ((TextView)holder.rl_channel.getChildAt(0)).setVisibility(View.VISIBLE);
		   }
			
		   // mutate() gives this row its own copy of the drawable state, so setting its color does
		   // not recolor other views that share the same background resource. The channel's color
		   // must be in a form Color.parseColor accepts, such as #RRGGBB, or it throws
		   // IllegalArgumentException.
		   GradientDrawable backgroundGradient = (GradientDrawable) holder.rl_channel.getBackground().mutate();
		   backgroundGradient.setColor(Color.parseColor(channel.getColor()));
	    }
	    
		return convertView;
	}
}

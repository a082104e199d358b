/*
 * Renders one tile of a community strip. With a user, it shows that user's rounded image and opens
 * their profile on tap. With position -1, it shows an add tile that opens the full
 * CommunityFragment for the question. The position comes from the arguments, while the user and
 * question are held only in fields set through setUser and setQuestion. They must be set before
 * the view is created: the user for other positions and the question for -1.
 */
package ee.almefen.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;

import ee.almefen.android.model.Question;
import ee.almefen.android.model.User;
import ee.almefen.android.view.RoundedImageView;

public class CommunityItemFragment extends Fragment {
	
	private int 				mPos			= 0;

	private Context 			mContext		= null;
	private User 				mUser			= null;
	private AQuery 				mAq				= null;
	private Question 			mQuestion		= null;
	
	public static CommunityItemFragment newInstance(int position) {
		CommunityItemFragment f = new CommunityItemFragment();
		
		Bundle bundle = new Bundle();
		bundle.putInt("position", position);
		
		f.setArguments(bundle);
		
		return f;
	}
	
	@Override
    public void onAttach(Activity activity) {
        if(activity instanceof MainActivity) 
        	mContext = activity;
        
        super.onAttach(activity);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mAq = new AQuery(mContext);
		// Without arguments the position defaults to 0, which is treated as a user tile.
		mPos = getArguments() != null ? getArguments().getInt("position") : 0;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.adapter_community_item, container, false);
		
		RoundedImageView iv = (RoundedImageView) rootView.findViewById(R.id.image);
		ImageView add = (ImageView) rootView.findViewById(R.id.add);
		
		if(mPos != -1) {
			iv.setVisibility(View.VISIBLE);
			add.setVisibility(View.GONE);
			
			// AQuery loads the user's image into the rounded view.
			mAq.id(iv).image(mUser.getImage());
			
			rootView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Fragment fragment = ProfileFragment.newInstance(mUser.getId());				
					((MainActivity)mContext).pushFragments(((MainActivity)mContext).mCurrentTab, fragment, true, true);
				}
			});
		} else {
			iv.setVisibility(View.GONE);
			add.setVisibility(View.VISIBLE);
			
			rootView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// When getChoiceIndex gives -1, the vote from getVoted is sent instead. For
					// star questions a choice text of 4.0 becomes 4, while other types keep the
					// index.
					int choice = (int) mQuestion.getChoiceIndex();
					if(choice == -1)
						choice = (int) mQuestion.getVoted().getVote();
					else if(mQuestion.getType().contains("star")) // the star value, as the vote sent
						choice = Float.valueOf(mQuestion.getChoices()[choice].getChoice()).intValue();
					
					// The labels are copied into a fixed five-slot array, so with three choices
					// slots 3 and 4 stay null.
					String[] choices = new String[5];
					for(int i = 0; i < mQuestion.getChoices().length; i++)
						choices[i] = mQuestion.getChoices()[i].getChoice();
					
					Fragment fragment = CommunityFragment.newInstance(mQuestion.getId(), choice, choices, mQuestion.getType());				
					((MainActivity)mContext).pushFragments(((MainActivity)mContext).mCurrentTab, fragment, true, true);
				}
			});
		}
		
		return rootView;
	}

	public void setUser(User user) {
		this.mUser = user;
	}
	
	public void setQuestion(Question question) {
		mQuestion = question;
	}

}

/*
 * Binds a list of questions to rows showing the asker's avatar, name and vote count, the question
 * text, hashtags, an optional image and up to five choice lines. A newly inflated row builds a
 * ViewHolder and its five stacked choice lines once, and later binds reuse them through the view
 * tag. While a question's answer is 0 its result bars stay hidden and its choice lines are
 * clickable. A tap sets the answer to 1, and showAnswer then draws a colored bar and a percentage
 * for each choice, sized from that choice's share of the question's votes.
 */
package ee.almefen.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;

import ee.almefen.android.R;
import ee.almefen.android.model.Question;

import java.util.ArrayList;
import java.util.List;

public final class AccountAdapter
	extends ArrayAdapter<Question> 
{
	/**
	 * Read by getCount and getView and changed by the click handler; when the constructor gets
	 * null, a new empty list is used, so getCount returns 0.
	 */
	private List<Question>				mQuestions = null;
	private Context						mContext = null;
	private AQuery						mAq = null;
	private int							mLayoutId;
	
	//**********************************************************************************************
	// Classes
	//**********************************************************************************************
	public class ViewHolder
	{
		/**
		 * Caches the row's child views so findViewById runs only when a row is first inflated.
		 */
		private TextView				tv_question;
		private RelativeLayout			rl_answer;
		private	RelativeLayout			rl_media;
		private ImageView				iv_media;
		private TextView				tv_tags;
		
		private ImageView				iv_avatar;
		private TextView				tv_name;
		private TextView				tv_vote_count;
	}
	
	//**********************************************************************************************
	// Constructors
	//**********************************************************************************************

	public AccountAdapter(Context context, int layout_id, FragmentManager fm, List<Question> questions)
	{
		super(context, layout_id, questions);
		mLayoutId = layout_id;
		
		if (questions != null)
			mQuestions = questions;
		else
			mQuestions = new ArrayList<Question>();

		mContext = context;
		mAq = new AQuery(mContext);
	}

	//**********************************************************************************************
	// Accessors
	//**********************************************************************************************
	@Override
	public int getCount() 
	{
		return mQuestions.size();
	}

	@Override
	public long getItemId(int position)
	{
		// Row ids are plain positions, so they follow the list order rather than the questions.
		return position;
	}

	//**********************************************************************************************
	// Public methods
	//**********************************************************************************************
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder = null;

	    if (convertView == null)
	    {  
	    	holder = new ViewHolder();
	    	
	        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	        convertView = inflater.inflate(mLayoutId, parent, false);
	        
	        holder.tv_question = (TextView) convertView.findViewById(R.id.tv_question);
	        holder.rl_answer = (RelativeLayout) convertView.findViewById(R.id.rl_answer);
	        holder.rl_media = (RelativeLayout) convertView.findViewById(R.id.rl_media);
	        holder.iv_media = (ImageView) convertView.findViewById(R.id.iv_media);
	        holder.tv_tags = (TextView) convertView.findViewById(R.id.tv_tags);
	        
	        holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
	        holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
	        holder.tv_vote_count = (TextView) convertView.findViewById(R.id.tv_vote_count);
	        
	        // Add all possible multiple choices
	        for(int i=0; i<5; i++)
	        {
	        	// Every row gets all five lines whatever its question, since rows are recycled,
	        	// and getView hides the unused ones. Line i gets id i+1 and, from the second line
	        	// on, is placed below id i; for example, i=2 gets id 3 and sits below id 2.
	        	View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_question_answer_line, null);
	        	view.setId(i+1);
	        	
	        	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        	
	        	if(i >= 1)
	        		params.addRule(RelativeLayout.BELOW, i);
	        	
	        	params.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.adapter_question_rl_answer_margin_bottom);
	        	
	        	view.setLayoutParams(params);
	        	
	        	holder.rl_answer.addView(view);
	        }
	        
	        convertView.setTag(holder);
	    }
	    else 
	    {
	    	holder = (ViewHolder)convertView.getTag();
	    }

	    // The container's tag is reset to the current position on every bind, so the click handler
	    // finds the question the recycled row now shows.
	    holder.rl_answer.setTag(position);
	    final ViewHolder answerHolder = holder;
	    final Question question = mQuestions.get(position);
		
	    mAq.id(holder.iv_avatar).image(question.getUser().getImage());
	    holder.tv_name.setText(question.getUser().getName());
	    holder.tv_vote_count.setText(String.valueOf(question.getUser().getCounters().getVotes()));
	    
	    holder.tv_question.setText(question.getQuestion());
	    
	    String tags = "";
	    
	    // Each tag adds "#name " to the text, so tags a and b give "#a #b "; tv_tags is made
	    // visible only when there is at least one tag.
	    for(int i=0; i<question.getTags().length; i++)
	    {
	    	holder.tv_tags.setVisibility(View.VISIBLE);
	    	tags = tags + "#" + question.getTags()[i].getName() + " ";
	    }
	    
	    holder.tv_tags.setText(tags);
	    
	    // Only a media type exactly equal to "image" shows the media block; the picture is loaded
	    // through AQuery with memory and file caching on.
	    if(question.getMedia().getType().contentEquals("image"))
	    {
	    	holder.rl_media.setVisibility(View.VISIBLE);
	    	mAq.id(holder.iv_media).image(question.getMedia().getLink(), true, true, mContext.getResources().getDimensionPixelSize(R.dimen.adapter_question_iv_media_height), 0);
	    }
	    else
	    	holder.rl_media.setVisibility(View.GONE);
	    
	    // Goes over the five choice lines: lines with a matching choice show its text, and the
	    // rest are hidden.
	    for(int i=0; i<holder.rl_answer.getChildCount(); i++)
	    {
	    	final int answer_index = i;
	    	
	    	RelativeLayout rl_answer_line = (RelativeLayout) holder.rl_answer.getChildAt(i);
	    	
	    	if(i < question.getChoices().length)
	    	{
	    		rl_answer_line.setVisibility(View.VISIBLE);
	    		((TextView)rl_answer_line.findViewById(R.id.tv_answer)).setText(question.getChoices()[i].getChoice());
	    		
	    		// Process click if the question wasn't answered
	    		if (question.getAnswer() == 0)
	    		{
	    			// An unanswered question hides this line's bar and rate, which also clears
	    			// whatever a recycled row showed before.
	    			showAnswer(false, position, answer_index, answerHolder);
	    			
	    			rl_answer_line.setOnClickListener(new View.OnClickListener() 
	    			{
	    				@Override
	    				public void onClick(View v)
	    				{
	    					// The question is looked up again through the container's tag and
	    					// checked again, so only the first tap on an unanswered question has
	    					// an effect; it then reveals each line up to the number of choices or
	    					// lines, whichever is smaller.
	    					final RelativeLayout parent = (RelativeLayout) v.getParent();
	    					final Integer pos = (Integer)parent.getTag();
	    					
	    					if (mQuestions.get(pos).getAnswer() == 0)
	    					{
	    						mQuestions.get(pos).setAnswer(1);
	    						
	    						for(int j=0; j < question.getChoices().length && j < answerHolder.rl_answer.getChildCount(); j++)
	    						{
	    							showAnswer(true, position, j, answerHolder);
	    						}
	    					}
	    				}
	    			});
	    		}
	    		else
	    			showAnswer(true, position, answer_index, answerHolder);
	    	}
	    	else
	    		rl_answer_line.setVisibility(View.GONE);
	    }
	    
		return convertView;
	}
	
	//**********************************************************************************************
	// Private methods
	//**********************************************************************************************
	
	@SuppressWarnings("deprecation")
	public void showAnswer(boolean show, int question_index, int answer_index, ViewHolder holder)
	{
		// The line's first child is the bar and tv_answer_rate is its percentage text; with show
		// false both become INVISIBLE and keep their space.
		RelativeLayout rl_answer = (RelativeLayout)holder.rl_answer.getChildAt(answer_index);
		RelativeLayout rl_graph_answer = (RelativeLayout)rl_answer.getChildAt(0);
		TextView tv_rate = (TextView)rl_answer.findViewById(R.id.tv_answer_rate);
		
		if(!show)
		{
			rl_graph_answer.setVisibility(View.INVISIBLE);
			tv_rate.setVisibility(View.INVISIBLE);
		}
		else
		{
			// The bar color is entry answer_index of colors_answer_array, parsed by
			// Color.parseColor, so that array needs an entry for each line that is used.
			String color = mContext.getResources().getStringArray(R.array.colors_answer_array)[answer_index];
			rl_graph_answer.setBackgroundColor(Color.parseColor(color));
			
			rl_graph_answer.setVisibility(View.VISIBLE);
			tv_rate.setVisibility(View.VISIBLE);
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)rl_graph_answer.getLayoutParams();
			
			// Params that need to be set
			float nb_votes = mQuestions.get(question_index).getChoices()[answer_index].getVotes();
			float total_votes = (float)mQuestions.get(question_index).getVotes();
			
			// Get screen width
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// The widest bar is the display width minus the horizontal margin on both sides.
			float bar_max_width = display.getWidth() - mContext.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin)*2;
			
			// Get percentage and convert it into width (px)
			float percent_vote = (nb_votes/total_votes)*(float)100;
			// The width is the choice's share of the question's votes, scaled to that maximum: 30
			// of 120 votes is 25 percent, and on a 1080 px display with a 32 px margin the maximum
			// is 1016 px, so the bar is 254 px and the label reads "25%".
			float ratio_percent_px = bar_max_width/(float)100;
			float result = percent_vote*ratio_percent_px;
			params.width = (int) result;
			rl_graph_answer.setLayoutParams(params);
			
			// The percentage is truncated, not rounded, so 33.9 shows as 33%.
			tv_rate.setText((int)percent_vote + "%");
		}
	}
}

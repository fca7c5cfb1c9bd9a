/*
 * Supplies a fixed FAQ to an expandable list. The five question strings are the groups, and each
 * has one answer string as its only child, all read from resources once in the constructor. Group
 * and child views are inflated anew on every call and convertView is ignored, so no row view is
 * reused. The first three answers get a clickable SelfURLSpan over a hard-coded character range,
 * and each answer view gets LinkMovementMethod.
 */
package com.sn.cloudsync.screen;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sn.cloudsync.activity.R;

public class QuestionExpandableAdapter extends BaseExpandableListAdapter {
	
	private Context context = null;
	private Resources resources = null;
	/**
	 * Indexed by groupPosition, so this array and answers must keep the same length and order.
	 */
	private String[] questions = null;
	/**
	 * One row per question, each holding one answer; getChildrenCount returns the row length, so a
	 * second string in a row would add a second child.
	 */
	private String[][] answers = null;
	
	public QuestionExpandableAdapter(Context context) {
		this.context = context;
		this.resources = this.context.getResources();
		this.questions = new String[] {
				resources.getString(R.string.common_question_1),
				resources.getString(R.string.common_question_2),
				resources.getString(R.string.common_question_3),
				resources.getString(R.string.common_question_4),
				resources.getString(R.string.common_question_5)
				
		};
		
		this.answers = new String[][] {
				{resources.getString(R.string.common_answer_1)},
				{resources.getString(R.string.common_answer_2)},
				{resources.getString(R.string.common_answer_3)},
				{resources.getString(R.string.common_answer_4)},
				{resources.getString(R.string.common_answer_5)},
				
		};
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Direct indexing: a position past either array throws ArrayIndexOutOfBoundsException.
		return this.answers[groupPosition][childPosition];
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are only unique within a group; each group's single child has id 0.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Inflated with a null parent and without reusing convertView, so every child row is a new
		// view.
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this.context).inflate(R.layout.question_child_layout, null);
		TextView answer = (TextView) layout.findViewById(R.id.answer_text);
		SpannableString ss = null;
		// Groups 0 to 2 wrap the answer in a link span, and groups 3 and 4 set plain text. A group
		// outside 0 to 4 leaves the answer TextView at its layout default.
		switch (groupPosition) {
		case 0:
			ss = new SpannableString(getChild(groupPosition,childPosition).toString());
            // The link span covers characters [start, end) of the localized answer. setSpan throws
            // if the range passes the end of the text, so these offsets must follow any change to
            // these strings.
            ss.setSpan(new SelfURLSpan("http://pim.example"), 5, 26, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
            answer.setMovementMethod(LinkMovementMethod.getInstance());
            answer.setText(ss);
			break;
		case 1:
			ss = new SpannableString(getChild(groupPosition,childPosition).toString());
            // Characters 18 up to 39 become the link, so this answer must be at least 39
            // characters long.
            ss.setSpan(new SelfURLSpan("http://pim.example"), 18, 39, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
            answer.setMovementMethod(LinkMovementMethod.getInstance());
           
            answer.setText(ss);
			break;
		
		case 2:
			ss = new SpannableString(getChild(groupPosition,childPosition).toString());
            // The span here covers 53 characters, from offset 20 up to 73, so the answer needs at
            // least 73 characters.
            ss.setSpan(new SelfURLSpan("https://member.example/emall/RetrievePasswordView"), 20, 73, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
            answer.setMovementMethod(LinkMovementMethod.getInstance());
            
            answer.setText(ss);
			break;
		case 3:
			answer.setMovementMethod(LinkMovementMethod.getInstance());
			answer.setText(getChild(groupPosition,childPosition).toString());
			break;
			
		case 4:
			answer.setMovementMethod(LinkMovementMethod.getInstance());
			answer.setText(getChild(groupPosition,childPosition).toString());
			break;
		}		
		return layout;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this.answers[groupPosition].length;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.questions[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return this.questions.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this.context).inflate(R.layout.question_group_layout, null);
		ImageView image = (ImageView)layout.findViewById(R.id.group_image);
		
		// The view is rebuilt on each call, so the arrow is chosen fresh from the current
		// expansion state.
		if (isExpanded) {
		   image.setImageResource(R.drawable.question_arrow_press); 
		} else {
		   image.setImageResource(R.drawable.question_arrow_normal); 
		}
		
		TextView group = (TextView) layout.findViewById(R.id.group_text);
		group.setText(getGroup(groupPosition).toString());	
		
		return layout;
	}

	@Override
	public boolean hasStableIds() {
		// Holds because ids equal positions and the question array never changes after
		// construction.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning true lets the expandable list deliver child clicks.
		return true;
	}
}

/*
 * Shows the frequently asked questions as an expandable list filled by QuestionExpandableAdapter.
 */
package com.sn.cloudsync.screen;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ExpandableListView;

import com.sn.cloudsync.activity.R;

/**
 * 常见问题界面
 *
 */
public class CommonQuestionActivity extends Activity {

	/**
   	 * 问题列表
   	 */
	private ExpandableListView questionList = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_common_question);
		
		// 关联问题列表
		questionList = (ExpandableListView)findViewById(R.id.elist);
		// Removes the default group arrow and the divider lines between rows.
		questionList.setGroupIndicator(null);
		questionList.setDivider(null);
		QuestionExpandableAdapter questionAdapter = new QuestionExpandableAdapter(this);
		// 初始化问题列表
		questionList.setAdapter(questionAdapter);
	}
}

/*
 * Hosts the plan list under the coach title and reports to its caller through the result code:
 * finishActivity returns RESULT_OK, and back returns RESULT_CANCELED.
 */
package com.nortedex.running.activitiesandfragments;

import android.app.Activity;
import android.os.Bundle;

import com.nortedex.running.R;

public class PlansActivity extends BaseActivity {

	public static final String INTENT_KEY_SUGGESTED_PLAN_ID = "intent_key_suggested_plan_id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plans);

		if (getIntent() != null && savedInstanceState == null){
			getSupportFragmentManager().beginTransaction().replace(R.id.plans_fragment_container,
					PlansFragment.newInstance(getIntent().getStringExtra(INTENT_KEY_SUGGESTED_PLAN_ID), false)).commit();
		}

		setNavigationBackButton();
		setTitle(getString(R.string.title_coach));
	}

	@Override
	public void onBackPressed() {
		// System back goes through the same cancel path as backPressed.
		backPressed();
	}

	public void finishActivity(){
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	protected void backPressed() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
}

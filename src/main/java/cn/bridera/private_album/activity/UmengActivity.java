/*
 * Shows an exchange list from the com.umeng.newxp library: an ExchangeViewManager built on an
 * ExchangeDataService fills the ad container and the list view from the layout. Only the back
 * button is handled, and resume and pause are reported to the analytics agent.
 */
package cn.bridera.private_album.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.bridera.private_album.R;

import com.tendcloud.tenddata.TCAgent;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.controller.XpListenersCenter;
import com.umeng.newxp.view.ExchangeViewManager;

public class UmengActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_umeng);
		
		ViewGroup fatherLayout = (ViewGroup) findViewById(R.id.ad);
		final ListView listView = (ListView) findViewById(R.id.list);
		
		
		ExchangeDataService exchangeDataService = new ExchangeDataService("");
		ExchangeViewManager exchangeViewManager = new ExchangeViewManager(this, exchangeDataService);
		
        XpListenersCenter.AdapterListener listener = new XpListenersCenter.AdapterListener() {
			@Override
			public void onFitType(View itemview, XpListenersCenter.FitType fitType) {
				// The fit-type callback has only a default branch, so no item view is adjusted for
				// any fit type.
				switch (fitType) {
				default:
					break;
				}
			}
		};

		exchangeViewManager.addView(fatherLayout, listView, listener);
	}
	

	//onclick
	public void click(View view) {
		// Only the back button finishes the activity; any other id is ignored.
		switch (view.getId()) {
		case R.id.button_back://返回键
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		TCAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		TCAgent.onPause(this);
	}
}

/*
 * Fills a page with app recommendations from the Umeng newxp exchange library: an
 * ExchangeViewManager places its views into the ad container and the list of the inflated layout.
 * A listener relabels each item's action button according to the kind of action the item offers.
 */
package cn.bridera.private_album.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import cn.bridera.private_album.R;
import cn.bridera.private_album.activity.MainActivity;

import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.controller.XpListenersCenter;
import com.umeng.newxp.view.ExchangeViewManager;

public class RecommandFragment extends Fragment {
	private MainActivity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (MainActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_recommand, container, false);
		
		ViewGroup fatherLayout = (ViewGroup)view.findViewById(R.id.ad);
		ListView listView = (ListView) view.findViewById(R.id.list);
		// The data service and manager are created inside onCreateView, so each new view gets its
		// own pair.
		ExchangeDataService exchangeDataService = new ExchangeDataService("");
		ExchangeViewManager exchangeViewManager = new ExchangeViewManager(activity, exchangeDataService);
		// Called per item with its FitType; the button text is set in Chinese, while NEW keeps the
		// English word.
		XpListenersCenter.AdapterListener listener = new XpListenersCenter.AdapterListener() {
			@Override
			public void onFitType(View itemview, XpListenersCenter.FitType type) {
				Button button = (Button) itemview.findViewById(R.id.umeng_xp_ad_action_btn);
				switch (type) {
					case OPEN: 
						button.setText("打开");
						break;
					case DOWNLOAD: 
						button.setText("下载"); 
						break;
					case BROWSE: 
						button.setText("浏览");
						break;
					case PHONE:
						button.setText("拨打");
						break;
					case NEW:
						button.setText("New");
						break;
					// Any other type leaves the button's existing text unchanged.
					default:
						break;
				}
			}
		};
		exchangeViewManager.addView(fatherLayout, listView, listener);
		return view;
	}
}

// 替身：代替友盟互推 SDK 的 ExchangeViewManager（不是真正的 SDK）。不取广告：列表里没有推广应用（空适配器），所以 onFitType 永远不会被调用。
package com.umeng.newxp.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.controller.XpListenersCenter;

import java.util.ArrayList;

/**
 * The service is ignored here, while Umeng's class fetches the list entries through it.
 */
public class ExchangeViewManager {
	private final Context context;

	public ExchangeViewManager(Context context, ExchangeDataService service) {
		this.context = context;
	}

	public void addView(ViewGroup parent, ListView listView, XpListenersCenter.AdapterListener listener) {
		// 没有推广数据，给列表一个空适配器
		listView.setAdapter(new ArrayAdapter<Object>(context,
				android.R.layout.simple_list_item_1, new ArrayList<Object>()));
	}
}

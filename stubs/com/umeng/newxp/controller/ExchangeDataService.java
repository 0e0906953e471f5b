// 替身：代替友盟互推 SDK 的 ExchangeDataService（不是真正的 SDK）。只记下传入的标识，不联网取数据。
package com.umeng.newxp.controller;

public class ExchangeDataService {
	private final String slotId;

	public ExchangeDataService(String slotId) {
		this.slotId = slotId;
	}
}

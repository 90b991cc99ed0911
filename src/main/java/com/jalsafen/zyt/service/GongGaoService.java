/*
 * An IntentService whose onHandleIntent is empty, so each intent it receives does nothing.
 */
package com.jalsafen.zyt.service;

import android.app.IntentService;
import android.content.Intent;

public class GongGaoService extends IntentService {

	public GongGaoService() {
		super("GongGaoService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}

}

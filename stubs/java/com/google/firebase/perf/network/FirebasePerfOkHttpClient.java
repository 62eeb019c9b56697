/*
 * Stand-in for Firebase Performance Monitoring's OkHttp wrapper (not served by any registry
 * here), written for this project from its callers: executes the call, measuring nothing.
 */
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class FirebasePerfOkHttpClient {
	public static Response execute(Call call) throws IOException {
		return call.execute();
	}
}

/*
 * Stand-in for Volley's toolbox.Volley: the served Volley lacks newRequestQueue(Context, String).
 * It builds the queue the way Volley does, with its disk cache in the named folder under the
 * context's cache folder.
 */
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

import java.io.File;

public class Volley {

	public static RequestQueue newRequestQueue(Context context, String cacheFolder) {
		File cacheDir = new File(context.getCacheDir(), cacheFolder);
		RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir),
				new BasicNetwork(new HurlStack()));
		queue.start();
		return queue;
	}
}

/* Stand-in for the Urban Airship push service's options: no served version has these members. */
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {
	public String gcmSender;
	public String developmentAppKey;
	public String developmentAppSecret;
	public boolean inProduction = true;
	public String[] additionalGCMSenderIds = new String[0];

	/**
	 * This ignores the context; Urban Airship reads assets/airshipconfig.properties.
	 */
	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		return new AirshipConfigOptions();
	}
}

/* Stand-in for the Facebook sign-in service's session states (not rebuilt; see Session). */
package com.facebook;

public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}

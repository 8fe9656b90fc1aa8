/*
 * Callback for reporting whether a share succeeded, failed or was cancelled.
 */
package com.teltarix.sdk.share;

public interface ShareCallback {
	public void sharedSuccess();
	
	public void sharedFailed();
	
	public void sharedCancel();
}

package com.valtarex.vm;

/**
 * Told when an image upload starts, after each piece the appliance stored, and when it ends.
 */
public interface UploadListener
{
	void notifyUploadStarted();

	void handleUpdateProgress();

	void notifyUploadEnded();
}

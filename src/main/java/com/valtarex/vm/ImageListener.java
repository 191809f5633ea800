package com.valtarex.vm;

/**
 * Told when the server-side image dialog opens and closes.
 */
public interface ImageListener
{
	void SSDialogOpened();

	void SSDialogClosed();
}

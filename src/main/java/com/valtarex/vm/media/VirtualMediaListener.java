package com.valtarex.vm.media;

/**
 * A virtual media window the controller tells when the server-side image dialog opens and closes.
 */
public interface VirtualMediaListener
{
	void SSDialogOpened();

	void SSDialogClosed();
}

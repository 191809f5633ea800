package com.valtarex.vm.media.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import com.valtarex.vm.ImageController;

/**
 * The image controller button's action: opens the server-side image dialog.
 */
public class ImageControllerAction extends AbstractAction
{
	private final ImageController m_controller;

	public ImageControllerAction(ImageController controller)
	{
		m_controller = controller;
	}

	public void actionPerformed(ActionEvent e)
	{
		m_controller.showDialog();
	}
}

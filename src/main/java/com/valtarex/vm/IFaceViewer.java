package com.valtarex.vm;

import javax.swing.JFrame;

/**
 * The hosting KVM viewer, handed in by the program that hosts this client; absent when it runs alone.
 */
public interface IFaceViewer
{
	void registerWindow(JFrame frame, String szTitle, int nType);
}

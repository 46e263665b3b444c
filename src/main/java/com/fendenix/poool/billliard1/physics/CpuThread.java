package com.fendenix.poool.billliard1.physics;

import com.fendenix.poool.billliard1.utils.StoppableThread;

/**
 * Runs the computer player's strike task (see CpuController.createStrikeTask).
 */
public class CpuThread extends StoppableThread {

	/**
	 * The task is run as given; it sets and clears CpuController.busy itself.
	 */
	public CpuThread(Runnable strikeTask) {
		super(strikeTask);
	}

}

package com.selnerix.statusandroid;

/**
 * Layout values that depend on the screen size.
 */
public final class ConstantDevice {

	/**
	 * Every array is indexed by MainData.myscreenSize: 0 small or normal, 1 large, 2 xlarge.
	 */
	public static final class DevDefines {
		/**
		 * Characters per line of a task in the task list.
		 */
		public static final int[] maxStatusChars = {30, 40, 60};
		/**
		 * Whether a task shows a second line (street, city).
		 */
		public static final boolean[] task2Line = {false, true, true};
		/**
		 * Whether a task shows a third line (product and quantity); needs task2Line.
		 */
		public static final boolean[] task3Line = {false, false, true};
		/**
		 * Text size of the task list in sp.
		 */
		public static final float[] taskListTextSize = {14f, 16f, 20f};

		private DevDefines() {
		}
	}

	private ConstantDevice() {
	}
}

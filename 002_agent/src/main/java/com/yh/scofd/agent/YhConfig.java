/*
 * Works out a shared worker-thread count from the processor count once, when the class loads.
 */
package com.yh.scofd.agent;

public class YhConfig {
    public static int nThreads = 5;
    static {
        try {
            nThreads = Runtime.getRuntime().availableProcessors();
        } catch (Exception e) {
			if (nThreads < 1) {
				nThreads = 5;
			}
        }
		// Leaves one core free, so 8 processors give 7 threads and 1 stays 1.
		if (nThreads > 1) {
			nThreads--;
		}
    }
}

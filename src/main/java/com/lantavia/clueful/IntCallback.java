/*
 * Callback that receives a single int value through accept.
 */
package com.lantavia.clueful;

public interface IntCallback {
	public void accept(int val);
}

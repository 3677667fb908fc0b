package com.altalix.smartlock.callback;

/**
 * Base class whose methods do nothing; subclasses override the ones they need.
 */
public class NoOpCallback {


	/**
	 * Overloads differ only in arity; overriding one does not forward calls to the others.
	 */
	public void onComplete() {
	}

	public void onSuccess(Object data) {
	}

	public void onResult(Object obj1, Object obj2) {
	}

	public void onProgress(Object obj1, Object obj2, Object obj3) {
	}
	
}

package melvaNia.common;

/**
 * Receives the outcome of a queued HTTP request: a byte[] body on success, an Exception on error.
 */
public interface CallBack {
	void callBack(Object obj);
}

package com.dradalio.main;

/**
 * Runs AdRequester.instance.loadAd, for example when posted to a handler.
 */
final class FlushTask implements Runnable {
	@Override
	public final void run() {
		AdRequester.instance.loadAd();
	}
}

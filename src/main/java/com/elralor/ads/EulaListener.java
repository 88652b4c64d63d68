package com.elralor.ads;

/**
 * Implementations receive the opt-in outcome as a single boolean.
 */
public interface EulaListener {
		//Called with the user's opt-in result
		public void optinResult(final boolean eulaState);

		//Called when the Eula is being shown
		public void showingEula();
}

package it.unimi.di.zafety.dataLayer;

/**
 * A transition of a TB net. Its firing interval is given by two time expressions over "enab" (the
 * enabling time), "place.time", constants, min and max; the max may be INFINITE. A weak
 * transition may let its interval pass without firing, a strong one may not.
 */
public class Transition extends NetNode {

	private static final long serialVersionUID = 1L;

	private final String minTime;
	private final String maxTime;
	private final boolean weak;

	public Transition(String name, short zone, String minTime, String maxTime, boolean weak) {
		super(name, zone);
		this.minTime = minTime;
		this.maxTime = maxTime;
		this.weak = weak;
	}

	public String getMinTime() {
		return minTime;
	}

	public String getMaxTime() {
		return maxTime;
	}

	public boolean isWeak() {
		return weak;
	}
}

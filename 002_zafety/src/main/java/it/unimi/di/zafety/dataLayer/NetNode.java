package it.unimi.di.zafety.dataLayer;

/**
 * A place or a transition: a net element that lies in a zone, -1 for none.
 */
public abstract class NetNode extends NetElement {

	private static final long serialVersionUID = 1L;

	private final short zone;

	public NetNode(String name, short zone) {
		super(name);
		this.zone = zone;
	}

	public short getZone() {
		return zone;
	}
}

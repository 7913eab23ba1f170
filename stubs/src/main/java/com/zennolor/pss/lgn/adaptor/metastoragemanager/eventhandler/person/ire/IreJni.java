/*
 * Stand-in for IreJni (com.zennolor.pss.lgn.adaptor.metastoragemanager.eventhandler.person.ire), the JNI
 * "IRE dictionary" that the MetaStorageManager opens at start and closes at stop. Nothing else in the code
 * uses it, so the stand-in only keeps whether it is open and for which owner. Thread-safe.
 */
package com.zennolor.pss.lgn.adaptor.metastoragemanager.eventhandler.person.ire;

public final class IreJni {

	private static final IreJni INSTANCE = new IreJni();

	private Object owner;

	private IreJni() {
	}

	public static IreJni getInstance() {
		return INSTANCE;
	}

	/** Opens the dictionary for its owner. */
	public synchronized void open(Object owner) {
		this.owner = owner;
	}

	/** Closes the dictionary; closing a closed dictionary does nothing. */
	public synchronized void close() {
		owner = null;
	}
}

package com.belrito.voipclient;

/**
 * Storage the VoIP client keeps its persistent state in, handed in by the application.
 */
public interface IExternalStorage {

	/**
	 * Returns false when the data could not be stored.
	 */
	boolean storeData(String key, byte[] data);

	/**
	 * Returns null when the data could not be read.
	 */
	byte[] restoreData(String key);
}

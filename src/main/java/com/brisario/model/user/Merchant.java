/*
 * Holds two device key strings, a regular one and a test one, and neither setter validates its
 * value.
 */
package com.brisario.model.user;

public class Merchant {

	String device_key;
	String test_device_key;
	
	public String getDevice_key() { return device_key; }
	public void setDevice_key(String device_key) { this.device_key = device_key; }
	
	public String getTest_device_key() { return test_device_key; }
	public void setTest_device_key(String test_device_key) { this.test_device_key = test_device_key; }
}

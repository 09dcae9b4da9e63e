package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

/**
 * A reader found by a search or a pairing: its model, link, name and identifier (the Bluetooth
 * MAC address for Bluetooth readers).
 */
public class Device {
	/**
	 * No setters exist, so these fields never change after construction.
	 */
	private DeviceType deviceType;
	private CommunicationType communicationType;
	private String name;
	private String identifier;

	/**
	 * Nothing is checked here, so any argument may be null.
	 */
	public Device(DeviceType deviceType, CommunicationType communicationType, String name, String identifier) {
		this.deviceType = deviceType;
		this.communicationType = communicationType;
		this.name = name;
		this.identifier = identifier;
	}

	public DeviceType getDeviceType() { return deviceType; }
	public CommunicationType getCommunicationType() { return communicationType; }
	public String getName() { return name; }
	public String getIdentifier() { return identifier; }
}

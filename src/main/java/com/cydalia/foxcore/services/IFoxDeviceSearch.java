package com.cydalia.foxcore.services;

import java.util.List;
import java.util.Map;

/**
 * Device search of a device plug-in, registered in FoxDeviceSearchService.
 */
public interface IFoxDeviceSearch {

	List<DeviceData> searchDevices(String nodeDescId);

	/**
	 * One device found: its name, IP address, node description and the values of its properties and data.
	 */
	class DeviceData {
		private String name;
		private String ip;
		private String descId;
		private Map<String, Object> properties;
		private Map<String, Object> data;

		public DeviceData(String name, String ip, String descId, Map<String, Object> properties, Map<String, Object> data) {
			this.name = name;
			this.ip = ip;
			this.descId = descId;
			this.properties = properties;
			this.data = data;
		}

		public String getName() {
			return name;
		}

		public String getIp() {
			return ip;
		}

		public String getDescId() {
			return descId;
		}

		public Map<String, Object> getProperties() {
			return properties;
		}

		public Map<String, Object> getData() {
			return data;
		}
	}
}

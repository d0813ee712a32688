package com.pelretro.bpoint;

import com.pelretro.bpointservice.model.Entity;

/**
 * A row of BPointDeviceMain's device list.
 */
public interface DeviceItem {
	void bind(Entity entity);

	void setListeners();
}

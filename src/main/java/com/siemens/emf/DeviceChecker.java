/*
 * Keeps a fixed table of known device layouts and reports whether a measured layout matches one of
 * them. The constructor fills the table once. checkSupported logs the measured values, then asks
 * each entry in turn through SupportedDevice.compare and stops at the first one that accepts.
 */
package com.siemens.emf;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class DeviceChecker {
	/**
	 * List order is the search order, and entries are added only in the constructor.
	 */
	private List<SupportedDevice> supportedDevices=new LinkedList<SupportedDevice>();
	
	public DeviceChecker(){
		// Known layouts: device size, offsets, screen size, number of buttons
		supportedDevices.add(new SupportedDevice(714, 890, 116, 74, 480, 272, 16));

		supportedDevices.add(new SupportedDevice(1564, 1022, 219, 169, 800, 480, 32));
		
		supportedDevices.add(new SupportedDevice(1443, 903, 174, 134, 800,480, 34));
		
		supportedDevices.add(new SupportedDevice(2195, 1396, 248, 193, 1280, 800, 42));
		
		supportedDevices.add(new SupportedDevice(1821, 1158, 193, 125, 1280, 800, 44));
		
		supportedDevices.add(new SupportedDevice(658, 539, 87, 73, 480, 272, 4));

		supportedDevices.add(new SupportedDevice(1078, 785, 140, 147, 800,480, 0));

		supportedDevices.add(new SupportedDevice(1083, 739, 142, 131, 800,480, 0));

		supportedDevices.add(new SupportedDevice(1575, 1138, 147, 169, 1280, 800, 0));

		supportedDevices.add(new SupportedDevice(1560, 1158, 140, 141, 1280, 800, 0));
		
		supportedDevices.add(new SupportedDevice(1575, 1086,  104, 127, 1366, 768, 0));

		supportedDevices.add(new SupportedDevice(2213, 1486, 145, 164, 1920, 1080, 0));
		
		// Portrait layouts
		supportedDevices.add(new SupportedDevice(539, 658, 74, 87, 272, 480, 4));
		
		// Most portrait rows mirror a landscape row by swapping the width, height and offset
		// pairs. For example, 1078x785 with offsets 140,147 becomes 785x1078 with 147,140. The
		// 272x480 row is the exception, with offsets 74,87 against the landscape 87,73.
		supportedDevices.add(new SupportedDevice(785, 1078, 147, 140, 480, 800, 0));
		
		supportedDevices.add(new SupportedDevice(739, 1083, 131, 142, 480, 800, 0));

		supportedDevices.add(new SupportedDevice(1138, 1575, 169, 147, 800, 1280, 0));

		supportedDevices.add(new SupportedDevice(1158, 1560, 141, 140, 800, 1280, 0));
		
		supportedDevices.add(new SupportedDevice(1086, 1575,  127, 104, 768, 1366, 0));

		supportedDevices.add(new SupportedDevice(1486, 2213, 164, 145, 1080, 1920, 0));
		

	}
	
	/**
	 * Returns false only after every entry has rejected the values, and the log line runs on each
	 * call before the search.
	 */
	public boolean checkSupported(int deviceWidth, int deviceHeight, int offsetX, int offsetY,
			int screenWidth, int screenHeight, int buttonsNumber){
		Log.d("Device Info", " "+deviceWidth+","+deviceHeight+","+offsetX+","+offsetY+","+screenWidth+","+screenHeight+","+buttonsNumber);
		for (SupportedDevice s : supportedDevices){
			if (s.compare(deviceWidth, deviceHeight, offsetX, offsetY,
					screenWidth, screenHeight, buttonsNumber))
				return true;
		}
		return false;
		
	}
}

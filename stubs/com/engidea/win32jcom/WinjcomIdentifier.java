/*
 * Stands in for the Windows serial library's identifier and hands on to jSerialComm.
 */
package com.engidea.win32jcom;

import com.engidea.comm.CommPortIdentifier;
import com.engidea.comm.SerialPort;

public class WinjcomIdentifier implements CommPortIdentifier
{
	public WinjcomIdentifier(int unused)
	{
	}

	/**
	 * Touches no device: the port is looked up when it is opened.
	 */
	public SerialPort getCommPort(String name)
	{
		return new SerialPort(name);
	}
}

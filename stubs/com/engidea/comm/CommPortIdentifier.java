/*
 * Stands in for the Windows serial library's port identifier and hands on to jSerialComm.
 */
package com.engidea.comm;

public interface CommPortIdentifier
{
	public SerialPort getCommPort(String name);
}

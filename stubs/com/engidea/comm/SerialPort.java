/*
 * Stands in for the Windows serial library's port and hands on to jSerialComm.
 */
package com.engidea.comm;

import java.io.IOException;

public class SerialPort
{
	private final String name;
	private com.fazecast.jSerialComm.SerialPort port;

	public SerialPort(String name)
	{
		this.name=name;
	}

	public String getName()
	{
		return name;
	}

	public void open() throws IOException
	{
		try
		{
			port=com.fazecast.jSerialComm.SerialPort.getCommPort(name);
		}
		catch (RuntimeException exc)
		{
			throw new IOException(name+" is missing",exc);
		}
		if (!port.openPort())
		{
			throw new IOException(name+" does not open");
		}
	}

	public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity)
	{
		port.setComPortParameters(baud,dataBits,stopBits,parity);
	}

	public void setFlowControlMode(int mode)
	{
		port.setFlowControl(mode);
	}

	/**
	 * read waits at most ms for a reply and returns what came.
	 */
	public void enableReceiveTimeout(int ms)
	{
		port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING,ms,0);
	}

	public void flush()
	{
		port.flushIOBuffers();
	}

	public int write(byte[] buf, int off, int len) throws IOException
	{
		return checked(port.writeBytes(buf,len,off));
	}

	public int read(byte[] buf, int off, int len) throws IOException
	{
		return checked(port.readBytes(buf,len,off));
	}

	private int checked(int count) throws IOException
	{
		if (count<0)
		{
			throw new IOException(name+" failed");
		}
		return count;
	}

	public void close()
	{
		if (port!=null)
		{
			port.closePort();
		}
	}
}

/*
 * Talks to a PIC-based controller over a serial port. It finds the controller by sending an
 * identification byte to COM1 through COM12 in turn, then exchanges short command/reply frames to
 * read and write the option, calibration and level tables, switch the fuel mode and poll live
 * status into the shared PIC_Comm_Data object. A 500 ms timer task reconnects and polls, while
 * run() takes commands from the interface and passes them to parseCommand. Both threads share the
 * port and the InBytes/OutBytes buffers, so every serial exchange is made while holding the one
 * lock. A failed exchange closes the port and clears Connected, which makes the next timer tick
 * scan the ports again.
 */
import com.engidea.comm.CommPortIdentifier;
import com.engidea.comm.SerialPort;
import com.engidea.win32jcom.WinjcomIdentifier;

import java.awt.EventQueue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PIC_Communicator implements Runnable {
	private static final int COMMAND_QUERY_STATUS		 	= 0x71;
	private static final int COMMAND_QUERY_OPTIONS 			= 0x75;
	private static final int COMMAND_QUERY_CALIBRATION 		= 0x76;
	private static final int COMMAND_QUERY_LEVEL 			= 0x77;
	private static final int COMMAND_QUERY_PULSE_BANK1 	 	= 0x72;

	private static final int COMMAND_MODIFY_OPTIONS 		= 0x31;
	private static final int COMMAND_MODIFY_PULSE_DR 		= 0x32;
	private static final int COMMAND_MODIFY_LEVEL_DR 		= 0x33;
	private static final int COMMAND_ID 					= 0x55;


	/**
	 * Milliseconds slept before and after each write, and also the receive timeout, so one
	 * exchange takes at least about 20 ms.
	 */
	static final int WaitTime=10;	// Wait time for Pic Communications
	/**
	 * Retry loops give up only when commErrCounter passes this, so 31 failures in a row are
	 * needed. The counter is shared by polling and queries, and any success resets it.
	 */
	static final int MaxErrCount=30;// Maximum number of continued errors until disconnect

	/**
	 * Ports tried by findPIC in declaration order. COM10 to COM12 use the Windows device-path
	 * form, because those names are passed straight to getCommPort.
	 */
	private enum PortNames 
	{
		COM1("COM1"),
		COM2("COM2"),
		COM3("COM3"),
		COM4("COM4"),
		COM5("COM5"),
		COM6("COM6"),
		COM7("COM7"),
		COM8("COM8"),
		COM9("COM9"),
		COM10("\\\\.\\com10"),
		COM11("\\\\.\\com11"),
		COM12("\\\\.\\com12");
		private final String Name; 	   
		PortNames(String tstring) {  
		    Name = tstring;
		}
		public String getName() {
		    return Name;
		}
	}
	private boolean Connected=false;
	/**
	 * Consecutive failed replies across all exchanges. commandReadStatus closes the port once it
	 * exceeds MaxErrCount.
	 */
	private int commErrCounter=0;
	/**
	 * Guards serport, InBytes and OutBytes between the timer thread and the command thread. Each
	 * exchange locks it, and unlocks in a finally block.
	 */
	private Lock lock = new ReentrantLock();
	
	PIC_Interface rootFrame;
	PIC_Comm_Data pic_Comm_Data;
	private CommPortIdentifier portIdentifier;
	public SerialPort serport;
	/**
	 * Shared 32-byte reply and request buffers. Reads ask for up to 32 bytes, and each reply check
	 * looks at a fixed trailer index.
	 */
	private byte[] InBytes;
	private byte[] OutBytes;

	/**
	 * Running sums filled by commandReadStatus and averaged by commandReadAverageRPM/Pulse. They
	 * restart whenever AverageCounter is 0 at a status tick.
	 */
	private long CumulativeRPM = 0;
	private double CumulativePulse = 0;
	public int AverageCounter =0;

	
	PIC_Communicator(PIC_Interface rootframe)
	{
		rootFrame=rootframe;
		pic_Comm_Data= rootFrame.getSharedData();
		InBytes = new byte[32];
		OutBytes = new byte[32];
	}
	/**
	 * Scans the ports in order and returns at the first one whose reply matches, leaving it open
	 * with Connected set. Ports that don't match or that throw are closed, and Connected stays
	 * false if none matches.
	 */
	public void findPIC()
	{
		portIdentifier = new WinjcomIdentifier(0);
		for (PortNames names: PortNames.values())
		{
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						rootFrame.notify_GUI_scanningports();
					}
				});
			try
			{
				lock.lock();
				serport = (SerialPort)portIdentifier.getCommPort(names.getName());
				serport.open();
				// 19200 baud, 8 data bits, 1 stop bit, parity 0.
				serport.setSerialPortParams(19200,8,1,0);
				serport.setFlowControlMode(0);	// No hardware flow control
				serport.enableReceiveTimeout(WaitTime);
				serport.flush();

				OutBytes[0]=COMMAND_ID;
				Thread.sleep(WaitTime);
				serport.write(OutBytes,0,1);
				Thread.sleep(WaitTime);
				
				// Clears the trailer position first, so a short or missing reply cannot pass the
				// check on a stale byte from an earlier read. The other queries do the same.
				InBytes[7]=0;
				int i=serport.read(InBytes,0,InBytes.length);
				// Accepts a reply starting with 'U','M', whose byte 2 has a low nibble of 4 and
				// whose byte 7 is 0x06. The non-short-circuit & evaluates every test, which is
				// harmless here.
				if (i>0 & InBytes[0]=='U' & InBytes[1]=='M' & (InBytes[2]&0xf)==4 & InBytes[7]==0x06)
				{
					// Each ID word is high byte then low byte from the pairs [2]:[1], [4]:[3] and
					// [6]:[5].
					pic_Comm_Data.ID0 = byte_to_int(InBytes[2],InBytes[1]);
					pic_Comm_Data.ID1 = byte_to_int(InBytes[4],InBytes[3]);
					pic_Comm_Data.ID2 = byte_to_int(InBytes[6],InBytes[5]);
					pic_Comm_Data.NumOfCylinder=(InBytes[2]&0xf);
					Connected=true;
					// The minor version is padded to width 2, so bytes [4]=1 and [3]=5 give "V1.
					// 5".
					pic_Comm_Data.setExpl(serport.getName() + String.format("   V%d.%2d",InBytes[4],InBytes[3]));

					EventQueue.invokeLater(new Runnable() {
						public void run() {
							rootFrame.notify_GUI_connected();
						}
					});
					return;
				}
				serport.close();
			}
			catch (Exception exc){serport.close();Connected=false;} finally {
				lock.unlock();
			}

		}
	}
	/**
	 * Reads options 1 to 10 into the shared data. Any failure abandons the remaining options
	 * silently, and then no gotOptions notification is sent.
	 */
	private void getPICSetting()
	{
		try {
			for (int i=1;i<11;i++)
			{
				pic_Comm_Data.setOption(i,getOption(i));// Store to SharedData
			}
			
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					rootFrame.notify_GUI_gotOptions();
				}
			});
		}
		catch (Exception exc){}
	}
	/**
	 * Sends the query-options command and the location (masked to 7 bits), then expects exactly 5
	 * bytes ending in 0x06. The value is the 16-bit word [3]:[2]. It retries until commErrCounter
	 * exceeds MaxErrCount; on failure it closes the port, clears Connected and rethrows.
	 */
	private int getOption(int Location) throws RuntimeException
	{
		if (!Connected) throw (new RuntimeException()); 
		
		try {
			lock.lock();
			while (true)
			{
				serport.flush();
				OutBytes[0]=COMMAND_QUERY_OPTIONS;
				OutBytes[1]=(byte)(Location&0x7f);
				InBytes[4]=0;
				Thread.sleep(WaitTime);
				serport.write(OutBytes,0,2);
				Thread.sleep(WaitTime);
				
				int i = serport.read(InBytes,0,InBytes.length);
				if (InBytes[4]==0x06 & i==5)
				{
					commErrCounter = 0;
					return(byte_to_int(InBytes[3], InBytes[2])); // Got value of options
				} else commErrCounter++;
				if (commErrCounter>MaxErrCount) throw (new RuntimeException());
			}
		} catch (Exception Exc){ 
			serport.close();Connected=false;
			throw ((RuntimeException)Exc);
			} finally {
				lock.unlock();
			}		
	}
	/**
	 * Writes one option from Parameter[0] (location) and Parameter[1] (value). If Parameter is too
	 * short, the missing entries stay 0. The reply is read and discarded, and the option is then
	 * read back from the controller so the shared data holds what was actually stored.
	 */
	private void setOption(CommandRtoC Cmmd) throws RuntimeException
	{
		if (!Connected) throw (new RuntimeException()); 

		int Location=0;
		int Value1=0;
		try {
			// in all variables, Location is 4 bits wide and Value in 16 bits wide only
			Location = Cmmd.Parameter[0];
			Value1= Cmmd.Parameter[1];
		} catch (Exception Exc){}
		
		try {
			lock.lock();
			serport.flush();
			OutBytes[0]=COMMAND_MODIFY_OPTIONS;	// ModifyDataRecord command
			// The frame is command, location in the low 4 bits, then the value low byte first. For
			// example, value 300 goes out as 0x2C then 0x01.
			OutBytes[1]=(byte)(Location&0x0f);
			OutBytes[2]=(byte)(Value1&0xff);
			OutBytes[3]=(byte)((Value1>>8)&0xff);
			
			Thread.sleep(WaitTime); 
			serport.write(OutBytes,0,4);
			Thread.sleep(WaitTime);
			
			serport.read(InBytes,0,InBytes.length);
		} catch (Exception Exc){
			serport.close();Connected=false;
			} finally {
				lock.unlock();
			}
		try {
			// Location 0 is written without read-back. Location 9 also refreshes the level
			// display.
			if (Location==0) return; // No need to read back options here, so return
			pic_Comm_Data.setOption(Location, getOption(Location));
			if (Location==9)
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						rootFrame.notify_GUI_gotOptions();
						rootFrame.notify_GUI_gotLevel();
					}
				});
			else
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						rootFrame.notify_GUI_gotOptions();
					}
				});
		}
		catch (Exception Exc){}
	}

	/**
	 * Reads calibration locations 0 to 4 and splits each packed result into pulse and value
	 * arrays.
	 */
	private void getCalibration()
	{
		try {
			for (int i=0;i<5;i++)
			{
				int pulseAndValue=getCalibrationValue(i);
				pic_Comm_Data.LPGCalibrationPulses[i]=pulseAndValue&0xffff;
				pic_Comm_Data.LPGCalibrationValues[i]=(pulseAndValue >> 16)&0xffff;
			}
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					rootFrame.notify_GUI_gotCalibration();
				}
			});
		}
		catch (Exception exc){}
	}


	/**
	 * The reply must be exactly 7 bytes with [6]==0x06. Pulse is [3]:[2] and value is [5]:[4]. For
	 * example, pulse 1000 and value 120 return (120<<16)+1000 = 7865320.
	 */
	public int getCalibrationValue(int Location) throws RuntimeException // returns the pulse in the low 16 bits and the value in the high 16 bits
	{
		if (!Connected) throw (new RuntimeException()); 

		try {
			lock.lock();
			while (true)
			{
				serport.flush();
				OutBytes[0]=COMMAND_QUERY_CALIBRATION;
				OutBytes[1]=(byte)(Location&0x0f);
				InBytes[6]=0;
				Thread.sleep(WaitTime);
				serport.write(OutBytes,0,2);
				Thread.sleep(WaitTime);
							
				int i = serport.read(InBytes,0,InBytes.length);
				if (InBytes[6]==0x06 & i==7)
				{
					commErrCounter = 0;
					return((byte_to_int(InBytes[3],InBytes[2]))+
						(byte_to_int(InBytes[5],InBytes[4])<<16));
				} else commErrCounter++;
				if (commErrCounter>MaxErrCount)
				throw (new RuntimeException());
			}
		} catch (Exception Exc){ 
			serport.close();Connected=false;
			throw ((RuntimeException)Exc);
			} finally {
				lock.unlock();
			}
	}
	/**
	 * Sends a 6-byte frame: command, location nibble, Parameter[1] as pulse and Parameter[2] as
	 * value, each low byte first. It then reads the entry back into the arrays at index Location.
	 * Errors in the read-back are swallowed.
	 */
	private void setCalibration(CommandRtoC Cmmd) throws RuntimeException
	{
		if (!Connected) throw (new RuntimeException()); 

		int Location=0;
		int Value1=0;
		int Value2=0;
		try {
			// in all variables, Location is 4 bits wide and Value in 16 bits wide only
			Location = Cmmd.Parameter[0];
			Value1= Cmmd.Parameter[1];
			Value2= Cmmd.Parameter[2];
		} catch (Exception Exc){}
		try {
			lock.lock();
			serport.flush();
			OutBytes[0]=COMMAND_MODIFY_PULSE_DR;	// ModifyDataRecord command
			OutBytes[1]=(byte)(Location&0x0f);
			OutBytes[2]=(byte)(Value1&0xff);
			OutBytes[3]=(byte)((Value1>>8)&0xff);
			OutBytes[4]=(byte)(Value2&0xff);
			OutBytes[5]=(byte)((Value2>>8)&0xff);
			Thread.sleep(WaitTime); 
			serport.write(OutBytes,0,6);
			Thread.sleep(WaitTime);
			serport.read(InBytes,0,InBytes.length);
		} catch (Exception Exc){
			serport.close();Connected=false;
			}  finally {
			lock.unlock();
		}
		try {
			int pulseAndValue=getCalibrationValue(Location); 
			pic_Comm_Data.LPGCalibrationPulses[Location]=pulseAndValue&0xffff;
			pic_Comm_Data.LPGCalibrationValues[Location]=(pulseAndValue >> 16)&0xffff;
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					rootFrame.notify_GUI_gotCalibration();
					}
				});
		}
		catch (Exception Exc){}
	}

	/**
	 * Ignores Cmmd and writes all five level items from the shared data, one 4-byte frame each,
	 * all under a single lock hold. It then stores the changes and reads the five levels back.
	 */
	private void setLevel(CommandRtoC Cmmd) throws RuntimeException
	{
		if (!Connected) throw (new RuntimeException()); 
		try {
			lock.lock();
			for(int Location=0;Location<5;Location++)
			{
				int Value=pic_Comm_Data.getLevelItem(Location);
				serport.flush();
				OutBytes[0]=COMMAND_MODIFY_LEVEL_DR;	// ModifyDataRecord command
				OutBytes[1]=(byte)(Location&0x0f);
				OutBytes[2]=(byte)(Value&0xff);
				OutBytes[3]=(byte)((Value>>8)&0xff);			
				Thread.sleep(WaitTime); 
				serport.write(OutBytes,0,4);
				Thread.sleep(WaitTime);
				serport.read(InBytes,0,InBytes.length);
			}
		} catch (Exception Exc){
			serport.close();Connected=false;
			} finally {
				lock.unlock();
			}

		try {
			storeChange();

			for(int Location=0;Location<5;Location++)
			{
				pic_Comm_Data.setLevelItem(Location,getLevelValue(Location));
			}
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					rootFrame.notify_GUI_gotLevel();
				}
			});
		}
		catch (Exception Exc){}
	}

	/**
	 * Sends the pulse-modify command with location byte 0xff and no value. parseCommand uses this
	 * for COMMAND_STORE_SETTINGS, and setLevel calls it before reading levels back.
	 */
	private void storeChange() throws RuntimeException
	{
		if (!Connected) throw (new RuntimeException()); 
		
		try {
			lock.lock();
				serport.flush();
				OutBytes[0]=COMMAND_MODIFY_PULSE_DR;	// ModifyDataRecord command
				OutBytes[1]=(byte)(0xff);
				Thread.sleep(WaitTime); 
				serport.write(OutBytes,0,2);
				Thread.sleep(WaitTime);
				serport.read(InBytes,0,InBytes.length);
		} catch (Exception Exc){
			serport.close();Connected=false;
			} finally {
				lock.unlock();
			}
	}
	
	/**
	 * Reads the five level values into the shared data, keeping the low 16 bits of each.
	 */
	public void getLevel()
	{
		try {
			for (int i=0;i<5;i++)
			{
				pic_Comm_Data.setLevelItem(i,0xffff&(getLevelValue(i)));
			}
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					rootFrame.notify_GUI_gotLevel();
				}
			});
		}
		catch (Exception exc){}
	}

	/**
	 * Sends the query-level command, then expects 5 bytes ending in 0x06 and returns the word
	 * [3]:[2]. Retry and failure handling are the same as in getOption.
	 */
	public int getLevelValue(int Location) throws RuntimeException // returns the stored 16 bit level value
	{
		if (!Connected) throw (new RuntimeException()); 
		try {
			lock.lock();
			while (true)
			{
				serport.flush();
				OutBytes[0]=COMMAND_QUERY_LEVEL;
				OutBytes[1]=(byte)(Location&0x0f);
				Thread.sleep(WaitTime);
				serport.write(OutBytes,0,2);
				Thread.sleep(WaitTime);
				InBytes[4]=0;
				int i = serport.read(InBytes,0,InBytes.length);
				if ((InBytes[4]==0x06)& (i==5))
				{
					commErrCounter = 0;
					return(byte_to_int(InBytes[3],InBytes[2]));
				} else commErrCounter++;
				if (commErrCounter>MaxErrCount)
				throw (new RuntimeException());				
			}
		} catch (Exception Exc){ 
			serport.close();Connected=false;
			throw ((RuntimeException)Exc);
		} finally {
			lock.unlock();
		}
	}

	
	/**
	 * Writes option location 0x0b with the low byte of ECUStatusBits plus bit 0x20 set. The high
	 * byte goes out as 0, and the reply is discarded.
	 */
	public void setFuelLPG() throws RuntimeException
	{
		if (!Connected) throw (new RuntimeException()); 
		
		try {
			lock.lock();
			serport.flush();
			OutBytes[0]=COMMAND_MODIFY_OPTIONS;	// ModifyDataRecord command
			OutBytes[1]=(byte)(0x0b); // location stored in OptionKnob Register
			OutBytes[2]=(byte)(pic_Comm_Data.ECUStatusBits|0x20);	// Set FuelMode Bit
			OutBytes[3]=0;
			Thread.sleep(WaitTime); 
			serport.write(OutBytes,0,4);
			Thread.sleep(WaitTime);
			serport.read(InBytes,0,InBytes.length);
		} catch (Exception Exc){
			serport.close();Connected=false;
			} finally {
				lock.unlock();
			}
	}

	/**
	 * Same frame as setFuelLPG, but bit 0x20 is cleared with mask 0xdf.
	 */
	public void setFuelGasoline() throws RuntimeException
	{
		if (!Connected) throw (new RuntimeException()); 
		
		try {
			lock.lock();
			serport.flush();
			OutBytes[0]=COMMAND_MODIFY_OPTIONS;	// ModifyDataRecord command
			OutBytes[1]=(byte)(0x0b); // location stored in OptionKnob Register
			OutBytes[2]=(byte)(pic_Comm_Data.ECUStatusBits&0xdf);	// Reset FuelMode Bit
			OutBytes[3]=0;
			Thread.sleep(WaitTime); 
			serport.write(OutBytes,0,4);
			Thread.sleep(WaitTime);
			serport.read(InBytes,0,InBytes.length);
		} catch (Exception Exc){
			serport.close();Connected=false;
			} finally {
				lock.unlock();
			}
	}


	
	/**
	 * Runs every 500 ms on the Timer thread. When disconnected, it keeps scanning and reloading
	 * settings inside this run until a controller answers, so polling waits behind the scan.
	 */
	private class ReadStatus extends TimerTask {
		public void run() {
			// A port was open before, so the connection has dropped.
			if (!Connected&serport!=null)
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						rootFrame.notify_GUI_disconnected();
					}
				});
			// Reconnection reloads options, calibration and levels, so the shared data matches the
			// newly found controller.
			while (!Connected)
			{
				findPIC();
				getPICSetting();
				getCalibration();
				getLevel();
			}
			commandReadStatus();
			commandReadPulseBank1();
			// The GUI refresh happens only when the last exchanges left no pending error count.
			try {
			if (commErrCounter==0)
			rootFrame.notify_GUI(0);
			} catch (Exception Exc){}
		}
		/**
		 * The reply holds four 16-bit pulse words at [2i+2]:[2i+1], checked by [9]==0x06. Each
		 * word is scaled by 0.016, so raw 500 becomes 8.0. When pulses are not received, or the
		 * trailer is missing, all four are zeroed.
		 */
		public void commandReadPulseBank1()
		{
			try { 
				lock.lock();
				serport.flush();
				OutBytes[0]=COMMAND_QUERY_PULSE_BANK1;	//	Read Pulse
				
				Thread.sleep(WaitTime); 
				serport.write(OutBytes,0,1);
				Thread.sleep(WaitTime);
				InBytes[9]=0;
				serport.read(InBytes,0,InBytes.length);				
				if (!pic_Comm_Data.doreceivePulse())
				{
					for (int i=0;i<4;i++)
						pic_Comm_Data.GasolineInjPulses[i]=0;
				}
				else if (InBytes[9]==0x06)
				{
					for (int i=0;i<4;i++)
						pic_Comm_Data.GasolineInjPulses[i]=byte_to_int(InBytes[2*i+2],InBytes[2*i+1])*0.016;
				}
				else
				{
					for (int i=0;i<4;i++)
						pic_Comm_Data.GasolineInjPulses[i]=0;
				}
			} catch (Exception Exc){
				serport.close();Connected=false;
				} finally {
					lock.unlock();
				}
		}
		/**
		 * Decodes the status block when [17]==0x06. It also feeds the running RPM and pulse sums
		 * used by the averaging methods.
		 */
		public void commandReadStatus()
		{
			try { 
				lock.lock();
				serport.flush();
				OutBytes[0]=COMMAND_QUERY_STATUS;	//	Read Block Status
				Thread.sleep(WaitTime); 
				serport.write(OutBytes,0,1);
				Thread.sleep(WaitTime);
				InBytes[17]=0;
				serport.read(InBytes,0,InBytes.length);
				if (InBytes[17]==0x06)
				{
					// The word [2]:[1] fills bits 0 to 15, and only the low byte of word [4]:[3]
					// fills bits 16 to 23.
					pic_Comm_Data.ECUStatusBits 	= byte_to_int(InBytes[2],InBytes[1])+((byte_to_int(InBytes[4],InBytes[3])<<16)&0xff0000);
					// Raw 253 gives a temperature of 25.3.
					pic_Comm_Data.Temperature 		= byte_to_int(InBytes[10],InBytes[9])/10.0;
					// Raw 100 gives 35.0 + 403.4 = 438.4.
					pic_Comm_Data.Pressure			= 35.0+4.034*byte_to_int(InBytes[12],InBytes[11]);
					if (!pic_Comm_Data.doreceivePulse())
					{
						pic_Comm_Data.GasolineInjPulse2=0.0;
						pic_Comm_Data.RPM_value = 0;
					}
					else
					{
						pic_Comm_Data.GasolineInjPulse2 = byte_to_int(InBytes[8],InBytes[7])*0.016;
						pic_Comm_Data.RPM_value 		= byte_to_int(InBytes[6],InBytes[5]);
					}

					if (pic_Comm_Data.RPM_value!=0)
						pic_Comm_Data.RPM_value=7500000/pic_Comm_Data.RPM_value;
					pic_Comm_Data.RPM_value/=pic_Comm_Data.RPM_multiplier;	
					
					// AverageCounter==0 is the signal to restart the sums. commandReadGasoline and
					// commandReadLPG set it to 0 to start a fresh averaging window.
					if (AverageCounter==0)
					{
						CumulativeRPM=0L;
						CumulativePulse=0;
					}
					CumulativeRPM+=pic_Comm_Data.RPM_value;
					CumulativePulse+=pic_Comm_Data.GasolineInjPulse2;
					AverageCounter++;
					
					pic_Comm_Data.setVLevel(byte_to_int(InBytes[14],InBytes[13]));
					commErrCounter=0;
				}
				else
				{
					commErrCounter++;
				}

			} catch (Exception Exc)
			{
				
				serport.close();Connected=false;
			} finally{
				lock.unlock();
				// Checked after unlocking, so the error limit is applied even when the exchange
				// itself did not throw.
				if (commErrCounter>MaxErrCount)
				{
					serport.close();Connected=false;
				}
			}
		}
	}
	/**
	 * The average is used only with more than NumSamples samples, pulses being received and
	 * NumSamples above 0, otherwise it is 0. It is rounded down to a multiple of 10: a sum of
	 * 30470 over 10 samples gives 3047, then 304, then 3040.
	 */
	private void commandReadAverageRPM(int NumSamples)
	{
		if (AverageCounter>NumSamples&pic_Comm_Data.doreceivePulse()&NumSamples>0)
			pic_Comm_Data.AverageRPM=10*(int)(CumulativeRPM/AverageCounter/10);
		else
			pic_Comm_Data.AverageRPM=0;
	}		
	/**
	 * Same conditions as the RPM average, but with no rounding.
	 */
	private void commandReadAveragePulse(int NumSamples)
	{
		if (AverageCounter>NumSamples&pic_Comm_Data.doreceivePulse()&NumSamples>0)
			pic_Comm_Data.AveragePulse=CumulativePulse/AverageCounter;
		else
			pic_Comm_Data.AveragePulse=0;
	}
	/**
	 * Polls the interface for a command during long waits. Only a COMMAND_CANCEL result has an
	 * effect here.
	 */
	private void check_cancel() throws RuntimeException
	{
		CommandRtoC Cmd_Cancel=rootFrame.getCommand();
		if (Cmd_Cancel==null) return;
		// A cancel command gives the GUI status -9 and the exception unwinds the running sequence.
		if (Cmd_Cancel.Command==CommandRtoC.COMMAND_CANCEL)
		{
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					rootFrame.notify_GUI_gotCalibrationStatus(-9);
				}
			});
			throw new RuntimeException();
		}
	}
	/**
	 * Measures the average gasoline pulse, then runs LPG and tunes the value of calibration
	 * location 4 until the LPG pulse is close to the gasoline pulse. It then writes new pulse
	 * times for locations 0 to 3. Status 1 means a gasoline reading, 2 an LPG reading, 9 done, -1
	 * failure and -9 cancel. Any exception ends the run silently after the status is sent.
	 */
	public void commandAutoCalibrate() 
	{
		double AveragePulseGasoline=0;
		int pulseStep=0;
		int[] parameters = new int[3];
		int pulsetimes[] = new int[4];
		CommandRtoC Cmd = new CommandRtoC(0,parameters);

		try {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					rootFrame.notify_GUI_gotCalibrationStatus(1);
				}
			});
			
			commandReadGasoline(6000,1);
			AveragePulseGasoline=pic_Comm_Data.AveragePulse;
			
			// Presets pulse times 1000, 1050, 1100 and 1150 for locations 3, 2, 1 and 0, keeping
			// their current values.
			for(int i=3;i>=0;i--)
			{
				parameters[0]=i;
				parameters[1]=(1000+(3-i)*50);
				parameters[2]=pic_Comm_Data.LPGCalibrationValues[i];
				setCalibration(Cmd);
			}
			
			check_cancel();
			// Location 4 starts with pulse 0 and value 120. The loop below steps the value through
			// 100, 80, 60, 40, 20 and then 4, so it makes at most six passes.
			parameters[0]=4;
			parameters[1]=0;
			parameters[2]=120;
			setCalibration(Cmd);
			setFuelLPG();

			// Lower the value of location 4 until the LPG pulse exceeds the gasoline pulse
			double pulseDifference;
			do
			{
				parameters[2]-=20;
				if (parameters[2]<4) parameters[2]=4;
				setCalibration(Cmd);
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						rootFrame.notify_GUI_gotCalibrationStatus(2);
					}
				});
				
				// Waiting 9 s before the 5 s LPG reading lets the earlier samples age out before
				// averaging restarts.
				Thread.sleep(9000); // give time for the lapse,the old part of averaging is purged
				commandReadLPG(5000,1);	
				if (pic_Comm_Data.AverageRPM==0)
				{
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							rootFrame.notify_GUI_gotCalibrationStatus(-1);
						}
					});
					throw new RuntimeException();		// Shouldn't have gotten here. RPM reads 0
				}	
				pulseDifference=pic_Comm_Data.AveragePulse-AveragePulseGasoline;
			check_cancel();
			} while (pulseDifference<0.05&parameters[2]>4);

			EventQueue.invokeLater(new Runnable() {
				public void run() {
					rootFrame.notify_GUI_gotCalibrationStatus(1);
				}
			});
			commandReadGasoline(10000,1);
			AveragePulseGasoline=pic_Comm_Data.AveragePulse;

			// Converts the gasoline average back to raw units and adds 150. An average of 5.0
			// gives 312 + 150 = 462, so pulseStep is (900 - 462) / 3 = 146.
			pulsetimes[3]=(int)(AveragePulseGasoline/0.016)+150;
			
			pulseStep=(900-pulsetimes[3])/3;
			
			// Remaining pulse times step up from pulsetimes[3]
			for (int i=2; i>=0;i--) 
			{
				// Averages above 10 use fixed steps of 150; otherwise the steps spread up to 900.
				// For 462, locations 2, 1 and 0 get 608, 754 and 900.
				if (AveragePulseGasoline>10)
					pulsetimes[i]=pulsetimes[3]+(3-i)*150;
				else
					pulsetimes[i]=pulsetimes[3]+(3-i)*pulseStep;
			}
			check_cancel();
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					rootFrame.notify_GUI_gotCalibrationStatus(2);
				}
			});
			commandReadLPG(10000,1);

			// The initial gain, 15.625, is also used as the upper cap on the slope later.
			double pulseDifferenceSlope=250.0/16.0;
			pulseDifference=pic_Comm_Data.AveragePulse-AveragePulseGasoline;
			int testCount=0;
				
			// Adjust the value of location 4 until the LPG pulse matches the gasoline pulse
			while ((pulseDifference>0.05|pulseDifference<-0.10)&parameters[2]>4)
			{
				check_cancel();
 				// The step is 4 times the rounded product of difference and slope. For example,
 				// 0.3 × 15.625 = 4.69 rounds to 5, giving +20, so a longer LPG pulse raises the
 				// value.
 				int deltaParameter=4*((int)Math.round(pulseDifference*pulseDifferenceSlope));

 				if ((deltaParameter==0))							
 					break;

 				if (deltaParameter>60) deltaParameter=60;	
 				// Dont let a very big difference ruin it
 				if (deltaParameter<-60) deltaParameter=-60;	

 				parameters[2]+=deltaParameter;
				if (parameters[2]<4) parameters[2]=4;

				if (parameters[2]>236)  // iterating towards the maximum for ever... . We must stop now
				{
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							rootFrame.notify_GUI_gotCalibrationStatus(-1);
						}
					});
					throw new RuntimeException();
				}
				setCalibration(Cmd);


				Thread.sleep(8000); // give 8 secs time for the lapse, rpm hasnt changed, so dont need more
 				
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						rootFrame.notify_GUI_gotCalibrationStatus(2);
					}
				});
				commandReadLPG(10000,1);
				if (pic_Comm_Data.AverageRPM==0)
				{
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							rootFrame.notify_GUI_gotCalibrationStatus(-1);
						}
					});
					throw new RuntimeException();		// Shouldn't have gotten here. RPM reads 0
				}

				// Re-estimates the slope as the step divided by how much the difference shrank. A
				// change smaller than 0.01 in magnitude falls back to 15.625.
				pulseDifferenceSlope=pulseDifference;
				pulseDifference=pic_Comm_Data.AveragePulse-AveragePulseGasoline;
				
				pulseDifferenceSlope-=pulseDifference;
				if (pulseDifferenceSlope>=0.01 | pulseDifferenceSlope<=-0.01) 
				{
					pulseDifferenceSlope=deltaParameter/pulseDifferenceSlope;
				}
				else									
					pulseDifferenceSlope=15.625;
				if (pulseDifferenceSlope>15.625) pulseDifferenceSlope=15.625;
				
				// testCount is checked before it is incremented, so the twelfth pass throws after
				// its write and reading.
				if (testCount>10)
				{
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							rootFrame.notify_GUI_gotCalibrationStatus(-1);
						}
					});
					// Seems to have not reached the iteration, so bail out now
					throw new RuntimeException();		
				}
				testCount++;
			}
			check_cancel();
			// The final pulse times are written for locations 3 to 0. parameters[2] still holds
			// the value settled for location 4, so each location gets that value.
			for (int i=3;i>=0;i--)
			{
				parameters[0]=i;
				parameters[1]=pulsetimes[i];
				setCalibration(Cmd);
			}
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					rootFrame.notify_GUI_gotCalibrationStatus(9);
					}
			});
			

		} catch (Exception exc) {}
		
	}


	
	
	/**
	 * Switches to gasoline if needed, waiting 8 s with a cancel check each second. It fails if the
	 * fuel is still not gasoline or no pulses arrive. Otherwise it restarts averaging, waits
	 * Period in 1 s steps and computes the averages. Target 0 reports through gasoline-reading
	 * notifications, and any other target reports through calibration status.
	 */
	public void commandReadGasoline(long Period, int target) throws Exception
	{
		if (!Connected) throw (new RuntimeException()); 

		try
		{
			if (!pic_Comm_Data.isFuelGasoline())
			{
				setFuelGasoline();
				for (int i=0;i<8;i++) // wait 8 secs for sensor Modes to change, and check for cancel during that time every second
				{
					check_cancel();
					Thread.sleep(1000);
				}
			}
			if ((!pic_Comm_Data.isFuelGasoline())|(!pic_Comm_Data.doreceivePulse()))
			{
				if (target==0)
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						rootFrame.notify_GUI_gotGasolineReading(-1);
					}
				});
				else
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						rootFrame.notify_GUI_gotCalibrationStatus(-1);
					}
				});
				throw new RuntimeException();		// This is a failure
			}
			lock.lock();
			// Setting the counter to 0 makes the next status tick clear the sums. Requiring at
			// least 2 samples afterwards means Period must cover two or more 500 ms ticks; 8000
			// gives about 16.
			AverageCounter=0;
			lock.unlock();
			// The loop sleeps Period rounded up to whole seconds, so 6000 means six 1 s sleeps.
			for (long i=0;i<Period;)
			{
				check_cancel();
				Thread.sleep(1000);
				i+=1000;
			}
			commandReadAverageRPM(1);
			commandReadAveragePulse(1);
			if (target==0)
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						rootFrame.notify_GUI_gotGasolineReading(0);
					}
				});
			else
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					rootFrame.notify_GUI_gotCalibrationStatus(0);
					}
			});
		} catch (Exception exc) { throw((RuntimeException)exc);}
	}
	/**
	 * Mirror of commandReadGasoline for LPG mode, with gotLPGReading notifications when target is
	 * 0.
	 */
	public void commandReadLPG(long Period, int target) throws Exception
	{
		if (!Connected) throw (new RuntimeException()); 

		try
		{
			if (pic_Comm_Data.isFuelGasoline())
			{
				setFuelLPG();
				for (int i=0;i<8;i++) // wait 8 secs for sensor Modes to change, and check for cancel during that time every second
				{
					check_cancel();
					Thread.sleep(1000);
				}
			}
			if (pic_Comm_Data.isFuelGasoline()|(!pic_Comm_Data.doreceivePulse()))
			{
				if (target==0)
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						rootFrame.notify_GUI_gotLPGReading(-1);
					}
				});
				else
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						rootFrame.notify_GUI_gotCalibrationStatus(-1);
					}
				});
				throw new RuntimeException();		// This is a failure
			}
			lock.lock();
			AverageCounter=0;
			lock.unlock();
			for (long i=0;i<Period;)
			{
				check_cancel();
				Thread.sleep(1000);
				i+=1000;
			}			
			commandReadAverageRPM(1);
			commandReadAveragePulse(1);
			if (target==0)
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						rootFrame.notify_GUI_gotLPGReading(0);
					}
				});
			else
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						rootFrame.notify_GUI_gotCalibrationStatus(0);
						}
				});

		} catch (Exception exc) { throw((RuntimeException)exc);}
	}

	
	/**
	 * Masking both bytes with 0xFF stops sign extension. MSByte 0x01 and LSByte 0xF4 give 500
	 * rather than 256 - 12 = 244.
	 */
	private int byte_to_int(byte MSByte , byte LSByte) {
	      return ((LSByte & 0xFF) + ((MSByte & 0xFF)<< 8) );
	   }

	/**
	 * Dispatches one interface command. Codes 0x31 to 0x33 are the protocol's own modify bytes,
	 * reused as command numbers. Unknown codes are ignored, and every exception is swallowed.
	 */
	public void parseCommand (CommandRtoC Cmmd) throws Exception
	{
		if (!Connected) throw (new RuntimeException()); 
		if (Cmmd==null) return;
		try {
		switch (Cmmd.Command)
		{		
			case CommandRtoC.COMMAND_SET_GASOLINE: // Change fuel to Gasoline
			     setFuelGasoline();
			     break;
			case CommandRtoC.COMMAND_SET_LPG: // Change fuel to LPG
			     setFuelLPG();
			     break;
			case CommandRtoC.COMMAND_STORE_SETTINGS: // Store changes now
				 storeChange();
			     break;
			case CommandRtoC.COMMAND_READ_AVERAGE_GASOLINE: // Read Gasoline averages
				 commandReadGasoline(8000,0);
			     break;
			case CommandRtoC.COMMAND_READ_AVERAGE_LPG: // Read LPG averages
				 commandReadLPG(8000,0);
			     break;
			case CommandRtoC.COMMAND_AUTO_CALIBTATE: // auto calibrate
			    commandAutoCalibrate();
			    break;
			case COMMAND_MODIFY_OPTIONS: // set Option
			     setOption(Cmmd);
			     break;
			case COMMAND_MODIFY_PULSE_DR: // set Calibration Table
			     setCalibration(Cmmd);
			     break;
			case COMMAND_MODIFY_LEVEL_DR: // set Level Table
			     setLevel(Cmmd);
			     break;
		}
		} catch (Exception exc){} 
	}

	/**
	 * Starts status polling immediately at a fixed 500 ms rate; the first tick performs the port
	 * scan. It then loops over interface commands, and commands taken while disconnected are
	 * dropped.
	 */
	public void run() 
	{ 
		try
		{
			Timer timer1=new Timer();
			// At a fixed rate, a tick delayed by a long scan or exchange is followed by rapid
			// catch-up runs.
			timer1.scheduleAtFixedRate(new ReadStatus(), 0, 500);
			while (true)
			{
				CommandRtoC Cmd = rootFrame.getCommandBlocking();
				if (Connected) parseCommand(Cmd);
			}
		} catch (Exception Exc){ return;}
	}
}

/*
 * Stands in for the ECU: a simulated PIC injection controller with a running engine, answering
 * PIC_Communicator's protocol from the state it keeps on a virtual serial port that socat links at
 * /dev/<port>. Start: PIC_Simulator [port], COM3 when none is given; it needs socat and root.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PIC_Simulator implements Runnable
{
	static final int RPM_PERIOD=2500;		// 7500000/2500 = 3000 rpm
	static final int GASOLINE_PULSE=500;	// 16 us units: 8.0 ms
	static final int TEMPERATURE=253;		// tenths of a degree
	static final int PRESSURE=10;
	static final int LEVEL_READING=400;		// level 1, inverted 3
	static final int SWITCH_REGISTER=0x0b;

	/**
	 * Options 1 to 10, and the switch register at 0x0b: pulses received, gasoline.
	 */
	int[] options={0,3000,50,100,350,2,0xFFFF,1,20,0,0,0x08};
	int[] calibrationPulses={1000,1050,1100,1150,0};
	int[] calibrationValues={100,95,90,85,80};
	int[] levels={500,300,150,50,0};
	int stores=0;

	private final String port;
	private final File link;
	private final File own;
	private Process socat;
	private InputStream in;
	private OutputStream out;

	PIC_Simulator(String port)
	{
		this.port=port;
		link=new File("/dev/"+port);
		own=new File(System.getProperty("java.io.tmpdir"),"PIC_Simulator."+port);
	}

	public static void main(String[] args) throws Exception
	{
		final PIC_Simulator simulator=new PIC_Simulator(args.length>0 ? args[0] : "COM3");
		simulator.start();
		// Ends socat, and with it the link, when this program is ended.
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				simulator.socat.destroy();
			}
		});
	}

	public void start() throws IOException, InterruptedException
	{
		socat=new ProcessBuilder("socat","pty,raw,echo=0,link="+link,"pty,raw,echo=0,link="+own).inheritIO().start();
		while (!link.exists()|!own.exists())
		{
			if (!socat.isAlive())
			{
				throw new IOException("socat ended");
			}
			Thread.sleep(50);
		}
		in=new FileInputStream(own);
		out=new FileOutputStream(own);
		new Thread(this).start();
		System.out.println("ECU on "+port);
	}

	/**
	 * Ends socat, which removes the link, so the program sees the ECU drop.
	 */
	public void stop() throws InterruptedException
	{
		socat.destroy();
		socat.waitFor();
	}

	/**
	 * The pulse the engine gets: on LPG the car's own controller answers the value at location 4,
	 * matching gasoline at 90 and longer as the value drops.
	 */
	int pulse()
	{
		if ((options[SWITCH_REGISTER]&0x20)==0)
		{
			return GASOLINE_PULSE;
		}
		return (int)Math.round(GASOLINE_PULSE*(1+(90-calibrationValues[4])/400.0));
	}

	public void run()
	{
		try
		{
			while (true)
			{
				try
				{
					answer();
				}
				catch (ArrayIndexOutOfBoundsException exc)
				{
					// A location it holds no entry for gets no answer.
				}
			}
		}
		catch (IOException exc)
		{
			System.out.println("ECU on "+port+" ended");
		}
	}

	/**
	 * Reads one command and answers it in one write.
	 */
	private void answer() throws IOException
	{
		int command=read(new int[1],0,1)[0];
		int[] reply;
		switch (command)
		{
			case 0x55:
				reply=new int[] {'U','M',0x14,5,1,0x34,0x12,0};
				break;
			case 0x71:
				reply=new int[18];
				int bits=options[SWITCH_REGISTER];
				// Bit 0x40, fuel is LPG, follows the switch register's bit 0x20.
				put(reply,1,(bits&~0x40)|((bits&0x20)<<1));
				put(reply,5,RPM_PERIOD);
				put(reply,7,pulse());
				put(reply,9,TEMPERATURE);
				put(reply,11,PRESSURE);
				put(reply,13,LEVEL_READING|(options[9]==1 ? 0x8000 : 0));
				break;
			case 0x72:
				reply=new int[10];
				for (int i=0;i<4;i++)
				{
					put(reply,1+2*i,pulse());
				}
				break;
			case 0x75:
				reply=read(new int[5],1,1);
				put(reply,2,options[reply[1]]);
				break;
			case 0x76:
				reply=read(new int[7],1,1);
				put(reply,2,calibrationPulses[reply[1]]);
				put(reply,4,calibrationValues[reply[1]]);
				break;
			case 0x77:
				reply=read(new int[5],1,1);
				put(reply,2,levels[reply[1]]);
				break;
			case 0x31:
				int[] option=read(new int[4],1,3);
				options[option[1]]=word(option,2);
				System.out.println("option "+option[1]+" = "+options[option[1]]);
				reply=new int[2];
				break;
			case 0x32:
				int[] entry=read(new int[6],1,1);
				if (entry[1]==0xFF)
				{
					stores++;
					System.out.println("settings stored");
				}
				else
				{
					read(entry,2,4);
					calibrationPulses[entry[1]]=word(entry,2);
					calibrationValues[entry[1]]=word(entry,4);
					System.out.println("calibration "+entry[1]+" = "+word(entry,2)+", "+word(entry,4));
				}
				reply=new int[2];
				break;
			case 0x33:
				int[] level=read(new int[4],1,3);
				levels[level[1]]=word(level,2);
				System.out.println("level "+level[1]+" = "+levels[level[1]]);
				reply=new int[2];
				break;
			default:
				return;
		}
		reply[0]=command;
		reply[reply.length-1]=0x06;
		byte[] bytes=new byte[reply.length];
		for (int i=0;i<reply.length;i++)
		{
			bytes[i]=(byte)reply[i];
		}
		out.write(bytes);
	}

	private int[] read(int[] buffer, int from, int count) throws IOException
	{
		for (int i=from;i<from+count;i++)
		{
			buffer[i]=in.read();
			if (buffer[i]<0)
			{
				throw new IOException("end of input");
			}
		}
		return buffer;
	}

	private static void put(int[] buffer, int index, int value)
	{
		buffer[index]=value&0xff;
		buffer[index+1]=(value>>8)&0xff;
	}

	private static int word(int[] buffer, int index)
	{
		return buffer[index]|(buffer[index+1]<<8);
	}
}

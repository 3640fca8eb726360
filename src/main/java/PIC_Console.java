/*
 * Turns lines typed on standard input into CommandRtoC objects and prints what a PIC_Communicator,
 * started on its own thread with this console as its PIC_Interface, reports through the notify
 * callbacks. The threads share two things. One is the PIC_Comm_Data from getSharedData, which the
 * callbacks print from and type writes level thresholds into. The other is a command queue that
 * type fills and getCommand or getCommandBlocking drains.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Console front end: starts PIC_Communicator, sends each typed command to it and prints what it
 * reports.
 */
public class PIC_Console implements PIC_Interface
{
	/**
	 * WORDS, COMMANDS and VALUE_COUNTS are read at one shared index: the typed word's position in
	 * WORDS picks the command code and the exact number of integers that must follow it. For
	 * example, "pulse 2 1234 77" finds pulse at 8, which gives COMMAND_MODIFY_PULSE_DR with three
	 * values. A new command needs an entry at the same position in all three arrays.
	 */
	private static final String[] WORDS={"gasoline","lpg","store","readgasoline","readlpg","calibrate","cancel","option","pulse","level"};
	private static final int[] COMMANDS={CommandRtoC.COMMAND_SET_GASOLINE,CommandRtoC.COMMAND_SET_LPG,
		CommandRtoC.COMMAND_STORE_SETTINGS,CommandRtoC.COMMAND_READ_AVERAGE_GASOLINE,CommandRtoC.COMMAND_READ_AVERAGE_LPG,
		CommandRtoC.COMMAND_AUTO_CALIBTATE,CommandRtoC.COMMAND_CANCEL,CommandRtoC.COMMAND_MODIFY_OPTIONS,
		CommandRtoC.COMMAND_MODIFY_PULSE_DR,CommandRtoC.COMMAND_MODIFY_LEVEL_DR};
	private static final int[] VALUE_COUNTS={0,0,0,0,0,0,0,2,3,5};
	private static final String USAGE="commands: gasoline, lpg, store, readgasoline, readlpg, calibrate, cancel,"
		+" option L V, pulse L P V, level V0 V1 V2 V3 V4, quit";

	/**
	 * Written by type on the typing thread and read by the callbacks, with no locking in this
	 * class.
	 */
	private PIC_Comm_Data sharedData=new PIC_Comm_Data();
	/**
	 * Unbounded and thread-safe, so setCommand never blocks the typing thread and commands leave
	 * in the order they were typed.
	 */
	private LinkedBlockingQueue<CommandRtoC> commands=new LinkedBlockingQueue<CommandRtoC>();
	private boolean scanning=false;
	private String lastStatus="";

	public static void main(String[] args) throws IOException
	{
		PIC_Console console=start();
		BufferedReader in=new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line=in.readLine())!=null&&!line.trim().equals("quit"))
		{
			console.type(line);
		}
		// The communicator thread is started from main's non-daemon thread, so without an explicit
		// exit the JVM would not end while it runs.
		System.exit(0);
	}

	/**
	 * Creates the console and a PIC_Communicator on it, running on its own thread.
	 */
	static PIC_Console start()
	{
		PIC_Console console=new PIC_Console();
		new Thread(new PIC_Communicator(console)).start();
		return console;
	}

	/**
	 * Sends the command a typed line names; a line it can't read prints the commands instead.
	 */
	void type(String line)
	{
		String[] words=line.trim().split("\\s+");
		int command=Arrays.asList(WORDS).indexOf(words[0]);
		// The count must match exactly: "option 1" gives one value where option needs two, so
		// nothing is sent.
		if (command<0||words.length-1!=VALUE_COUNTS[command])
		{
			System.out.println(USAGE);
			return;
		}
		int[] values=new int[words.length-1];
		try
		{
			for (int i=0;i<values.length;i++)
			{
				// A word that parseInt rejects, such as x in "pulse 1 2 x", drops the whole line
				// and queues nothing.
				values[i]=Integer.parseInt(words[i+1]);
			}
		}
		catch (NumberFormatException exc)
		{
			System.out.println(USAGE);
			return;
		}
		// The five thresholds go into the shared data before the command is queued; VALUE_COUNTS
		// guarantees that values has exactly five entries here.
		if (COMMANDS[command]==CommandRtoC.COMMAND_MODIFY_LEVEL_DR)
		{
			for (int i=0;i<5;i++)
			{
				sharedData.setLevelItem(i,values[i]);
			}
		}
		setCommand(new CommandRtoC(COMMANDS[command],values));
	}

	public PIC_Comm_Data getSharedData()
	{
		return sharedData;
	}

	public void notify_GUI(int event)
	{
		PIC_Comm_Data d=sharedData;
		String status=String.format("%s  %d rpm  %.1f C  pressure %.2f  pulse %.3f ms  bank 1: %.3f %.3f %.3f %.3f ms  level %d  %.2f V",
			d.isFuelLPG() ? "LPG" : "gasoline",d.RPM_value,d.Temperature,d.Pressure,d.GasolineInjPulse2,
			d.GasolineInjPulses[0],d.GasolineInjPulses[1],d.GasolineInjPulses[2],d.GasolineInjPulses[3],d.getLevel(),d.getVLevel());
		// Status reports repeat while polling, so printing only changed text keeps a steady engine
		// to one line.
		if (!status.equals(lastStatus))
		{
			System.out.println(status);
			lastStatus=status;
		}
	}

	public void notify_GUI_connected()
	{
		// Clearing the flag lets the next scan after a later disconnect print again.
		scanning=false;
		System.out.println("connected: "+sharedData.getExpl()+", "+sharedData.getNumOfCylinder()+" cylinders");
	}

	public void notify_GUI_disconnected()
	{
		System.out.println("disconnected");
	}

	public void notify_GUI_scanningports()
	{
		if (!scanning)
		{
			System.out.println("scanning ports");
		}
		scanning=true;
	}

	public void notify_GUI_gotOptions()
	{
		PIC_Comm_Data d=sharedData;
		System.out.println("options: LPGSwitchRPM "+d.LPGSwitchRPM+", GasolineRunTime "+d.GasolineRunTime
			+", DeltaSwitchTemperature "+d.DeltaSwitchTemperature+", SwitchTemperature "+d.SwitchTemperature
			+", CooldownDelay "+d.CooldownDelay+", LPGSwitchTime "+d.LPGSwitchTime+", PressureErrorThresold "+d.PressureErrorThresold
			+", BitFieldOptions 0x"+Integer.toHexString(d.BitFieldOptions)+", RPM_multiplier "+d.RPM_multiplier);
	}

	public void notify_GUI_gotLevel()
	{
		String table="";
		for (int i=0;i<5;i++)
		{
			// Each threshold gets a leading space, so the table 500 300 150 50 0 prints as "level
			// table: 500 300 150 50 0".
			table+=" "+sharedData.getLevelItem(i);
		}
		System.out.println(String.format("level table:%s  level %d  %.2f V",table,sharedData.getLevel(),sharedData.getVLevel()));
	}

	public void notify_GUI_gotCalibration()
	{
		String table="";
		for (int i=0;i<5;i++)
		{
			table+="  "+i+": "+sharedData.LPGCalibrationPulses[i]+", "+sharedData.LPGCalibrationValues[i];
		}
		System.out.println("calibration table:"+table);
	}

	public void notify_GUI_gotGasolineReading(int status)
	{
		printReading("gasoline",status);
	}

	public void notify_GUI_gotLPGReading(int pulseValue)
	{
		printReading("LPG",pulseValue);
	}

	private void printReading(String fuel, int status)
	{
		// Any value other than -1 counts as success, and the averages from the shared data are
		// printed, not the value itself.
		if (status==-1)
		{
			System.out.println(fuel+" reading failed");
		}
		else
		{
			System.out.println(String.format("%s reading: %d rpm, pulse %.3f ms",fuel,sharedData.AverageRPM,sharedData.AveragePulse));
		}
	}

	public void notify_GUI_gotCalibrationStatus(int status)
	{
		String[] texts={"reading done","reading gasoline","reading LPG"};
		// 9, -1 and -9 have their own texts and 0 to 2 index texts; any other value throws
		// ArrayIndexOutOfBoundsException.
		String text=status==9 ? "done" : status==-1 ? "failed" : status==-9 ? "cancelled" : texts[status];
		System.out.println("calibration status: "+text);
	}

	public void setCommand(CommandRtoC command)
	{
		commands.add(command);
	}

	public CommandRtoC getCommand()
	{
		return commands.poll();
	}

	public CommandRtoC getCommandBlocking()
	{
		try
		{
			// Waits until a command is queued; on interruption the exception has cleared the
			// interrupt flag, so the caller sees only the null.
			return commands.take();
		}
		catch (InterruptedException exc)
		{
			return null;
		}
	}
}

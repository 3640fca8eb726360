/*
 * Runs the console, its communicator and a PIC_Simulator in one JVM, and checks them only through
 * printed output and the shared PIC_Comm_Data. Output from the console and the simulator alike is
 * teed into printed. type records where the output of each typed line starts, and await and until
 * poll against a time limit. Each test starts from the state the previous one left: the
 * simulator's options, tables and store count.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Each job typed into the console that PIC_Console.start joins to a PIC_Communicator, which finds
 * PIC_Simulator on PORT among COM1 to COM12. One connection serves all of them, in this order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class PIC_ConsoleTest
{
	private static final String PORT="COM5";
	private static final ByteArrayOutputStream printed=new ByteArrayOutputStream();
	private static int from=0;
	private static PIC_Simulator simulator;
	private static PIC_Console console;
	private static PIC_Comm_Data data;

	@BeforeAll
	static void start() throws Exception
	{
		final PrintStream out=System.out;
		System.setOut(new PrintStream(new OutputStream()
		{
			public void write(int b)
			{
				printed.write(b);
				out.write(b);
			}
		},true));
		// The simulator starts first so its port exists before the communicator begins scanning.
		simulator=new PIC_Simulator(PORT);
		simulator.start();
		console=PIC_Console.start();
		data=console.getSharedData();
	}

	@AfterAll
	static void stop() throws Exception
	{
		simulator.stop();
	}

	private static void type(String line)
	{
		// from is taken before the line is typed, so await counts this command's output and
		// nothing earlier.
		from=printed.size();
		console.type(line);
	}

	private static void until(BooleanSupplier condition, int seconds) throws InterruptedException
	{
		// Polls every 100 ms, up to ten times per allowed second, then checks once more, so a
		// condition that turns true during the last sleep still passes.
		for (int i=0;i<seconds*10&&!condition.getAsBoolean();i++)
		{
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Waits for text printed since the last typed line.
	 */
	private static void await(final String text, int seconds) throws InterruptedException
	{
		// from counts bytes but indexOf takes a character index; the two agree while all output is
		// ASCII.
		until(() -> printed.toString().indexOf(text,from)>=0,seconds);
	}

	@Test
	@Order(1)
	void connecting() throws Exception
	{
		await("level table",20);
		assertEquals(PORT+"   V1. 5",data.getExpl());
		assertEquals(4,data.getNumOfCylinder());
		// The simulator holds 3000 and 50 for options 1 and 2; 2500 and 5 match what setOption
		// gives in PIC_RulesTest, where 3000 becomes 2500 and option 2 loses its last digit.
		assertEquals(2500,(int)data.LPGSwitchRPM);
		assertEquals(5,(int)data.GasolineRunTime);
		assertEquals(0xFFFF,(int)data.LPGSwitchTime);
		assertEquals(0x3,data.BitFieldOptions);
		assertArrayEquals(simulator.calibrationPulses,Arrays.copyOf(data.LPGCalibrationPulses,5));
		assertArrayEquals(simulator.calibrationValues,Arrays.copyOf(data.LPGCalibrationValues,5));
		for (int i=0;i<5;i++)
		{
			assertEquals(simulator.levels[i],data.getLevelItem(i));
		}
	}

	@Test
	@Order(2)
	void statusPolling() throws Exception
	{
		until(() -> data.GasolineInjPulses[3]!=0,5);
		assertTrue(data.isFuelGasoline());
		assertEquals(7500000/PIC_Simulator.RPM_PERIOD,data.RPM_value);
		assertEquals(25.3,data.Temperature,1e-9);
		// 35 + 4.034 × 10 = 75.34.
		assertEquals(35+4.034*PIC_Simulator.PRESSURE,data.Pressure,1e-9);
		// 500 units of 16 µs: 500 × 0.016 = 8.0 ms.
		assertEquals(8.0,data.GasolineInjPulse2,1e-9);
		assertEquals(8.0,data.GasolineInjPulses[3],1e-9);
		// The reading 400 first exceeds the simulator's second threshold, 300, giving level 1; 400
		// × 5 / 1024 = 1.953125 V.
		assertEquals(1,data.getLevel());
		assertEquals(PIC_Simulator.LEVEL_READING*5/1024.0,data.getVLevel(),1e-9);
	}

	@Test
	@Order(3)
	void fuelSwitch() throws Exception
	{
		type("lpg");
		until(data::isFuelLPG,5);
		type("gasoline");
		until(data::isFuelGasoline,5);
	}

	@Test
	@Order(4)
	void optionWrite() throws Exception
	{
		// 70 reaches the simulator as is and is reported back as 7; the comma keeps
		// "GasolineRunTime 70" from matching.
		type("option 2 70");
		await("GasolineRunTime 7,",5);
		assertEquals(70,simulator.options[2]);
		// Option 9 set to 1 makes the simulator flag its level reading with 0x8000 and sets bit
		// 0x4 here, turning level 1 into 3; writing 0 brings level 1 back.
		type("option 9 1");
		await("level table",5);
		assertEquals(0x4,data.BitFieldOptions&0x4);
		until(() -> data.getLevel()==3,5);
		type("option 9 0");
		until(() -> data.getLevel()==1,5);
	}

	@Test
	@Order(5)
	void calibrationWrite() throws Exception
	{
		type("pulse 2 1234 77");
		await("2: 1234, 77",5);
		assertEquals(1234,simulator.calibrationPulses[2]);
		assertEquals(77,simulator.calibrationValues[2]);
	}

	@Test
	@Order(6)
	void levelWrite() throws Exception
	{
		int stores=simulator.stores;
		type("level 600 400 200 100 0");
		await("level table: 600 400 200 100 0",5);
		assertArrayEquals(new int[] {600,400,200,100,0},simulator.levels);
		// A level write is expected to end in exactly one store.
		assertEquals(stores+1,simulator.stores);
		// With thresholds 600 400 200 100 0, the reading 400 first exceeds 200, giving level 2.
		until(() -> data.getLevel()==2,5);
	}

	@Test
	@Order(7)
	void store() throws Exception
	{
		int stores=simulator.stores;
		type("store");
		await("settings stored",5);
		assertEquals(stores+1,simulator.stores);
	}

	@Test
	@Order(8)
	void unreadableLineSendsNothing() throws Exception
	{
		int mark=printed.size();
		type("bogus");
		await("commands:",5);
		type("option 1");
		await("commands:",5);
		type("pulse 1 2 x");
		await("commands:",5);
		type("store");
		await("settings stored",5);
		// The simulator prints " = " for each option, calibration or level write it receives, so
		// its absence shows that none of the three unreadable lines sent anything; the store after
		// them shows the queue still moves.
		assertFalse(printed.toString().substring(mark).contains(" = "));
	}

	@Test
	@Order(9)
	void gasolineAverages() throws Exception
	{
		type("readgasoline");
		await("gasoline reading:",25);
		assertEquals(3000,data.AverageRPM);
		assertEquals(8.0,data.AveragePulse,1e-9);
	}

	@Test
	@Order(10)
	void cancelDuringReading() throws Exception
	{
		type("readgasoline");
		// cancel is queued straight behind readgasoline, and from now marks the cancel, so a
		// reading printed after it fails the test.
		type("cancel");
		await("calibration status: cancelled",5);
		assertFalse(printed.toString().substring(from).contains("gasoline reading"));
	}

	@Test
	@Order(11)
	void autoCalibration() throws Exception
	{
		// With no pulses received, the first reading fails and ends the calibration.
		simulator.options[PIC_Simulator.SWITCH_REGISTER]&=~0x08;
		until(() -> !data.doreceivePulse(),5);
		type("calibrate");
		await("calibration status: failed",10);
		simulator.options[PIC_Simulator.SWITCH_REGISTER]|=0x08;
		until(data::doreceivePulse,5);
		type("calibrate");
		await("calibration status: done",150);
		// 8.0 ms of gasoline gives 500 + 150 for location 3, then steps of (900 - 650) / 3.
		assertArrayEquals(new int[] {899,816,733,650,0},simulator.calibrationPulses);
		int value=simulator.calibrationValues[4];
		assertArrayEquals(new int[] {value,value,value,value,value},simulator.calibrationValues);
		// pulse() minus 500, in 16 µs units, times 0.016 gives the LPG pulse's distance from
		// gasoline in ms, which must be above -0.10 and at most 0.05.
		double difference=(simulator.pulse()-PIC_Simulator.GASOLINE_PULSE)*0.016;
		assertTrue(difference>-0.10&difference<=0.05);
		assertArrayEquals(simulator.calibrationPulses,Arrays.copyOf(data.LPGCalibrationPulses,5));
	}

	@Test
	@Order(12)
	void lpgAverages() throws Exception
	{
		type("readlpg");
		await("LPG reading:",25);
		assertEquals(3000,data.AverageRPM);
		assertEquals(simulator.pulse()*0.016,data.AveragePulse,1e-9);
	}

	@Test
	@Order(13)
	void reconnection() throws Exception
	{
		// Nothing is typed here, so from is set by hand. The new simulator starts with option 2 at
		// 50, not the 70 written earlier, so a GasolineRunTime of 5 shows a fresh readout.
		from=printed.size();
		simulator.stop();
		await("disconnected",5);
		await("scanning ports",5);
		simulator=new PIC_Simulator(PORT);
		simulator.start();
		await("connected: "+PORT,10);
		await("level table",10);
		assertEquals(5,(int)data.GasolineRunTime);
	}
}

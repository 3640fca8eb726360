/*
 * Exercises PIC_Comm_Data and CommBuffer directly, with no port, thread or simulator, starting
 * each test from a new object.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on: option conversions, the level reading and the string buffer.
 */
public class PIC_RulesTest
{
	@Test
	void setOptionConvertsValues()
	{
		PIC_Comm_Data data=new PIC_Comm_Data();
		// Options 2, 3, 4 and 6 drop the last decimal digit (355 gives 35, 129 gives 12, 401 gives
		// 40, 1234 gives 123), and options 5 and 8 keep the value. 0xFFFF stays for option 6 but
		// gives 0 for option 1.
		data.setOption(1,3000);
		assertEquals(2500,(int)data.LPGSwitchRPM);
		data.setOption(1,0xFFFF);
		assertEquals(0,(int)data.LPGSwitchRPM);
		data.setOption(2,355);
		assertEquals(35,(int)data.GasolineRunTime);
		data.setOption(3,129);
		assertEquals(12,(int)data.DeltaSwitchTemperature);
		data.setOption(4,401);
		assertEquals(40,(int)data.SwitchTemperature);
		data.setOption(5,7);
		assertEquals(7,(int)data.CooldownDelay);
		data.setOption(6,1234);
		assertEquals(123,(int)data.LPGSwitchTime);
		data.setOption(6,0xFFFF);
		assertEquals(0xFFFF,(int)data.LPGSwitchTime);
		data.setOption(8,33);
		assertEquals(33,(int)data.PressureErrorThresold);
	}

	@Test
	void setOptionSetsBits()
	{
		PIC_Comm_Data data=new PIC_Comm_Data();
		data.setOption(7,3);
		data.setOption(9,1);
		assertEquals(0x7,data.BitFieldOptions);
		// Option 9 sets 0x4 with 1 and clears it with 2.
		data.setOption(9,2);
		assertEquals(0x3,data.BitFieldOptions);
		data.BitFieldOptions|=0x100;
		// Option 7 replaces the whole field, so the 0x100 set by hand is gone.
		data.setOption(7,2);
		assertEquals(0x2,data.BitFieldOptions);
		data.setOption(10,3);
		assertEquals(2,data.RPM_multiplier);
		data.setOption(10,2);
		assertEquals(1,data.RPM_multiplier);
	}

	@Test
	void setVLevelTakesFirstThresholdExceeded()
	{
		PIC_Comm_Data data=new PIC_Comm_Data();
		data.setVLevel(0x1000|200);
		assertEquals(2,data.getLevel());
		// 200 × 5 / 1024 = 0.9765625 V.
		assertEquals(200*5/1024.0,data.getVLevel(),1e-9);
		data.setVLevel(0x8000|400);
		assertEquals(3,data.getLevel());
		data.setVLevel(0);
		assertEquals(4,data.getLevel());
		// A reading of 0 gives 4 alone and 0 with 0x8000, the same level reversed.
		data.setVLevel(0x8000);
		assertEquals(0,data.getLevel());
	}

	@Test
	void commBufferIsFirstInFirstOut()
	{
		final CommBuffer buffer=new CommBuffer(null);
		buffer.add("a");
		buffer.add("b");
		assertEquals("a",buffer.remove(null));
		assertEquals("b",buffer.remove(null));
		// An empty buffer throws rather than returning null.
		assertThrows(NoSuchElementException.class,() -> buffer.remove(null));
	}
}

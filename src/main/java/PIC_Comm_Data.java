/**
 * The data received from PIC will be stored in this class
 */


public class PIC_Comm_Data
{
	private String expl;
	// Properties returned by ECU
	public int ID0;
	public int ID1;
	public int ID2;
	/**
	 * These defaults hold until setOption overwrites them with values from the PIC.
	 */
	public int NumOfCylinder=8;
	public Integer LPGSwitchRPM=1750;
	public Integer GasolineRunTime=5;
	public Integer DeltaSwitchTemperature=10;
	public Integer SwitchTemperature=35;
	public Integer CooldownDelay=0;
	public Integer LPGSwitchTime=65535;
	public Integer PressureErrorThresold=0;
	/**
	 * Bit 0 follows option 7 and bit 2 follows option 9; bit 1 starts set.
	 */
	public int BitFieldOptions=0x2;
	public int[] LPGCalibrationPulses;
	public int[] LPGCalibrationValues;
	public double AveragePulse=0;
	public int AverageRPM=0;
	public double Temperature=0.0;
	public double Pressure=1.0;
	public int RPM_value=0;
	public int RPM_multiplier=1;
	/**
	 * Must stay in descending order, because setVLevel takes the first entry the reading exceeds.
	 */
	private int[] V_Level_tbl={500,300,150,50,0};
	private double V_Level;
	public int Level;
	public double[] GasolineInjPulses;
	public double GasolineInjPulse2=0;
	public int ECUStatusBits;

	PIC_Comm_Data()
	{
		expl="";
		BitFieldOptions=0x2;
		ECUStatusBits=0;
		GasolineInjPulses=new double[8];
		LPGCalibrationValues=new int[8];
		LPGCalibrationPulses=new int[8];
		for(int i=0;i<5;i++)
		{
			LPGCalibrationPulses[i]=0;
			LPGCalibrationValues[i]=0;
		}
		for(int i=0;i<8;i++)
		{
			GasolineInjPulses[i]=0;
		}
	}

	/**
	* gets the number of injector cylinders
	* @return Number of injector cylinders
	*/
	public int getNumOfCylinder()
	{
		return NumOfCylinder;
	}

	/**
	* sets a String to comment the actual processing of the PIC
	* this is used to send state information to GUI
	* @param Expl Explanation to be set
	*/
	public void setExpl(String Expl)
	{
		expl=Expl;
	}

	/**
	* Sets option received from PIC
	* @param Location Code indicating the nature of the 2nd argument
	* @param Parameter1 The value to be set
	*/
	public void setOption(int Location, int Parameter1)
	{
		switch(Location)
		{
			case 1:
				LPGSwitchRPM=Parameter1;
				// 0xFFFF is a sentinel that maps to 0 instead of being converted.
				if(LPGSwitchRPM!=0xFFFF)
				{
					// Integer division comes before the multiply, so the result is a multiple of
					// 10: 3000 gives 750000/3000=250, then 2500.
					LPGSwitchRPM=750000/LPGSwitchRPM*10;
				}
				else
				{
					LPGSwitchRPM=0;
				}
				break;
			case 2:
				// Incoming values are in tenths and truncate: 355 becomes 35.
				GasolineRunTime=Parameter1/10;
				break;
			case 3:
				DeltaSwitchTemperature=Parameter1/10;
				break;
			case 4:
				SwitchTemperature=Parameter1/10;
				break;
			case 5:
				CooldownDelay=Parameter1;
				break;
			case 6:
				// 0xFFFF is kept as it is instead of being divided by 10.
				if(Parameter1==0xFFFF)
				{
					LPGSwitchTime=0xFFFF;
				}
				else
				{
					LPGSwitchTime=Parameter1/10;
				}
				break;
			case 7:
				if((Parameter1&0X1)==0)
				{
					// The 0xFE mask clears bit 0 and also every bit above bit 7.
					BitFieldOptions=(BitFieldOptions&0XFE);
				}
				else
				{
					BitFieldOptions=(BitFieldOptions|0x1);
				}
				break;
			case 8:
				PressureErrorThresold=Parameter1;
				break;
			case 9: 
				if(Parameter1==1)
				{
					BitFieldOptions=(BitFieldOptions|0x4);
				}
				else
				{
					BitFieldOptions=(BitFieldOptions&0XFB);
				}
				break;
			case 10:
				if((Parameter1&0X1)==0)
				{
					RPM_multiplier=1;
				}
				else
				{
					RPM_multiplier=2;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Returns the explanation String of the actual processing state of the PIC board
	 * @return Explanation String
	 */
	public String getExpl()
	{
		return expl;
	}
	
	/**
	 * Return true if selected fuel type is LPG.
	 * @return true if selected fuel type is LPG
	 */
	public boolean isFuelLPG()
	{
		return ((ECUStatusBits&0x40)!=0);
	}
	
	/**
	 * Return true if LPG calibration function is currently working.
	 * @return true if LPG setting bit is set
	 */
	public boolean isLPGSetting()
	{
		return ((ECUStatusBits&0x20)!=0);
	}
	
	/**
	 * Return true if selected fuel type is Gasoline.
	 * @return true if selected fuel type is Gasoline
	 */
	public boolean isFuelGasoline()
	{
		// Exact complement of isFuelLPG; both read bit 6 (0x40).
		return ((ECUStatusBits&0x40)==0);
	}
	
	/**
	 * Return true if user want to do a pulse receive.
	 * @return perform receive pulse
	 */
	public boolean doreceivePulse()
	{
		return ((ECUStatusBits&0x08)!=0);
	}
	
	/**
	 * Return value of threshold level item at the specified index. 
	 * @param index
	 * @return threshold value
	 */
	public int getLevelItem(int index)
	{
		return V_Level_tbl[index];
	}
	
	/**
	 * Set the value for threshold level at the specified index. 
	 * @param index
	 * @param value
	 */
	public void setLevelItem(int index,int value)
	{
		// Index must be 0 to 4; keep the values descending for setVLevel.
		V_Level_tbl[index]=value;
	}
	
	/**
	 * Return Voltage value in volts.
	 */
	public double getVLevel()
	{
		return V_Level;
	}
	
	/**
	 * Set number which represent voltage on V Level pin.
	 * @param value
	 */
	public void setVLevel(int value)
	{
		// Only the low 12 bits are the reading; 512 gives 512*5/1024 = 2.5.
		V_Level=(double)(value&0xFFF)*5/1024;
		int value_ch=value&0xFFF;
		int i;
		for(i=0;i<5;i++)
		{
			// The first threshold exceeded wins: 200 passes 500 and 300, then exceeds 150, giving
			// Level 2. A reading that exceeds none, such as 0, takes the last one, Level 4.
			if(value_ch>V_Level_tbl[i]|i==4)
			{ 
				Level=i;
				break;
			}
		}
		// Bit 15 inverts the level order
		if((value&0x8000)!=0)
		{
			// Uses the loop index, so a reading of 400 (index 1) becomes Level 3.
			Level=4-i;
		}
	}
	
	/**
	 * Return LPG level.
	 */
	public int getLevel()
	{
		return Level;
	}
}

/**
 * Pairs one command code, normally one of the constants below, with an optional int parameter
 * array, and is passed to the GUI side through PIC_Interface's setCommand and getCommand.
 */
public class CommandRtoC
{
	public final static int COMMAND_MODIFY_OPTIONS=0x31;
	public final static int COMMAND_MODIFY_PULSE_DR=0x32;
	public final static int COMMAND_MODIFY_LEVEL_DR=0x33;
	public final static int COMMAND_SET_GASOLINE=0x11;
	public final static int COMMAND_SET_LPG=0x12;
	public final static int COMMAND_STORE_SETTINGS=0x13;
	public final static int COMMAND_READ_AVERAGE_GASOLINE=0x15;
	public final static int COMMAND_READ_AVERAGE_LPG=0x16;
	public final static int COMMAND_AUTO_CALIBTATE=0x18;
	public final static int COMMAND_CANCEL=0xFF;
	
	
	public int Command;
	public int[] Parameter;

	/**
	 * Leaves Parameter null, so readers must check it before use.
	 */
	CommandRtoC(int Cmmd)
	{
		Command=Cmmd;
	}
	
	/**
	 * Keeps the caller's array itself, not a copy.
	 */
	CommandRtoC(int Cmmd,int[] pr)
	{
		Command=Cmmd;
		Parameter=pr;
	}

}

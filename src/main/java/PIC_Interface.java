/**
 * Callbacks and command exchange between the PIC communication and the GUI
 */


public interface PIC_Interface
{
	/**
	 * Event codes for notify_GUI; interface fields are implicitly public static final. Keep the
	 * values distinct so the GUI can tell events apart.
	 */
	int DONE_READING_PULSE=17;
	int PIC_SEARCHING 		=0x71;
	int PIC_CONNECTED 		=0x75;
	int PIC_DISCONNECTED 	=0x76;
	
	/**
	 * Return the SharedData object contains variable shared between ECU and GUI. 
	 * @return shared data object
	 */
	public PIC_Comm_Data getSharedData();
	
	/**
	 * Sent event message to GUI.
	 */
	public void notify_GUI(int event);
	
	/**
	 * Sent connected message to GUI
	 * This message is sent when connection is successfully established.
	 * GUI must set connect button text to "Disconnect"
	 */
	public void notify_GUI_connected();

	/**
	 * Sent disconnected message to GUI
	 * This message is sent when connection is disconnected.
	 * GUI must set button text to "Connect"
	 */
	public void notify_GUI_disconnected();
	/**
	 * Sent message to GUI.
	 * This message will notify GUI to customize GUI for scanning port purpose. 
	 * Typically, GUI will disable options panel, disable connect button, etc...
	 */
	public void notify_GUI_scanningports();

	/**
	 * Sent message to GUI.
	 * This message will notify GUI to update options. 
	 */
	public void notify_GUI_gotOptions();
	/**
	 * notify GUI to retrieve voltage value and change level icon in GUI. 
	 * GUI must call getLevel to retrieve value
	 */
	public void notify_GUI_gotLevel();
	/**
	 * Sent message to GUI.
	 * This message will notify GUI to update calibration.
	 */
	public void notify_GUI_gotCalibration();
	/**
	 * Sent message to GUI.
	 * This message will notify GUI get Gasoline reading.
	 * 
	 * @param status 0xFF indicate get correct pulse value, otherwise indicate error that occurs
	 */
	public void notify_GUI_gotGasolineReading(int status);
	/**
	 * sent message to GUI.
	 * This message will notify GUI of calibration status.
	 * 
	 * @param status calibration status
	 */
	public void notify_GUI_gotCalibrationStatus(int status);
	/**
	 * sent message to GUI update LPG reading.
	 * 
	 * @param pulseValue read from ECU
	 */
	public void notify_GUI_gotLPGReading(int pulseValue);
	
	/**
	 * Passes a command object between the GUI and the communication side. Its Parameter array is
	 * shared, not copied, so neither side should change it after handing it over.
	 */
	public void setCommand(CommandRtoC command);
	
	public CommandRtoC getCommand();
	public CommandRtoC getCommandBlocking();
}

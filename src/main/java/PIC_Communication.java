/**
 * Runnable, so it can run on its own thread. Every command method first checks Connected and
 * throws an unchecked RuntimeException when it is false, so callers are not forced to catch it.
 */
public class PIC_Communication implements Runnable
{
	/**
	 * Starts false; each command method checks it before doing anything else.
	 */
	private boolean Connected=false;
	private String DataString;
	private static final int CmdReadAverage=0x11;

	public PIC_Communication(String string)
	{
		DataString=string;
	}


	/**
	 * Get settings parameter. Throws RuntimeException when not connected.
	 * 
	 * @param Location the number of parameter
	 */
	public void getParameter(int Location, int Value) throws Exception
	{
		if(!Connected)
		{
			throw new RuntimeException();
		}
	}

	/**
	 * Set settings parameter. Throws RuntimeException when not connected.
	 * 
	 * @param Location the number of parameter
	 * @param Value value to be sent
	 */
	public void setParameter(int Location, int Value) throws Exception
	{
		if(!Connected)
		{
			throw new RuntimeException();
		}
	}

	/**
	 * Set LPG as operation fuel. Throws RuntimeException when not connected.
	 * 
	 */
	public void setLPG() throws Exception
	{
		if(!Connected)
		{
			throw new RuntimeException();
		}
	}

	/**
	 * Set Gasoline as operation fuel. Throws RuntimeException when not connected.
	 * 
	 */
	public void setGasoline() throws Exception
	{
		if(!Connected)
		{
			throw new RuntimeException();
		}
	}

	/**
	 * Read average pulse time. Throws RuntimeException when not connected.
	 * 
	 * @param NumSamples the number of samples to take
	 */
	public void commandReadAverage(int NumSamples) throws Exception
	{
		if(!Connected)
		{
			throw new RuntimeException();
		}
	}

	@Override
	public void run()
	{
	}
}

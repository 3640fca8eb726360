import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * FIFO queue of strings shared between threads; add appends at the tail, remove takes the head,
 * both under accessLock.
 */
public class CommBuffer
{
	private LinkedList<String> sBuffer;
	private Lock accessLock;
	private PIC_Interface rootFrame;

	CommBuffer(PIC_Interface mainFrame)
	{
		rootFrame=mainFrame;
		accessLock=new ReentrantLock();
		sBuffer=new LinkedList<String>();
	}

	public PIC_Interface getRoot()
	{
		return rootFrame;
	}

	public void add(String string)
	{
		accessLock.lock();
		sBuffer.add(string);
		accessLock.unlock();
	}

	/**
	 * This method will remove an entry from buffer.
	 * @return Data of first term in buffer.
	 * 
	 * @throws NoSuchElementException if buffer is empty
	 */
	public String remove(String string) throws NoSuchElementException
	{
		accessLock.lock();
		try
		{
			return sBuffer.remove();
		}
		finally
		{
			// Unlocking here keeps the lock released even when the buffer is empty and remove
			// throws.
			accessLock.unlock();
		}
	}
}

/*
 * Growable int array whose backing store grows by growStep slots when full; reads outside
 * 0..size-1 return 0, and write/read stream capacity, size, growStep, then the values in that
 * order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Array list of integers.
public class IntList
{
	private final int defaultCapacity = 15;
	private int[] items = null;
	/**
	 * capacity is the length of items; the no-argument constructor leaves items null with capacity
	 * 0, so the first add resizes it to growStep (15).
	 */
	private int capacity;
	private int size;
	
	private int growStep = defaultCapacity;	
	
	public IntList()
	{
		size = 0;
		capacity = 0;
	}
	
	public IntList(int initialCapacity)
	{
		size = 0;
		resize(initialCapacity);
	}
	
	public void set(int value, int index)
	{
		if(index >= 0)
		{
			// Any index at or past size appends at the end instead of at that index: set(7, 10) on
			// a list of size 3 stores 7 at position 3.
			if(index >= size)
			{
				add(value);
			}
			else
			{
				items[index] = value;
			}
		}
	}
	
	public int get(int index)
	{
		int value = 0;
		
		if((index >= 0) && (index < size))
		{
			value = items[index];
		}
		
		return value;
	}
	
	public void add(int value)
	{
		if(size == capacity)
		{
			resize(capacity + growStep);
		}

		items[size] = value;
		size++;
	}
	
	public int size()
	{
		return size;
	}

	// Shrinks the current size to the given value; values not smaller than the current size are ignored.
	public void setSize(int newSize)
	{
		if((newSize >= 0) && (newSize < size))
		{
			size = newSize;
		}
	}
	
	public void resize(int newCapacity)
	{
		int[] newItems = new int[newCapacity];
		
		for(int i = 0; i < size; i++)
		{
			newItems[i] = items[i];
		}
		
		capacity = newCapacity;
		items = newItems;
		System.gc();
	}
	
	public void copyTo(IntList list)
	{
		// Resetting size reuses the target's array, so it only allocates when it must grow past
		// its capacity.
		list.size = 0;
		
		for(int i = 0; i < size; i++)
		{
			list.add(items[i]);
		}
	}
	
	public void addAll(IntList list)
	{
		for(int i = 0; i < list.size(); i++)
		{
			add(list.get(i));
		}
	}
	
	// indexOf() using a bitwise AND as a 'pseudo-wildcard'.
	public int indexOf(int value, int mask)
	{
		int index = -1;
		
		for(int i = 0; ((i < size) && (index == -1)); i++)
		{
			// Only the masked bits are compared: with mask 0x0F, value 0x25 matches item 0x35
			// since both give 5; the first match wins, else -1.
			if((items[i] & mask) == (value & mask))
			{
				index = i;
			}
		}
		
		return index;
	}

	public void read(DataInputStream in)
	{
		try
		{
			resize(in.readInt());
			size = in.readInt();
			growStep = in.readInt();
			
			for(int i = 0; i < size; i++)
			{
				items[i] = in.readInt();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public void write(DataOutputStream out)
	{
		try
		{
			out.writeInt(capacity);
			out.writeInt(size);
			out.writeInt(growStep);
			
			for(int i = 0; i < size; i++)
			{
				out.writeInt(items[i]);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public void release()
	{
		items = null;
		System.gc();
	}
}

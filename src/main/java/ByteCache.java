/*
 * Caches byte arrays under string keys as FormEntry records and keeps their total size below
 * maxBytes by evicting the oldest entries first. Lookups scan the entries in insertion order.
 */
import java.util.Vector;

public class ByteCache
{
	public ByteCache(int maxSize)
	{
		entries = new Vector(1);

		maxBytes = maxSize;

		clear();
	}

	public void clear()
	{
		entries.removeAllElements();
		usedBytes = 0;
	}

	public void put(String key, String contentType, byte[] data)
	{
		// Oversized data is skipped, so the eviction loop below always ends by the time the vector
		// is empty.
		if (data.length >= maxBytes)
		{
			return;
		}

		// check for existing
		if (get(key) != null)
		{
			return;
		}

		// clear enough space
		while (usedBytes + data.length >= maxBytes)
		{
			FormEntry entry = (FormEntry)entries.elementAt(0);
			usedBytes -= entry.content.length;
			entries.removeElementAt(0);

			// reset size if necessary
			if (entries.size() == 0)
			{
				usedBytes = 0;
			}
		}

		// Eviction stops only once the new data fits strictly under the limit: with maxBytes 100
		// and entries of 50 and 40 bytes, adding 30 evicts the 50 and leaves usedBytes at 70.
		usedBytes += data.length;

		if (contentType == null)
		{
			contentType = "";
		}

		entries.addElement(new FormEntry(key, contentType, data));
	}

	// returns null if not in cache
	public byte[] get(String key)
	{
		int size = entries.size();

		for (int i = 0; i < size; ++i)
		{
			FormEntry entry = (FormEntry)entries.elementAt(i);

			// key must be non-null, since it is the receiver of equals.
			if (key.equals(entry.name))
			{
				return entry.content;
			}
		}

		return null;
	}

	// returns null if not in cache
	public FormEntry getEntry(String key)
	{
		int size = entries.size();

		for (int i = 0; i < size; ++i)
		{
			FormEntry entry = (FormEntry)entries.elementAt(i);

			if (key.equals(entry.name))
			{
				return entry;
			}
		}

		return null;
	}

	public Vector		entries;
	public int			maxBytes;
	public int			usedBytes;
}

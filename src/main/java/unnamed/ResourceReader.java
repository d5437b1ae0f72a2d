/*
 * Reads a resource laid out as a two-byte big-endian entry count, then one two-byte size per
 * entry, then the entries' bytes back to back. The constructor parses this header and records each
 * entry's absolute offset. readEntry loads the current entry into the shared buffer and moves to
 * the next one, so entries read in order need only one pass. seekEntry skips forward, or reopens
 * the resource to go back. The accessors decode bytes from the entry read last.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class ResourceReader
{
  private String resourcePath;
  private int entryCount;
  private int[] entryOffsets;
  private short[] entrySizes;
  private int currentEntry;
  private int bytePosition;
  private int dataStart;
  private InputStream stream;
  public byte[] buffer;

  public ResourceReader(String path)
  {
    resourcePath = path;
    try
    {
      stream = getClass().getResourceAsStream(resourcePath);
      entryCount = (stream.read() << 8) + stream.read();
      entryOffsets = new int[entryCount];
      entrySizes = new short[entryCount];
      // The header takes (count + 1) * 2 bytes because + binds before <<; with 3 entries the data
      // begins at offset 8.
      int offset = entryCount + 1 << 1;
      dataStart = offset;

      for (int i = 0; i < entryCount; i++) {
        entryOffsets[i] = offset;
        entrySizes[i] = ((short)((stream.read() << 8) + stream.read()));
        offset += entrySizes[i];
      }

      bytePosition = dataStart;
    }
    catch (Exception e)
    {
    }
  }

  public byte[] readEntry() {
    try {
      int size = entrySizes[currentEntry];
      buffer = null;
      System.gc();
      buffer = new byte[size];
      int read = 0;
      int bytesRead;
      // Loops because one read may return fewer bytes than asked; a negative result means the
      // stream ended.
      while (read < size)
        if ((bytesRead = stream.read(buffer, read, size - read)) < 0)
          break;
        else {
          read += bytesRead;
        }
      bytePosition += size;
      currentEntry += 1;
      return buffer;
    }
    catch (IOException e) {
    }
    return null;
  }

  public final byte[] readEntryAt(int i) {
    seekEntry(i);
    return readEntry();
  }

  public void release() {
    closeStream();
    buffer = null;
    entrySizes = null;
    entryOffsets = null;
    resourcePath = null;
  }

  public void closeStream() {
    try {
      stream.close();
    } catch (IOException e) {
    }
  }

  public void seekEntry(int index) {
    // An equal index does nothing, since the stream already sits at that entry's start.
    if (index > currentEntry) {
      skipBytes(entryOffsets[index] - bytePosition);
      currentEntry = index;
    }
    else if (index < currentEntry) {
      closeStream();
      stream = getClass().getResourceAsStream(resourcePath);
      int offset = entryOffsets[index];
      bytePosition = 0;
      skipBytes(offset);
      currentEntry = index;
    }
  }

  public final int unsignedByteAt(int offset) {
    int b;
    // Maps a signed byte to 0..255, so -1 becomes 255.
    if ((b = buffer[offset]) < 0) b += 256;

    return b;
  }

  public final int byteAt(int offset) {
    return buffer[offset];
  }

  public final int unsignedShortAt(int offset) {
    return (unsignedByteAt(offset) << 8) + unsignedByteAt(offset + 1);
  }

  private final void skipBytes(int count)
  {
    try {
      long skipped = stream.skip(count);
      // skip may pass fewer bytes than requested, so it repeats until the full count is covered.
      while (skipped < count)
        skipped += stream.skip(count - skipped);
      bytePosition += count;
    }
    catch (IOException e) {
    }
  }
}

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A pack of the MIDlet jar: a tar archive of named entries (512-byte header with the name at 0 and
 * the octal size at 124, then the data padded to 512 bytes). Names are asked for with a leading
 * '/', which the archive does not store. The pack's bytes are read on first use and again after
 * release().
 */
public class ResourceArchive
{
  String path;
  byte[] data;

  public ResourceArchive(String path)
  {
    this.path = path;
  }

  /** Header offset of the entry, or -1 when the pack lacks it; index receives its number. */
  private int find(String name, int[] index)
  {
    if (data == null)
    {
      load();
    }
    if (name.startsWith("/"))
    {
      name = name.substring(1);
    }
    int count = 0;
    for (int pos = 0; pos + 512 <= data.length && data[pos] != 0; pos += 512 + (size(pos) + 511) / 512 * 512)
    {
      int end = pos;
      while (end < pos + 100 && data[end] != 0)
      {
        end++;
      }
      if (name.equals(new String(data, pos, end - pos)))
      {
        index[0] = count;
        return pos;
      }
      count++;
    }
    return -1;
  }

  private int size(int pos)
  {
    int size = 0;
    for (int i = pos + 124; i < pos + 136 && data[i] >= '0' && data[i] <= '7'; i++)
    {
      size = size * 8 + data[i] - '0';
    }
    return size;
  }

  private void load()
  {
    try
    {
      InputStream in = getClass().getResourceAsStream(path);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int n;
      while ((n = in.read(buffer)) > 0)
      {
        out.write(buffer, 0, n);
      }
      in.close();
      data = out.toByteArray();
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer().append("no pack ").append(path).toString());
      data = new byte[0];
    }
  }

  public int indexOf(String name)
  {
    int[] index = new int[1];
    if (find(name, index) < 0)
    {
      return -1;
    }
    return index[0];
  }

  /** The entry's bytes, or null when the pack lacks it. */
  public byte[] readBytes(String name)
  {
    int pos = find(name, new int[1]);
    if (pos < 0)
    {
      return null;
    }
    byte[] bytes = new byte[size(pos)];
    System.arraycopy(data, pos + 512, bytes, 0, bytes.length);
    return bytes;
  }

  /** The entry as UTF-8 text, or null when the pack lacks it. */
  public String getString(String name)
  {
    byte[] bytes = readBytes(name);
    if (bytes == null)
    {
      return null;
    }
    try
    {
      return new String(bytes, "UTF-8");
    }
    catch (Exception e)
    {
      return new String(bytes);
    }
  }

  /** The entry as an image, or null when the pack lacks it. */
  public Image getImage(String name)
  {
    byte[] bytes = readBytes(name);
    if (bytes == null)
    {
      return null;
    }
    return Image.createImage(bytes, 0, bytes.length);
  }

  /** Frees the pack's bytes; a later call reads the pack again. */
  public void release()
  {
    data = null;
  }
}

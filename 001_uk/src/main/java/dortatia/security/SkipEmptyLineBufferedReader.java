package dortatia.security;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A reader of command output that skips blank lines and trims the others.
 */
class SkipEmptyLineBufferedReader extends BufferedReader
{
  SkipEmptyLineBufferedReader(Reader in)
  {
    super(in);
  }

  /**
   * @return the next line that is not blank, trimmed, or null at the end of the stream
   */
  @Override
  public String readLine() throws IOException
  {
    String line;
    while ((line = super.readLine()) != null) {
      line = line.trim();
      if (!line.isEmpty())
        return line;
    }
    return null;
  }
}

package org.dorvitor.util;

import java.io.IOException;
import java.io.Writer;

public class XMLUtils
  {
  /**
   * Writes aIndent spaces and one element holding aText, escaped, on its own line.
   */
  public static void writeElement(Writer aWriter, String aName, String aText, int aIndent) throws IOException
    {
    for (int i = 0; i < aIndent; i++)
      {
      aWriter.write(' ');
      }
    aWriter.write('<' + aName + '>');
    if (aText != null)
      {
      // & goes first so the ampersands of the other entities are not escaped twice. A null text
      // writes an empty element.
      aWriter.write(aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
      }
    aWriter.write("</" + aName + ">\n");
    }
  }

package com.zendalix.util;

import java.sql.SQLException;

/**
 * Converts to and from the FileMaker blob syntax.
 *
 */
public class FMblob
{
  /**
   * Converts a FileMaker blob string (which is basically just an octal dump of the bytes)
   * into the bytes
   *
   * @param s the input string
   * @return the bytea data
   */
  public static byte[] toBytes(byte[] s) throws SQLException
  {
    if(s == null)
      return null;

    int slength = s.length;
    // Output is never longer than input, since each escape shrinks and other bytes copy one to
    // one.
    byte[] buf = new byte[slength];

    int bpos = 0;
    for (int i = 0; i < slength; i++)
    {
      byte b = s[i];
      // A backslash starts either an escaped backslash or a three-digit octal escape. Input ending
      // in a lone backslash or a short escape throws ArrayIndexOutOfBoundsException.
      if (b == '\\')
      {
        // escape character that we need to skip
        i++;
        byte b2 = s[i];
        if (b2 == '\\')
          // escaped \ character
          buf[bpos++] = b2;
        else
        {
          // octal escape value
          int b3 = (b2 - '0') * 64;
          i++;
          int b4 = (s[i] - '0') * 8;
          i++;
          int b5 = s[i] - '0';

          // Example: "\377" gives 3*64+7*8+7 = 255, stored as the signed byte -1.
          int val = b3 + b4 + b5;
          if (val > 127)
            val -= 256;

          buf[bpos++] = (byte)val;
        }
      }
      else
      {
        buf[bpos++] = b;
      }
    }

    // Trim the buffer
    byte[] ans = new byte[bpos];
    System.arraycopy(buf, 0, ans, 0, bpos);
    return ans;
  }

  /**
   * Converts bytes to the FileMaker hexadecimal string representation
   *
   * @param s the input bytea data
   * @return the string representation
   */
  public static String toFMString(byte[] s) throws SQLException
  {
    if (s == null)
      return null;

    // Exactly two characters per byte, upper-case digits, no separators.
    StringBuffer ans = new StringBuffer(2 * s.length);

    for (int p = 0; p < s.length; p++)
    {
      int v = s[p];
      // Java bytes are signed; adding 256 maps -1 to 255 so each byte gives two hex digits, e.g.
      // -1 becomes "FF".
      if (v < 0)
        v += 256;

      // major digit
      int mjDigit = v / 16;
      if (mjDigit >= 0 && mjDigit <= 9)
        ans.append((char)('0' + mjDigit));
      else
        ans.append((char)('A' + (mjDigit - 10)));

      // minor digit
      int mnDigit = v % 16;
      if (mnDigit >= 0 && mnDigit <= 9)
        ans.append((char)('0' + mnDigit));
      else
        ans.append((char)('A'  + (mnDigit - 10)));
    }

    return ans.toString();
  }

}

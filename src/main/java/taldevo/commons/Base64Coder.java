package taldevo.commons;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 decoding of the passwords that the programs are given
 */
public class Base64Coder
{
  public static String decodeString(String s)
  {
    // The decoded bytes are read as UTF-8. Input outside the basic Base64 alphabet, line breaks
    // included, throws IllegalArgumentException.
    return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
  }
}

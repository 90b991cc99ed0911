/*
 * Single-method contract turning one string into another.
 */
package com.jalsafen.utils.iso8583;

public abstract interface TextConverter
{
  public abstract String convert(String paramString);
}

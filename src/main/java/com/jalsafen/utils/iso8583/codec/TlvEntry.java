/*
 * Pairs a hex tag string with its raw value bytes, as TlvParser produces and TlvEncoder consumes.
 */
package com.jalsafen.utils.iso8583.codec;

public class TlvEntry {
  private String tag;
  private byte[] value;

  public TlvEntry(String tag, byte[] value) {
    super();
    this.tag = tag;
    this.value = value;
  }

  public String getTag() {
    return tag;
  }

  public byte[] getValue() {
    return value;
  }
}

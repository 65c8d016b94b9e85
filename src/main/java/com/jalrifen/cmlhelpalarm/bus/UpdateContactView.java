/*
 * Carries one tag string, set at construction and read back.
 */
package com.jalrifen.cmlhelpalarm.bus;

public class UpdateContactView
{
  private String tag;

  public UpdateContactView(String currentTag)
  {
    tag = currentTag;
  }

  public String getTag()
  {
    return tag;
  }
}

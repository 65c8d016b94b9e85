package com.jalrifen.cmlhelpalarm.bus;

/**
 * Asks the hosting screen to open the phone-book picker for the contact slot named by the tag.
 */
public class OpenContactsPicker
{
  private String tag;

  public OpenContactsPicker(String tag)
  {
    this.tag = tag;
  }

  public String getTag()
  {
    return tag;
  }
}

/*
 * Integer constants naming drawable resources, one per field, with values rising in declaration
 * order.
 */
package com.jalrifen.cmlhelpalarm;

public final class R$drawable {
  public static final int arrow_downwards = 2131230810;
  
  public static final int arrow_left = 2131230811;
  
  public static final int contact_filled = 2131230889;
  
  public static final int contact_transparent = 2131230894;
  
  public static final int ok = 2131231089;
  
  public static final int pencil = 2131231092;
  
  public static final int rounded_white_background = 2131231159;
}

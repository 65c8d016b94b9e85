package com.jalrifen.cmlhelpalarm;

/**
 * Integer constants for two theme styles, with consecutive values.
 */
public final class R$style {
  public static final int DatePickerTheme = 2131886314;
  
  public static final int DialogTheme = 2131886315;
}

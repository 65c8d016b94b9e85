/*
 * Integer constants naming layout resources. The names are alphabetical, and the values rise in
 * that order; the five wizard fragment layouts follow the activity layouts and the contact and
 * cell layouts. As compile-time constants, their values are inlined into any class that reads
 * them.
 */
package com.jalrifen.cmlhelpalarm;

public final class R$layout {
  public static final int activity_call = 2131492897;
  
  public static final int activity_help = 2131492910;
  
  public static final int activity_help_settings = 2131492911;
  
  public static final int activity_report_incident = 2131492930;
  
  public static final int activity_web_view = 2131492939;
  
  public static final int activity_wizard = 2131492941;
  
  public static final int contact_view = 2131492974;
  
  public static final int expandable_cell = 2131493020;
  
  public static final int fragment_fifth_wizard = 2131493044;
  
  public static final int fragment_first_wizard = 2131493045;
  
  public static final int fragment_fourth_wizard = 2131493046;
  
  public static final int fragment_second_wizard = 2131493068;
  
  public static final int fragment_third_wizard = 2131493069;
}

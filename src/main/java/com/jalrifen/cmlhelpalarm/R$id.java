/*
 * Table of integer constants naming view identifiers, one per field, with names in alphabetical
 * order and values rising in the same order. Each field is a static final int set from a literal,
 * so Java inlines the value into every class that reads it. A changed value reaches those callers
 * only after they are recompiled.
 */
package com.jalrifen.cmlhelpalarm;

public final class R$id {
  public static final int arrow = 2131296384;
  
  public static final int asset_wrapper = 2131296401;
  
  public static final int attached_asset = 2131296404;
  
  public static final int back_button = 2131296412;
  
  public static final int call_rel_layout = 2131296475;
  
  public static final int combination_rel_layout = 2131296523;
  
  /**
   * contact_1 to contact_3 hold consecutive values, followed directly by the contact_image to
   * contact_phonebook fields.
   */
  public static final int contact_1 = 2131296534;
  
  public static final int contact_2 = 2131296535;
  
  public static final int contact_3 = 2131296536;
  
  public static final int contact_image = 2131296537;
  
  public static final int contact_name = 2131296538;
  
  public static final int contact_number = 2131296539;
  
  public static final int contact_pencil = 2131296540;
  
  public static final int contact_phonebook = 2131296541;
  
  public static final int content_lin_layout = 2131296548;
  
  public static final int content_text = 2131296549;
  
  public static final int current_location = 2131296593;
  
  public static final int date_time_text = 2131296607;
  
  public static final int done_button = 2131296692;
  
  public static final int first_checkbox = 2131296804;
  
  public static final int first_name = 2131296805;
  
  /**
   * first_name, first_name_edit_text and first_name_image are consecutive, as are the three
   * surname fields below.
   */
  public static final int first_name_edit_text = 2131296806;
  
  public static final int first_name_image = 2131296807;
  
  public static final int greeting_text = 2131296884;
  
  public static final int message_rel_layout = 2131297099;
  
  public static final int next = 2131297174;
  
  public static final int pager = 2131297211;
  
  public static final int question_image = 2131297319;
  
  public static final int rate_button = 2131297323;
  
  public static final int second_checkbox = 2131297378;
  
  public static final int settings_image = 2131297384;
  
  public static final int siren_rel_layout = 2131297419;
  
  public static final int skip = 2131297424;
  
  public static final int sms_button = 2131297431;
  
  public static final int sms_edit_button = 2131297432;
  
  public static final int sms_edit_text = 2131297433;
  
  public static final int spinner = 2131297450;
  
  public static final int surname = 2131297483;
  
  public static final int surname_edit_text = 2131297484;
  
  public static final int surname_image = 2131297485;
  
  /**
   * R$string also has a test_sms field with a different value; each class holds its own constant
   * and neither affects the other.
   */
  public static final int test_sms = 2131297520;
  
  public static final int title = 2131297564;
  
  public static final int title_wrapper = 2131297568;
  
  public static final int types_spinner = 2131297605;
  
  public static final int user_name = 2131297626;
  
  public static final int webview = 2131297652;
}

package com.jalrifen.cmlhelpalarm;

/**
 * Integer constants naming string resources, with values rising in declaration order. The test_sms
 * name also appears in R$id with a different value; the two constants are separate, so each
 * class's field must be used with its own kind of lookup.
 */
public final class R$string {
  public static final int app_name = 2131820602;
  
  public static final int expandable_content_1 = 2131820824;
  
  public static final int expandable_content_2 = 2131820825;
  
  public static final int expandable_content_3 = 2131820826;
  
  public static final int expandable_title_1 = 2131820827;
  
  public static final int expandable_title_2 = 2131820828;
  
  public static final int expandable_title_3 = 2131820829;
  
  public static final int lambda_url_prod = 2131820910;
  
  public static final int remove_location_updates = 2131821086;
  
  public static final int sharing_live_location = 2131821114;
  
  public static final int sms_body = 2131821153;
  
  public static final int test_sms = 2131821191;
}

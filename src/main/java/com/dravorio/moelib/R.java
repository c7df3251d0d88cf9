package com.dravorio.moelib;

public final class R {
   private R() {}
   
   public static final class string {
      private string() {}
      
	  public static int app_name = 2131820578;
      public static int message = 2131820677;
   }
}

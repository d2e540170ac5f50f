package com.fentedex.lite;

/** Resource IDs. */
public final class R {
  private R() {}

  public static final class style {
    public static int Theme_FenteDexLite = 0x7f020000;

    private style() {}
  }

  public static final class drawable {
    public static int app_icon = 0x7f010000;

    private drawable() {}
  }
}

package com.jalvovio.android.apprating;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static final int ratingBar = 0x7f0a0430;

    public static final int textView = 0x7f0a04b1;
  }

  public static final class layout {
    private layout() {}

    public static final int app_rating_activity = 0x7f0d001e;
  }
}

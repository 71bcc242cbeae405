package com.albeto.sdk;

public final class R {
  private R() {}

  public static final class id {
    public static int progressBar = 2131296684;

    private id() {}
  }

  public static final class layout {
    public static int dialog_loading = 2131492913;

    private layout() {}
  }

  public static final class raw {
    public static int logback = 2131755010;

    private raw() {}
  }
}

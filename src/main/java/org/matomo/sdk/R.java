package org.matomo.sdk;

public final class R {
  private R() {}

  public static final class id {
    public static final int view_tree_lifecycle_owner = 0x7f080323;

    private id() {}
  }

  public static final class string {
    public static final int app_name = 0x7f110028;

    public static final int clear_log = 0x7f110055;

    public static final int live = 0x7f1100d6;

    public static final int log_send_no_app = 0x7f1100d7;

    public static final int placeholder = 0x7f110144;

    public static final int share = 0x7f110165;

    private string() {}
  }

  public static final class xml {
    public static final int provider_paths = 0x7f140002;

    private xml() {}
  }
}

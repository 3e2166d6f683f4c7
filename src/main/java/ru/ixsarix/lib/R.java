package ru.ixsarix.lib;

public final class R {
  private R() {
  }

  public static final class string {
    private string() {
    }

    public static final int battery_saver_explain;

    public static final int battery_saver_generic;

    public static final int battery_saver_huawei = 2131755055;

    public static final int battery_saver_miui;

    public static final int battery_saver_question = 2131755057;

    public static final int battery_saver_samsung;

    public static final int battery_saver_title = 2131755059;

    static {
      battery_saver_explain = 2131755053;
      battery_saver_generic = 2131755054;
      battery_saver_miui = 2131755056;
      battery_saver_samsung = 2131755058;
    }
  }

  public static final class xml {
    private xml() {
    }

    public static final int provider_paths = 2131951616;
  }
}

package com.dalrilio.pulse;

public final class R {
  private R() {}

  public static final class color {
    public static int pulse_icon_background=0x7f060050;

    private color() {}
  }
  public static final class drawable {
    public static int ic_launcher_foreground=0x7f080066;
    public static int ic_notification=0x7f080067;
    public static int ic_pulse=0x7f080068;
    public static int ic_yandex_signin_black=0x7f080069;
    public static int ic_yandex_signin_white=0x7f08006a;
    public static int micro_labs_logo=0x7f08006b;

    private drawable() {}
  }
  public static final class mipmap {
    public static int ic_launcher=0x7f0d0000;
    public static int ic_launcher_round=0x7f0d0001;

    private mipmap() {}
  }
  public static final class raw {
    public static int pulse_api_ca=0x7f0e0000;

    private raw() {}
  }
  public static final class string {
    public static int app_name=0x7f0f001e;

    private string() {}
  }
  public static final class style {
    public static int Theme_Pulse=0x7f10010e;

    private style() {}
  }
  public static final class xml {
    public static int backup_rules=0x7f120000;
    public static int data_extraction_rules=0x7f120001;
    public static int network_security_config=0x7f120003;
    public static int update_paths=0x7f120004;

    private xml() {}
  }
}

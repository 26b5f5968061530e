package com.fenrotor.dungeonbreakers.resources;

public final class R {
  private R() {}

  public static final class xml {
    private xml() {}

    public static final int file_path=0x7f0d0000;
  }

  public static final class string {
    private string() {}

    public static final int app_name=0x7f0a0001;

    public static final int txt_certificate_cancel=0x7f0a0044;

    public static final int txt_certificate_error=0x7f0a0045;

    public static final int txt_certificate_expired=0x7f0a0046;

    public static final int txt_certificate_message=0x7f0a0047;

    public static final int txt_certificate_mismatched=0x7f0a0048;

    public static final int txt_certificate_ok=0x7f0a0049;

    public static final int txt_certificate_title=0x7f0a004a;

    public static final int txt_certificate_untrusted=0x7f0a004b;

    public static final int txt_certificate_valid=0x7f0a004c;

    public static final int txt_check_permission_account=0x7f0a004d;

    public static final int txt_check_permission_cloud=0x7f0a004e;

    public static final int txt_check_permission_phone_state=0x7f0a004f;

    public static final int txt_check_permission_storage=0x7f0a0050;

    public static final int txt_check_permission_storage_movie=0x7f0a0051;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int app_icon=0x7f080000;
  }

  public static final class drawable {
    private drawable() {}

    public static final int app_icon_noti=0x7f040000;
  }
}

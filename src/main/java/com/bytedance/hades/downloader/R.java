package com.bytedance.hades.downloader;

public final class R {

  private R() {
  }

  public final static class drawable {

    private drawable() {
    }

    public final static int download_action_new_bg = 2131165324;
    public final static int download_progress_bar_horizontal_new = 2131165325;
  }

  public final static class layout {

    private layout() {
    }

    public final static int download_notification_layout = 2131427365;
  }

  public final static class id {

    private id() {
    }

    public final static int download_action = 2131230832;
    public final static int download_desc = 2131230833;
    public final static int download_icon = 2131230834;
    public final static int download_progress_new = 2131230835;
    public final static int download_result = 2131230836;
    public final static int download_root = 2131230837;
    public final static int download_size = 2131230838;
    public final static int download_status = 2131230839;
    public final static int download_text = 2131230840;
  }

  public final static class string {

    private string() {
    }

    public final static int download_notification_complete = 2131624016;
    public final static int download_notification_downloading = 2131624017;
    public final static int download_notification_failed = 2131624018;
    public final static int download_notification_paused = 2131624019;
    public final static int download_notification_resume = 2131624020;
  }

  public final static class style {

    private style() {
    }

    public final static int download_style_notification_text = 2131689842;
    public final static int download_style_notification_title = 2131689843;
    public final static int download_style_progress_bar_new = 2131689844;
  }

  public final static class color {

    private color() {
    }

    public static final int download_notification_material_background_color = 2131034203;
    public static final int download_notification_title_color = 2131034204;
  }

}

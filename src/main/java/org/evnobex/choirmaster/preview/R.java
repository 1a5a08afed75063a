package org.evnobex.choirmaster.preview;

public final class R {
  public static final class style {
    public static final int ChoirDialog = 0x7f020000;
    public static final int ChoirTheme = 0x7f020001;
  }

  public static final class drawable {
    public static final int app_icon = 0x7f010000;
    public static final int dialog_panel = 0x7f010001;
  }
}

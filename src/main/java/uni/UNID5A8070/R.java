package uni.UNID5A8070;

/** Application-specific resources referenced by the application Java and Kotlin code. */
public final class R {

  private R() {}

  public static final class drawable {
    private drawable() {}

    @androidx.annotation.DrawableRes
    public static int icon = 0x7f0700ba;
  }

  public static final class string {
    private string() {}

    @androidx.annotation.StringRes
    public static int app_name = 0x7f0f001c;
  }

  public static final class style {
    private style() {}

    @androidx.annotation.StyleRes
    public static int DCloudActivityTheme = 0x7f1000a4;

    @androidx.annotation.StyleRes
    public static int DCloudTranslucentTheme = 0x7f1000a7;
  }
}

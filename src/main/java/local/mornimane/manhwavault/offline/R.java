package local.mornimane.manhwavault.offline;

/**
 * Resource references for the offline module.
 */
public final class R {
  private R() {
    // Prevents instantiation of generated resource holders.
  }

  /** Drawable resources. */
  public static final class drawable {
    public static int ic_stat_offline_download = 0x7f0800b6;

    private drawable() {
      // Prevents instantiation of generated drawable resource references.
    }
  }
}

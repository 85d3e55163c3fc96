package app.worker;

import android.content.Context;

import java.util.UUID;

public interface ForegroundUpdater {

  /**
   * The Void type argument means completion is reported, but no value is returned.
   */
  y5.a_2<Void> setForegroundAsync(Context context, UUID id,
      ForegroundInfo foregroundInfo);

}

package app.worker;

import android.content.Context;

import java.util.UUID;

public interface ProgressUpdater {

  /**
   * The Void type argument means completion is reported, but no value is returned.
   */
  y5.a_2<Void> updateProgressAsync(Context context,
      UUID id,
      androidx.work.b_2 data);
}

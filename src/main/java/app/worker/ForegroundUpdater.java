/*
 * Declares one asynchronous operation that puts the work with the given id into the foreground, as
 * described by a ForegroundInfo.
 */
package app.worker;

import android.content.Context;

import androidx.work.ForegroundInfo;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

public interface ForegroundUpdater {

  ListenableFuture<Void> setForegroundAsync(Context context, UUID id,
      ForegroundInfo foregroundInfo);

}

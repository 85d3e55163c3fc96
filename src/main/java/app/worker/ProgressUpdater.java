/*
 * Declares one asynchronous operation that publishes a Data progress value for the work with the
 * given id.
 */
package app.worker;

import android.content.Context;

import androidx.work.Data;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

public interface ProgressUpdater {

  ListenableFuture<Void> updateProgressAsync(Context context,
      UUID id,
      Data data);
}

package com.appbrain.ads;

import android.os.SystemClock;

/**
 * Sends samples of banner and interstitial events. Each kind is considered for sampling at most
 * once in 30 seconds.
 */
public final class SampleReporter {

  // Track it separately for banners and interstitials
  private static final SampleReporter bannerSampler = new SampleReporter();
  private static final SampleReporter interstitialSampler = new SampleReporter();

  /**
   * Long.MIN_VALUE makes the first call pass the 30 s check.
   */
  private long lastSampleTime = Long.MIN_VALUE;

  /**
   * Sends a sample with a probability of 1 / 2^rate, where the rate is read from the given flag.
   *
   * @param sample the sample to send
   * @param flagName the flag name we expect the sample probability to be in (either icsample or
   *        bcsample)
   */
  private void sample(String sample, String flagName) {
    synchronized (this) {
      long now = SystemClock.elapsedRealtime();
      // The window restarts on every considered sample, whether or not one is sent.
      if (lastSampleTime < now - 30 * 1000) {
        lastSampleTime = now;
        FlagStore flags = FlagStore.FlagStoreHolder.INSTANCE;
        // With the default rate 3 the probability is 1/8. The shift gives 2^rate only for rates 0
        // to 30.
        int sampleRate = FlagStore.getSampleRate(flagName, 3);
        if ((Math.random() < (1.0 / (1 << sampleRate)))) {
          Analytics.get().sendSample(sample, sampleRate);
        }
      }
    }
  }

  public static void sampleInterstitial(String sample) {
    interstitialSampler.sample(sample, "icsample");
  }

  public static void sampleBanner(String sample) {
    bannerSampler.sample(sample, "bcsample");
  }

  static final class QueryBuilder {

    private final StringBuilder sb = new StringBuilder();

    private QueryBuilder appendParam(String key, String value) {
      // Values are appended as given, and every parameter starts with '&', so the result is meant
      // to follow an existing URL part.
      sb.append('&').append(key).append('=').append(value);
      return this;
    }

    public final QueryBuilder withIntType(int intType) {
      return appendParam("it", String.valueOf(intType));
    }

    public final QueryBuilder withIdentifier(String identifier) {
      return appendParam("ic", identifier);
    }

    public final QueryBuilder withSmall(boolean small) {
      return appendParam("sm", small ? "1" : "0");
    }

    public final QueryBuilder withButton(int button) {
      return appendParam("bt", String.valueOf(button));
    }

    public final QueryBuilder withTag(String requestTag) {
      // A null tag adds nothing.
      return requestTag != null ? appendParam("tag", requestTag) : this;
    }

    public final QueryBuilder withMobile(boolean mobile) {
      return appendParam("mb", mobile ? "1" : "0");
    }

    public final QueryBuilder withId(int adConfigId) {
      return appendParam("id", String.valueOf(adConfigId));
    }

    @Override
    public final String toString() {
      return sb.toString();
    }
  }
}

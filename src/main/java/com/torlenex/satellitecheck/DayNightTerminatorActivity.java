/*
 * Full-screen screen with a DayNightTerminatorView and two seek bars that shift the shown time by
 * half-hours and by days from the moment the screen was built. The target point comes from the
 * starting intent if it carries a latitude and longitude, and from the first GPS fix after each
 * resume. Each bar's listener adds its own offset to the start time plus the other bar's offset,
 * which is held in a shared holder. That holder is refreshed only when the user switches from one
 * bar to the other. The realism button flips the map style and stores the choice in shared
 * preferences.
 */
package com.torlenex.satellitecheck;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.data.MapUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class DayNightTerminatorActivity extends AppCompatActivity
implements LocationListener {
  /**
   * Starts at hours, so the first touch on the day bar picks up the hour offset.
   */
  private DayNightTerminatorActivity.SeekMode seekMode = DayNightTerminatorActivity.SeekMode.hours;
  /**
   * 24 on the hour bar and 182 on the day bar are the zero-offset positions that the reset button
   * restores.
   */
  private int hourProgress = 24;
  private int dayProgress = 182;
  /**
   * -999 marks a coordinate the starting intent did not supply.
   */
  private double latitude = -999.0D;
  private double longitude = -999.0D;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // The window feature is requested before super.onCreate and before any content is set, because
    // the title bar cannot be removed after content exists.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    super.onCreate(savedInstanceState);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) getWindow().setNavigationBarColor(Color.BLACK);

    Intent intent = getIntent();
    latitude = intent.getDoubleExtra("latitude", -999.0D);
    longitude = intent.getDoubleExtra("longitude", -999.0D);
    setupViews();
  }

  /**
   * Updates are removed after the first fix, so the target is set once per resume.
   */
  @Override
  public void onLocationChanged(Location location) {
    ((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    ((DayNightTerminatorView)findViewById(R.id.day_light_view)).setTarget(location.getLatitude(), location.getLongitude());
  }

  @Override
  public void onProviderDisabled(String provider) {
  }

  @Override
  public void onProviderEnabled(String provider) {
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }

  /**
   * Pairs with the registration in onResume.
   */
  @Override
  public void onPause() {
    ((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    try {
      // If a SecurityException is thrown it is ignored, and the target then comes only from the
      // intent extras.
      lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, this);
    }
    catch (SecurityException e) {
    }
  }

  public void setRealism(View v)
  {
    DayNightTerminatorView view = (DayNightTerminatorView)findViewById(R.id.day_light_view);
    String tag = (String)v.getTag();
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    // The tag names the mode currently shown. "r" switches to the unrealistic map and sets the tag
    // to "u", and any other tag does the opposite. Each switch also saves the new mode
    // immediately.
    if (tag.equals("r"))
    {
      view.setRealisticMap(false);
      v.setTag("u");
      ((ImageView)v).setImageResource(R.drawable.button_real);
      preferences.edit().putBoolean("real_terminator", false).commit();
    }
    else
    {
      view.setRealisticMap(true);
      v.setTag("r");
      ((ImageView)v).setImageResource(R.drawable.button_unreal);
      preferences.edit().putBoolean("real_terminator", true).commit();
    }
  }

  public void setupViews()
  {
    setContentView(R.layout.day_night_terminator_layout);

    DayNightTerminatorView view;
    view = (DayNightTerminatorView)findViewById(R.id.day_light_view);

    // The target is set only when both extras were supplied.
    if ((latitude != -999.0D) && (longitude != -999.0D)) {
      view.setTarget(latitude, longitude);
    }
    
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    boolean realistic = preferences.getBoolean("real_terminator", false);
    
    View v = findViewById(R.id.realism_button);
    // The tag is preset to the opposite of the stored mode, because setRealism flips it. This
    // makes the view, the button image and the preference all match the saved mode.
    if (realistic) {
    	v.setTag("u");
    	setRealism(v);
    }else {
    	v.setTag("r");
    	setRealism(v);
    }
    
    
    
    
    SeekBar hourBar = (SeekBar)findViewById(R.id.seekbar_hour);

    SeekBar dayBar = (SeekBar)findViewById(R.id.seekbar_day);

    Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.thumb, null);
    int targetWidth = MapUtils.dpToPx(56, this);
    // The thumb keeps the image's 176:163 ratio. For example, 176 px wide gives 163 px high.
    int targetHeight = targetWidth * 163 / 176;
    Bitmap scaledThumb = Bitmap.createScaledBitmap(thumb, targetWidth, targetHeight, true);
    BitmapDrawable drawable1 = new BitmapDrawable(getResources(), scaledThumb);
    BitmapDrawable drawable2 = new BitmapDrawable(getResources(), scaledThumb);

    hourBar.setThumb(drawable1);
    dayBar.setThumb(drawable2);

    // Each bar is padded by half the thumb width on both sides.
    targetWidth /= 2;

    hourBar.setPadding(targetWidth, 0, targetWidth, 0);
    dayBar.setPadding(targetWidth, 0, targetWidth, 0);

    Calendar now = Calendar.getInstance();
    // Seconds are cleared so that the start time begins on a whole minute.
    now.set(Calendar.SECOND, 0);
    final Date startDate = now.getTime();
    final Date shownDate = new Date();
    final long startMillis = startDate.getTime();

    // otherBarOffset carries the offset of the bar not being dragged.
    final DayNightTerminatorActivity.TimeOffset shownTime = new DayNightTerminatorActivity.TimeOffset();

    shownTime.millis = startMillis;
    // startTime is never changed, so every offset is measured from the moment setupViews ran.
    final DayNightTerminatorActivity.TimeOffset startTime = new DayNightTerminatorActivity.TimeOffset();
    startTime.millis = startMillis;

    // The offsets live in mutable TimeOffset holders because the anonymous listeners can only
    // capture effectively final locals.
    final DayNightTerminatorActivity.TimeOffset otherBarOffset = new DayNightTerminatorActivity.TimeOffset();
    otherBarOffset.millis = 0L;

    TextView hourReport = (TextView)findViewById(R.id.hour_report);
    final java.text.DateFormat timeFormat = DateFormat.getTimeInstance();
    final java.text.DateFormat dateFormat = DateFormat.getDateInstance();
    hourReport.setText(timeFormat.format(startDate));
    TextView dayReport = (TextView)findViewById(R.id.day_report);
    dayReport.setText(dateFormat.format(startDate));

    // Resetting clears both offsets and moves both bars to zero. Any bar whose progress changes
    // then fires onProgressChanged, which redraws the view and updates the text.
    findViewById(R.id.reset_button).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v) {
        shownTime.millis = startMillis;
        otherBarOffset.millis = 0L;
        ((SeekBar)findViewById(R.id.seekbar_hour)).setProgress(24);
        ((SeekBar)findViewById(R.id.seekbar_day)).setProgress(182);
      }
    });
    hourBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Each hour step is 30 minutes. For example, progress 30 gives +3 h plus the day offset
        // held in otherBarOffset.
        shownTime.millis = startTime.millis + (progress - 24) * 1800000L + otherBarOffset.millis;
        shownDate.setTime(shownTime.millis);

        view.setDateInMs(shownTime.millis);
        hourReport.setText(timeFormat.format(shownDate));
        dayReport.setText(dateFormat.format(shownDate));
        // The day bar reads this value when it is next touched after the hour bar.
        DayNightTerminatorActivity.this.hourProgress = progress;
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        if (seekMode == DayNightTerminatorActivity.SeekMode.days) {
        
          // This amounts to otherBarOffset = day offset. For example, dayProgress 185 gives
          // 259200000 ms (3 days), which the hour bar then adds.
          otherBarOffset.millis += (dayProgress - 182) *86400000L - otherBarOffset.millis;
        }
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // Touching this same bar again later leaves otherBarOffset unchanged, which is correct
        // because the day bar has not moved in the meantime.
        seekMode = DayNightTerminatorActivity.SeekMode.hours;
      }
    });
    dayBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // For example, progress 185 with otherBarOffset at -7200000 shows the start time plus 3
        // days minus 2 hours.
        shownTime.millis = startTime.millis + (progress - 182) * 86400000L + otherBarOffset.millis;
        shownDate.setTime(shownTime.millis);

        view.setDateInMs(shownTime.millis);
        hourReport.setText(timeFormat.format(shownDate));
        dayReport.setText(dateFormat.format(shownDate));
        // The hour bar reads this value when it is next touched after the day bar.
        DayNightTerminatorActivity.this.dayProgress = progress;
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        if (seekMode == DayNightTerminatorActivity.SeekMode.hours) {
         
          // This amounts to otherBarOffset = hour offset. For example, hourProgress 20 gives
          // -7200000 ms (-2 h), which the day bar then adds.
          otherBarOffset.millis += (hourProgress - 24) * 1800000L - otherBarOffset.millis;
        }
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // Recording the day bar as last used makes the next touch on the hour bar reload the day
        // offset.
        seekMode = DayNightTerminatorActivity.SeekMode.days;
      }
    });
  }

  /**
   * Records which bar was released last, so touching the other bar first moves that bar's offset
   * into otherBarOffset.
   */
  private static enum SeekMode
  {
    hours, days;
  }

  /**
   * A mutable holder for a millisecond value, shared between setupViews and its listeners.
   */
  public static class TimeOffset
  {
    long millis;
  }
}

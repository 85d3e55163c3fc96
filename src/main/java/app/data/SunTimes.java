package app.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Calculates the universal time of sunrise and sunset for a location and date
 * (latitude, longitude: degrees, north latitude and east longitude positive).
 */
public class SunTimes {
private double latitude;        // degrees, north positive
private double longitude;       // degrees, east positive
private Date date;              // date to compute sun times
private boolean hasSunrise = false;   // success of calculation
private boolean hasSunset = false;
private Date sunriseDate;         // sunrise time
private Date sunsetDate;          // sunset time
private double utcOffset;       // utcOffset in hours, east positive

// The Sun's status:
// Normal - sunrise and sunset will be noted
private boolean polarNight = false;   // no sunrise on this date
private boolean polarDay = false;     // no sunset on this date

// Sunrise, sunset, and intermediate variables fetched by "sunTimes":
private boolean riseFlag = false;           // sunrise or sunset flag
private boolean riseCrossed = false;        // true if sunrise occurred today
private boolean setCrossed = false;         // true if sunset occurred today
private boolean gregorian = false;          // true for dates in the Gregorian calendar

private int day, julianDayNumber, month, year, hourCounter, monthSign;

private double zenith,
               j2000,                   // days since J2000
               j2000Cent,               // julian century since J2000
               dayFraction,
               sinLatitude,             // sine of latitude
               cosLatitude,             // cosine of latitude
               greenwichSiderealTime,

               rightAscensionStart,     // right ascension at start of day
               rightAscensionEnd,       // right ascension at end of day
               declinationStart,        // declination at start of day
               declinationEnd,          // declination at end of day
               currentRightAscension,   // right ascension for time right now
               currentDeclination,      // declination for time right now
               rightAscension,          // sun's right ascension
               sunDeclination,          // sun's declination
               hourAngleStart,          // hour angle at start of the hour
               hourAngleEnd,            // hour angle at end of the hour
               hourAngleMid,            // hour angle at mid-hour
               prevRightAscension,      // previous right ascension value
               prevDeclination,         // previous declination value
               rightAscensionDelta,     // rightAscensionEnd - rightAscensionStart
               declinationDelta,        // declinationEnd - declinationStart
               hourIndex,
               hourAngleRate,
               siderealAngleStart,      // sidereal angle at start of the hour
               siderealAngleEnd,        // sidereal angle at end of the hour
               altitudeStart,           // altitude at start of the hour
               altitudeEnd,             // altitude at end of the hour
               declinationMid,
               altitudeMid,
               dayCorrection,
               monthOffset,
               sunriseHour,
               sunriseMinute,
               sunsetHour,
               sunsetMinute;

private SimpleDateFormat outputFormat, yearFormat,
                         monthFormat, dayFormat;
private TimeZone utcZone = TimeZone.getTimeZone("GMT");

/**
 * Constructs a SunTimes object and calculates sunrise and sunset times.
 * @param  latitude  latitude, in degrees, north positive
 * @param  longitude longitude, in degrees, east positive
 * @param  date      date for which to calculate sun times
 * @param  utcOffset number of hours from UTC for the time zone of the date
 *                   (east positive)
 * @see SunTimes#getSunrise
 * @see SunTimes#getSunset
 */
public SunTimes(double latitude, double longitude, Date date,
                double utcOffset) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.date = date;
    this.utcOffset = utcOffset;
    // computeTimes rescales utcOffset and longitude in place, so it must run only once per object.
    computeTimes();
}

// Computes the sunrise and sunset times, or finds that there is no rise/set.
private void computeTimes() {
    try {
        yearFormat = new SimpleDateFormat("yyyy");
        yearFormat.setLenient(false);
        yearFormat.setTimeZone(utcZone);

        monthFormat = new SimpleDateFormat("M");
        monthFormat.setLenient(false);
        monthFormat.setTimeZone(utcZone);

        dayFormat = new SimpleDateFormat("d");
        dayFormat.setLenient(false);
        dayFormat.setTimeZone(utcZone);

        // The fields are read in GMT, so the day used is the UTC calendar day of the given Date.
        year = Integer.parseInt(yearFormat.format(date));
        month = Integer.parseInt(monthFormat.format(date));
        day = Integer.parseInt(dayFormat.format(date));

        // For example, +2 hours becomes -0.0833 day, and 90 degrees east becomes 0.25.
        utcOffset = -(utcOffset / 24); // hours -> fraction of day
        longitude /= 360.0;            // degrees -> fraction of circle

        if (year >= 1583) { // Gregorian calendar from 1583 on
            gregorian = true;
        }

        // (month + 9) / 12 and 275 * month / 9 are int divisions. The first is 0 for January and
        // February and 1 for every later month.
        j2000 = Math.floor(367 * year - Math.floor(7 * (year
                + Math.floor((month + 9) / 12)) / 4.0) + Math.floor(275 * month
                / 9) + day + 1721027);

        if (gregorian) { // Gregorian calendar correction
            double t = month - 9.0;
            if (t < 0) {
              monthSign = -1;
            } else {
              monthSign = 1;
            }
            monthOffset = Math.abs(month - 9.0);
            // Removes the century leap days that the Gregorian calendar skips.
            dayCorrection = -Math.floor((Math.floor(Math.floor
                 (year + monthSign * Math.floor(monthOffset / 7)) /
                 100) + 1) * .75);
            j2000 += dayCorrection + 2;

        }
        // Julian day number
        julianDayNumber = (int)j2000 - 1;

        j2000 = julianDayNumber - 2451545.0;         // add .5 for 0 UT
        j2000 += 0.5;
        // Counts centuries from one century before J2000, so a date near J2000 gives about 1.0.
        j2000Cent = 1.0 + j2000 / 36525.0;

        // t is the Greenwich sidereal time:
        double t = (24110.5 + (8640184.813 * j2000)/36525 + (86636.6 *
                utcOffset) + (86400 * longitude)); //use seconds
        // Converts seconds to a fraction of a day. Only the fractional part is kept, so 1.3
        // becomes 0.3 before scaling to radians.
        t /= 86400;
        //trim gst to 0..1:
        greenwichSiderealTime = t - Math.floor(t);
        //convert radians:
        greenwichSiderealTime *= 2 * Math.PI;

        //shift to the time zone:
        j2000 += utcOffset;
        hourCounter = 0;

        //sun position at the start of this day and of the next:
        while (hourCounter <= 1) {
            //find the sun ephemeris:
            t = 0.779072 + .00273790931 * j2000;
            double meanLongitude = 2 * Math.PI * (t - Math.floor(t));
            double g = 0.993126 + 0.0027377785 * j2000;
            g = 2 * Math.PI * (g - Math.floor(g));

            double declinationTerm = 0.39785 * Math.sin(meanLongitude) - 0.01 *
                             Math.sin(meanLongitude - g) + .00333 * Math.sin(meanLongitude + g)
                             - .00021 * Math.sin(meanLongitude) * j2000Cent;

            t = 1 - .03349 * Math.cos(g) - .00014 * Math.cos(2 * meanLongitude)
                    + .00008 * Math.cos(meanLongitude);
            double rightAscensionTerm = -0.0001 - 0.04129 * Math.sin(2 * meanLongitude) + 0.03211
                       * Math.sin(g) + 0.00104 * Math.sin(2 * meanLongitude - g) -
                       .00035 * Math.sin(2 * meanLongitude + g)
                       - 0.00008 * Math.sin(g) * j2000Cent;

            double x = rightAscensionTerm / Math.sqrt(t - declinationTerm * declinationTerm);
            // atan(x / sqrt(1 - x*x)) equals arcsin(x). The declination below uses the same form.
            rightAscension = meanLongitude + Math.atan(x / Math.sqrt(1 -x * x));

            x = declinationTerm / Math.sqrt(t);
            sunDeclination = Math.atan(x/Math.sqrt(1 - x * x));

            if (hourCounter == 0) { // start of this day
                rightAscensionStart = rightAscension;
                declinationStart = sunDeclination;
            } else { // start of the next day
                rightAscensionEnd = rightAscension;
                declinationEnd = sunDeclination;
            }

            j2000++; // increment j2000 for the next day
            hourCounter++;
        }

        // Unwrapping keeps the hourly interpolation from swinging backward when right ascension
        // passes 2 pi.
        if (rightAscensionEnd < rightAscensionStart) { //Must go between 0 and 2pi:
            rightAscensionEnd += 2 * Math.PI;
        }

        // Subtracting cos(zenith) from each altitude makes zero mean rise or set.
        zenith = 1.5853349194640092; // 90.833 degrees, in radians
        sinLatitude = Math.sin(latitude * Math.PI / 180);
        cosLatitude = Math.cos(latitude * Math.PI / 180);

        prevRightAscension = rightAscensionStart;
        prevDeclination = declinationStart;

        rightAscensionDelta = rightAscensionEnd - rightAscensionStart;
        declinationDelta = declinationEnd - declinationStart;
        // 2 pi / 24 times 1.0027379 sidereal days per solar day, about 15.04 degrees.
        hourAngleRate = 0.26251616834300473; // sidereal angle per hour, in radians
        // 99 marks a time not found.
        sunriseHour = 99;
        sunsetHour = 99;
        sunriseMinute = 99;
        sunsetMinute = 99;
        altitudeStart = 0;
        altitudeEnd = 0;

        hourCounter = 0;

        //for this hour + next hour:
        while (hourCounter < 24) {// do each hour
            // fraction through day
            hourIndex = hourCounter;
            // Interpolation targets the end of the hour, so hour 0 uses 1/24.
            dayFraction = (hourCounter + 1) / 24.0;

            currentRightAscension = rightAscensionStart + rightAscensionDelta * dayFraction;
            currentDeclination = declinationStart + dayFraction * declinationDelta;

            // Compute the sidereal time:
            t = greenwichSiderealTime + hourCounter * hourAngleRate;
            siderealAngleStart = t;
            siderealAngleEnd = t + hourAngleRate;

            hourAngleStart = siderealAngleStart - prevRightAscension;
            hourAngleEnd = siderealAngleEnd - currentRightAscension;
            hourAngleMid = (hourAngleStart + hourAngleEnd) / 2;
            declinationMid = (currentDeclination + prevDeclination) / 2;

            if (hourCounter == 0) { // if the very first hour of the day
                altitudeStart = sinLatitude * Math.sin(prevDeclination) +
                                cosLatitude * Math.cos(prevDeclination) *
                                Math.cos(hourAngleStart) - Math.cos(zenith);
            } else {
                // Each hour starts from the previous hour's end altitude, so only the first hour
                // computes its own start.
                altitudeStart = altitudeEnd;
            }

            altitudeEnd = sinLatitude * Math.sin(currentDeclination) +
                          cosLatitude * Math.cos(currentDeclination) *
                          Math.cos(hourAngleEnd) - Math.cos(zenith);

            //both positive or else both negative:
            if ((altitudeStart >= 0 && altitudeEnd >= 0) ||
                (altitudeStart < 0 && altitudeEnd < 0)) {
                prevRightAscension = currentRightAscension;
                prevDeclination = currentDeclination;

            } else {
                altitudeMid = sinLatitude * Math.sin(declinationMid) +
                              cosLatitude * Math.cos(declinationMid) * Math.cos(
                              hourAngleMid) - Math.cos(zenith);

                // Fits the parabola a x^2 + b x + altitudeStart through the samples at x = 0, 0.5
                // and 1 of the hour.
                double a = 2 * altitudeEnd - 4 * altitudeMid + 2 *
                           altitudeStart;
                double b = 4 * altitudeMid - 3 * altitudeStart
                    - altitudeEnd;
                t = b * b - 4 * a * altitudeStart;
                // A negative discriminant means no real root, and the hour counts as having no
                // crossing.
                if (t < 0) {
                    prevRightAscension = currentRightAscension;
                    prevDeclination = currentDeclination;

                } else {
                    t = Math.sqrt(t);
                    riseCrossed = false;
                    setCrossed = false;

                    //one root each?
                    if (altitudeStart < 0 && altitudeEnd > 0) {
                        riseCrossed = true;
                        hasSunrise = true; //sunrise is found!
                    }

                    if (altitudeStart > 0 && altitudeEnd < 0) {
                        setCrossed = true;
                        hasSunset = true; //sunset is found!
                    }

                    //solve quadratic equation
                    double xe = (t - b) / (2 * a);
                    // Takes the other root when the first lies outside the hour. That second root
                    // is not checked.
                    if (xe > 1 || xe < 0) {
                        xe = (-t - b)/(2 * a);
                    }

                    if (riseCrossed) {
                        // Adding 1/120 hour before flooring rounds to the nearest minute, so 6.995
                        // h gives 7:00. A later crossing in the same day overwrites an earlier
                        // one.
                        sunriseHour = Math.floor(hourIndex + xe + 1.0 / 120.0); //round to nearest minute
                        sunriseMinute = Math.floor((hourIndex + xe + 1.0 / 120.0 - sunriseHour) * 60);
                    }

                    if (setCrossed) {
                        sunsetHour = Math.floor(hourIndex + xe + 1.0 / 120.0);
                        sunsetMinute = Math.floor((hourIndex + xe + 1.0 / 120.0 - sunsetHour) * 60);
                    }

                    prevRightAscension = currentRightAscension;
                    prevDeclination = currentDeclination;
                }
            }

            hourCounter++;
        }

        // When there is no crossing, the sign of the altitude at the end of the last hour decides
        // polar night or polar day.
        if (!hasSunrise && !hasSunset) {
            if (altitudeEnd < 0) {
                polarNight = true; //sun is down
            } else {
                polarDay = true; //sun is up
            }
        }
        outputFormat = new SimpleDateFormat("d M yyyy HH:mm z");
        if (hasSunrise) {
            // Hours are local to utcOffset but are parsed as GMT. outputFormat is lenient, so an
            // hour of 24, reachable near midnight, rolls into the next day.
            sunriseDate = outputFormat.parse(day + " " + month + " "
                    + year + " " + (int) sunriseHour + ":" + (int) sunriseMinute + " " + "GMT");
        }
        if (hasSunset) {
            sunsetDate = outputFormat.parse(day + " " + month + " "
                    + year + " " + (int) sunsetHour + ":" + (int) sunsetMinute + " " + "GMT");
        }
    } catch (ParseException e) {
        // A parse failure ends the whole process.
        System.out.println("\nCannot parse date");
        System.out.println(e);
        System.exit(1);
    }
  }
  
  /**
   * Returns sunrise time as a date.  Returns null if there is no sunrise this
   * date.
   */

  public Date getSunrise() {
    Date sunrise = null;
    if (hasSunrise) {
      sunrise = sunriseDate;
    } 
    return sunrise;
  }

  /**
   * Returns sunset time as a date.  Returns null if there is no sunset this date.
   */
  
  public Date getSunset() {
    Date sunset = null;
    if (hasSunset) {
      sunset = sunsetDate;
    } 
    return sunset;
  }
}

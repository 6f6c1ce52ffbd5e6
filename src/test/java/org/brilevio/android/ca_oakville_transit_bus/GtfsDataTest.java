/*
 * Checks under Robolectric that the bundled raw GTFS tables agree with each other and with the
 * string and integer resources derived from them. Every table is read through records, which
 * strips double quotes and splits each line on commas, and column gathers one field of those
 * records into a set. The first test follows references from trips to routes and from trip stops
 * to trips and stops, and bounds every stop by the area settings. The second test finds each
 * per-stop schedule resource by reflection on R.raw, checks each departure against trip stops and
 * service dates, and recomputes the first and last departure timestamps.
 */
package org.brilevio.android.ca_oakville_transit_bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GtfsDataTest {

    /**
     * Prefix of the raw resource names that hold one stop's departures; the rest of the name is
     * taken as the stop id.
     */
    private static final String STOP_SCHEDULE = "current_gtfs_schedule_stop_";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources resources = context.getResources();

    @Test
    public void everyReferenceOfTheNetworkResolvesAndEveryStopLiesInTheArea() throws IOException {
        // Route ids are column 0 of the routes table; a trip's route is its column 1, and an
        // unknown route fails with the trip id as the message.
        Set<String> routes = column(R.raw.current_gtfs_rts_routes, 0);
        Set<String> trips = new HashSet<>();
        for (String[] trip : records(R.raw.current_gtfs_rts_trips)) {
            assertTrue(trip[0], routes.contains(trip[1]));
            trips.add(trip[0]);
        }
        double minLat = decimal(R.string.current_gtfs_rts_area_min_lat);
        double maxLat = decimal(R.string.current_gtfs_rts_area_max_lat);
        double minLng = decimal(R.string.current_gtfs_rts_area_min_lng);
        double maxLng = decimal(R.string.current_gtfs_rts_area_max_lng);
        Set<String> stops = new HashSet<>();
        // Latitude and longitude are columns 3 and 4, and both bounds are inclusive.
        for (String[] stop : records(R.raw.current_gtfs_rts_stops)) {
            double lat = Double.parseDouble(stop[3]);
            double lng = Double.parseDouble(stop[4]);
            assertTrue(stop[0], minLat <= lat && lat <= maxLat);
            assertTrue(stop[0], minLng <= lng && lng <= maxLng);
            stops.add(stop[0]);
        }
        Set<String> stopsOnTrips = new HashSet<>();
        Map<String, Integer> stopsPerTrip = new HashMap<>();
        for (String[] tripStop : records(R.raw.current_gtfs_rts_trip_stops)) {
            assertTrue(tripStop[0], trips.contains(tripStop[0]));
            assertTrue(tripStop[1], stops.contains(tripStop[1]));
            stopsOnTrips.add(tripStop[1]);
            stopsPerTrip.merge(tripStop[0], 1, Integer::sum);
        }
        // Every stop must be visited by at least one trip, otherwise the two sets differ.
        assertEquals(stops, stopsOnTrips);
        // getOrDefault turns a trip with no trip-stop rows into 0, so such a trip fails just like
        // a trip with a single stop.
        for (String trip : trips) {
            assertTrue(trip, stopsPerTrip.getOrDefault(trip, 0) >= 2);
        }
    }

    @Test
    public void eachStopsDeparturesAreOfTripsServingItOnServiceDates() throws Exception {
        Set<String> tripStops = new HashSet<>();
        for (String[] tripStop : records(R.raw.current_gtfs_rts_trip_stops)) {
            // Trip id and stop id are joined with a comma, the same form the departure check below
            // builds for its lookup.
            tripStops.add(tripStop[0] + "," + tripStop[1]);
        }
        Map<String, List<LocalDate>> serviceDates = new HashMap<>();
        for (String[] serviceDate : records(R.raw.current_gtfs_schedule_service_dates)) {
            // Groups dates by service id; dates are in basic ISO form, yyyyMMdd.
            serviceDates.computeIfAbsent(serviceDate[0], service -> new ArrayList<>())
                    .add(LocalDate.parse(serviceDate[1], DateTimeFormatter.BASIC_ISO_DATE));
        }
        ZoneId zone = ZoneId.of(context.getString(R.string.gtfs_rts_timezone));
        // Starting at the extremes makes the first computed epoch replace both bounds.
        long first = Long.MAX_VALUE;
        long last = Long.MIN_VALUE;
        Set<String> scheduledStops = new HashSet<>();
        for (Field field : R.raw.class.getFields()) {
            if (!field.getName().startsWith(STOP_SCHEDULE)) {
                continue;
            }
            String stop = field.getName().substring(STOP_SCHEDULE.length());
            scheduledStops.add(stop);
            // getInt(null) reads the static R field, which is the resource id of that stop's
            // schedule.
            List<String[]> departures = records(field.getInt(null));
            assertFalse(stop, departures.isEmpty());
            for (String[] departure : departures) {
                assertTrue(stop + " " + departure[1], tripStops.contains(departure[1] + "," + stop));
                List<LocalDate> dates = serviceDates.get(departure[0]);
                assertNotNull(stop + " " + departure[0], dates);
                int time = Integer.parseInt(departure[2]);
                // The time is a packed HHMMSS integer: 253000 gives 25*3600 + 30*60 + 0 = 91800
                // seconds, so hours past 24 land on the following day.
                int seconds = time / 10000 * 3600 + time / 100 % 100 * 60 + time % 100;
                for (LocalDate date : dates) {
                    // The seconds are added to the start of the service date in the agency zone,
                    // so on a day with a clock change they count elapsed time, not wall-clock
                    // time.
                    long epoch = date.atStartOfDay(zone).toEpochSecond() + seconds;
                    first = Math.min(first, epoch);
                    last = Math.max(last, epoch);
                }
            }
        }
        // Every stop needs its own schedule resource, and no schedule may exist for a stop missing
        // from the stops table.
        assertEquals(column(R.raw.current_gtfs_rts_stops, 0), scheduledStops);
        // The stored int resources are widened to long and must equal the extremes computed over
        // every departure on every service date.
        assertEquals(first, resources.getInteger(R.integer.current_gtfs_rts_first_departure_in_sec));
        assertEquals(last, resources.getInteger(R.integer.current_gtfs_rts_last_departure_in_sec));
    }

    private Set<String> column(int id, int index) throws IOException {
        Set<String> values = new HashSet<>();
        for (String[] record : records(id)) {
            values.add(record[index]);
        }
        return values;
    }

    /**
     * Reads the whole raw resource as UTF-8 and turns every line into a record, with no header
     * skipped; quotes are removed before splitting, so a quoted comma splits the field.
     */
    private List<String[]> records(int id) throws IOException {
        List<String[]> records = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(resources.openRawResource(id), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                records.add(line.replace("\"", "").split(","));
            }
        }
        return records;
    }

    /**
     * Parses a string resource as a double; a non-numeric value throws NumberFormatException.
     */
    private double decimal(int id) {
        return Double.parseDouble(context.getString(id));
    }
}

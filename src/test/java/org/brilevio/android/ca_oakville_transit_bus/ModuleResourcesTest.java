/*
 * Checks under Robolectric that the module's resources are consistent: every generated R id maps
 * back to its type and name, and the application uses the module's label, description and icon. It
 * also requires the content provider authorities to be well formed, the agency settings to parse,
 * and the RSS and Twitter parallel arrays to line up. Authorities are gathered by authorities,
 * which reads every string resource whose name ends in "_authority" through reflection on
 * R.string. assertColorsAndTargets reuses that map to require every news target to be one of those
 * authorities. Colors, time zones and regexes are checked by parsing them, so a malformed value
 * fails the test by throwing.
 */
package org.brilevio.android.ca_oakville_transit_bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ModuleResourcesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources resources = context.getResources();

    @Test
    public void everyIdInRIsTheResourceOfItsTypeAndName() throws Exception {
        // Each nested class of R stands for one resource type, so its simple name must equal the
        // type name that the resource table reports for each of its ids.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                int id = field.getInt(null);
                assertEquals(field.getName(), type.getSimpleName(), resources.getResourceTypeName(id));
                assertEquals(type.getSimpleName(), field.getName(), resources.getResourceEntryName(id));
            }
        }
    }

    @Test
    public void identityIsTheApplicationsLabelDescriptionAndIcon() throws Exception {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(), 0);
        assertEquals(context.getString(R.string.app_name), packageManager.getApplicationLabel(info).toString());
        // The description and icon are compared as resource ids, not as resolved values, so the
        // manifest must reference exactly these resources.
        assertEquals(R.string.app_desc, info.descriptionRes);
        assertEquals(R.mipmap.module_app_icon, info.icon);
        assertNotNull(resources.getDrawable(R.mipmap.module_app_icon, null));
    }

    @Test
    public void authoritiesAreDistinctUnderThePackageAndPoiOnesNameTheGtfsRtsProvider() throws Exception {
        Map<String, String> authorities = authorities();
        // The number of string resources ending in _authority is fixed at 26, so adding or
        // removing one means changing this count.
        assertEquals(26, authorities.size());
        String gtfsRts = context.getString(R.string.gtfs_rts_authority);
        Set<String> providers = new HashSet<>();
        for (Map.Entry<String, String> authority : authorities.entrySet()) {
            assertTrue(authority.getValue(), authority.getValue().startsWith(context.getPackageName() + "."));
            // Authorities ending in _for_poi_authority must all equal the GTFS RTS authority and
            // are exempt from the distinctness check. providers.add returns false for a value
            // already seen, so any two other authorities that share a value fail.
            if (authority.getKey().endsWith("_for_poi_authority")) {
                assertEquals(authority.getKey(), gtfsRts, authority.getValue());
            } else {
                assertTrue(authority.getKey(), providers.add(authority.getValue()));
            }
        }
    }

    @Test
    public void agencySettingsDescribeAnAgencyInItsArea() {
        // Color.parseColor throws IllegalArgumentException on a bad color and ZoneId.of throws on
        // an unknown zone, so these lines assert by not throwing.
        Color.parseColor("#" + context.getString(R.string.gtfs_rts_color));
        ZoneId.of(context.getString(R.string.gtfs_rts_timezone));
        // The comparison is strict, so an area whose bounds are equal fails.
        assertTrue(decimal(R.string.current_gtfs_rts_area_min_lat) < decimal(R.string.current_gtfs_rts_area_max_lat));
        assertTrue(decimal(R.string.current_gtfs_rts_area_min_lng) < decimal(R.string.current_gtfs_rts_area_max_lng));
    }

    @Test
    public void rssFeedsHaveOneEntryInEveryParallelArray() throws Exception {
        // rss_feeds sets the count, and each parallel array describes a feed by its position, so
        // every one of them must have exactly this length.
        int feeds = resources.getStringArray(R.array.rss_feeds).length;
        assertTrue(feeds > 0);
        for (int id : new int[]{R.array.rss_feeds_author_icon, R.array.rss_feeds_author_name, R.array.rss_feeds_author_url,
                R.array.rss_feeds_colors, R.array.rss_feeds_ignore_guid, R.array.rss_feeds_ignore_link,
                R.array.rss_feeds_label, R.array.rss_feeds_lang, R.array.rss_feeds_target}) {
            assertEquals(resources.getResourceEntryName(id), feeds, resources.getStringArray(id).length);
        }
        // noteworthy and severity are integer arrays, so they are read with getIntArray.
        assertEquals(feeds, resources.getIntArray(R.array.rss_feeds_noteworthy).length);
        assertEquals(feeds, resources.getIntArray(R.array.rss_feeds_severity).length);
        assertColorsAndTargets(R.array.rss_feeds_colors, R.array.rss_feeds_target);
        Color.parseColor("#" + context.getString(R.string.rss_color));
        // Cleaning regexes are paired with replacements by index, and each pattern must compile or
        // it throws PatternSyntaxException.
        String[] regexes = resources.getStringArray(R.array.rrs_file_cleaning_regex);
        assertEquals(regexes.length, resources.getStringArray(R.array.rrs_file_cleaning_replacement).length);
        for (String regex : regexes) {
            Pattern.compile(regex);
        }
        // Charset.isSupported throws on an illegal charset name rather than returning false.
        assertTrue(Charset.isSupported(context.getString(R.string.rss_encoding)));
    }

    @Test
    public void twitterAccountsHaveOneEntryInEveryParallelArray() throws Exception {
        // Uses the same scheme as the RSS feeds, with the screen names as the array that sets the
        // count; there is no cleaning regex or encoding here.
        int accounts = resources.getStringArray(R.array.twitter_screen_names).length;
        assertTrue(accounts > 0);
        for (int id : new int[]{R.array.twitter_screen_names_colors, R.array.twitter_screen_names_lang,
                R.array.twitter_screen_names_target}) {
            assertEquals(resources.getResourceEntryName(id), accounts, resources.getStringArray(id).length);
        }
        assertEquals(accounts, resources.getIntArray(R.array.twitter_screen_names_noteworthy).length);
        assertEquals(accounts, resources.getIntArray(R.array.twitter_screen_names_severity).length);
        assertColorsAndTargets(R.array.twitter_screen_names_colors, R.array.twitter_screen_names_target);
        Color.parseColor("#" + context.getString(R.string.twitter_color));
    }

    /**
     * Colors are stored without the leading #, which is added before parsing. Every target must
     * equal the value of some authority string, including the POI ones.
     */
    private void assertColorsAndTargets(int colorsId, int targetsId) throws Exception {
        for (String color : resources.getStringArray(colorsId)) {
            Color.parseColor("#" + color);
        }
        Map<String, String> authorities = authorities();
        for (String target : resources.getStringArray(targetsId)) {
            assertTrue(target, authorities.containsValue(target));
        }
    }

    /**
     * Maps each field name to its resolved string; the R fields are static, so getInt(null) yields
     * the resource id.
     */
    private Map<String, String> authorities() throws Exception {
        Map<String, String> authorities = new HashMap<>();
        for (Field field : R.string.class.getFields()) {
            if (field.getName().endsWith("_authority")) {
                authorities.put(field.getName(), context.getString(field.getInt(null)));
            }
        }
        return authorities;
    }

    private double decimal(int id) {
        return Double.parseDouble(context.getString(id));
    }
}

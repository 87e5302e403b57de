/*
 * Walks the drawer through every section and through the date picker. It checks which fragment
 * fills the content frame, the action bar title and which action items the options menu shows, and
 * that picking a day reloads the open section. Both tests start from openMain, so the whole-fleet
 * map is the first section.
 */
package com.selritia.speedfleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class NavigationTest extends FleetTestCase {

    @Test
    public void drawerOpensEachSectionWithItsTitleAndActionItems() throws Exception {
        MainActivity main = openMain();
        Menu menu = shadowOf(main).getOptionsMenu();
        String[] titles = app.getResources().getStringArray(R.array.drawer_array);
        // Indexed by drawer position, so sections[i] is the fragment expected after tapping row i.
        Class<?>[] sections = {FleetMapFragment.class, NotificationsFragment.class, MessagesFragment.class,
                ServicesFragment.class, InformeRutaFragment.class, TacografoFragment.class};

        assertEquals(FleetMapFragment.class, main.getFragmentManager().findFragmentById(R.id.content_frame).getClass());
        // The map is visited last, so the loop ends where it began; location is only checked off
        // the map, because on the map it depends on whether a vehicle or a group is picked.
        for (int position : new int[] {1, 2, 3, 4, 5, 0}) {
            assertEquals(sections[position], openSection(main, position).getClass());
            assertEquals(titles[position], main.getActionBar().getTitle());
            // The menu is rebuilt only when invalidated, so visibility is read after invalidating
            // and idling.
            main.invalidateOptionsMenu();
            idle(0);
            assertFalse(menu.findItem(R.id.action_route).isVisible());
            assertTrue(menu.findItem(R.id.action_settings).isVisible());
            assertTrue(menu.findItem(R.id.action_search).isVisible());
            if (position != 0) {
                assertFalse(menu.findItem(R.id.action_location).isVisible());
            }
        }

        // The map with a vehicle, not a group, offers its position and its route.
        pick(main, 2);
        main.invalidateOptionsMenu();
        idle(0);
        assertTrue(menu.findItem(R.id.action_location).isVisible());
        assertTrue(menu.findItem(R.id.action_route).isVisible());
    }

    @Test
    public void datePickerAndItsTodayButtonReloadTheOpenSection() throws Exception {
        MainActivity main = openMain();
        pick(main, 2);
        ListView list = openSection(main, 1).getView().findViewById(R.id.listView);
        EditText date = main.findViewById(R.id.date_edit_text);
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Camión 01 has three notifications for today.
        assertEquals(3, list.getAdapter().getCount());

        date.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Setting yesterday and pressing OK writes the day into the field and reloads the list,
        // which then holds one row.
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(format.format(yesterday.getTime()), date.getText().toString());
        assertEquals(1, list.getAdapter().getCount());

        // The picker's neutral button goes back to today and reloads the three rows.
        date.performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertEquals(format.format(Calendar.getInstance().getTime()), date.getText().toString());
        assertEquals(3, list.getAdapter().getCount());
    }
}

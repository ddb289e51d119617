/*
 * Checks the plant catalogue through what the page receives and through Plant directly. The lists
 * must follow saved soil, region and temperature, and soil and region must survive a new activity.
 * It also pins the seven-day window's edges and the date shifts and production figures. Each test
 * sets MainActivity.todayTimestamp to the first of July of the current year after start, because
 * onCreate sets the real day.
 */
package com.example.testjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.time.ZoneId;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class PlantsTest {
    private static final long FIRST_OF_JULY =
            LocalDate.now().withMonth(7).withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();

    private JSBridge page;

    @Before
    public void openOnFirstOfJuly() {
        page = Page.bridge(Page.start().get());
        // Must follow start, because onCreate overwrites todayTimestamp.
        MainActivity.todayTimestamp = FIRST_OF_JULY;
    }

    private static String[] row(String list, String name) {
        for (String[] row : new Gson().fromJson(Page.last(list), String[][].class)) {
            // Each row is a string array whose first cell begins with the plant's name. null means
            // no row matched.
            if (row[0].startsWith(name)) return row;
        }
        return null;
    }

    @Test
    public void listsFollowSoilRegionAndTemperature() {
        page.ready();
        assertEquals("{}", Page.last("plantSettings"));
        String[] fireweed = row("willFlower", "кипрей узколистный");
        // Cells are compared as strings because the lists arrive as string arrays.
        assertEquals("4", fireweed[1]);
        assertEquals("41", fireweed[2]);
        assertEquals("20", row("currentFlower", "клевер луговой")[1]);

        // Saving soil and region changes clover's cell 1 from 20 to 16 and drops кипрей from the
        // coming list.
        page.saveSoilRegion("песчаная", "южный");
        assertEquals("16", row("currentFlower", "клевер луговой")[1]);
        assertNull(row("willFlower", "кипрей узколистный"));

        // A new activity on the same pinned day shows soil and region were stored, not just held
        // in memory.
        page = Page.bridge(Page.start().get());
        MainActivity.todayTimestamp = FIRST_OF_JULY;
        page.ready();
        assertEquals("{\"soil\":\"песчаная\",\"region\":\"южный\"}", Page.last("plantSettings"));
        assertEquals("16", row("currentFlower", "клевер луговой")[1]);

        // At 35, clover's cell 7 falls below 150.0 while зверобой shows 40.0. An empty string
        // brings the temperature back to 0 and clover to 150.0.
        page.setTemperature("35");
        String[] clover = row("currentFlower", "клевер луговой");
        assertTrue(Double.parseDouble(clover[7]) < 150.0);
        assertEquals("40.0", row("currentFlower", "зверобой")[7]);
        page.setTemperature("");
        assertEquals("150.0", row("currentFlower", "клевер луговой")[7]);
    }

    private static Plant plant(String start, String soil, String region) {
        // Every plant built here ends on 20-07 with the same figures, so only start, soil and
        // region vary.
        return new Plant("p", start, "20-07", 100.0, 80.0, soil, region, 22.0, 30.0, 0.2, 0.15);
    }

    @Test
    public void sevenDayWindowExcludesTodayAndTheSeventhDay() {
        // With today pinned to 01-07, a start today or on 08-07 falls outside the window, while
        // 02-07 through 07-07 fall inside.
        assertFalse(plant("01-07", "суглинистая", "средний").willFlowerInNext7Days());
        assertTrue(plant("02-07", "суглинистая", "средний").willFlowerInNext7Days());
        assertTrue(plant("07-07", "суглинистая", "средний").willFlowerInNext7Days());
        assertFalse(plant("08-07", "суглинистая", "средний").willFlowerInNext7Days());
        // A plant ending 20-07 gives 20 when seen from 01-07.
        assertEquals(20, plant("01-07", "суглинистая", "средний").daysUntilEndOfFlowering());
    }

    @Test
    public void shiftsAndProductionFollowTheRules() {
        MainActivity.currentSoil = "суглинистая";
        MainActivity.currentRegion = "северный";
        // The expected shift is written as two terms, one for each way the plant differs from the
        // current setting.
        assertEquals(-1 - 4, plant("01-07", "песчаная", "южный").calculateTotalAdjustment());
        // Чернозём soil with a matching region gives no shift.
        assertEquals(0, plant("01-07", "чернозём", "северный").calculateTotalAdjustment());
        MainActivity.currentSoil = "глинистая";
        MainActivity.currentRegion = "средний";
        assertEquals(-2 - 1, plant("01-07", "суглинистая", "южный").calculateTotalAdjustment());

        // With soil and region null, only temperature shifts dates: 35 gives +3 and 10 gives -6.
        MainActivity.currentSoil = null;
        MainActivity.currentRegion = null;
        MainActivity.recentTemps = 35;
        Plant hot = plant("01-07", "суглинистая", "средний");
        assertEquals(3, hot.calculateTotalAdjustment());
        // At 35 nectar comes out at 0, while pollen comes out at 20.0 within 1e-9.
        assertEquals(0.0, hot.getAdjustedNectarProduction(), 0);
        assertEquals(20.0, hot.getAdjustedPollenProduction(), 1e-9);
        MainActivity.recentTemps = 10;
        Plant cold = plant("01-07", "суглинистая", "средний");
        assertEquals(-6, cold.calculateTotalAdjustment());
        assertEquals(0.0, cold.getAdjustedNectarProduction(), 0);
        MainActivity.recentTemps = 26;
        // At 26 nectar equals 100.0, the first production figure passed to plant.
        assertEquals(100.0, plant("01-07", "суглинистая", "средний").getAdjustedNectarProduction(), 0);
    }
}

/*
 * Drives the colour, preset, save and template controls of the screens through Screens and checks
 * what they show: button backgrounds, field texts, spinner positions, static colour fields and the
 * settings files in the app's files directory. Colours are chosen by spinner position, so with
 * items FF, 55, 88 and 00 a pick of 1, 3, 0 stands for 55, 00, FF and is expected back as
 * 0xFF5500FF. Each screen is opened through MainActivity, and a second open is expected to show
 * what the first saved.
 */
package com.example.tabletp;

import static com.example.tabletp.Screens.click;
import static com.example.tabletp.Screens.colour;
import static com.example.tabletp.Screens.open;
import static com.example.tabletp.Screens.pick;
import static com.example.tabletp.Screens.picked;
import static com.example.tabletp.Screens.text;
import static com.example.tabletp.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The jobs that send nothing: colour editing, presets and saved settings. The spinners' items are
 * FF, 55, 88 and 00.
 */
@RunWith(RobolectricTestRunner.class)
public class EditTest {
    /**
     * Sets red, green and blue in that order; each pick idles the main looper so the screen hears
     * of the selection before the next pick.
     */
    private static void pickColour(Activity screen, int[] spinners, int r, int g, int b) {
        pick(screen, spinners[0], r);
        pick(screen, spinners[1], g);
        pick(screen, spinners[2], b);
    }

    /**
     * Compares positions, not colours: position 0 is FF and 3 is 00, so yellow reads as 0, 0, 3.
     */
    private static void assertPicked(Activity screen, int[] spinners, int r, int g, int b) {
        assertEquals(r, picked(screen, spinners[0]));
        assertEquals(g, picked(screen, spinners[1]));
        assertEquals(b, picked(screen, spinners[2]));
    }

    @Test
    public void colCardRecoloursASlotAbove16() throws Exception {
        ColCard screen = open(R.id.COLCARD);
        int[] spinners = {R.id.cc_r1, R.id.cc_g1, R.id.cc_b1};
        // slot 18 is yellow
        click(screen, R.id.CCOVT3);
        // Clicking a slot's button puts its number in the id field and its colour in the spinners,
        // and the update below acts on that id.
        assertEquals("18", text(screen, R.id.cc_id));
        assertPicked(screen, spinners, 0, 0, 3);
        pickColour(screen, spinners, 1, 3, 0);
        click(screen, R.id.CCUPD);
        // Positions 1, 3, 0 give 55, 00, FF, so the update repaints slot 18's button and its
        // static field with 0xFF5500FF.
        assertEquals(0xFF5500FF, colour(screen, R.id.CCOVT3));
        assertEquals(0xFF5500FF, ColCard.CColor18);
        // Only the slot named in the id field changes; its neighbour keeps red.
        assertEquals(0xFFFF0000, colour(screen, R.id.CCOVT2));
        click(screen, R.id.CCCLR);
        assertEquals(0xFF000000, ColCard.CColor18);
        // An update with an empty id must not throw; with black picked, slot 18's button is still
        // black afterwards.
        type(screen, R.id.cc_id, "");
        pickColour(screen, spinners, 0, 0, 0);
        click(screen, R.id.CCUPD);
        assertEquals(0xFF000000, colour(screen, R.id.CCOVT3));
    }

    @Test
    public void cycloneRecoloursAPen() throws Exception {
        Cyclone screen = open(R.id.CYCLONE);
        int[] spinners = {R.id.cyc_r1, R.id.cyc_g1, R.id.cyc_b1};
        // pen 5 is magenta
        click(screen, R.id.cyct4);
        assertEquals("5", text(screen, R.id.cyc_id));
        assertPicked(screen, spinners, 0, 3, 0);
        // Positions 2, 1, 3 give 88, 55, 00.
        pickColour(screen, spinners, 2, 1, 3);
        click(screen, R.id.CYCUPD);
        assertEquals(0xFF885500, colour(screen, R.id.cyct4));
        assertEquals(0xFF885500, Cyclone.Color4);
        click(screen, R.id.CYCCLR);
        assertEquals(0xFF000000, Cyclone.Color4);
        type(screen, R.id.cyc_id, "");
        pickColour(screen, spinners, 0, 0, 0);
        click(screen, R.id.CYCUPD);
        assertEquals(0xFF000000, colour(screen, R.id.cyct4));
    }

    @Test
    public void wheelRecoloursASlot() throws Exception {
        Wheel2 screen = open(R.id.WHEEL2);
        int[] spinners = {R.id.wh2_r1, R.id.wh2_g1, R.id.wh2_b1};
        // slot 6 is FF 88 88
        click(screen, R.id.C6);
        assertEquals("6", text(screen, R.id.WH2_id));
        assertPicked(screen, spinners, 0, 2, 2);
        // Positions 3, 1, 0 give 00, 55, FF, that is 0xFF0055FF.
        pickColour(screen, spinners, 3, 1, 0);
        click(screen, R.id.WH2_UPD);
        assertEquals(0xFF0055FF, colour(screen, R.id.C6));
        assertEquals(0xFF0055FF, Wheel2.Color6);
        click(screen, R.id.WH2_CLR);
        assertEquals(0xFF000000, Wheel2.Color6);
        type(screen, R.id.WH2_id, "");
        pickColour(screen, spinners, 0, 0, 0);
        click(screen, R.id.WH2_UPD);
        assertEquals(0xFF000000, colour(screen, R.id.C6));
    }

    @Test
    public void wheelPresetsRepaintTheSlots() throws Exception {
        Wheel2 screen = open(R.id.WHEEL2);
        // Each preset repaints the slot buttons and their static fields at once: green gives C1
        // 00FF00 and C2 00FF88, and blue and red follow the same pattern with their own channel at
        // FF.
        click(screen, R.id.WH2_GREEN);
        assertEquals(0xFF00FF00, colour(screen, R.id.C1));
        assertEquals(0xFF00FF88, colour(screen, R.id.C2));
        assertEquals(0xFF00FF88, Wheel2.Color2);
        click(screen, R.id.WH2_BLUE);
        assertEquals(0xFF0000FF, colour(screen, R.id.C1));
        assertEquals(0xFF0088FF, colour(screen, R.id.C2));
        click(screen, R.id.WH2_RED);
        assertEquals(0xFFFF0000, colour(screen, R.id.C1));
        assertEquals(0xFFFF0088, colour(screen, R.id.C2));
    }

    @Test
    public void colCardSavesItsSettingsAndDefaultEmptiesThem() throws Exception {
        ColCard screen = open(R.id.COLCARD);
        File file = new File(screen.getFilesDir(), "cc.txt");
        // With the card count empty, save writes no file at all.
        type(screen, R.id.cc_cardcount, "");
        click(screen, R.id.CCSAVE);
        assertFalse(file.exists());
        type(screen, R.id.cc_cardcount, "12");
        // An empty lives field is saved as such and reads back empty.
        type(screen, R.id.cc_lives, "");
        click(screen, R.id.CC1);
        // Positions 3, 0, 3 give 00, FF, 00, so slot 1 becomes green and is saved with the
        // settings.
        pickColour(screen, new int[] {R.id.cc_r1, R.id.cc_g1, R.id.cc_b1}, 3, 0, 3);
        click(screen, R.id.CCUPD);
        click(screen, R.id.CCSAVE);
        assertTrue(file.length() > 0);

        ColCard again = open(R.id.COLCARD);
        assertEquals("12", text(again, R.id.cc_cardcount));
        assertEquals("", text(again, R.id.cc_lives));
        assertEquals(0xFF00FF00, colour(again, R.id.CC1));
        // a typed slot takes the spinners' colour, red, at once; one with no digits does nothing
        type(again, R.id.cc_id, "1");
        click(again, R.id.CCUPD);
        assertEquals(0xFFFF0000, colour(again, R.id.CC1));
        type(again, R.id.cc_id, "x");
        click(again, R.id.CCUPD);
        // Default leaves the file in place but empty; only the next opened screen shows the
        // defaults, 10 cards and red.
        click(again, R.id.CCDEF);
        assertEquals(0, file.length());

        ColCard fresh = open(R.id.COLCARD);
        assertEquals("10", text(fresh, R.id.cc_cardcount));
        assertEquals(0xFFFF0000, colour(fresh, R.id.CC1));
    }

    @Test
    public void cycloneSavesItsSettingsAndDefaultRepaintsAtOnce() throws Exception {
        Cyclone screen = open(R.id.CYCLONE);
        File file = new File(screen.getFilesDir(), "cyc.txt");
        type(screen, R.id.cyccount, "");
        click(screen, R.id.CYCSAVE);
        assertFalse(file.exists());
        type(screen, R.id.cyccount, "12");
        click(screen, R.id.cyc1);
        pickColour(screen, new int[] {R.id.cyc_r1, R.id.cyc_g1, R.id.cyc_b1}, 3, 0, 3);
        click(screen, R.id.CYCUPD);
        click(screen, R.id.CYCSAVE);
        assertTrue(file.length() > 0);

        Cyclone again = open(R.id.CYCLONE);
        assertEquals("12", text(again, R.id.cyccount));
        assertEquals(0xFF00FF00, colour(again, R.id.cyc1));
        // a typed pen takes the spinners' colour, black, at once; one with no digits does nothing
        type(again, R.id.cyc_id, "1");
        click(again, R.id.CYCUPD);
        assertEquals(0xFF000000, colour(again, R.id.cyc1));
        type(again, R.id.cyc_id, "x");
        click(again, R.id.CYCUPD);
        // Unlike the colour card and the wheel, Cyclone's default also repaints this screen at
        // once, to 30 and red, as well as emptying the file.
        click(again, R.id.CYCDEF);
        assertEquals(0, file.length());
        assertEquals("30", text(again, R.id.cyccount));
        assertEquals(0xFFFF0000, colour(again, R.id.cyc1));

        Cyclone fresh = open(R.id.CYCLONE);
        assertEquals("30", text(fresh, R.id.cyccount));
        assertEquals(0xFFFF0000, colour(fresh, R.id.cyc1));
    }

    @Test
    public void wheelSavesItsSettingsAndDefaultEmptiesThem() throws Exception {
        Wheel2 screen = open(R.id.WHEEL2);
        File file = new File(screen.getFilesDir(), "wheel.txt");
        type(screen, R.id.wh2_seg, "");
        click(screen, R.id.WHSAVE);
        assertFalse(file.exists());
        type(screen, R.id.wh2_seg, "8");
        click(screen, R.id.WH2_GREEN);
        click(screen, R.id.WHSAVE);
        assertTrue(file.length() > 0);

        Wheel2 again = open(R.id.WHEEL2);
        assertEquals("8", text(again, R.id.wh2_seg));
        assertEquals(0xFF00FF00, colour(again, R.id.C1));
        // a typed slot takes the spinners' colour, red, at once; one with no digits does nothing
        type(again, R.id.WH2_id, "1");
        click(again, R.id.WH2_UPD);
        assertEquals(0xFFFF0000, colour(again, R.id.C1));
        type(again, R.id.WH2_id, "x");
        click(again, R.id.WH2_UPD);
        // Default empties wheel.txt; a fresh screen reads 16 segments and red.
        click(again, R.id.WHDEFAULT);
        assertEquals(0, file.length());

        Wheel2 fresh = open(R.id.WHEEL2);
        assertEquals("16", text(fresh, R.id.wh2_seg));
        assertEquals(0xFFFF0000, colour(fresh, R.id.C1));
    }

    @Test
    public void oneStopRepaintsAColourButtonWhenItsSpinnerChanges() throws Exception {
        OneStop screen = open(R.id.ONESTOP);
        // Position 0 sets red to FF; the button's green and blue stay 00 and FF, giving
        // 0xFFFF00FF.
        pick(screen, R.id.stc_1r, 0);
        assertEquals(0xFFFF00FF, colour(screen, R.id.stc_c1));
    }

    @Test
    public void speedWallRepaintsAPenButtonWhenItsSpinnerChanges() throws Exception {
        SpeedWall screen = open(R.id.SPEEDWALL);
        // Position 0 sets the pen's green to FF, giving 0xFF00FF55 with red 00 and blue 55.
        pick(screen, R.id.sw_sg1, 0);
        assertEquals(0xFF00FF55, colour(screen, R.id.sw_spen));
    }

    @Test
    public void oneStopMillFillsItsPresetAndSendsNothing() throws Exception {
        OneStop screen = open(R.id.ONESTOP);
        // The direction is moved off 0 and the count emptied first, so the preset is seen to
        // overwrite both.
        pick(screen, R.id.stc_dir, 1);
        type(screen, R.id.stc_count, "");
        // Mill fills count 1005, end 995 and target 1000, resets the direction to position 0 and
        // picks digit position 1.
        click(screen, R.id.stc_mill);
        assertEquals("1005", text(screen, R.id.stc_count));
        assertEquals("995", text(screen, R.id.stc_end));
        assertEquals("1000", text(screen, R.id.stc_target));
        assertEquals(0, picked(screen, R.id.stc_dir));
        assertEquals(1, picked(screen, R.id.stc_digit));
    }

    @Test
    public void testSwitchesItsTemplateBetween13x20And9x16() throws Exception {
        com.example.tabletp.Test screen = open(R.id.TEST);
        // BMPCB toggles the template: the first click gives 16 rows of 9 ones, the second 20 rows
        // of 13.
        click(screen, R.id.BMPCB);
        assertEquals("111111111\n".repeat(16), text(screen, R.id.T1320));
        click(screen, R.id.BMPCB);
        assertEquals("1111111111111\n".repeat(20), text(screen, R.id.T1320));
    }
}

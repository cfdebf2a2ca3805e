/*
 * Drives the dashboard through Harness as a user would: it draws a frame, collects every text
 * drawn, taps or holds at design coordinates, and checks the saved preferences, the open dialog or
 * the next frame. Most tests run on the simulator, but one points Wi-Fi at a local Elm327Stub so
 * the trip cost rests on a fixed fuel burn. The last two tests call ObdData and CarRecolor
 * directly, with no activity.
 */
package br.com.garreria.autopainel;

import static br.com.garreria.autopainel.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.GridLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Elm327Stub;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    @Test public void launcherStartsDashboardFedBySimulator() {
        DashView d = dash(start());
        String first = screen(d);
        assertTrue(first, first.contains("Simulador"));
        // The car name is drawn with the car picture, which loads from the assets.
        assertTrue(first, first.contains("Honda Civic"));
        // The first frame is kept so that the wait ends as soon as any drawn text changes. waitFor
        // polls for up to 40 s.
        waitFor("speed and rpm to move", () -> !screen(d).equals(first));
        // Drawing the same view at 390x844 gives its portrait layout, which must still show the
        // trip heading, the source and the car name.
        String portrait = screen(d, 390, 844);
        assertTrue(portrait, portrait.contains("VIAGEM") && portrait.contains("Simulador") && portrait.contains("Honda Civic"));
    }

    /**
     * Skips the ten characters of "Gasto  R$ " and takes the text up to the next space, so "Gasto
     * R$ 0,39 x" gives "0,39".
     */
    private static String gasto(String screen) { return screen.substring(screen.indexOf("Gasto  R$ ") + 10).split(" ")[0]; }

    @Test public void tripAddsUpWhileConnectedTapZeroesHoldRenames() {
        MainActivity a = start();
        DashView d = dash(a);
        // The app reads the wall clock, so about 2.2 s of real pauses between frames is what lets
        // the trip build up a cost.
        screen(d); pause(1100); screen(d); pause(1100);
        assertNotEquals("0,00", gasto(screen(d)));
        // A tap at (1075, 216) on the trip card zeroes the distance and the cost. A hold at the
        // same point opens the rename dialog instead.
        touch(d, 1075, 216, false);
        assertTrue(screen(d).contains("Viagem  0,0 km\nGasto  R$ 0,00"));
        touch(d, 1075, 216, true);
        assertEquals("Novo nome", shadowOf(dialog()).getTitle().toString());
        type("ECONOMIA");
        // The new name is drawn with " AGORA" after it.
        assertTrue(screen(d).contains("ECONOMIA AGORA"));
    }

    @Test public void fuelPriceTakesCommaOrDotAndTheTripCostUsesIt() throws Exception {
        // A steady MAF of 655.35 g/s burns 216.88 L/h: one second costs R$ 0,39 at 6,50.
        Elm327Stub elm = new Elm327Stub();
        elm.maf = 65535;
        prefs().edit().putString("modo", "wifi").putString("host", "127.0.0.1").putInt("porta", elm.listen(0)).commit();
        MainActivity a = start();
        DashView d = dash(a);
        waitFor("the adapter", () -> screen(d).contains("OBD2 conectado"));
        // Settings item 3 asks for the fuel price. Both "7.25" and "6,50" are stored as floats,
        // while "abc" leaves the earlier 7.25 in place.
        settings(a, 3);
        type("7.25");
        assertEquals(7.25f, prefs().getFloat("preco", 0), 0);
        settings(a, 3);
        type("abc");
        assertEquals(7.25f, prefs().getFloat("preco", 0), 0);
        settings(a, 3);
        type("6,50");
        assertEquals(6.5f, prefs().getFloat("preco", 0), 0);
        // The trip is zeroed just before the 1100 ms pause, so the cost drawn next is the
        // one-second figure at 6,50.
        touch(d, 1075, 216, false);
        pause(1100);
        assertEquals("0,39", gasto(screen(d)));
        elm.close();
    }

    @Test public void carColourFreeSwatchRepaintsTheBodyLockedOneOpensUpgrade() throws Exception {
        prefs().edit().putInt("cor", 0xFF1E56D9).commit();
        MainActivity a = start();
        // A locked colour saved before the start is reset to 0 when the activity comes up.
        assertEquals("a saved full-version colour goes back to the original", 0, prefs().getInt("cor", -1));
        DashView d = dash(a);
        // The tap at (640, 295) opens a grid of 13 swatches. Swatch 3 is free, so clicking it
        // saves its colour at once.
        touch(d, 640, 295, false);
        GridLayout g = (GridLayout) shadowOf(dialog()).getView();
        assertEquals(13, g.getChildCount());
        g.getChildAt(3).performClick();
        idle();
        assertEquals(0xFF4B5360, prefs().getInt("cor", 0));
        // The recoloured car bitmap is private, so it is read by reflection.
        java.lang.reflect.Field f = DashView.class.getDeclaredField("car");
        f.setAccessible(true);
        Bitmap car = (Bitmap) f.get(d);
        int body = car.getPixel(200, 120);
        // The saved colour has 0x60 blue over 0x4B red. A body pixel with more blue than red
        // therefore shows that the tint reached it, while the corner stays fully transparent.
        assertTrue(Integer.toHexString(body), Color.blue(body) > Color.red(body));
        assertEquals(0, car.getPixel(3, 3));
        // The tap at (1001, 640) opens a grid again. Swatch 6 is locked: it opens the upgrade
        // dialog and leaves the saved colour as it was. That dialog's positive button then leads
        // on to key entry.
        touch(d, 1001, 640, false);
        ((GridLayout) shadowOf(dialog()).getView()).getChildAt(6).performClick();
        idle();
        assertEquals("Versao completa", shadowOf(dialog()).getTitle().toString());
        assertEquals(0xFF4B5360, prefs().getInt("cor", 0));
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Ativar chave", shadowOf(dialog()).getTitle().toString());
    }

    @Test public void garageAppliesTheFirstCarOthersOpenUpgrade() {
        MainActivity a = start();
        // Settings item 7 lists five cars. Index 1 opens the upgrade dialog and writes no
        // carro_id, while index 0 saves both the id and the label.
        settings(a, 7);
        CharSequence[] carros = shadowOf(dialog()).getItems();
        assertEquals(5, carros.length);
        assertEquals("Volkswagen Gol  (versao completa)", carros[1].toString());
        shadowOf(dialog()).clickOnItem(1);
        idle();
        assertEquals("Versao completa", shadowOf(dialog()).getTitle().toString());
        assertNull(prefs().getString("carro_id", null));
        settings(a, 7);
        shadowOf(dialog()).clickOnItem(0);
        idle();
        assertEquals("civic", prefs().getString("carro_id", null));
        assertEquals("Honda Civic", prefs().getString("lbl_carro", null));
        assertTrue(screen(dash(a)).contains("Honda Civic"));
    }

    @Test public void labelsRenameRestoreAndSurviveARestart() {
        MainActivity a = start();
        DashView d = dash(a);
        // A hold on the first dock slot opens a rename field filled in with its current label.
        touch(d, 142, 640, true);
        assertEquals("Waze", ((android.widget.EditText) shadowOf(dialog()).getView()).getText().toString());
        type("Rota");
        assertEquals("Rota", prefs().getString("lbl_b_waze", null));
        settings(a, 4);
        // Settings item 4 lists each label as "default  >  custom", and index 6 is the first dock
        // slot.
        assertEquals("Waze  >  Rota", shadowOf(dialog()).getItems()[6].toString());
        shadowOf(dialog()).clickOnItem(0);
        idle();
        type("Km/h");
        settings(a, 4);
        shadowOf(dialog()).clickOnItem(0);
        idle();
        // An empty name removes the key rather than saving "", so the speed heading falls back to
        // its default.
        type("");
        assertFalse(prefs().contains("lbl_spd"));
        // A fresh activity reads the same preferences, which shows that the new name survives a
        // restart.
        String again = screen(dash(start()));
        assertTrue(again, again.contains("\nRota\n") && again.contains("VELOCIDADE"));
        settings(a, 4);
        // Item 13 restores the defaults. The custom key is removed, and the older view d draws the
        // default label again.
        shadowOf(dialog()).clickOnItem(13);
        idle();
        assertFalse(prefs().contains("lbl_b_waze"));
        assertTrue(screen(d).contains("\nWaze\n"));
    }

    @Test public void touchesMapThroughScaleAndOffsetAndHoldActsAsTapElsewhere() {
        MainActivity a = start();
        DashView d = dash(a);
        // 1920x1200: scale 1.5, 60 px bars above and below; the gear is at design (1216, 56).
        screen(d, 1920, 1200);
        // Scaled by 1.5, the gear at (1216, 56) maps to (1216 × 1.5, 56 × 1.5 + 60) = (1824, 144).
        // A hold there acts as a tap.
        press(d, 1824, 144, true);
        assertEquals("Configuracoes", shadowOf(dialog()).getTitle().toString());
        dialog().dismiss();
        // press keeps the 1920x1200 frame. The raw point now maps to design y = (56 − 60) / 1.5,
        // which is above the frame, so nothing opens.
        press(d, 1216, 56, false);
        assertFalse(dialog().isShowing());
        // Portrait 390x844 is drawn 1:1; its trip card is at (18, 550)-(372, 626).
        screen(d, 390, 844);
        press(d, 200, 590, true);
        assertEquals("Novo nome", shadowOf(dialog()).getTitle().toString());
    }

    @Test public void kmPerLitreNeedsMovementAndConsumptionAndIsCapped() {
        ObdData o = new ObdData();
        o.speed = 60; o.lph = 5f;
        assertEquals(12f, o.kmPerL(), 0);
        o.lph = 0.05f;
        // 60 km/h over 5 L/h gives 12 km/L. At 0.05 L/h, -1 comes back. At 0.5 L/h the result
        // would be 120, so the asserted 60 is a cap. At 2 km/h, -1 comes back again.
        assertEquals(-1f, o.kmPerL(), 0);
        o.lph = 0.5f;
        assertEquals(60f, o.kmPerL(), 0);
        o.speed = 2;
        assertEquals(-1f, o.kmPerL(), 0);
    }

    @Test public void recolorTintsOnlyInsideTheMaskAndKeepsNeutralsGrey() throws Exception {
        CarRecolor r = new CarRecolor(RuntimeEnvironment.getApplication(), "car_gol.png", "car_gol_mask.png");
        Bitmap o = r.original();
        assertEquals(o.getPixel(200, 120), r.paint(Color.TRANSPARENT).getPixel(200, 120));
        Bitmap red = r.paint(0xFFC8102E);
        int p = red.getPixel(200, 120);
        assertTrue(Integer.toHexString(p), Color.red(p) > 2 * Color.blue(p));
        // The pixel at (3, 3) lies outside the mask, so it still matches the original after
        // painting.
        assertEquals(o.getPixel(3, 3), red.getPixel(3, 3));
        int silver = r.paint(0xFFB9BEC6).getPixel(200, 120);
        // This grey input has unequal channels (0xB9, 0xBE, 0xC6), yet it paints a pixel with
        // equal red, green and blue.
        assertTrue(Integer.toHexString(silver), Color.red(silver) == Color.green(silver) && Color.green(silver) == Color.blue(silver));
    }
}

package br.com.garreria.autopainel;

import static br.com.garreria.autopainel.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    @Test public void launcherStartsDashboardFedBySimulator() {
        DashView d = dash(start());
        String first = screen(d);
        assertTrue(first, first.contains("Simulador"));
        // The car name is drawn with the car picture, which loads from the assets.
        assertTrue(first, first.contains("Honda Civic"));
        waitFor("speed and rpm to move", () -> !screen(d).equals(first));
    }
}

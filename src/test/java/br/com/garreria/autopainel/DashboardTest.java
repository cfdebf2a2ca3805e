package br.com.garreria.autopainel;

import static br.com.garreria.autopainel.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private static int speed(String screen) { return Integer.parseInt(screen.split("\n")[6]); }

    @Test public void launcherStartsDashboardFedBySimulator() {
        DashView d = dash(start());
        String first = screen(d);
        assertTrue(first, first.contains("Simulador"));
        assertTrue(first, first.contains("Honda Civic"));
        waitFor("speed and rpm to move", () -> !screen(d).equals(first));
        System.out.println(first.replace("\n", " | "));
    }
}

/*
 * Simulates a vehicle data source. start launches a daemon thread that, every 100 ms, advances a
 * time counter by 0.1 and rewrites the shared ObdData fields with sine-based values; stop clears
 * the run flag and interrupts that thread. Callers of data() get the same mutable instance, so
 * they see values as the thread overwrites them.
 */
package br.com.garreria.autopainel;

import java.util.ArrayList;
import java.util.List;

public class SimObd implements ObdSource {
    private final ObdData data = new ObdData();
    private Thread thread;
    private volatile boolean run;


    @Override
    public void start() {
        run = true; data.connected = true; data.status = "Simulador";
        thread = new Thread(() -> {
            double t = 0;
            while (run) {
                t += 0.1;
                // Mixes a slow and a fast wave around 55; at t = 0 this gives 55.
                double s = 55 + 35 * Math.sin(t / 6.0) + 6 * Math.sin(1.7 * t);
                if (s < 0) s =0; data.speed = (int)s;
                data.rpm = (int)(900 + s * 28 + 120 * Math.sin(3 * t));
                // Climbs 0.4 per tick from 40 and caps at 94, reached at t = 13.5, after 135
                // ticks.
                data.coolant = (int)Math.min(94, 40 + t * 4);
                data.iat = (int)(3 * Math.sin(t / 9.0)) + 31;
                data.load = (int)(25 + s * 0.6);
                data.throttle = (int)(8 + s * 0.35);
                data.volt = (float)(0.2 * Math.sin(t / 4)) + 14.0f;
                data.lph = (float)(1.0 + s * 0.07);
                data.ts = System.currentTimeMillis();
                // An interrupt from stop ends the sleep early and breaks out of the loop.
                try { Thread.sleep(100); } catch (InterruptedException e) { break; }
            }
        });
        thread.setDaemon(true); thread.start();
    }
    @Override
    public void stop() {
        run = false; Thread t = thread; if (t != null) t.interrupt(); data.connected = false;
    }
    @Override
    public ObdData data() {
        return data;
    }
    @Override
    public List<String> readDtc() {
        // Returns the same two fixed codes in a fresh list on each call.
        List<String> l = new ArrayList<>(); l.add("P0171"); l.add("P0420"); return l;
    }
    @Override
    public boolean clearDtc() {
        return true;
    }
}

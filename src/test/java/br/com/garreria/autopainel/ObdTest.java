/*
 * Checks the OBD side: the Wi-Fi and Bluetooth settings items, the connection status line, the
 * fault-code dialog and decoding in ElmObd and Dtc. Most tests serve an Elm327Stub on a local port
 * or on a Robolectric Bluetooth socket's streams, point the preferences at it and start the app.
 * Because the adapter is read on background threads, they poll the drawn frame with waitFor until
 * the expected text appears. One test drives ElmObd directly, and the Dtc test needs no adapter.
 */
package br.com.garreria.autopainel;

import static br.com.garreria.autopainel.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.View;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Elm327Stub;

@RunWith(RobolectricTestRunner.class)
public class ObdTest {
    /**
     * Saves only host and port, not modo. Each caller switches to Wi-Fi itself, through settings
     * item 2 or by writing "wifi".
     */
    private static void wifi(Elm327Stub elm) throws Exception {
        prefs().edit().putString("host", "127.0.0.1").putInt("porta", elm.listen(0)).commit();
    }

    /**
     * The port is free once the socket closes, so connections to it are refused until a stub
     * listens there.
     */
    private static int freePort() throws Exception { try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); } }

    @Test public void wifiItemConnectsToAdapterAndShowsItsValues() throws Exception {
        Elm327Stub elm = new Elm327Stub();
        elm.speed = 97; elm.rpm = 1726; elm.coolant = 91; elm.volt = 12.6f; elm.load = 40;
        wifi(elm);
        MainActivity a = start();
        settings(a, 2);
        assertEquals("wifi", prefs().getString("modo", null));
        DashView d = dash(a);
        // The voltage is read last in each round.
        waitFor("the adapter's values", () -> screen(d).contains("12,6"));
        String s = screen(d);
        // Texts such as "\n91\n" match a whole drawn text, so the same digits inside a longer text
        // cannot pass.
        assertTrue(s, s.contains("OBD2 conectado") && s.contains("1726 rpm") && s.contains("\n91\n") && s.contains("12,6") && s.contains("\n40\n"));
        elm.close();
    }

    @Test public void wifiStatusTellsEachFailureAndReconnects() throws Exception {
        int port = freePort();
        prefs().edit().putString("modo", "wifi").putString("host", "127.0.0.1").putInt("porta", port).commit();
        DashView d = dash(start());
        // Nothing listening gives the connect failure. A stub with the ignition off is reached,
        // but the car does not answer. Turning the ignition on connects.
        waitFor("connect failure", () -> screen(d).contains("Falha ao conectar"));
        Elm327Stub elm = new Elm327Stub();
        elm.ignition = false;
        elm.listen(port);
        waitFor("car not answering", () -> screen(d).contains("Carro nao respondeu"));
        elm.ignition = true;
        waitFor("connected", () -> screen(d).contains("OBD2 conectado"));
        elm.close();
        // After the stub closes, the status reports the loss. The app then retries by itself and
        // connects to a new stub on the same port with no user action.
        waitFor("lost connection", () -> screen(d).contains("Conexao perdida"));
        Elm327Stub back = new Elm327Stub();
        back.listen(port);
        waitFor("reconnection", () -> screen(d).contains("OBD2 conectado"));
        back.close();
    }

    @Test public void simulatorItemGoesBackToSimulator() throws Exception {
        prefs().edit().putString("modo", "wifi").putString("host", "127.0.0.1").putInt("porta", freePort()).commit();
        MainActivity a = start();
        // Item 0 brings the simulator back even while Wi-Fi points at a dead port.
        settings(a, 0);
        assertEquals("sim", prefs().getString("modo", null));
        assertTrue(screen(dash(a)).contains("Simulador"));
    }

    @Test public void bluetoothItemListsPairedAdaptersAndConnectsThePick() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        shadowOf(ba).setEnabled(true);
        BluetoothDevice dev = ba.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(dev).setName("OBDII");
        shadowOf(ba).setBondedDevices(Collections.singleton(dev));
        // The socket Robolectric hands ElmObd: the stand-in serves its streams.
        BluetoothSocket s = dev.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        Elm327Stub elm = new Elm327Stub();
        elm.speed = 33;
        // The stub answers on this socket's streams, so the connection the app opens to the paired
        // device reaches it.
        elm.serveInBackground(shadowOf(s).getOutputStreamSink(), shadowOf(s).getInputStreamFeeder());
        MainActivity a = start();
        settings(a, 1);
        // Each paired device is listed as "name  (MAC)". Picking one saves mode "bt" and its MAC.
        assertEquals("OBDII  (00:11:22:33:44:55)", shadowOf(dialog()).getItems()[0].toString());
        shadowOf(dialog()).clickOnItem(0);
        idle();
        assertEquals("bt", prefs().getString("modo", null));
        assertEquals("00:11:22:33:44:55", prefs().getString("mac", null));
        DashView d = dash(a);
        waitFor("the adapter's speed", () -> screen(d).contains("\n33\n"));
        assertTrue(screen(d).contains("OBD2 conectado"));
    }

    @Test public void bluetoothItemAsksPermissionThenToastsOffAndUnpaired() {
        MainActivity a = start();
        settings(a, 1);
        // Without the permission, item 1 requests it and asks for another tap. With it granted,
        // the next taps toast that Bluetooth is off and then that nothing is paired.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Permita o Bluetooth e toque de novo", toast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        settings(a, 1);
        assertTrue(toast().startsWith("Ligue o Bluetooth"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        settings(a, 1);
        assertTrue(toast().startsWith("Nenhum aparelho pareado"));
    }

    @Test public void faultsButtonListsCodesAndClearingStaysBehindLicence() throws Exception {
        Elm327Stub elm = new Elm327Stub("P0133", "U0100");
        elm.can = true;
        wifi(elm);
        prefs().edit().putString("modo", "wifi").commit();
        MainActivity a = start();
        DashView d = dash(a);
        waitFor("connected", () -> screen(d).contains("OBD2 conectado"));
        // (1165, 640) is the faults button. The codes arrive from a background read, which is why
        // the test waits on the dialog text.
        touch(d, 1165, 640, false);
        waitFor("the codes", () -> dialog() != null && dialogText().contains("U0100"));
        String t = dialogText();
        assertTrue(t, t.contains("P0133\nExplicacao em portugues na versao completa"));
        // The negative button is the clear action. Locked, it opens the upgrade dialog instead.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Versao completa", shadowOf(dialog()).getTitle().toString());
        // The adapter's answer to request 03 still begins the same way, which shows the locked
        // button cleared nothing.
        assertTrue(elm.answer("03").startsWith("43 02 01 33 C1 00"));
        elm.close();
    }

    @Test public void faultsButtonReadsSimulatorOrSaysNone() throws Exception {
        MainActivity a = start();
        touch(dash(a), 1165, 640, false);
        // The simulator reports two fixed codes.
        waitFor("the codes", () -> dialog() != null && dialogText().contains("P0420"));
        assertTrue(dialogText().contains("P0171"));
        wifi(new Elm327Stub());
        settings(a, 2);
        waitFor("connected", () -> screen(dash(a)).contains("OBD2 conectado"));
        touch(dash(a), 1165, 640, false);
        waitFor("no codes", () -> dialogText().contains("Nenhum codigo de falha encontrado."));
        // When there are no codes, the clear button is hidden.
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test public void elmDecodesPidsAndTroubleCodes() throws Exception {
        Elm327Stub elm = new Elm327Stub("P0133", "C1234", "B2F00", "U0100", "P0133");
        elm.rpm = 1726; elm.speed = 97; elm.coolant = -40; elm.iat = 25; elm.load = 100; elm.throttle = 50; elm.maf = 1000; elm.volt = 12.6f;
        ElmObd o = ElmObd.wifi("127.0.0.1", elm.listen(0));
        o.start();
        // Waiting on the voltage means every other value of the round has already arrived.
        waitFor("a full round", () -> o.data().volt == 12.6f);
        ObdData d = o.data();
        // The stub's throttle of 50 reads back as 49, and a coolant of -40 shows that negative
        // values survive decoding.
        assertEquals(Arrays.asList(1726, 97, -40, 25, 100, 49), Arrays.asList(d.rpm, d.speed, d.coolant, d.iat, d.load, d.throttle));
        // A maf of 1000 gives 3.309 L/h. That is the same 0.00331 L/h per count as 65535 giving
        // 216.88 in DashboardTest.
        assertEquals(3.309f, d.lph, 0.001f);
        // Duplicates, the second line's 43 and the 0000 filler are dropped.
        assertEquals(Arrays.asList("P0133", "C1234", "B2F00", "U0100"), o.readDtc());
        // true means the clear succeeded, and the list then reads back empty. With the ignition
        // off, the clear returns false.
        assertTrue(o.clearDtc());
        assertEquals(Collections.emptyList(), o.readDtc());
        elm.ignition = false;
        assertFalse(o.clearDtc());
        o.stop();
        elm.close();
    }

    @Test public void dtcExplainsKnownCodesAndNamesTheGroupOfOthers() {
        assertEquals("Catalisador com eficiencia baixa", Dtc.explica("P0420"));
        List<String> grupos = Arrays.asList("Motor/transmissao", "Carroceria", "Chassi", "Rede de comunicacao");
        String[] codes = {"P1999", "B0001", "C0001", "U0001"};
        for (int i = 0; i < codes.length; i++)
            assertEquals(grupos.get(i) + ": codigo sem explicacao na lista do app (pesquise " + codes[i] + " para o seu modelo)", Dtc.explica(codes[i]));
    }
}

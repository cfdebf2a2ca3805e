/*
 * Runs the app under Robolectric against a fresh ApiStub for each test and checks licence
 * activation and revalidation, the daily promotion fetch and its rotation, phone setup through a
 * QR session, and how Promos picks an entry. The setup starts the stub on a free loopback port and
 * builds the api.php URL that tests store as lic_url. Tests read api.acoes to see which server
 * actions the app actually called. Several tests stop the stub partway through to reach the
 * no-connection and expired-session messages.
 */
package br.com.garreria.autopainel;

import static br.com.garreria.autopainel.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiStub;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private ApiStub api;
    private int port;
    private String url;

    /**
     * Port 0 lets the system choose a free port, and the port that comes back is built into url,
     * so each test talks only to its own server.
     */
    @Before public void server() throws Exception {
        api = new ApiStub(new File("stubs/promos.json"));
        port = api.start(0);
        url = "http://127.0.0.1:" + port + "/api.php";
    }

    @After public void stop() { api.stop(); }

    @Test public void keyActivationGetsTheServersRefusalAndStaysFree() {
        MainActivity a = start();
        settings(a, 6);
        type(url);
        // Typing into settings item 6 must store the URL under lic_url, which the later steps and
        // the other tests depend on.
        assertEquals(url, prefs().getString("lic_url", null));
        settings(a, 5);
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Versao gratis"));
        type("AP-1234-5678-9ABC");
        waitFor("the refusal", () -> toast().equals("Chave invalida ou ja usada"));
        // Exactly one call reached the server, and the refused activation left no token behind, so
        // the app stays on the free version.
        assertEquals(Collections.singletonList("ativar"), api.acoes);
        assertNull(prefs().getString("lic_tok", null));
        // With the stub stopped, the same key now hits a closed port, so the app has to report
        // that it has no connection rather than a refusal.
        api.stop();
        settings(a, 5);
        type("AP-1234-5678-9ABC");
        waitFor("no connection", () -> toast().startsWith("Sem conexao com o servidor de licenca"));
    }

    @Test public void storedTokenIsRevalidatedAtStartAndForgedOnesStayFree() throws Exception {
        LicenseManager lic = new LicenseManager(RuntimeEnvironment.getApplication());
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The body names this device and is signed with a freshly generated RSA key, not the
        // app's, so only the signature can make the token fail.
        String body = b64(new JSONObject().put("d", lic.device()).put("exp", 4102444800L).put("k", "AP-FORG-EDKE-Y000").toString().getBytes("UTF-8"));
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(other.getPrivate());
        // The signature covers the base64url text of the body, not the raw JSON bytes, and the
        // token is that text, a dot, and the encoded signature.
        s.update(body.getBytes("UTF-8"));
        String forged = body + "." + b64(s.sign());
        prefs().edit().putString("lic_url", url).putString("lic_tok", forged).commit();
        MainActivity a = start();
        // At start the app sends a stored token back for validar, and the stub always refuses it.
        waitFor("revalidation", () -> api.acoes.contains("validar"));
        // The four values are the forged token, a body with no signature, a token with an extra
        // dot part, and plain garbage; each must read as free.
        for (String tok : new String[]{forged, body, forged + ".x", "lixo"}) {
            prefs().edit().putString("lic_tok", tok).commit();
            assertFalse(tok, lic.isPro());
            assertEquals("Versao gratis", lic.resumo());
        }
        prefs().edit().remove("lic_tok").commit();
        assertFalse(lic.isPro());
        settings(a, 5);
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Versao gratis"));
    }

    private static String b64(byte[] b) { return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING); }

    @Test public void promotionsAreFetchedOnceADayShownWhenStoppedRotatedAndOpened() {
        // A Wi-Fi adapter that is not there: speed stays 0, so the card shows.
        prefs().edit().putString("lic_url", url).putString("modo", "wifi").putString("host", "127.0.0.1").putInt("porta", 9).commit();
        MainActivity a = start();
        // promo_json appears in the preferences once the app has fetched and cached the
        // promotions.
        waitFor("the promotions", () -> prefs().contains("promo_json"));
        DashView d = dash(a);
        waitFor("a served promotion", () -> screen(d).contains("Oficina Parceira") || screen(d).contains("Lava Rapido"));
        String first = screen(d);
        assertTrue(first.contains("PUBLICIDADE"));
        // The next one comes after 20 s.
        waitFor("the other promotion", () -> first.contains("Oficina Parceira") != screen(d).contains("Oficina Parceira"));
        // Tapping the card must open its link with ACTION_VIEW, and the link must be one of the
        // two served promotions.
        touch(d, 200, 520, false);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertTrue(Arrays.asList("https://promo.example/oficina", "https://promo.example/lavagem").contains(i.getDataString()));
        // A second start inside the same day must not fetch again, so api.acoes still holds a
        // single promos call.
        start();
        assertEquals(Collections.singletonList("promos"), api.acoes);
    }

    @Test public void withoutServerTheDefaultPromotionShows() {
        // No lic_url is stored, so there is no server to fetch from and the built-in promotion has
        // to show.
        prefs().edit().putString("modo", "wifi").putString("host", "127.0.0.1").putInt("porta", 9).commit();
        DashView d = dash(start());
        waitFor("the default promotion", () -> screen(d).contains("Exemplo Sistemas"));
    }

    @Test public void phoneSetupShowsQrAndAppliesWhatThePhoneSent() throws Exception {
        prefs().edit().putString("lic_url", url).commit();
        MainActivity a = start();
        settings(a, 8);
        AlertDialog dlg = dialog();
        waitFor("the QR code", () -> dialogText().contains("Codigo: "));
        // The first child of the dialog view is the QR image, and it must have a drawable once the
        // code has arrived.
        assertNotNull(((ImageView) ((android.view.ViewGroup) shadowOf(dlg).getView()).getChildAt(0)).getDrawable());
        String t = dialogText();
        // The 9 is the length of "Ou abra: ", so this cuts out the phone URL that sits between
        // that label and the code line.
        String phone = t.substring(t.indexOf("Ou abra: ") + 9, t.indexOf("\nCodigo: "));
        // The 8 skips "Codigo: " and the slice runs to 14, so it takes the 6-digit code shown on
        // screen and checks that the same code is the c parameter of the URL.
        assertTrue(phone, phone.startsWith("http://127.0.0.1:" + port + "/celular?c=" + t.substring(t.indexOf("Codigo: ") + 8, t.indexOf("Codigo: ") + 14)));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new java.awt.image.BufferedImage(64, 32, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        // The colour #C8102E and the car civic are both in the stub's free lists, so the send is
        // accepted even though the session is not pro.
        JSONObject envio = new JSONObject().put("fundo", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP))
                .put("config", new JSONObject().put("carro", "civic").put("cor", "#C8102E").put("nomes", new JSONObject().put("spd", "VELOC")));
        // A 200 means the stub stored the send as pending; the app picks it up on its next
        // sessao_buscar poll.
        assertEquals(200, post(phone, envio));
        waitFor("the setup applied", () -> toast().equals("Personalizacao aplicada!"));
        // The hex colour is stored as an ARGB int with full alpha added.
        assertEquals(0xFFC8102E, prefs().getInt("cor", 0));
        assertTrue(new File(a.getFilesDir(), "fundo.bin").exists());
        DashView again = dash(start());
        // After a restart the custom name for spd shows on its own line in place of the default
        // label.
        assertTrue(screen(again).contains("\nVELOC\n"));
        Canvas c = new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));
        again.draw(c);
        // The Robolectric canvas records each bitmap drawn from a file, so this proves the saved
        // background is actually painted.
        assertTrue(shadowOf(c).getDescription().contains("files/fundo.bin"));
    }

    private static int post(String to, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(to).openConnection();
        c.setRequestMethod("POST"); c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes("UTF-8")); }
        return c.getResponseCode();
    }

    @Test public void phoneSetupSaysWhenSessionExpiredOrServerIsMissing() throws Exception {
        prefs().edit().putString("lic_url", url).commit();
        MainActivity a = start();
        settings(a, 8);
        waitFor("the QR code", () -> dialogText().contains("Codigo: "));
        api.stop();
        // A new stub on the same port has no sessions, so the app's next poll with the old code
        // gets expirada.
        api = new ApiStub(new File("stubs/promos.json"));
        api.start(port);
        waitFor("expiry", () -> dialogText().contains("A sessao expirou. Gere um novo QR."));
        api.stop();
        // With the stub stopped, creating a session fails, and the dialog has to say there is no
        // server.
        settings(a, 8);
        waitFor("no server", () -> dialogText().contains("Sem conexao com o servidor. Conecte a internet e tente de novo."));
    }

    @Test public void promosWrapAroundAndAnEmptyListGivesNone() throws Exception {
        prefs().edit().putString("promo_json", "[{\"titulo\":\"a\"},{\"titulo\":\"b\"},{\"titulo\":\"c\"}]").commit();
        // Promos reads the cached promo_json list set just above, and the URL is only passed in.
        Promos p = new Promos(RuntimeEnvironment.getApplication(), url);
        // Indexes wrap around the list: with 3 entries, 5 leaves a remainder of 2, which gives
        // "c"; a negative index such as -4 also lands inside the list.
        assertEquals("c", p.get(5)[0]);
        assertEquals("b", p.get(-4)[0]);
        prefs().edit().putString("promo_json", "[]").commit();
        // An empty list gives null instead of an index error.
        assertNull(p.get(0));
    }
}

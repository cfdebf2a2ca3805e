package br.com.garreria.autopainel;

import android.util.Base64;

import org.json.JSONObject;

/** Sessão de personalização remota via QR Code.
 *  Fluxo: cria sessão (POST sessao_criar) → informa link/código → faz polling (a cada 3 s)
 *  → aplica o JSON de config e a imagem de fundo (base64) quando houver alteração pendente.
 */
public class PersSession {
    public interface Listener {
        void pronta(String url, String codigo, boolean pro);
        void aplicar(JSONObject config, byte[] fundo);
        void erro(String msg);
    }

    private final LicenseManager lic;
    /**
     * The running session's token, or null. This is volatile so that stop() called from another
     * thread is seen by the polling loop at its next check; each start() makes a new token, so a
     * thread that a stop() ended does not poll on after a later start().
     */
    private volatile Object run = null;

    public PersSession(LicenseManager lic) { this.lic = lic; }

    /** Inicia a sessão em thread própria. Chame {@link #stop()} para cancelar. */
    public void start(final Listener l) {
        // Set before the thread starts, so a stop() made right after start() is not overwritten.
        final Object me = new Object();
        run = me;
        new Thread(() -> {
            try {
                // 1. Cria a sessão
                JSONObject b = new JSONObject();
                b.put("device", lic.device());
                String tok = lic.token();
                if (tok != null) b.put("token", tok);
                JSONObject r = lic.post("sessao_criar", b);
                if (!r.optBoolean("ok")) { l.erro(r.optString("erro", "Nao foi possivel criar a sessao")); return; }
                final String cod = r.getString("codigo");
                // Listener callbacks run on the background thread.
                l.pronta(r.getString("url"), cod, r.optBoolean("pro"));
                // 2. Polling a cada 3 s, por até 15 min
                long deadline = System.currentTimeMillis() + 15 * 60 * 1000L;
                while (run == me && System.currentTimeMillis() < deadline) {
                    // It sleeps first, so the first fetch comes 3 s after the code is shown.
                    // stop() can take up to one sleep plus one request to take effect.
                    Thread.sleep(3000);
                    JSONObject q = new JSONObject();
                    q.put("c", cod);
                    q.put("device", lic.device());
                    JSONObject x = lic.post("sessao_buscar", q);
                    if (x.optBoolean("expirada")) { l.erro("A sessao expirou. Gere um novo QR."); return; }
                    if (x.optBoolean("pendente")) {
                        byte[] fb = null;
                        if (x.has("fundo")) fb = Base64.decode(x.getString("fundo"), Base64.DEFAULT);
                        // config is null when the response lacks it, and fundo is null when no
                        // image is sent.
                        l.aplicar(x.optJSONObject("config"), fb);
                    }
                }
            } catch (InterruptedException e) {
                // thread interrompida — encerra sem reportar erro
            } catch (Exception e) {
                // Any failure, including a bad JSON response, ends the session without retrying.
                l.erro("Sem conexao com o servidor. Conecte a internet e tente de novo.");
            }
        }).start();
    }

    /** Cancela o polling em andamento. */
    public void stop() { run = null; }
}

/*
 * Stand-in for the licence, promotion and phone-setup server (the api.php at the licence URL),
 * which can't be had here. A plain working replacement written from what the app sends and reads:
 * ?a=ativar and ?a=validar always refuse; ?a=promos serves promos.json beside this file;
 * ?a=sessao_criar and ?a=sessao_buscar run phone-setup sessions, and /celular?c=CODE is the
 * phone page that takes the JSON a phone sends ({config, fundo}).
 *
 * Start: mvn test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.ApiStub -Dexec.args="8088"
 * then set the licence URL (Configuracoes, item 6) to http://127.0.0.1:8088/api.php
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiStub {
    private static final long VALIDADE = 15 * 60 * 1000L;
    // What the app's free version takes: its first six colours and its first car.
    private static final List<String> CORES_GRATIS = Arrays.asList("ORIG", "#F2F2F2", "#B9BEC6", "#4B5360", "#15171A", "#C8102E");
    private static final String CARRO_GRATIS = "civic";

    private static class Sessao { String device; long criada; JSONObject pendente; }

    private final File promos;
    private final Map<String, Sessao> sessoes = new HashMap<>();
    /** Each ?a= action received, in order. */
    public final List<String> acoes = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom rnd = new SecureRandom();
    private HttpServer server;

    public ApiStub(File promos) { this.promos = promos; }

    /** Listens on 127.0.0.1 (port 0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange x) throws IOException {
        JSONObject r;
        try {
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            String body = new String(read(x.getRequestBody()), "UTF-8");
            if (x.getRequestURI().getPath().endsWith("/celular")) {
                if (x.getRequestMethod().equals("GET")) { pagina(x, q.get("c")); return; }
                r = celular(q.get("c"), new JSONObject(body));
            } else r = acao(q.get("a"), body.isEmpty() ? new JSONObject() : new JSONObject(body));
            responde(x, r.optBoolean("ok", true) ? 200 : 400, "application/json", r.toString());
        } catch (Exception e) { responde(x, 400, "application/json", "{\"ok\":false,\"erro\":\"Pedido invalido\"}"); }
    }

    private JSONObject acao(String a, JSONObject b) throws Exception {
        acoes.add(a);
        switch (String.valueOf(a)) {
            case "ativar": return new JSONObject().put("ok", false).put("erro", "Chave invalida ou ja usada");
            case "validar": return new JSONObject().put("ok", false).put("erro", "Licenca nao confirmada");
            case "promos":
                return new JSONObject().put("ok", true).put("promos", new JSONArray(new String(Files.readAllBytes(promos.toPath()), "UTF-8")));
            case "sessao_criar": {
                Sessao s = new Sessao();
                s.device = b.getString("device"); s.criada = System.currentTimeMillis();
                String cod = String.format("%06d", rnd.nextInt(1000000));
                synchronized (sessoes) { sessoes.put(cod, s); }
                return new JSONObject().put("ok", true).put("codigo", cod).put("pro", false)
                        .put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/celular?c=" + cod);
            }
            case "sessao_buscar": {
                synchronized (sessoes) {
                    Sessao s = viva(b.optString("c"));
                    if (s == null || !s.device.equals(b.optString("device"))) return new JSONObject().put("expirada", true);
                    JSONObject p = s.pendente; s.pendente = null;
                    if (p == null) return new JSONObject().put("pendente", false);
                    return p.put("pendente", true);
                }
            }
            default: return new JSONObject().put("ok", false).put("erro", "Acao desconhecida");
        }
    }

    /** What the phone sends; a session that is not pro gets only what the free version has. */
    private JSONObject celular(String cod, JSONObject envio) throws Exception {
        synchronized (sessoes) {
            Sessao s = viva(cod);
            if (s == null) return new JSONObject().put("ok", false).put("erro", "Sessao expirada");
            JSONObject cfg = envio.optJSONObject("config");
            if (cfg != null && cfg.has("cor") && !CORES_GRATIS.contains(cfg.getString("cor").toUpperCase(Locale.ROOT)))
                return new JSONObject().put("ok", false).put("erro", "Esta cor e da versao completa");
            if (cfg != null && cfg.has("carro") && !cfg.getString("carro").equals(CARRO_GRATIS))
                return new JSONObject().put("ok", false).put("erro", "Este carro e da versao completa");
            JSONObject p = new JSONObject();
            if (cfg != null) p.put("config", cfg);
            if (envio.has("fundo")) p.put("fundo", envio.getString("fundo"));
            s.pendente = p;
            return new JSONObject().put("ok", true);
        }
    }

    private Sessao viva(String cod) {
        Sessao s = sessoes.get(cod);
        if (s != null && System.currentTimeMillis() - s.criada > VALIDADE) { sessoes.remove(cod); s = null; }
        return s;
    }

    private void pagina(HttpExchange x, String cod) throws IOException {
        responde(x, 200, "text/html; charset=utf-8", "<!doctype html><meta name=viewport content='width=device-width'>"
                + "<h3>AutoPainel " + cod + "</h3><textarea id=j rows=8 cols=40>{\"config\":{\"cor\":\"#C8102E\",\"nomes\":{\"spd\":\"VELOC.\"}}}</textarea><br>"
                + "<button onclick=\"fetch(location.href,{method:'POST',body:j.value}).then(r=>r.text()).then(alert)\">Enviar</button>");
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), java.net.URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream(); byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    private static void responde(HttpExchange x, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes("UTF-8");
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    public static void main(String[] a) throws Exception {
        ApiStub api = new ApiStub(new File(a.length > 1 ? a[1] : "stubs/promos.json"));
        int port = api.start(a.length > 0 ? Integer.parseInt(a[0]) : 8088);
        System.out.println("API stand-in: http://127.0.0.1:" + port + "/api.php");
    }
}

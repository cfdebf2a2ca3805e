/*
 * Runs a full-screen car dashboard. onCreate restores saved preferences into the DashView, loads
 * the car image and background, starts a repeating music and promo tick, checks the license and
 * opens a vehicle data source. The view reports taps through the Listener callbacks, which open
 * dialogs. Each dialog writes to the autopainel SharedPreferences and pushes the same value
 * straight to the view, so a setting takes effect at once and is restored on the next start.
 * License state gates colors, cars, fault explanations and fault clearing, while fault reads and
 * clears run on plain threads and return through runOnUiThread.
 */
package br.com.garreria.autopainel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import io.nayuki.qrcodegen.QrCode;

import org.json.JSONObject;

/**
 * Acts as the view's listener, so every panel action arrives in one of the on* methods below; the
 * fields are set in onCreate and used until onDestroy.
 */
public class MainActivity extends Activity implements DashView.Listener {
    private DashView dash;
    private ObdSource src;
    private LicenseManager lic;
    private Promos promos;
    private MusicController music;
    private SharedPreferences sp;
    /**
     * The active phone-customization session, if any; starting a new one stops the previous one,
     * and onDestroy stops the last.
     */
    private PersSession pers;
    /**
     * Rotation state for the promo banner, read and advanced only inside musicTick.
     */
    private int promoIdx = 0;
    private long promoTs = 0;
    /**
     * Created while the activity is being constructed on the main thread, so posted runnables such
     * as musicTick run on the UI thread and may touch the view.
     */
    private final Handler handler = new Handler();

    /**
     * Polls music and license state every 800 ms and pushes it to the view; without notification
     * access the session, playback and track fields are forced to false or empty.
     */
    private final Runnable musicTick = new Runnable() {
        public void run() {
            try {
                boolean has = music.hasAccess();
                dash.setMusic(has, has && music.hasSession(), has && music.playing(),
                        has ? music.title() : "", has ? music.artist() : "");
                // promoção: só na versão grátis, rotaciona entre ofertas (~20s cada)
                if (lic != null && promos != null) {
                    if (lic.isPro()) dash.setPromo(null);
                    else {
                        long now = System.currentTimeMillis();
                        // promoTs starts at 0, so the very first tick already moves promoIdx to 1;
                        // after that the index advances about once every 25 ticks (20000 / 800).
                        if (now - promoTs > 20000) { promoTs = now; promoIdx++; }
                        dash.setPromo(promos.get(promoIdx));
                    }
                }
            } catch (Exception ignored) {}
            // Rescheduling sits outside the try, so a tick that throws still keeps the loop alive
            // until onDestroy removes it.
            handler.postDelayed(this, 800);
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        sp = getSharedPreferences("autopainel", MODE_PRIVATE);

        dash = new DashView(this);
        dash.setListener(this);
        dash.setFuelPrice(sp.getFloat("preco", 6.0f));
        // Labels without a saved value are passed as null.
        for (String[] l : DashView.LABELS) dash.setLabel(l[0], sp.getString("lbl_" + l[0], null));
        setContentView(dash);
        // Must come before any aplicaCor call, because aplicaCor does nothing until carregaCarro
        // has built recolor.
        carregaCarro(sp.getString("carro_id", "civic"));
        carregaFundo();

        music = new MusicController(this);
        // The first tick runs right away; after that it reposts itself.
        handler.post(musicTick);

        lic = new LicenseManager(this);
        lic.revalidateIfNeeded();
        // Promos gets the license URL as it stands at startup.
        promos = new Promos(this, lic.url());
        promos.refreshIfNeeded();

        // Versão gratuita só pode usar as 6 primeiras cores; outra cor salva volta à original.
        if (!lic.isPro()) {
            int cor = sp.getInt("cor", 0);
            boolean existe = false;
            // The free palette is CORES[0..5], the original plus five colors. Example: a saved
            // color from index 8 is not found, so the preference is reset to 0 and the car is
            // repainted in its original paint, replacing the color that carregaCarro just applied.
            for (int i = 0; i < 6; i++) if (CORES[i] == cor) existe = true;
            if (!existe) {
                sp.edit().putInt("cor", 0).apply();
                aplicaCor(0);
            }
        }

        // Runs last, after dash exists, because conecta hands the new source to the view.
        conecta();
    }

    /** Versão grátis mostra o recurso, explica e convida para a versão completa. */
    private void upgradeDialog(String motivo) {
        // The positive button chains straight into ativarDialog, and the negative button only
        // closes the dialog.
        new AlertDialog.Builder(this).setTitle("Versao completa")
            .setMessage(motivo + "\n\nAtive sua chave para liberar tudo: todas as "
                + "cores, falhas explicadas e apagar falhas.")
            .setPositiveButton("Ativar chave", (d, w) -> ativarDialog())
            .setNegativeButton("Agora nao", null).show();
    }

    private void ativarDialog() {
        // The hint only shows the expected key shape; the text is passed to activate as typed.
        EditText in = new EditText(this); in.setHint("AP-XXXX-XXXX-XXXX"); in.setSingleLine(true);
        new AlertDialog.Builder(this).setTitle("Ativar chave")
            .setMessage(lic.resumo() + "\nPrecisa de internet so na ativacao.").setView(in)
            .setPositiveButton("Ativar", (d, w) -> lic.activate(in.getText().toString(),
                (ok, msg) -> runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show())))
            .setNegativeButton("Cancelar", null).show();
    }

    // ====== promoções (clique no banner abre o link) ======
    @Override
    public void onPromo(String url) {
        // Any failure, such as no app for the url or a malformed link, ends in a short Toast
        // instead of a crash.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { Toast.makeText(this, "Nao foi possivel abrir o link", Toast.LENGTH_SHORT).show(); }
    }

    // ====== música: ações do painel ======
    @Override
    public void onMusic(String a) {
        switch (a) {
            case "m_prev": music.prev(); break;
            case "m_play":
                // With no active media session there is nothing to toggle, so the first installed
                // of the two player packages is launched instead.
                if (music.hasSession()) music.playPause();
                else abreApp("com.spotify.music", "com.google.android.apps.youtube.music");
                break;
            case "m_next": music.next(); break;
            case "m_voz": ouvir(); break;
            case "m_open":
                new AlertDialog.Builder(this).setTitle("Controle de musica")
                    .setMessage("Para mostrar o que esta tocando e controlar o Spotify, o "
                        + "YouTube Music e outros players, o Android pede uma liberacao "
                        + "unica: acesso as notificacoes para o AutoPainel. O app usa isso "
                        + "so para ler a musica atual e enviar play, pausa e proxima. Nao le suas mensagens.")
                    .setPositiveButton("Liberar", (d, w) -> {
                        // Opens the system notification-access screen by its action string; if the
                        // device has no such screen, the Toast tells the user the menu path to
                        // follow by hand.
                        try { startActivity(new Intent(
                            "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")); }
                        catch (Exception e) { Toast.makeText(this,
                            "Abra: Configuracoes > Notificacoes > Acesso as notificacoes",
                            Toast.LENGTH_LONG).show(); }
                    }).setNegativeButton("Agora nao", null).show();
                break;
        }
    }

    private void abreApp(String... pkgs) {
        // Packages are tried in order and the first one with a launch intent wins; the Toast
        // appears only when none is installed.
        for (String p : pkgs) {
            Intent i = getPackageManager().getLaunchIntentForPackage(p);
            if (i != null) { startActivity(i); return; }
        }
        Toast.makeText(this, "Instale o Spotify ou o YouTube Music", Toast.LENGTH_LONG).show();
    }

    /** Comando de voz guiado por botão: o usuário fala e o painel interpreta
     *  ("tocar X", "próxima", "pausa", "abrir spotify"). */
    private void ouvir() {
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR");
        i.putExtra(RecognizerIntent.EXTRA_PROMPT, "Ex.: tocar Legiao Urbana no Spotify");
        // Request code 21 links the result to onActivityResult; a device without a speech
        // recognizer throws ActivityNotFoundException.
        try { startActivityForResult(i, 21); }
        catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Esta central nao tem reconhecimento de voz do Google", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Ignores other requests, cancelled recognition and missing data.
        if (req != 21 || res != Activity.RESULT_OK || data == null) return;
        ArrayList<String> r = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (r == null || r.isEmpty()) return;
        // Only the first hypothesis is used, lowercased with Locale.ROOT and trimmed so that the
        // keyword checks in comando match.
        comando(r.get(0).toLowerCase(Locale.ROOT).trim());
    }

    /** Interpreta a fala. */
    private void comando(String c) {
        Toast.makeText(this, "Voce disse: " + c, Toast.LENGTH_SHORT).show();
        // Branches are tested top to bottom and the first match wins, so a phrase such as tocar a
        // proxima skips to the next track instead of searching. Pause and play call playPause only
        // when the current state needs it, because playPause flips the state.
        if (c.contains("pausa") || c.equals("parar") || c.contains("pare a")) {
            if (music.playing()) music.playPause();
        } else if (c.contains("proxim") || c.contains("avanc")) {
            music.next();
        } else if (c.contains("anterior") || c.contains("voltar a musica")) {
            music.prev();
        } else if (c.equals("tocar") || c.equals("continuar") || c.equals("play")) {
            if (!music.playing()) music.playPause();
        } else if (c.startsWith("abrir ") || c.startsWith("abra ")) {
            // Order matters: the music keyword is checked before the video keyword, so a phrase
            // containing both opens the music app, and only a phrase without it tries the video
            // app first.
            if (c.contains("waze"))        abreApp("com.waze");
            else if (c.contains("mapa") || c.contains("maps")) abreApp("com.google.android.apps.maps");
            else if (c.contains("spotify")) abreApp("com.spotify.music");
            else if (c.contains("music"))   abreApp("com.google.android.apps.youtube.music");
            else if (c.contains("youtube")) abreApp("com.google.android.youtube", "com.google.android.apps.youtube.music");
            // app desconhecido: não faz nada
        } else if (c.startsWith("tocar ") || c.startsWith("toque ")
                || c.startsWith("coloca ") || c.startsWith("colocar ")) {
            // Drops the first word. Example: tocar legiao urbana no spotify gives the query legiao
            // urbana no spotify, then the 11-character suffix with its leading space is cut,
            // leaving legiao urbana with the matching package as target; 17 is the length of the
            // longer suffix.
            String q = c.substring(c.indexOf(' ') + 1);
            String pref = null;                      // app escolhido na frase, se houver
            if (q.endsWith(" no spotify"))            { pref = "com.spotify.music"; q = q.substring(0, q.length() - 11); }
            else if (q.endsWith(" no youtube music")) { pref = "com.google.android.apps.youtube.music"; q = q.substring(0, q.length() - 17); }
            else if (q.endsWith(" no youtube"))       { pref = "com.google.android.apps.youtube.music"; q = q.substring(0, q.length() - 11); }
            // When the phrase names no app, the first player package is used if it is installed;
            // otherwise the second one is chosen without checking it.
            if (pref == null) pref = getPackageManager().getLaunchIntentForPackage("com.spotify.music") != null
                    ? "com.spotify.music" : "com.google.android.apps.youtube.music";
            tocaBusca(pref, q.trim());
        }
    }

    /** Manda o pedido de busca pro player escolhido; se o app não aceitar o intent,
     *  pelo menos abre o app e avisa o que procurar. */
    private void tocaBusca(String pkg, String q) {
        // With a package set, only that player receives the search; FLAG_ACTIVITY_NEW_TASK lets
        // the player start in its own task.
        Intent i = new Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH");
        i.setPackage(pkg);
        i.putExtra(android.app.SearchManager.QUERY, q);
        i.putExtra(android.provider.MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/*");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If nothing in that package handles the search, the plain launch intent is used and the
        // query is shown so the user can type it.
        try { startActivity(i); }
        catch (Exception e) {
            Intent l = getPackageManager().getLaunchIntentForPackage(pkg);
            if (l != null) { startActivity(l); Toast.makeText(this, "Abri o app. Procure: " + q, Toast.LENGTH_LONG).show(); }
            else Toast.makeText(this, "App de musica nao instalado", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the callback stops the self-reposting tick, which would otherwise keep touching
        // the view after destroy.
        handler.removeCallbacks(musicTick);
        if (src != null) src.stop();
        if (pers != null) pers.stop();
        super.onDestroy();
    }

    private void carregaFundo(){
        try{
            // The background lives in fundo.bin under the app's private files dir and is written
            // by aplicaConfigCelular. With no file the view keeps its current background.
            // BitmapFactory.decodeFile returns null for undecodable data, and that null is passed
            // on.
            java.io.File f=new java.io.File(getFilesDir(),"fundo.bin");
            if(f.exists())dash.setBg(BitmapFactory.decodeFile(f.getAbsolutePath()));
        }catch(Exception e){}
    }

    // === Personalizar pelo celular (QR Code) ===
    private void personalizarCelular(){
      // Only one session runs at a time: any previous session is stopped before a new one is built
      // with the license manager.
      if(pers!=null)pers.stop();
      pers=new PersSession(lic);
      android.widget.ImageView iv=new android.widget.ImageView(this);
      TextView st=new TextView(this);
      st.setText("Gerando o QR Code...");st.setTextSize(15);st.setPadding(0,16,0,0);
      LinearLayout wrap=new LinearLayout(this);
      wrap.setOrientation(LinearLayout.VERTICAL);
      wrap.setPadding(32,24,32,8);
      wrap.addView(iv,new LinearLayout.LayoutParams(520,520));
      wrap.addView(st);
      // Both the close button and a cancel stop the session, so it does not outlive the dialog.
      AlertDialog dlg=new AlertDialog.Builder(this).setTitle("Personalizar pelo celular")
        .setView(wrap).setNegativeButton("Fechar",(d,w)->pers.stop())
        .setOnCancelListener(d->pers.stop()).create();
      dlg.show();
      // Each callback is wrapped in runOnUiThread, so they may arrive from any thread. pronta
      // shows the code and its access data, erro replaces the status text, and aplicar applies the
      // received settings and closes the dialog.
      pers.start(new PersSession.Listener(){
        public void pronta(String url,String codigo,boolean pro){runOnUiThread(()->{
          iv.setImageBitmap(qr(url));
          st.setText("Aponte a camera do celular para o QR Code."
            +"\nOu abra: "+url+"\nCodigo: "+codigo
            +(pro?"":"\n(Versao gratis: algumas opcoes sao da versao completa)"));
        });}
        public void erro(String msg){runOnUiThread(()->st.setText(msg));}
        public void aplicar(JSONObject cfg,byte[] jpg){runOnUiThread(()->{
          // dismiss is guarded because the dialog may already be gone when the settings arrive.
          aplicaConfigCelular(cfg,jpg);try{dlg.dismiss();}catch(Exception e){}
        });}
      });
    }

    /** Desenha o QR Code (ECC média) direto num Bitmap. */
    private Bitmap qr(String text){
      QrCode q=QrCode.encodeText(text,QrCode.Ecc.MEDIUM);
      // The size in pixels is (modules plus two 3-module margins) times 12. Example: a 25-module
      // symbol gives (25 + 6) * 12 = 372 px, which the 520x520 ImageView then scales.
      int n=q.size,margin=3,cell=12,size=(n+2*margin)*cell;
      Bitmap bmp=Bitmap.createBitmap(size,size,Bitmap.Config.ARGB_8888);
      Canvas cv=new Canvas(bmp);cv.drawColor(Color.WHITE);
      Paint p=new Paint();p.setColor(Color.BLACK);
      // Each dark module becomes a filled 12-pixel square shifted by the margin; light modules
      // keep the white background.
      for(int y=0;y<n;y++)for(int x=0;x<n;x++)
        if(q.getModule(x,y))cv.drawRect((x+margin)*cell,(y+margin)*cell,
                                        (x+margin+1)*cell,(y+margin+1)*cell,p);
      return bmp;
    }

    private void aplicaConfigCelular(JSONObject cfg,byte[] jpg){
      try{
        // Each key is optional and applied on its own, and each one is saved as soon as it is
        // read, so an exception in a later step leaves the earlier steps already applied.
        if(cfg!=null){
          if(cfg.has("carro")){
            String id=cfg.getString("carro");
            String nome=id;
            // The catalog lookup gives the display name, and an id that is not in CARROS keeps the
            // id itself as its name. The id also selects the car_<id>.png and car_<id>_mask.png
            // assets in carregaCarro.
            for(String[] c:CARROS)if(c[0].equals(id))nome=c[1];
            sp.edit().putString("carro_id",id).putString("lbl_carro",nome).apply();
            dash.setLabel("carro",nome);
            carregaCarro(id);
          }
          if(cfg.has("cor")){
            String ch=cfg.getString("cor");
            // orig maps to 0, the original-paint marker; otherwise the first character is skipped
            // and the rest is read as hex. Example: #123456 becomes 0x123456, ORed with 0xFF000000
            // for full alpha, giving 0xFF123456. Non-hex text throws and ends in the catch below.
            int rgb=ch.equals("orig")?0:(0xFF000000|Integer.parseInt(ch.substring(1),16));
            sp.edit().putInt("cor",rgb).apply();
            aplicaCor(rgb);
          }
          JSONObject nomes=cfg.optJSONObject("nomes");
          if(nomes!=null){
            java.util.Iterator<String> it=nomes.keys();
            while(it.hasNext()){String k=it.next(),v=nomes.getString(k);
              sp.edit().putString("lbl_"+k,v).apply();dash.setLabel(k,v);}
          }
        }
        // The raw bytes are written unchanged and reloaded through carregaFundo, so the image
        // shows now and again at the next start.
        if(jpg!=null&&jpg.length>0){
          java.io.File f=new java.io.File(getFilesDir(),"fundo.bin");
          try(java.io.FileOutputStream os=new java.io.FileOutputStream(f)){os.write(jpg);}
          carregaFundo();
        }
        Toast.makeText(this,"Personalizacao aplicada!",Toast.LENGTH_LONG).show();
      }catch(Exception e){
        Toast.makeText(this,"Nao foi possivel aplicar a personalizacao",Toast.LENGTH_LONG).show();
      }
    }

    // ================= carros & cores =================
    // Catálogo da garagem: id (nome dos PNGs) e nome mostrado.
    private static final String[][] CARROS = {
        {"civic","Honda Civic"}, {"gol","Volkswagen Gol"},
        {"onix","Chevrolet Onix"}, {"corolla","Toyota Corolla"}, {"hb20","Hyundai HB20"} };
    /**
     * Built for each car by carregaCarro and null until one loads. CORES below holds 13 entries:
     * index 0 keeps the original paint, indices 1 to 5 are free, and 6 to 12 need the full
     * version.
     */
    private CarRecolor recolor;
    // Paleta da lataria (índice 0 = original); a versão grátis usa só as 6 primeiras
    private final int[] CORES={0,                              // original (do PNG)
        0xFFF2F2F2,0xFFB9BEC6,0xFF4B5360,0xFF15171A,0xFFC8102E,                  // grátis
        0xFF1E56D9,0xFF3AA6E8,0xFF1F8A4C,0xFFF2C200,0xFFF07F1A,0xFF7B3FC4,0xFFE0408F}; // versão completa

    private void carregaCarro(String id){
      // Recreates the recolorer from the car's image and mask assets and repaints it with the
      // saved color; if loading throws, the assignment never happens and the previous recolor
      // stays.
      try{ recolor=new CarRecolor(this,"car_"+id+".png","car_"+id+"_mask.png");
           aplicaCor(sp.getInt("cor",0)); }
      catch(Exception e){ Toast.makeText(this,"Imagem do carro nao carregou",Toast.LENGTH_LONG).show(); }
    }
    private void garagemDialog(){
      // Only the first car is free; the other entries are labeled, and tapping them opens
      // upgradeDialog instead of switching cars.
      boolean pro=lic.isPro();
      String[] nomes=new String[CARROS.length];
      for(int i=0;i<nomes.length;i++)
        nomes[i]=CARROS[i][1]+(i>0&&!pro?"  (versao completa)":"");
      new AlertDialog.Builder(this).setTitle("Minha garagem")
        .setItems(nomes,(d,which)->{
          if(which>0&&!pro){upgradeDialog("Os outros carros da garagem sao da versao completa.");return;}
          // Saves the id and the display name together so that onCreate restores both.
          sp.edit().putString("carro_id",CARROS[which][0])
            .putString("lbl_carro",CARROS[which][1]).apply();
          dash.setLabel("carro",CARROS[which][1]);
          carregaCarro(CARROS[which][0]);
        }).show();
    }
    private void aplicaCor(int rgbOuZero){
      // Skipped without a message until a car image has loaded; a value of 0 is passed through to
      // request the original paint.
      if(recolor==null)return;
      dash.setCar(recolor.paint(rgbOuZero),"Honda Civic (exemplo)");
    }

    private void conecta() {
        // Any running source is stopped before a new one replaces it, so only one source runs at a
        // time.
        if (src != null) src.stop();
        String m = sp.getString("modo", "sim");
        // bt mode needs a saved MAC; without one, and for any unknown mode, the simulator is used.
        // Wi-Fi falls back to the listed host and port when none are saved.
        if (m.equals("bt") && sp.getString("mac", null) != null) src = ElmObd.bluetooth(sp.getString("mac", ""));
        else if (m.equals("wifi")) src = ElmObd.wifi(sp.getString("host", "192.168.0.10"), sp.getInt("porta", 35000));
        else src = new SimObd();
        dash.setSource(src);
        src.start();
    }

    // ====== callbacks do painel ======
    @Override public void onSettings() {
        // Item positions are the contract with the chain below: 0 selects the simulator and so on
        // through 7 for the garage, and anything else, which is item 8, opens the phone
        // customization.
        String[] op = {"Simulador (sem adaptador)", "Bluetooth: escolher adaptador OBD2",
          "Wi-Fi: 192.168.0.10 : 35000 (padrao ELM327)",
          "Preco do litro: R$ " + String.format(Locale.US,"%.2f", sp.getFloat("preco", 6.0f)).replace('.', ','),
          "Nomes dos botoes e textos (personalizar)",
          "Ativar chave: " + lic.resumo(),
          "Servidor de licenca (avancado)",
          "Minha garagem (escolher o carro)",
          "Personalizar pelo celular (QR Code)"};
        new AlertDialog.Builder(this).setTitle("Configuracoes").setItems(op, (d, w) -> {
            // Simulator and Wi-Fi save the mode first, because conecta reads it back from
            // preferences.
            if (w == 0) { sp.edit().putString("modo", "sim").apply(); conecta(); }
            else if (w == 1) escolheBluetooth();
            else if (w == 2) { sp.edit().putString("modo", "wifi").apply(); conecta(); }
            else if (w == 3) precoDialog();
            else if (w == 4) listaNomes();
            else if (w == 5) ativarDialog();
            else if (w == 6) servidorDialog();
            else if (w == 7) garagemDialog();
            else personalizarCelular();
        }).show();
    }

    private void servidorDialog() {
        EditText in = new EditText(this); in.setText(lic.url());
        new AlertDialog.Builder(this).setTitle("Endereco da API de licenca").setView(in)
            .setPositiveButton("Salvar", (d, w) -> lic.setUrl(in.getText().toString()))
            .setNegativeButton("Cancelar", null).show();
    }

    private void listaNomes() {
        // One extra slot at the end holds the restore-all entry; every other row shows a label's
        // description and its current text.
        String[] op = new String[DashView.LABELS.length + 1];
        for (int i = 0; i < DashView.LABELS.length; i++)
            op[i] = DashView.LABELS[i][1] + "  >  " + dash.L(DashView.LABELS[i][0]);
        op[op.length - 1] = "Restaurar todos os nomes padrao";
        new AlertDialog.Builder(this).setTitle("Toque num nome para trocar")
            .setItems(op, (d, w) -> {
                // Reset removes every lbl_ key in a single editor and clears each view label with
                // null.
                if (w == op.length - 1) {
                    SharedPreferences.Editor e = sp.edit();
                    for (String[] l : DashView.LABELS) { e.remove("lbl_" + l[0]); dash.setLabel(l[0], null); }
                    e.apply();
                } else onRename(DashView.LABELS[w][0]);
            }).show();
    }

    @Override public void onRename(String key) {
        EditText in = new EditText(this);
        in.setText(dash.L(key)); in.selectAll();
        new AlertDialog.Builder(this).setTitle("Novo nome")
            .setMessage("Deixe vazio para voltar ao nome padrao")
            .setView(in)
            .setPositiveButton("Salvar", (d, w) -> {
                // The text is trimmed: an empty result removes the saved name and anything else
                // stores it, and the trimmed text goes to the view either way.
                String t = in.getText().toString().trim();
                (t.isEmpty() ? sp.edit().remove("lbl_" + key) : sp.edit().putString("lbl_" + key, t)).apply();
                dash.setLabel(key, t);
            }).setNegativeButton("Cancelar", null).show();
    }

    private void precoDialog() {
        EditText in = new EditText(this);
        in.setText(String.format(Locale.US, "%.2f", sp.getFloat("preco", 6.0f)));
        new AlertDialog.Builder(this).setTitle("Preco do litro (R$)").setView(in)
            .setPositiveButton("Salvar", (d, w) -> {
                // Accepts a comma by swapping it for a dot, so 6,50 and 6.50 both give 6.5; input
                // that cannot be parsed is dropped without a message.
                try { float p = Float.parseFloat(in.getText().toString().replace(',', '.'));
                      sp.edit().putFloat("preco", p).apply(); dash.setFuelPrice(p); }
                catch (Exception ignored) {}
            }).setNegativeButton("Cancelar", null).show();
    }

    private void escolheBluetooth() {
        // From API 31, reading bonded devices needs BLUETOOTH_CONNECT. If it is missing, the
        // permission is requested with code 7 and this call ends, so the user picks the option
        // again after granting it.
        if (Build.VERSION.SDK_INT >= 31 &&
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 7);
            Toast.makeText(this, "Permita o Bluetooth e toque de novo", Toast.LENGTH_LONG).show(); return;
        }
        android.bluetooth.BluetoothAdapter ba = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        // With no adapter, or with Bluetooth off, only a hint Toast is shown.
        if (ba == null || !ba.isEnabled()) {
            Toast.makeText(this, "Ligue o Bluetooth e pareie o adaptador OBD2 (senha 1234 ou 0000)", Toast.LENGTH_LONG).show();
            return;
        }
        Set<BluetoothDevice> pares = ba.getBondedDevices();
        // Copied into a list so that a tapped dialog index maps to the same device.
        List<BluetoothDevice> lista = new ArrayList<>(pares);
        if (lista.isEmpty()) {
            Toast.makeText(this, "Nenhum aparelho pareado. Pareie o adaptador OBD2 nas configuracoes do Android", Toast.LENGTH_LONG).show();
            return;
        }
        String[] nomes = new String[lista.size()];
        for (int i = 0; i < nomes.length; i++) nomes[i] = lista.get(i).getName() + "  (" + lista.get(i).getAddress() + ")";
        new AlertDialog.Builder(this).setTitle("Adaptador OBD2 pareado").setItems(nomes, (d, w) -> {
            // Storing the mode and the MAC together before conecta makes the choice survive
            // restarts.
            sp.edit().putString("modo", "bt").putString("mac", lista.get(w).getAddress()).apply();
            conecta();
        }).show();
    }

    @Override public void onColor() {
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(5); grid.setPadding(24, 24, 24, 24);
        // The one-slot array holds the dialog so that swatch listeners, created before the dialog
        // exists, can dismiss it later.
        final AlertDialog[] dlg = new AlertDialog[1];
        boolean pro = lic.isPro();
        // With 13 colors in 5 columns the grid has rows of 5, 5 and 3; for free users i >= 6 marks
        // the seven paid colors.
        for (int i = 0; i < CORES.length; i++) {
            final int c = CORES[i];
            final boolean locked = !pro && i >= 6;   // grátis: só as 6 primeiras
            View swatch = new View(this);
            android.graphics.drawable.GradientDrawable sh = new android.graphics.drawable.GradientDrawable();
            sh.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            sh.setColor(c == 0 ? 0xFF8A9099 : c); // "original" mostra um cinza neutro na amostra
            sh.setStroke(locked ? 6 : 4, locked ? 0xFFFFB020 : 0x55FFFFFF);
            if (locked) swatch.setAlpha(0.45f);
            swatch.setBackground(sh);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = 110; lp.height = 110; lp.setMargins(12, 12, 12, 12);
            swatch.setLayoutParams(lp);
            swatch.setOnClickListener(v -> {
                // Locked swatches can still be tapped, but they open upgradeDialog instead of
                // saving the color.
                if (locked) { dlg[0].dismiss(); upgradeDialog("Esta cor e da versao completa."); return; }
                sp.edit().putInt("cor", c).apply();
                aplicaCor(c); dlg[0].dismiss();
            });
            grid.addView(swatch);
        }
        dlg[0] = new AlertDialog.Builder(this).setTitle("Cor da lataria (a primeira e a original)").setView(grid).show();
    }

    // ====== códigos de falha ======
    @Override public void onDtc() {
        Toast.makeText(this, "Lendo falhas do carro...", Toast.LENGTH_SHORT).show();
        // The fault read runs on a worker thread so the UI is not blocked, and the list is shown
        // back on the UI thread.
        new Thread(() -> {
            List<String> codigos = src.readDtc();
            runOnUiThread(() -> mostraDtc(codigos));
        }).start();
    }

    private void mostraDtc(List<String> codigos) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(32, 24, 32, 8);
        // An empty list shows a single message and, further down, hides the clear button.
        if (codigos.isEmpty()) {
            TextView t = new TextView(this); t.setText("Nenhum codigo de falha encontrado."); t.setTextSize(18);
            box.addView(t);
        }
        boolean pro = lic.isPro();
        for (String c : codigos) {
            TextView t = new TextView(this);
            // Free users see each code but not its explanation.
            t.setText(c + "\n" + (pro ? Dtc.explica(c) : "Explicacao em portugues na versao completa"));
            t.setTextSize(16); t.setPadding(0, 12, 0, 12);
            box.addView(t);
        }
        ScrollView sv = new ScrollView(this); sv.addView(box);
        AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle("Falhas do carro").setView(sv)
                .setPositiveButton("Fechar", null);
        if (!codigos.isEmpty())
            b.setNegativeButton("Apagar falhas", (d, w) -> confirmaApagar());
        b.show();
    }

    private void confirmaApagar() {
        // The license is checked again here, so free users get upgradeDialog instead of the
        // confirmation.
        if (!lic.isPro()) { upgradeDialog("Apagar falhas e da versao completa."); return; }
        new AlertDialog.Builder(this).setTitle("Apagar as falhas?")
            .setMessage("Isso apaga os codigos da central do motor e a luz de injecao pode apagar. "
                + "Se o defeito continuar, ela volta. Faca com o carro parado.")
            .setPositiveButton("Apagar", (d, w) -> {
                // Clearing runs off the UI thread, and the returned flag picks the Toast text.
                new Thread(() -> { boolean ok = src.clearDtc();
                    runOnUiThread(() -> Toast.makeText(this,
                        ok ? "Falhas apagadas" : "Nao foi possivel apagar", Toast.LENGTH_LONG).show());
                }).start();
            }).setNegativeButton("Cancelar", null).show();
    }

    @Override public void onApp(String which) {
        // Only the first entry of pkg is launched; an unknown name returns without doing anything.
        String pkg[];
        switch (which) {
            case "waze": pkg = new String[]{"com.waze"}; break;
            case "maps": pkg = new String[]{"com.google.android.apps.maps"}; break;
            case "spotify": pkg=new String[]{"com.spotify.music"}; break;
            case "ytmusic": pkg=new String[]{"com.google.android.apps.youtube.music"}; break;
            default: return;
        }
        Intent in = getPackageManager().getLaunchIntentForPackage(pkg[0]);
        if (in != null) startActivity(in); else Toast.makeText(this, "App nao instalado", Toast.LENGTH_SHORT).show();
    }
}

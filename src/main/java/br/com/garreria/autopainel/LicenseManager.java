package br.com.garreria.autopainel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** Gerencia a licença: ativação, revalidação/renovação online e verificação offline.
 *  A URL da API é configurável. Guarda apenas o TOKEN assinado (RSA), vinculado a um
 *  device_id derivado no aparelho (ID estável por app + aparelho).
 */
public class LicenseManager {

    /** URL padrão do backend de licenças; pode ser sobrescrita por {@link #setUrl(String)}. */
    public static final String URL_PADRAO = "https://autopainel.example/api/api.php";

    private final Context ctx; private final SharedPreferences sp;
    /**
     * The application context is stored so this object never keeps an Activity alive. The
     * "autopainel" preferences file is also used by Promos.
     */
    public LicenseManager(Context c){ ctx=c.getApplicationContext(); sp=ctx.getSharedPreferences("autopainel", Context.MODE_PRIVATE);}

    // ---- URL da API (default = URL_PADRAO; sobrescrita por preferência salva) ----
    public String url(){ return sp.getString("lic_url", URL_PADRAO); }
    /** Sobrescreve a URL padrão. */
    public void setUrl(String u){ sp.edit().putString("lic_url", u.trim()).apply(); }

    // ---- ID do aparelho (hash do ANDROID_ID + nome do pacote) ----
    public String device(){
        // Any failure returns the fixed text "desconhecido", so every device where hashing fails
        // gets the same ID.
        try {
            String aid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            String seed = aid + "|" + ctx.getPackageName();
            byte[] h = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
            StringBuilder sb=new StringBuilder();
            // Only the first 16 of the 32 digest bytes are kept. Changing the byte count or the
            // seed changes the ID, and stored tokens then fail the "d" check in isPro().
            for(int i=0;i<16;i++) sb.append(String.format("%02x", h[i]));   // 32 hex chars
            return sb.toString();
        } catch(Exception e){ return "desconhecido"; }
    }

    // ---- Token / verificação ----
    /** Verificação OFFLINE: assinatura válida + não expirado + mesmo aparelho + direito de atualização ainda válido. */
    public boolean isPro(){
        // The signature is verified again on every call through payload(). A missing field or a
        // parse error counts as not pro.
        JSONObject p=payload(sp.getString("lic_tok",null)); if(p==null) return false;
        try {
            if(!p.getString("d").equals(device())) return false;
            // exp is in epoch seconds, so the current time is divided by 1000 before comparing.
            if(p.getLong("exp") <= System.currentTimeMillis()/1000L) return false;
            // Token com upd (direito de atualização) precisa cobrir esta versão; token sem upd é aceito.
            if(p.has("upd") && p.getLong("upd") < 1794898415L) return false;
            return true;
        } catch(Exception e){ return false; }
    }
    /** Retorna true se o token traz um direito de atualização anterior a esta versão. */
    public boolean atualizacaoVencida(){
        JSONObject p=payload(sp.getString("lic_tok",null)); if(p==null) return false;
        try {
            if(p.has("upd") && p.getLong("upd") < 1794898415L) return true;
        } catch(Exception e){}
        return false;
    }
    /** Descrição curta do estado da licença. */
    public String resumo(){
        JSONObject p=payload(sp.getString("lic_tok", null));
        if(p==null) return "Versao gratis";
        try {
            // This is checked first, so an expired update right hides both the update date and the
            // key text.
            if(atualizacaoVencida()) return "Direito de atualizacao vencido: renove ou use a versao que voce comprou";
            if(p.has("upd")) {
                long upd = p.getLong("upd");
                String d = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(upd * 1000L));
                return "Versao completa ativa. Atualizacoes ate " + d;
            }
            long exp = p.getLong("exp");
            // Integer division truncates toward zero. A token 12 hours past exp gives 0 days and
            // still reads as active here, even though isPro() is already false.
            long dias = (exp - System.currentTimeMillis()/1000L)/86400L;
            if(dias < 0) return "Licenca precisa de internet para renovar";
            return "Versao completa ativa (chave " + mascara(p.getString("k")) + ")";
        } catch(Exception e){ return "Versao gratis"; }
    }
    /**
     * Keys of 7 characters or fewer are shown whole. "ABCD-1234-EFGH" becomes "ABC...EFGH".
     */
    private static String mascara(String k){ return (k.length()>7)? k.substring(0,3)+"..."+k.substring(k.length()-4) : k; }

    /**
     * The token has exactly two dot-separated parts, base64url(JSON).base64url(signature). The
     * signature covers the encoded first part as text, not the decoded JSON.
     */
    private JSONObject payload(String tok){
        if(tok==null) return null; try{
            String[] parts=tok.split("\\."); if(parts.length!=2) return null;
            byte[] pub=Base64.decode(PubKey.B64, Base64.DEFAULT);
            PublicKey key=KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pub));
            Signature s=Signature.getInstance("SHA256withRSA"); s.initVerify(key);
            s.update(parts[0].getBytes("UTF-8"));
            if(!s.verify(Base64.decode(parts[1], Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING))) return null;
            return new JSONObject(new String(Base64.decode(parts[0], Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING),"UTF-8"));
        }catch(Exception e){ return null; }
    }

    public String token(){ return sp.getString("lic_tok",null); }

    // ---- Rede (chamadas em thread própria) ----
    public JSONObject post(String action, JSONObject body) throws Exception{
        HttpURLConnection c=(HttpURLConnection)new URL(url()+"?a="+action).openConnection();
        c.setConnectTimeout(8000); c.setReadTimeout(10000); c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type","application/json"); c.setDoOutput(true);
        try(OutputStream o=c.getOutputStream()){ o.write(body.toString().getBytes("UTF-8")); }
        // Bodies of 4xx/5xx responses are still read, so the server's JSON error reaches the
        // caller. An empty body makes the JSONObject constructor throw.
        InputStream in = (c.getResponseCode()>=400)? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream bo=new ByteArrayOutputStream(); byte[] b=new byte[2048]; int n;
        while(in!=null && (n=in.read(b))>0) bo.write(b,0,n);
        return new JSONObject(bo.toString("UTF-8"));
    }

    public interface Callback { void done(boolean ok, String msg); }

    /** Ativa uma chave neste aparelho. */
    public void activate(final String key, final Callback cb){
        // The callback runs on this background thread, not the UI thread.
        new Thread(()->{ try{
            JSONObject b=new JSONObject(); b.put("chave",key.trim()); b.put("device",device());
            b.put("nome", Build.MANUFACTURER+" "+Build.MODEL);
            JSONObject r=post("ativar",b);
            // lic_ult is written only on success and drives the 5-day interval in
            // revalidateIfNeeded().
            if(r.optBoolean("ok")){ sp.edit().putString("lic_tok", r.getString("token")).putLong("lic_ult", System.currentTimeMillis()).apply();
                cb.done(true,"Versao completa ativada!"); }
            else cb.done(false, r.optString("erro","Nao foi possivel ativar"));
        }catch(Exception e){ cb.done(false,"Sem conexao com o servidor de licenca. Conecte a internet e tente de novo."); } }).start();
    }

    /** Revalida/renova o token online se passaram 5 dias ou mais desde a última validação. */
    public void revalidateIfNeeded(){
        final String t=sp.getString("lic_tok",null); if(t==null) return;
        // 5 days in milliseconds. If lic_ult is missing it reads as 0, so a stored token is
        // revalidated at once.
        if(System.currentTimeMillis()-sp.getLong("lic_ult",0)<5L*86400000L) return;
        new Thread(()->{ try{
            JSONObject b=new JSONObject(); b.put("token",t);
            JSONObject r=post("validar",b);
            // Network or parse errors keep the current token. Only an explicit "revogada" removes
            // it.
            if(r.optBoolean("ok")) sp.edit().putString("lic_tok", r.getString("token")).putLong("lic_ult", System.currentTimeMillis()).apply();
            else if(r.optBoolean("revogada")) sp.edit().remove("lic_tok").apply(); // revogada -> volta pro grátis
        }catch(Exception ignore){} }).start();
    }
}

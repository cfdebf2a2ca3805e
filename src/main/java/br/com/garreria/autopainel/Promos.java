package br.com.garreria.autopainel;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/** Carrossel de promoções controlado remotamente. A lista vem do backend (?a=promos),
 *  com cache local pra funcionar sem internet (atualizado no máx. 1x/dia). Se não houver
 *  cache, usa o texto padrão. Cada promoção: {titulo, texto, url}.
 */
public class Promos {
  private final SharedPreferences sp; private final String baseUrl;
  private static final String PADRAO =
    "[{\"titulo\":\"Exemplo Sistemas\",\"texto\":\"Sistemas e automacoes com IA para o seu negocio.\","
    +"\"url\":\"https://promo.example/inicio\"}]";
  public Promos(Context c, String baseUrl){ this.sp=c.getApplicationContext().getSharedPreferences("autopainel", Context.MODE_PRIVATE); this.baseUrl=baseUrl; }

  /** Atualiza o cache em background no máx. 1x por dia (best-effort; ignora erros). */
  public void refreshIfNeeded(){
    // 24 hours in milliseconds. promo_ts is set only on success, so a failed fetch is retried on
    // the next call.
    if(System.currentTimeMillis()-sp.getLong("promo_ts",0) < 24L*60*60*1000) return;
    new Thread(()->{ try{
      HttpURLConnection c=(HttpURLConnection)new URL(baseUrl+"?a=promos").openConnection();
      c.setConnectTimeout(6000); c.setReadTimeout(8000);
      ByteArrayOutputStream b=new ByteArrayOutputStream();
      try(InputStream in=c.getInputStream()){ byte[] bf=new byte[2048]; int n;
        while((n=in.read(bf))>0) b.write(bf,0,n); }
      JSONObject j=new JSONObject(b.toString("UTF-8"));
      // The cache is replaced only when "ok" is true and a "promos" array exists. Otherwise the
      // old cache or PADRAO stays in use.
      if(j.optBoolean("ok")) sp.edit().putString("promo_json", j.getJSONArray("promos").toString()).putLong("promo_ts", System.currentTimeMillis()).apply();
    }catch(Exception ignore){} }).start();
  }

  /** @return {titulo, texto, url} da promoção no índice {@code indice} (circular), ou null se vazio. */
  public String[] get(int indice){
    try{
      // An empty cached array returns null instead of falling back to PADRAO.
      JSONArray arr=new JSONArray(sp.getString("promo_json", PADRAO));
      if(arr.length()==0) return null;
      // Indices wrap around: with 3 promos, 5 gives 2 and -4 gives 1. Integer.MIN_VALUE stays
      // negative, so the lookup throws and null is returned.
      JSONObject o=arr.getJSONObject(Math.abs(indice)%arr.length());
      return new String[]{ o.optString("titulo"), o.optString("texto"), o.optString("url") };
    }catch(Exception e){ return null; }
  }
}

/*
 * Draws an in-car dashboard on one custom view and turns taps on it into listener callbacks. On
 * each frame, onDraw fits a fixed design canvas to the view: 1280x720 in landscape or 390x844 in
 * portrait. It then reads the latest data from the OBD source, adds to the trip distance and fuel
 * totals, and paints cards, a speed gauge, a car image, a music strip and a button dock. All of
 * this goes through helper painters that share one Paint. Every tappable area is recorded as a Hit
 * in design coordinates, and onTouchEvent maps touches back through the same scale and offset to
 * find them. A self-reposting runnable redraws about every 120 ms while the view is attached, and
 * these redraws also drive the trip totals.
 */
package br.com.garreria.autopainel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DashView extends View {

    /**
     * Callbacks are fired only from onTouchEvent on finger release, and only when a listener has
     * been set.
     */
    public interface Listener {
        void onApp(String id);
        void onSettings();
        void onDtc();
        void onColor();
        /** segurar um bloco: renomear o rótulo da chave */
        void onRename(String key);
        /** comando de mídia: m_prev/m_play/m_next/m_voz/m_open */
        void onMusic(String cmd);
        /** toque no bloco de publicidade */
        void onPromo(String url);
    }

    // paleta
    private static final int BG0 = 0xFF070B12;
    private static final int BG1 = 0xFF0B1220;
    private static final int BG2 = 0xFF16263D;
    private static final int CYAN = 0xFF3DDCFF;
    private static final int PURPLE = 0xFF7C8CFF;
    private static final int GREEN = 0xFF34E3A0;
    private static final int AMBER = 0xFFFFB020;
    private static final int TXT = 0xFFEAF2FB;
    private static final int MUTE = 0xFF8DA0B5;

    /**
     * When this is null, onDraw uses a fresh ObdData, so the dashboard still draws with that
     * object's default values.
     */
    private ObdSource src;
    private Listener ls;
    /**
     * While this is null, drawCar returns at once, so no car image, name or car-area hit appears.
     */
    private Bitmap car;
    /**
     * Every helper sets the style, shader and colour it needs before drawing, because the previous
     * helper may have left a gradient shader or stroke style on this shared Paint.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    // viagem / consumo (sessão)
    private float precoLitro = 6.0f;
    /**
     * Session totals, integrated in onDraw from speed and hourly fuel rate and cleared by
     * resetTrip.
     */
    private double distKm = 0, litros = 0;
    /**
     * Timestamp of the previous frame in ms; 0 means there is none yet, so the first frame only
     * records the time.
     */
    private long lastTs = 0;

    /**
     * Time of the last ACTION_DOWN, compared on release to tell a hold (over 600 ms) from a tap.
     */
    private long downT = 0;
    /**
     * Design-to-pixel scale and offsets computed in onDraw; onTouchEvent inverts them, so touches
     * are only mapped correctly after at least one frame.
     */
    private float sc = 1f, ox = 0, oy = 0;
    /**
     * Custom label overrides keyed like LABELS; consulted first by L.
     */
    private final Map<String, String> lb = new HashMap<>();
    /**
     * Rebuilt from scratch every frame in drawing order; areas registered later are searched first
     * on touch.
     */
    private final List<Hit> hits = new ArrayList<>();

    private Bitmap bgImg = null;
    private String[] promo = null;   // o terceiro item vai para onPromo

    private boolean musAccess = false, musPlaying = false, musSession = false;
    private String musTitle = "", musArtist = "";

    /**
     * Invalidates and then reposts itself, which gives a steady redraw loop of about 120 ms; it is
     * started on attach and removed on detach.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() { invalidate(); postDelayed(this, 120); }
    };

    private final Typeface fBold, fSemi, fNorm;

    public DashView(Context c) {
        super(c);
        setBackgroundColor(BG0);
        Typeface tb, ts, tn;
        // Each font falls back to a system typeface if loading the asset throws; the semibold font
        // falls back to whatever the bold one resolved to.
        try { tb = Typeface.createFromAsset(c.getAssets(), "fonts/rajdhani_bold.ttf"); } catch (Exception e) { tb = Typeface.create("sans-serif-condensed", Typeface.BOLD); }
        try { ts = Typeface.createFromAsset(c.getAssets(), "fonts/rajdhani_semibold.ttf"); } catch (Exception e) { ts = tb; }
        try { tn = Typeface.createFromAsset(c.getAssets(), "fonts/inter_medium.ttf"); } catch (Exception e) { tn = Typeface.create("sans-serif", Typeface.NORMAL); }
        fBold = tb; fSemi = ts; fNorm = tn;
    }

    // rótulos padrão, personalizáveis via setLabel (key -> rótulo)
    public static final String[][] LABELS = {
            {"spd","VELOCIDADE"}, {"cons","CONSUMO"}, {"motor","MOTOR"}, {"bat","BATERIA"},
            {"adm","ADMISSAO"}, {"carga","CARGA"},
            {"b_waze","Waze"}, {"b_maps","Maps"}, {"b_spotify","Spotify"}, {"b_ytmusic","YT Music"},
            {"b_dtc","Falhas"}, {"b_color","Cor"},
            {"carro","Honda Civic"}
    };

    /**
     * A null or blank value removes the override so L falls back to the default; other values are
     * stored trimmed.
     */
    public void setLabel(String k, String v) {
        if (v == null || v.trim().isEmpty()) lb.remove(k); else lb.put(k, v.trim());
        invalidate();
    }
    /**
     * Lookup order is custom override, then the LABELS default, then the key itself, so L("xyz")
     * returns "xyz".
     */
    public String L(String k) {
        String v = lb.get(k);
        if (v != null) return v;
        for (String[] d : LABELS) if (d[0].equals(k)) return d[1];
        return k;
    }

    public void setListener(Listener l) { ls = l; }
    public void setSource(ObdSource s) { src = s; }
    public void setCar(Bitmap b, String n) { car = b; invalidate(); }
    /**
     * No invalidate here; the new price shows on the next tick redraw.
     */
    public void setFuelPrice(float r) { precoLitro = r; }

    /** papel de parede */
    public void setBg(Bitmap b) { bgImg = b; invalidate(); }

    /** bloco de publicidade */
    public void setPromo(String[] p) { promo = p; }

    /**
     * Reads promo[0] and promo[1] for the title and subtitle, clipped to 30 and 46 characters.
     * onDraw calls it only when promo is set and speed is below 5. Its "promo" hit is resolved to
     * promo[2] on tap.
     */
    private void promoCard(Canvas c, RectF r) {
        glass(c, r, 18, 0x00000000);
        text(c, "PUBLICIDADE", r.left + 16, r.top + 22, 10f, MUTE, Paint.Align.LEFT, fNorm, .18f);
        text(c, ellipsis(promo[0], 30), r.left + 16, r.top + 52, 20f, TXT, Paint.Align.LEFT, fSemi, 0);
        text(c, ellipsis(promo[1], 46), r.left + 16, r.top + 78, 13f, MUTE, Paint.Align.LEFT, fNorm, 0);
        text(c, "Toque para saber mais  |  Sem anuncios na versao completa", r.left + 16, r.bottom - 14, 11f, CYAN, Paint.Align.LEFT, fNorm, 0);
        hits.add(new Hit(r, "promo"));
    }

    /**
     * Null strings are stored as empty so musicStrip can call isEmpty on them; it does not
     * invalidate and relies on the tick to redraw.
     */
    public void setMusic(boolean access, boolean session, boolean playing, String t, String a) {
        musAccess = access; musSession = session; musPlaying = playing;
        musTitle = t == null ? "" : t; musArtist = a == null ? "" : a;
    }

    /** ícones de mídia desenhados à mão */
    private void glyph(Canvas c, String kind, float cx, float cy, float s, int col) {
        // Every shape is sized by s and centred on cx, cy; an unknown kind sets the paint and
        // draws nothing.
        p.setShader(null); p.setStyle(Paint.Style.FILL); p.setColor(col);
        Path pth = new Path();
        switch (kind) {
            case "play": // triângulo
                pth.moveTo(cx - s * 0.28f, cy - s * 0.40f);
                pth.lineTo(cx + s * 0.42f, cy);
                pth.lineTo(cx - s * 0.28f, cy + s * 0.40f);
                pth.close();
                c.drawPath(pth, p);
                break;
            case "pause": // duas barras
                c.drawRoundRect(new RectF(cx - s * 0.34f, cy - s * 0.38f, cx - s * 0.08f, cy + s * 0.38f), 3, 3, p);
                c.drawRoundRect(new RectF(cx + s * 0.08f, cy - s * 0.38f, cx + s * 0.34f, cy + s * 0.38f), 3, 3, p);
                break;
            case "next": // barra + triângulo
                pth.moveTo(cx - s * 0.30f, cy - s * 0.32f);
                pth.lineTo(cx + s * 0.22f, cy);
                pth.lineTo(cx - s * 0.30f, cy + s * 0.32f);
                pth.close();
                c.drawPath(pth, p);
                c.drawRoundRect(new RectF(cx + s * 0.26f, cy - s * 0.32f, cx + s * 0.36f, cy + s * 0.32f), 2, 2, p);
                break;
            case "prev":
                pth.moveTo(cx + s * 0.30f, cy - s * 0.32f);
                pth.lineTo(cx - s * 0.22f, cy);
                pth.lineTo(cx + s * 0.30f, cy + s * 0.32f);
                pth.close();
                c.drawPath(pth, p);
                c.drawRoundRect(new RectF(cx - s * 0.36f, cy - s * 0.32f, cx - s * 0.26f, cy + s * 0.32f), 2, 2, p);
                break;
            case "mic":
                // The mic is stroked, with a width of at least 2 px; later helpers reset the style
                // before they fill.
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.max(2f, s * 0.09f)); p.setStrokeCap(Paint.Cap.ROUND);
                c.drawRoundRect(new RectF(cx - s * 0.14f, cy - s * 0.40f, cx + s * 0.14f, cy + s * 0.08f), s * 0.14f, s * 0.14f, p);
                c.drawArc(new RectF(cx - s * 0.30f, cy - s * 0.22f, cx + s * 0.30f, cy + s * 0.30f), 20, 140, false, p);
                c.drawLine(cx, cy + s * 0.30f, cx, cy + s * 0.44f, p);
                break;
        }
    }

    /**
     * Button squares are sized from the strip height, while s scales only the text sizes. For
     * example, the 68-high landscape strip gets 56 px buttons.
     */
    private void musicStrip(Canvas c, RectF r, float s) {
        glass(c, r, 18, 0x00000000);
        float h = r.height();
        // Without access the whole strip becomes a single m_open hit and no buttons are drawn.
        if (!musAccess) {
            text(c, "Toque para ativar o controle de musica", r.centerX(), r.centerY() + s * 6, s * 15f, AMBER, Paint.Align.CENTER, fNorm, 0);
            hits.add(new Hit(r, "m_open"));
            return;
        }
        // direita: [voz][next][play][prev]
        float bs = h - 12;
        float cy = r.centerY();
        float right = r.right - 10;
        RectF vo = new RectF(right - bs, cy - bs / 2, right, cy + bs / 2);
        glyph(c, "mic", vo.centerX(), vo.centerY(), bs * .62f, CYAN);
        hits.add(new Hit(vo, "m_voz"));
        RectF nx = new RectF(vo.left - bs, cy - bs / 2, vo.left, cy + bs / 2);
        glyph(c, "next", nx.centerX(), nx.centerY(), bs * .62f, TXT);
        hits.add(new Hit(nx, "m_next"));
        // The play button is 1.15 times as wide as the others and sits on a gradient circle of
        // radius bs/2.
        RectF pl = new RectF(nx.left - bs * 1.15f, cy - bs / 2, nx.left, cy + bs / 2);
        p.setStyle(Paint.Style.FILL); p.setShader(new LinearGradient(pl.left, pl.top, pl.right, pl.bottom, CYAN, PURPLE, Shader.TileMode.CLAMP));
        c.drawCircle(pl.centerX(), cy, bs * .5f, p); p.setShader(null);
        glyph(c, musPlaying ? "pause" : "play", pl.centerX(), cy, bs * .55f, 0xFF04101C);
        hits.add(new Hit(pl, "m_play"));
        RectF pv = new RectF(pl.left - bs, cy - bs / 2, pl.left, cy + bs / 2);
        glyph(c, "prev", pv.centerX(), pv.centerY(), bs * .62f, TXT);
        hits.add(new Hit(pv, "m_prev"));
        // esquerda: título / artista
        float tw = pv.left - r.left - 22;
        String t1 = musSession && !musTitle.isEmpty() ? musTitle : "Nada tocando";
        String t2 = musSession ? musArtist : "Abra o Spotify ou o YouTube Music";
        // Rough character budget at about 9.5*s px per character, never below 8. The landscape
        // example gives 26 characters for the title and 32 for the artist line.
        int mxc = Math.max(8, (int) (tw / (s * 9.5f)));
        text(c, ellipsis(t1, mxc), r.left + 18, cy - s * 3, s * 17f, TXT, Paint.Align.LEFT, fSemi, 0);
        text(c, ellipsis(t2, mxc + 6), r.left + 18, cy + s * 18, s * 13f, MUTE, Paint.Align.LEFT, fNorm, 0);
    }

    /**
     * lastTs is left alone, so integration continues from the current frame rather than
     * restarting.
     */
    public void resetTrip() { distKm = 0; litros = 0; }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); post(tick); }
    @Override protected void onDetachedFromWindow() { removeCallbacks(tick); super.onDetachedFromWindow(); }

    /**
     * Letter spacing and shader are reset, but typeface and size stay set. Callers rely on this to
     * measureText the string they just drew.
     */
    private void text(Canvas c, String s, float x, float y, float size, int color, Paint.Align a, Typeface tf, float ls) {
        p.setShader(null); p.setStyle(Paint.Style.FILL); p.setColor(color); p.setTextSize(size);
        p.setTextAlign(a); p.setTypeface(tf); p.setLetterSpacing(ls);
        c.drawText(s, x, y, p); p.setLetterSpacing(0f);
    }

    /**
     * Frosted card: a white-alpha diagonal gradient, an optional tint layer (skipped when accent
     * is 0), then a thin light outline. The Paint is left in stroke style.
     */
    private void glass(Canvas c, RectF r, float rad, int accent) {
        p.setStyle(Paint.Style.FILL);
        p.setShader(new LinearGradient(r.left, r.top, r.right, r.bottom, new int[]{0x24FFFFFF, 0x0AFFFFFF}, null, Shader.TileMode.CLAMP));
        c.drawRoundRect(r, rad, rad, p); p.setShader(null);
        if (accent != 0) { p.setColor(accent); c.drawRoundRect(r, rad, rad, p); }
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.5f); p.setColor(0x26FFFFFF);
        c.drawRoundRect(r, rad, rad, p);
    }

    /**
     * Highlighted variant used for dock kind 1: a cyan-to-purple translucent gradient with a
     * stronger cyan outline.
     */
    private void accentFill(Canvas c, RectF r, float rad) {
        p.setStyle(Paint.Style.FILL);
        p.setShader(new LinearGradient(r.left, r.top, r.right, r.bottom, new int[]{0x383DDCFF, 0x387C8CFF}, null, Shader.TileMode.CLAMP));
        c.drawRoundRect(r, rad, rad, p); p.setShader(null);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.8f); p.setColor(0x803DDCFF);
        c.drawRoundRect(r, rad, rad, p);
    }

    /**
     * f is clamped to 0..1, and a corner radius equal to h gives pill ends. The fill is skipped
     * below 1% so no sliver is drawn. For example, coolant 90 maps to (90-40)/80 = 0.625 of w.
     */
    private void bar(Canvas c, float x, float y, float w, float h, float f, int color) {
        f = Math.max(0, Math.min(1, f));
        p.setShader(null); p.setStyle(Paint.Style.FILL); p.setColor(0x1AFFFFFF);
        c.drawRoundRect(new RectF(x, y, x + w, y + h), h, h, p);
        p.setColor(color);
        if (f > 0.01f) c.drawRoundRect(new RectF(x, y, x + w * f, y + h), h, h, p);
    }

    /**
     * vs is the value text size; the value baseline sits vs below the label line. measureText
     * right after the value draw uses that value's size and typeface, so the unit starts 4 px
     * after it.
     */
    private void miniCard(Canvas c, RectF r, String label, String value, String unit, float frac, int col, float vs) {
        glass(c, r, 18, 0x00000000);
        text(c, label, r.left + 16, r.top + 24, 11f, MUTE, Paint.Align.LEFT, fNorm, .16f);
        text(c, value, r.left + 16, r.top + 24 + vs, vs, TXT, Paint.Align.LEFT, fBold, 0);
        float vw = p.measureText(value);
        text(c, unit, r.left + 16 + vw + 4, r.top + 24 + vs, vs * .5f, MUTE, Paint.Align.LEFT, fSemi, 0);
        bar(c, r.left + 16, r.bottom - 16, r.width() - 32, 5, frac, col);
    }

    /** velocímetro circular */
    private void gauge(Canvas c, float cx, float cy, float r, float speed, int rpm, String title, boolean small) {
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        // núcleo de vidro
        p.setStyle(Paint.Style.FILL);
        p.setShader(null);
        p.setColor(0x09FFFFFF);
        c.drawCircle(cx, cy, r - 10, p);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.5f); p.setColor(0x14FFFFFF);
        c.drawCircle(cx, cy, r - 10, p);
        // arco base
        p.setStrokeWidth(12f); p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(0x14FFFFFF);
        c.drawArc(oval, 135, 270, false, p);
        float frac = Math.max(0, Math.min(1, speed / 200f));
        p.setShader(new LinearGradient(cx - r, cy + r, cx + r, cy - r, CYAN, PURPLE, Shader.TileMode.CLAMP));
        if (frac > 0.004f) c.drawArc(oval, 135, 270 * frac, false, p);
        p.setShader(null);
        // faixa âmbar no fim da escala
        p.setColor(0xE6FFB020);
        // Starts at 378 degrees, the same as 18, and sweeps 270*0.086, about 23.2 degrees. It ends
        // near the arc's end at 405 degrees.
        c.drawArc(oval, 378, 270 * 0.086f, false, p);
        p.setStrokeCap(Paint.Cap.BUTT);
        // título / número / km-h / rpm
        text(c, title, cx, cy - r * .50f, r * .085f, MUTE, Paint.Align.CENTER, fNorm, .20f);
        // The number is drawn truncated to an integer.
        text(c, String.valueOf((int) speed), cx, cy + r * .34f, r * .80f, TXT, Paint.Align.CENTER, fBold, 0);
        text(c, "KM/H", cx, cy + r * .56f, r * .135f, CYAN, Paint.Align.CENTER, fSemi, .12f);
        text(c, rpm + " rpm", cx, cy + r * .78f, r * .10f, MUTE, Paint.Align.CENTER, fNorm, 0);
    }

    /** ícones de linha dos botões */
    private void icon(Canvas c, String id, float cx, float cy, float s, int col) {
        // Line icons share round caps and joins with a stroke width of at least 1.8 px; an unknown
        // id draws nothing.
        p.setShader(null); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.max(1.8f, s * .085f));
        p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND); p.setColor(col);
        Path pth = new Path();
        switch (id) {
            case "waze":
                pth.moveTo(cx - s * .32f, cy - s * .08f); pth.lineTo(cx, cy + s * .42f); pth.lineTo(cx + s * .32f, cy - s * .08f);
                c.drawPath(pth, p);
                c.drawArc(new RectF(cx - s * .32f, cy - s * .44f, cx + s * .32f, cy + s * .20f), 160, 220, false, p);
                c.drawCircle(cx, cy - s * .14f, s * .10f, p);
                break;
            case "maps":
                pth.moveTo(cx - s * .40f, cy - s * .30f); pth.lineTo(cx - s * .13f, cy - s * .40f); pth.lineTo(cx + s * .13f, cy - s * .30f);
                pth.lineTo(cx + s * .40f, cy - s * .40f); pth.lineTo(cx + s * .40f, cy + s * .30f); pth.lineTo(cx + s * .13f, cy + s * .40f);
                pth.lineTo(cx - s * .13f, cy + s * .30f); pth.lineTo(cx - s * .40f, cy + s * .40f); pth.close();
                c.drawPath(pth, p);
                c.drawLine(cx - s * .13f, cy - s * .40f, cx - s * .13f, cy + s * .30f, p);
                c.drawLine(cx + s * .13f, cy - s * .30f, cx + s * .13f, cy + s * .40f, p);
                break;
            case "spotify":
                c.drawCircle(cx - s * .16f, cy + s * .24f, s * .13f, p);
                c.drawLine(cx - s * .03f, cy + s * .24f, cx - s * .03f, cy - s * .32f, p);
                pth.moveTo(cx - s * .03f, cy - s * .32f); pth.lineTo(cx + s * .30f, cy - s * .22f); pth.lineTo(cx + s * .30f, cy + s * .02f);
                c.drawPath(pth, p);
                break;
            case "ytmusic":
                c.drawCircle(cx - s * .16f, cy + s * .24f, s * .13f, p);
                c.drawLine(cx - s * .03f, cy + s * .24f, cx - s * .03f, cy - s * .32f, p);
                pth.moveTo(cx - s * .03f, cy - s * .32f); pth.lineTo(cx + s * .30f, cy - s * .22f); pth.lineTo(cx + s * .30f, cy + s * .02f);
                c.drawPath(pth, p);
                break;
            case "dtc":
                pth.moveTo(cx, cy - s * .38f); pth.lineTo(cx + s * .42f, cy + s * .32f); pth.lineTo(cx - s * .42f, cy + s * .32f); pth.close();
                c.drawPath(pth, p);
                c.drawLine(cx, cy - s * .08f, cx, cy + s * .10f, p);
                c.drawPoint(cx, cy + s * .22f, p);
                break;
            case "gear": // ajustes: dois controles deslizantes
                c.drawLine(cx - s * .40f, cy - s * .18f, cx + s * .10f, cy - s * .18f, p);
                c.drawLine(cx + s * .30f, cy - s * .18f, cx + s * .40f, cy - s * .18f, p);
                c.drawLine(cx - s * .40f, cy + s * .20f, cx - s * .30f, cy + s * .20f, p);
                c.drawLine(cx - s * .10f, cy + s * .20f, cx + s * .40f, cy + s * .20f, p);
                c.drawCircle(cx + s * .20f, cy - s * .18f, s * .10f, p);
                c.drawCircle(cx - s * .20f, cy + s * .20f, s * .10f, p);
                break;
            case "color": // paleta
                c.drawCircle(cx, cy, s * .40f, p);
                // Switches to fill so the three dots are solid; the outer ring above is stroked.
                p.setStyle(Paint.Style.FILL);
                c.drawCircle(cx - s * .16f, cy - s * .10f, s * .06f, p);
                c.drawCircle(cx + s * .02f, cy - s * .20f, s * .06f, p);
                c.drawCircle(cx + s * .20f, cy - s * .06f, s * .06f, p);
                break;
        }
    }

    /**
     * kind 1 uses the accent fill, kind 2 an amber icon, and any other kind a glass card with a
     * cyan icon. The icon is shifted left by an estimate of half the label width. For example,
     * "Maps" at ts 17 puts the icon 4*17*0.27 + 6, about 24.4 px, left of centre.
     */
    private void dockButton(Canvas c, RectF r, String id, String label, int kind, float ts) {
        if (kind == 1) accentFill(c, r, 20); else glass(c, r, 20, 0x00000000);
        int col = kind == 2 ? AMBER : CYAN;
        // Icon size is 36% of the button height, capped at 30; 76-high landscape buttons get
        // 27.36.
        float s = Math.min(r.height() * .36f, 30f);
        float ix = r.left + r.width() / 2 - label.length() * ts * .27f - 6;
        icon(c, id, ix, r.centerY(), s, col);
        text(c, label, r.centerX() + s * .5f, r.centerY() + ts * .34f, ts, TXT, Paint.Align.CENTER, fNorm, 0);
    }

    /** glow elíptico suave */
    private void floorGlow(Canvas c, float cx, float cy, float w, float h) {
        p.setStyle(Paint.Style.FILL);
        p.setShader(new RadialGradient(cx, cy, w / 2f, new int[]{0x4D3DDCFF, 0x00000000}, null, Shader.TileMode.CLAMP));
        c.save();
        c.scale(1f, h / w, cx, cy);
        c.drawCircle(cx, cy, w / 2f, p);
        c.restore();
        p.setShader(null);
    }

    private void drawCar(Canvas c, RectF r, String name, float ts) {
        if (car == null) return;
        // Scales uniformly with the smaller ratio so the whole bitmap fits inside r, centred.
        float scL = Math.min(r.width() / car.getWidth(), r.height() / car.getHeight());
        float w = car.getWidth() * scL, h = car.getHeight() * scL;
        float x = r.centerX() - w / 2, y = r.centerY() - h / 2;
        // Glow and shadow are drawn before the bitmap so the car covers them near its wheels.
        floorGlow(c, r.centerX(), y + h * .92f, w * .95f, h * .45f);
        p.setStyle(Paint.Style.FILL); p.setColor(0x66000000);
        c.drawOval(new RectF(x + w * .10f, y + h * .84f, x + w * .95f, y + h * 1.0f), p);
        c.drawBitmap(car, null, new RectF(x, y, x + w, y + h), null);
        // The whole rectangle, not just the bitmap, becomes a "color" hit.
        hits.add(new Hit(r, "color"));
        text(c, name, r.centerX(), y + h + ts * 1.7f, ts, TXT, Paint.Align.CENTER, fSemi, .06f);
    }

    @Override
    protected void onDraw(Canvas c) {
        int W = getWidth(), H = getHeight();
        // Landscape layout is chosen when the width is at least 1.15 times the height; square-ish
        // screens use the portrait design.
        boolean landscape = W >= H * 1.15f;
        float DW = landscape ? 1280f : 390f, DH = landscape ? 720f : 844f;
        // Uniform fit with centring. 1920x1080 gives sc 1.5 and zero offsets. 2400x1080 gives
        // min(1.875, 1.5) = 1.5 and ox = (2400 - 1920)/2 = 240.
        sc = Math.min(W / DW, H / DH);
        ox = (W - DW * sc) / 2f; oy = (H - DH * sc) / 2f;
        // Cleared before drawing so hits describe only the current frame.
        hits.clear();

        // fundo em gradiente radial
        p.setStyle(Paint.Style.FILL);
        // Background and wallpaper cover the full view in pixels, so they are drawn before the
        // design transform is applied.
        p.setShader(new RadialGradient(W / 2f, H * .46f, Math.max(W, H) * .62f,
                new int[]{BG2, BG1, BG0}, new float[]{0f, .55f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, W, H, p); p.setShader(null);
        // papel de parede preenchendo a TELA INTEIRA (cover + fade pra leitura)
        if (bgImg != null) {
            // Cover fit uses the larger ratio, so the image fills the view and the overflow is
            // cropped evenly. For example, a 1000x1000 image on 1920x1080 is scaled 1.92 and spans
            // 1920x1920 from y = -420.
            float bs = Math.max(W / (float) bgImg.getWidth(), H / (float) bgImg.getHeight());
            float bw = bgImg.getWidth() * bs, bh = bgImg.getHeight() * bs;
            c.drawBitmap(bgImg, null, new RectF((W - bw) / 2f, (H - bh) / 2f, (W + bw) / 2f, (H + bh) / 2f), null);
            p.setStyle(Paint.Style.FILL); p.setShader(null);
            p.setColor(0xB3070B12); // escurecimento em toda a tela pros cards seguirem legíveis
            c.drawRect(0, 0, W, H, p);
        }
        // Everything from here until restore is laid out in design units.
        c.save(); c.translate(ox, oy); c.scale(sc, sc);

        ObdData d = src != null ? src.data() : new ObdData();
        long now = System.currentTimeMillis();
        // Frames before the first timestamp, or while disconnected, only update lastTs. Each gap
        // is capped at 1000 ms so a long pause adds at most one second. For example, 90 km/h over
        // 120 ms adds 90*0.12/3600 = 0.003 km.
        if (lastTs != 0 && d.connected) {
            double hrs = Math.min(now - lastTs, 1000) / 3_600_000.0;
            distKm += d.speed * hrs;
            if (d.lph > 0) litros += d.lph * hrs;
        }
        lastTs = now;

        float kml = d.kmPerL();
        String kmls = kml > 0 ? fmt(kml) : "--";
        // The trip average is shown only after 0.02 L so tiny fuel totals cannot produce huge
        // ratios.
        double avg = litros > 0.02 ? distKm / litros : -1;
        String avgs = avg > 0 ? fmt((float) avg) : "--";
        // Formatting in the US locale and then swapping the point gives a decimal comma whatever
        // the device locale; 3.456 L at 6.0 shows "R$ 20,74".
        String gasto = String.format(Locale.US, "R$ %.2f", litros * precoLitro).replace('.', ',');
        String dist = String.format(Locale.US, "%.1f km", distKm).replace('.', ',');
        String hora = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        // The weekday and month are always in Portuguese (Brazil), while the clock uses the device
        // locale.
        String dia = new SimpleDateFormat("EEEE, d 'de' MMMM", new Locale("pt", "BR")).format(new Date());

        if (landscape) {
            // ===== HEADER =====
            RectF st = new RectF(40, 28, 330, 84);
            glass(c, st, 28, 0x00000000);
            p.setStyle(Paint.Style.FILL); p.setColor(d.connected ? GREEN : AMBER);
            c.drawCircle(st.left + 24, st.centerY(), 5, p);
            text(c, ellipsis(d.status, 28), st.left + 42, st.centerY() + 5, 14f, 0xFFCFE0F2, Paint.Align.LEFT, fNorm, 0);
            text(c, hora, DW / 2, 66, 56f, TXT, Paint.Align.CENTER, fBold, .02f);
            text(c, dia, DW / 2, 90, 13f, MUTE, Paint.Align.CENTER, fNorm, 0);
            RectF gs = new RectF(1192, 32, 1240, 80);
            glass(c, gs, 14, 0x00000000);
            icon(c, "gear", gs.centerX(), gs.centerY(), 24, 0xFFCFE0F2);
            hits.add(new Hit(gs, "settings"));

            // ===== velocímetro + carro =====
            gauge(c, 205, 281, 150, d.speed, d.rpm, L("spd"), true);
            drawCar(c, new RectF(380, 150, 900, 440), L("carro"), 22f);

            // ===== CONSUMO AGORA =====
            RectF cons = new RectF(910, 116, 1240, 316);
            glass(c, cons, 24, 0x00000000);
            text(c, L("cons") + " AGORA", cons.left + 24, cons.top + 36, 12f, MUTE, Paint.Align.LEFT, fNorm, .20f);
            text(c, kmls, cons.left + 24, cons.top + 112, 84f, TXT, Paint.Align.LEFT, fBold, 0);
            // Measures with the 84-size bold settings left by the previous text call so the unit
            // follows the number.
            float kw = p.measureText(kmls);
            text(c, "KM/L", cons.left + 24 + kw + 10, cons.top + 112, 22f, CYAN, Paint.Align.LEFT, fSemi, .05f);
            text(c, "Viagem  " + dist, cons.left + 24, cons.top + 152, 14f, MUTE, Paint.Align.LEFT, fNorm, 0);
            text(c, "Gasto  " + gasto + "   Media " + avgs, cons.left + 24, cons.top + 176, 14f, MUTE, Paint.Align.LEFT, fNorm, 0);
            hits.add(new Hit(cons, "trip"));

            // ===== GRADE 2x2 =====
            miniCard(c, new RectF(910, 332, 1069, 436), L("motor"), d.coolant >= 0 ? String.valueOf(d.coolant) : "--", "°C", (d.coolant - 40) / 80f, CYAN, 36f);
            miniCard(c, new RectF(1081, 332, 1240, 436), L("bat"), d.volt > 0 ? fmt(d.volt) : "--", "V", (d.volt - 10f) / 5f, GREEN, 36f);
            miniCard(c, new RectF(910, 448, 1069, 552), L("adm"), d.iat >= 0 ? String.valueOf(d.iat) : "--", "°C", d.iat / 80f, PURPLE, 36f);
            miniCard(c, new RectF(1081, 448, 1240, 552), L("carga"), d.load >= 0 ? String.valueOf(d.load) : "--", "%", d.load / 100f, AMBER, 36f);

            // ===== MÚSICA =====
            musicStrip(c, new RectF(380, 520, 900, 588), 1f);

            // ===== PUBLICIDADE (só aparece parado) =====
            if (promo != null && d.speed < 5) promoCard(c, new RectF(40, 462, 370, 582));

            // ===== DOCK =====
            String[][] apps = {{"waze", L("b_waze")}, {"maps", L("b_maps")}, {"spotify", L("b_spotify")}, {"ytmusic", L("b_ytmusic")}};
            // Four buttons 205.25 wide on a 217.25 step from x = 40, so the last ends at 897,
            // before the divider at 911.
            for (int i = 0; i < 4; i++) {
                RectF r = new RectF(40 + i * 217.25f, 602, 40 + i * 217.25f + 205.25f, 678);
                dockButton(c, r, apps[i][0], apps[i][1], 0, 17f);
                hits.add(new Hit(r, apps[i][0]));
            }
            p.setStyle(Paint.Style.FILL); p.setColor(0x1FFFFFFF); c.drawRect(911, 612, 912, 668, p);
            RectF colorBtn = new RectF(926, 602, 1076, 678);
            dockButton(c, colorBtn, "color", L("b_color"), 1, 17f);
            hits.add(new Hit(colorBtn, "color"));
            // Placed 14 px after the colour button, spanning 1090..1240 to line up with the right
            // column.
            RectF dtcBtn = new RectF(colorBtn.right + 14, 602, colorBtn.right + 14 + 150, 678);
            dockButton(c, dtcBtn, "dtc", L("b_dtc"), 2, 17f);
            hits.add(new Hit(dtcBtn, "dtc"));

        } else {
            // ===== RETRATO =====
            RectF st = new RectF(18, 20, 170, 56);
            glass(c, st, 18, 0x00000000);
            p.setStyle(Paint.Style.FILL); p.setColor(d.connected ? GREEN : AMBER);
            c.drawCircle(st.left + 16, st.centerY(), 4, p);
            text(c, ellipsis(d.status, 16), st.left + 28, st.centerY() + 4, 11f, 0xFFCFE0F2, Paint.Align.LEFT, fNorm, 0);
            text(c, hora, 225, 50, 34f, TXT, Paint.Align.CENTER, fBold, .02f);
            RectF gs = new RectF(332, 18, 372, 58);
            glass(c, gs, 12, 0x00000000);
            icon(c, "gear", gs.centerX(), gs.centerY(), 20, 0xFFCFE0F2);
            hits.add(new Hit(gs, "settings"));

            // Same car area in portrait, so the car also acts as the colour button there.
            drawCar(c, new RectF(24, 78, 366, 290), L("carro"), 15f);

            RectF sp = new RectF(18, 318, 189, 452), cn = new RectF(201, 318, 372, 452);
            glass(c, sp, 22, 0x00000000); glass(c, cn, 22, 0x00000000);
            text(c, L("spd"), sp.left + 16, sp.top + 28, 11f, MUTE, Paint.Align.LEFT, fNorm, .18f);
            text(c, String.valueOf(d.speed), sp.left + 16, sp.top + 92, 66f, TXT, Paint.Align.LEFT, fBold, 0);
            text(c, "KM/H  " + d.rpm + " RPM", sp.left + 16, sp.top + 118, 14f, CYAN, Paint.Align.LEFT, fSemi, .08f);
            text(c, L("cons"), cn.left + 16, cn.top + 28, 11f, MUTE, Paint.Align.LEFT, fNorm, .18f);
            text(c, kmls, cn.left + 16, cn.top + 92, 66f, TXT, Paint.Align.LEFT, fBold, 0);
            text(c, "KM/L  media " + avgs, cn.left + 16, cn.top + 118, 14f, CYAN, Paint.Align.LEFT, fSemi, .08f);
            hits.add(new Hit(cn, "trip"));

            String[][] cells = {{L("motor"), d.coolant >= 0 ? d.coolant + "°" : "--"}, {L("bat"), d.volt > 0 ? fmt(d.volt) + "V" : "--"},
                    {L("adm"), d.iat >= 0 ? d.iat + "°" : "--"}, {L("carga"), d.load >= 0 ? d.load + "%" : "--"}};
            // Four cells 82.5 wide on a 90.5 step from 18, ending at 372, the same right margin as
            // the cards.
            for (int i = 0; i < 4; i++) {
                RectF r = new RectF(18 + i * 90.5f, 466, 18 + i * 90.5f + 82.5f, 536);
                glass(c, r, 16, 0x00000000);
                text(c, ellipsis(cells[i][0], 8), r.centerX(), r.top + 22, 9.5f, MUTE, Paint.Align.CENTER, fNorm, .10f);
                text(c, cells[i][1], r.centerX(), r.top + 54, 26f, TXT, Paint.Align.CENTER, fBold, 0);
            }

            RectF vi = new RectF(18, 550, 372, 626);
            glass(c, vi, 18, 0x00000000);
            text(c, "VIAGEM", vi.left + 16, vi.top + 26, 11f, MUTE, Paint.Align.LEFT, fNorm, .18f);
            text(c, dist + "   " + gasto, vi.left + 16, vi.top + 56, 22f, TXT, Paint.Align.LEFT, fSemi, 0);
            text(c, "toque para zerar", vi.right - 16, vi.top + 26, 10f, MUTE, Paint.Align.RIGHT, fNorm, 0);
            hits.add(new Hit(vi, "trip"));

            musicStrip(c, new RectF(18, 634, 372, 692), .8f);

            String[][] apps = {{"waze", L("b_waze")}, {"maps", L("b_maps")}, {"spotify", L("b_spotify")},
                    {"ytmusic", L("b_ytmusic")}, {"color", L("b_color")}, {"dtc", L("b_dtc")}};
            for (int i = 0; i < 6; i++) {
                // Three columns on a 362/3 step, about 120.67, each 338/3 wide, in rows of height
                // 56 every 64. For example, i = 4 is column 1, row 1 at x 138.67, y 764.
                RectF r = new RectF(18 + (i % 3) * (362 / 3f), 700 + (i / 3) * 64, 18 + (i % 3) * (362 / 3f) + 338 / 3f, 700 + (i / 3) * 64 + 56);
                // Index 4 (colour) gets the accent style and index 5 (fault codes) the amber
                // style.
                int kind = i == 4 ? 1 : i == 5 ? 2 : 0;
                dockButton(c, r, apps[i][0], apps[i][1], kind, 12.5f);
                hits.add(new Hit(r, apps[i][0]));
            }
        }
        c.restore();
    }

    /**
     * One decimal place with a comma separator: 12.34 becomes "12,3".
     */
    private static String fmt(float v) { return String.format(Locale.US, "%.1f", v).replace('.', ','); }
    /**
     * Keeps max-1 characters plus an ellipsis character, so the result is max long;
     * ellipsis("ABCDEFGHIJ", 5) gives "ABCD…".
     */
    private static String ellipsis(String s, int max) { return s.length() <= max ? s : s.substring(0, max - 1) + "…"; }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) downT = System.currentTimeMillis();
        if (e.getAction() == MotionEvent.ACTION_UP && ls != null) {
            // A release more than 600 ms after the press counts as a hold.
            boolean hold = System.currentTimeMillis() - downT > 600;
            // Inverts the translate and scale of onDraw to get design coordinates comparable with
            // the hit rectangles.
            float x = (e.getX() - ox) / sc, y = (e.getY() - oy) / sc;
            // Searched from newest to oldest, so where areas overlap the one drawn later wins;
            // only the first match is handled.
            for (int i = hits.size() - 1; i >= 0; i--) {
                Hit h = hits.get(i);
                if (h.r.contains(x, y)) {
                    // segurar = renomear (label customizável por botão)
                    if (hold && (h.id.equals("waze") || h.id.equals("maps") || h.id.equals("spotify")
                            || h.id.equals("ytmusic") || h.id.equals("dtc") || h.id.equals("color"))) {
                        // Hold on an app, fault or colour button renames its "b_" label. The car
                        // area counts too, since its hit id is "color".
                        ls.onRename("b_" + h.id);
                        return true;
                    }
                    // Holding the trip area renames the consumption label instead of resetting the
                    // trip.
                    if (hold && h.id.equals("trip")) { ls.onRename("cons"); return true; }
                    // Music ids are passed through unchanged whether tapped or held.
                    if (h.id.startsWith("m_")) { ls.onMusic(h.id); return true; }
                    // promo is checked again because it may have been cleared after the frame was
                    // drawn; a tap on a cleared promo does nothing.
                    if (h.id.equals("promo")) { if (promo != null) ls.onPromo(promo[2]); return true; }
                    // A tap on a trip area clears the totals here without a callback; any other
                    // id, which covers the four app buttons, goes to onApp.
                    switch (h.id) {
                        case "dtc": ls.onDtc(); break;
                        case "color": ls.onColor(); break;
                        case "settings": ls.onSettings(); break;
                        case "trip": resetTrip(); break;
                        default: ls.onApp(h.id); break;
                    }
                    return true;
                }
            }
        }
        // Every event is consumed, so the view keeps receiving the gesture through ACTION_UP even
        // when nothing was hit.
        return true;
    }

    /**
     * Tappable rectangle in design coordinates with the id that onTouchEvent dispatches on.
     */
    private static class Hit { RectF r; String id; Hit(RectF r, String id) { this.r = r; this.id = id; } }
}

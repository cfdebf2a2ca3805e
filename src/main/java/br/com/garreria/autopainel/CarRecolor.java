package br.com.garreria.autopainel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.InputStream;

/**
 * Reads the base and mask pixels once, so each paint() call only loops over int arrays. The mask
 * asset must be at least as large as the base, because its pixels are read with the base's width
 * and height.
 */
public class CarRecolor {
    private final Bitmap original;
    private final int w, h;
    private final int[] base, maskPx;
    public CarRecolor(Context ctx, String baseAsset, String maskAsset) throws Exception {
        original = load(ctx, baseAsset);      // preserva a qualidade original
        Bitmap m = load(ctx, maskAsset);
        w = original.getWidth(); h = original.getHeight();
        base = new int[w * h]; original.getPixels(base, 0, w, 0, 0, w, h);
        maskPx = new int[w * h]; m.getPixels(maskPx, 0, w, 0, 0, w, h);  // canal azul = mascara
    }
    private static Bitmap load(Context ctx, String a) throws Exception {
        try (InputStream in = ctx.getAssets().open(a)) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;   // sem downsampling
            return BitmapFactory.decodeStream(in, null, o);
        }
    }
    public Bitmap original() { return original; }
    // Tingimento por luminancia (multiply suavizado): retem os tons do original.
    // Brilho e reflexos ficam claros, sombras ficam escuras.
    public Bitmap paint(int fill) {
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int[] res = new int[w * h];
        float[] hsv = new float[3]; Color.colorToHSV(fill, hsv);
        float hue = hsv[0], sat = hsv[1], val = hsv[2];
        // A low-saturation, bright fill is treated as grey. Each channel then scales by the fill's
        // value and ignores hue, so white and silver are not tinted.
        boolean neutral = sat < 0.08f && val > 0.5f;  // branco/prata: use a luminancia do proprio carro
        int colored = Color.HSVToColor(new float[]{hue, sat, 1f});   // cor escolhida com brilho maximo
        float cr = Color.red(colored)/255f, cg = Color.green(colored)/255f, cb = Color.blue(colored)/255f;
        // tingimento com piso de luz para nao afundar no preto em cores escuras
        float lightFloor = Math.max(val, 0.12f);
        for (int i = 0; i < w * h; i++) {
            // The blue channel gives a mask weight from 0 to 1. 0 leaves the pixel as it was and 1
            // replaces it fully.
            int p = base[i]; float mk = (maskPx[i] & 0xFF) / 255f;
            // 0.003 * 255 is about 0.77, so only a mask value of exactly 0 is skipped. A
            // transparent fill returns an unchanged copy.
            if (fill == Color.TRANSPARENT || mk <= 0.003f) { res[i] = p; continue; }     // fora da mascara preservado
            float or = Color.red(p)/255f, og = Color.green(p)/255f, ob = Color.blue(p)/255f;
            float L = 0.3f*or + 0.59f*og + 0.11f*ob;                    // luminancia do original
            // Normalises so that L = 0.62 gives shade 1. L = 0.31 gives 0.5, and the 1.6 cap is
            // reached at L of about 0.99.
            float shade = Math.min(Math.max(L/0.62f, 0f), 1.6f);        // >1 ilumina reflexos (sem achatar)
            float nr, ng, nb;
            if (neutral) { nr = shade*val; ng = shade*val; nb = shade*val; }
            else { nr = cr*shade*lightFloor; ng = cg*shade*lightFloor; nb = cb*shade*lightFloor; }
            // brilho especular proximo do branco
            float spec = Math.min(Math.max((L-0.8f)*2f, 0f), 1f);
            float boost = spec * 0.50f;
            nr = Math.min(nr + boost, 1f); ng = Math.min(ng + boost, 1f); nb = Math.min(nb + boost, 1f);
            // dentro da regiao: mistura por intensidade da mascara (suaviza borda x corpo)
            float fr = or*(1-mk) + nr*mk, fg = og*(1-mk) + ng*mk, fb = ob*(1-mk) + nb*mk;
            int a = p & 0xFF000000;
            // Each channel is at most 1 after the clamps above, so every shifted value fits in 8
            // bits. Alpha is copied from the original.
            res[i] = a | ((int)(fr*255)<<16) | ((int)(fg*255)<<8) | (int)(fb*255);
        }
        out.setPixels(res, 0, w, 0, 0, w, h);
        return out;
    }
}

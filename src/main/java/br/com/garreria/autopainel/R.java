package br.com.garreria.autopainel;

/** Recursos gerados pelo aapt. */
public final class R {
  private R(){}
  public static final class mipmap   { public static int ic_launcher = 2130771968;                            private mipmap(){} }
}

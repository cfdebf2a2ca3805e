package br.com.garreria.autopainel;

// Chave pública RSA usada só para verificar a assinatura dos tokens de licença.
final class PubKey {
  // Base64 do SubjectPublicKeyInfo DER
  static final String B64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA9V6D/PF07dFi/THKd7EteVswNdZIwfPrBBU0nMHB9fXmFpGVEIs2Wrm4gtTZQvEMsyMqCJ7vWy8v+lRti3a5gUQnrKPDv2skO5+Qjp0ZLCvGFG2TOLHAm/hiUJAWBCXXn4PNp3JZm+BGCVbWJEdNOxF0d68b3SXmmMoDlwIBONZ7k4b5uAkCb7qRdODsIShENvovML6kv56ehKUs2GHZqFYJDNe+QFmdH53Z14dR419HPU4UG/Gm/9Fhnar6ANOhNdYb0xT9F+F92BVX5xoThTQ7966JxfdPlieJNK8XhWiTeDsLPcNwzqmbY3333yYamlmDvBodhlKb/YPNwa8gwwIDAQAB";
  /**
   * Not instantiable. Replacing B64 makes every stored token fail verification, so isPro() is
   * false until a new token is saved.
   */
  private PubKey(){}
}

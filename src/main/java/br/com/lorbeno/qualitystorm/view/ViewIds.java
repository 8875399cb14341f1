/*
 * Holds the request codes that activities pass to startActivityForResult and then match in
 * onActivityResult. ActivityTesteMotivoReprovacao, for example, uses
 * ID_TESTE_MOTIVO_REPROVACAO_TEXTO for its free-text screen.
 */
package br.com.lorbeno.qualitystorm.view;

public class ViewIds {

  /**
   * Codes must stay distinct so that one onActivityResult can tell its requests apart. They must
   * also fit in 16 bits, the limit FragmentActivity places on request codes.
   */
  public static final int ID_ANDROID_PERMISSIONS = 0;
  public static final int ID_ANDROID_GOOGLE_VOICE_RECOGNITION = 1;
  public static final int ID_ANDROID_OCR = 2;
  public static final int ID_ANDROID_CAMERA = 3;
  public static final int ID_SELECT_PROCESSO = 4;
  public static final int ID_ANDROID_DRAWING = 5;
  public static final int ID_ANDROID_GOOGLEPLAYSERVICES = 6;
  public static final int ID_ANDROID_GPSLOCATION = 7;
  public static final int ID_SETTINGS = 8;
  public static final int ID_TESTE_FOTO_TAG = 9;
  public static final int ID_TESTE_TESTEITEM_COMENTARIOS = 10;
  public static final int ID_TESTE_LIBERACAO = 11;
  public static final int ID_TESTE_LIBERACAO_JUSTIFICATIVA = 12;
  public static final int ID_TESTE_LIBERACAO_JUSTIFICATIVA_TEXTO = 13;
  public static final int ID_TESTE_MOTIVO_REPROVACAO = 14;
  public static final int ID_TESTE_MOTIVO_REPROVACAO_TEXTO = 15;
  public static final int ID_TESTEITEM_MOTIVO_REPROVACAO = 16;
  public static final int ID_TESTEITEM_LISTA_DINAMICA = 17;
  /**
   * Numbering skips values; 18, 26, 30 and 33 to 41 are not assigned in this class.
   */
  public static final int ID_OBSERVACAO = 19;
  public static final int ID_DSPHOTOEDITOR = 20;
  public static final int ID_LOGIN = 21;
  public static final int ID_SETTINGS_CONNECTIVITY = 22;
  public static final int ID_ANDROID_CAMERAX = 23;
  public static final int ID_TESTE_TESTEITEM_ASSINATURA = 24;
  public static final int ID_TESTE_APROVADO_ASSINATURA = 25;
  public static final int ID_TESTE_LIBERADO_ASSINATURA = 27;
  public static final int ID_TESTE_REPROVADO_ASSINATURA = 28;
  public static final int ID_ASSINATURA = 29;
  public static final int ID_INDIVPREDEF = 31;
  public static final int ID_AGREGPREDEF = 32;
  public static final int ID_AI_SOLVER = 42;
}

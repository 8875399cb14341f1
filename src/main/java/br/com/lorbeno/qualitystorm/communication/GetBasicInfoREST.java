/*
 * Fetches the company's basic settings from the get_basic_info endpoint and stores them as local
 * configuration entries. execute reads the body and hands it to syncBasicInfoExecute. That method
 * applies defaults when the server reports error code -404; otherwise it parses the JSON object
 * and writes password-blocking, line-count and login-AD values into Configuracoes. When a local
 * Empresa exists, its password-blocking fields are updated as well. The result is true when values
 * were stored, and false on a missing response, any other remote error or a parsing failure.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.database.entities.Configuracoes;
import br.com.lorbeno.qualitystorm.database.entities.Empresa;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.EmpresaHelper;

import org.json.JSONObject;

public class GetBasicInfoREST {

  /**
   * No parameters are sent; a null body returns false without touching stored settings.
   */
  public static boolean execute() {
    final String response = RESTApi.RESTBuilder
      .newBuilder()
      .uri("get_basic_info")
      .build()
      .readString();

    if (response != null) {
      return syncBasicInfoExecute(response);
    } else {
      return false;
    }
  }

  private static boolean syncBasicInfoExecute(String response) {
    final JSONParser parser = new JSONParser(response);

    if (parser.hasRemoteError()) {
      // -404 is the only remote error treated as success; linhasCount is not written on this path,
      // so it keeps its previous value.
      if (parser.getErrorCode() == -404) {
        // no basic info on the server: fall back to defaults
        Configuracoes.findByKey("basicinfo.PasswordBlockingEnabled")
          .setBoolean(false);

        Configuracoes.findByKey("basicinfo.PasswordBlockingTries")
          .setInt(999);

        Configuracoes.findByKey("basicinfo.isLoginAD")
          .setBoolean(false);

        Configuracoes.findByKey("basicinfo.isLoginADExclusive")
          .setBoolean(false);

        return true;
      }
      return false;
    } else {
      try {
        final JSONObject jsonObject = parser.getJSONObject();

        // Any positive pwd_block_wrong counts as enabled, so 2 gives true and 0 gives false; a
        // JSON null yields a null Boolean, not false.
        final Boolean pwdBlockWrong =
          jsonObject.isNull("pwd_block_wrong")
            ? null
            : jsonObject.getInt("pwd_block_wrong") > 0;

        final Integer pwdBlockWrongTries =
          jsonObject.isNull("pwd_block_wrong_tries")
            ? null
            : jsonObject.getInt("pwd_block_wrong_tries");

        // Unlike the password fields, a null linhas_count falls back to 0.
        final Integer linhasCount =
          jsonObject.isNull("linhas_count")
            ? 0
            : jsonObject.getInt("linhas_count");

        // The has check lets a payload without this field default to false instead of throwing on
        // getBoolean.
        final boolean isLoginAD =
          (jsonObject.has("is_login_ad") && !jsonObject.isNull("is_login_ad"))
            ? jsonObject.getBoolean("is_login_ad")
            : false;

        final boolean isLoginADExclusive =
          (jsonObject.has("is_login_ad_exclusive") && !jsonObject.isNull("is_login_ad_exclusive"))
            ? jsonObject.getBoolean("is_login_ad_exclusive")
            : false;

        // Every field is parsed before this first write, so a bad field in the payload leaves all
        // settings untouched.
        Configuracoes.findByKey("basicinfo.PasswordBlockingEnabled")
          .setBoolean(pwdBlockWrong);

        Configuracoes.findByKey("basicinfo.PasswordBlockingTries")
          .setInt(pwdBlockWrongTries);

        Configuracoes.findByKey("basicinfo.linhasCount")
          .setInt(linhasCount);

        Configuracoes.findByKey("basicinfo.isLoginAD")
          .setBoolean(isLoginAD);

        Configuracoes.findByKey("basicinfo.isLoginADExclusive")
          .setBoolean(isLoginADExclusive);

        // Only the password-blocking values are copied to the Empresa entity and saved with
        // updateOnlyData.
        final Empresa empresa = EmpresaHelper.get();
        if (empresa != null) {
          empresa.setPwdBlockWrong(pwdBlockWrong);
          empresa.setPwdBlockWrongTries(pwdBlockWrongTries);
          empresa.updateOnlyData();
        }

        return true;
      } catch (Exception e) {
        // Catches parse failures and failures from the writes themselves; both end in false.
        QLog.e(GetBasicInfoREST.class, e);
      }
    }

    return false;
  }
}

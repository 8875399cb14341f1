/*
 * Carries a TesteConstraintsResult describing why a test failed a constraint. It can be built from
 * a test and a reason code, or from a result that already exists. getConstraint reads the code
 * back.
 */
package br.com.lorbeno.qualitystorm.exceptions;

import br.com.lorbeno.qualitystorm.communication.dto.TesteConstraintsResult;
import br.com.lorbeno.qualitystorm.database.entities.Tag;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.utils.ListUtils;

public class TesteConstraintsException extends Exception {

    private TesteConstraintsResult mResponse;

    /**
     * The tag list is converted only when teste.tags() is non-empty; otherwise testeTags keeps its
     * default.
     */
    public TesteConstraintsException(Teste teste, int reason) {
        mResponse = new TesteConstraintsResult();
        mResponse.responseCode = reason;
        mResponse.teste = teste;
        if(!ListUtils.isEmpty(teste.tags())) {
            mResponse.testeTags = Tag.convertToStringList(teste.tags());
        }
    }

    public TesteConstraintsException(TesteConstraintsResult response) {
        mResponse = response;
    }

    /**
     * Returns 0 when the exception was built with a null result.
     */
    public int getConstraint() {
        return mResponse != null ? mResponse.responseCode : 0;
    }

    public TesteConstraintsResult getResponse() {
        return  mResponse;
    }

}

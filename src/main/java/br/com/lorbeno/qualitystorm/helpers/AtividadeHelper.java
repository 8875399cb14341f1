package br.com.lorbeno.qualitystorm.helpers;

import java.util.List;

import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Atividade;
import br.com.lorbeno.qualitystorm.database.entities.AtividadeUser;

public class AtividadeHelper {

    /**
     * True only for a non-null activity, a logged user and at least one AtividadeUser row linking
     * that user to the activity. Otherwise false.
     */
    public static boolean canExecute(Atividade atividade) {

        // 1. Nao testa de quem for nulo.
        if ( atividade == null )
            return false;

        // 1. Quando nao tem ninguem logado, as atividades nao sao exibida
        if ( UserSession.hasUserLogged() == false )
            return false;

        // 2. Se tiver atividade user, ento temos de saber se a atividade deve ser exibir
        List<AtividadeUser> listTemp = AtividadeUser.findByWhereClause(AtividadeUser.class,
                "atividade_id=? AND user_id=?",
                new String[] { Integer.toString( atividade.getId() ), Integer.toString( UserSession.getLoggedUser().getId() ) },
                null, null);
        if ( listTemp.isEmpty() == false )
            return true;

        return false;
    }
}

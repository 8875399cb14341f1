/*
 * Decides, by group membership, whether a user may see dynamic lists. A list with no groups is
 * open to every group, and otherwise the user's Grupo id must appear among the list's groups. The
 * two checks treat a user without a group differently: hasPermission lets them in, while
 * hasListaDinamica reports no lists.
 */
package br.com.lorbeno.qualitystorm.helpers;

import br.com.lorbeno.qualitystorm.database.entities.Grupo;
import br.com.lorbeno.qualitystorm.database.entities.ListaDinamica;
import br.com.lorbeno.qualitystorm.database.entities.User;

import java.util.List;
import java.util.stream.Collectors;

public class ListaDinamicaHelper {

   /**
    * A user with no Grupo passes for any list, as does any list with no groups attached. Otherwise
    * the ids are matched.
    */
   public static boolean hasPermission(final ListaDinamica lista, final User user) {
       boolean hasPermission = false;
       Grupo userGrupo = user.grupo();

       if (userGrupo == null) {
           hasPermission = true;
       } else {
           List<Grupo> listaGrupos = lista.grupos();

           if (listaGrupos.isEmpty()) {
               hasPermission = true;
           } else {
               List<Grupo> matchGroupList = listaGrupos.stream().filter(g -> g.getId() == userGrupo.getId()).collect(Collectors.toList());
               hasPermission = !matchGroupList.isEmpty();
           }
       }

       return hasPermission;
   }

   /**
    * Returns false for a null user or a user without a Grupo. Otherwise it stops at the first list
    * that has no groups or contains the user's group.
    */
   public static boolean hasListaDinamica(final User user) {
        if (user == null) {
            return false;
        }

        if (user.grupo() == null) {
            return false;
        }

        Grupo userGrupo = user.grupo();

        if (userGrupo == null) {
            return false;
        }

        boolean hasListaDinamica = false;

        for (ListaDinamica lista : ListaDinamica.list(ListaDinamica.class)) {
            List<Grupo> listaGrupos = lista.grupos();

            if (listaGrupos.isEmpty()) {
                hasListaDinamica = true;
                break;
            } else {
                List<Grupo> matchGroupList = listaGrupos.stream().filter(g -> g.getId() == userGrupo.getId()).collect(Collectors.toList());

                if (!matchGroupList.isEmpty()) {
                    hasListaDinamica = true;
                    break;
                }
            }

        }

        return hasListaDinamica;
    }

}

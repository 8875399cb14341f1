/*
 * Groups test items into expandable block groups and copies or removes a whole block together with
 * its items. convertToBlocoExpandableGroupList puts items into buckets by their block local id and
 * sorts the groups. duplicate clones a group's TesteBlocos under the next free block index,
 * recreates its items through TesteHelper.createTesteItem and rewrites item identifiers inside
 * each clone's formula and code. remove soft-deletes the block and then, for each item, its
 * results, failure reasons and causes, photos, comments and the item itself. TesteHelper keeps
 * formula helpers in step: duplicate adds and refreshes them for the clones, and remove drops them
 * for the deleted items.
 */
package br.com.lorbeno.qualitystorm.helpers;

import br.com.lorbeno.qualitystorm.adapters.group.BlocoExpandableGroup;
import br.com.lorbeno.qualitystorm.database.entities.Bloco;
import br.com.lorbeno.qualitystorm.database.entities.Comentario;
import br.com.lorbeno.qualitystorm.database.entities.Foto;
import br.com.lorbeno.qualitystorm.database.entities.FotoImagem;
import br.com.lorbeno.qualitystorm.database.entities.ItemTeste;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItemMotivoReprovacao;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItemMotivoReprovacaoCausa;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.TesteBlocos;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.utils.ListUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BlocoHelper {

    /**
     * Returns a new LinkedList, which is empty when items is null or empty. Example: items with
     * block ids 5, null, 5 and 8 yield three groups with keys 5 (two items), -1 and 8.
     */
    public static List<BlocoExpandableGroup> convertToBlocoExpandableGroupList(List<TesteItem> items) {
        final List<BlocoExpandableGroup> list = new LinkedList<>();
        if (!ListUtils.isEmpty(items)) {
            final HashMap<Integer, BlocoExpandableGroup> hashMap = new HashMap<>();
            for (final TesteItem item : items) {
                final int testeBlocoLocalId;
                if (item.getTesteBlocoLocalId() != null) {
                    testeBlocoLocalId = item.getTesteBlocoLocalId();
                } else {
                    // Every item without a block id uses key -1, so all such items fall into one
                    // shared group.
                    testeBlocoLocalId = -1;
                }
                // A group's TesteBlocos comes from the first item seen with that key; later items
                // with the same key are only appended to it.
                if (!hashMap.containsKey(testeBlocoLocalId)) {
                    TesteBlocos testeBlocos = item.testeBloco();
                    //Valida item sem bloco completando informações para o agrupamento
                    if(testeBlocos == null){
                        testeBlocos = new TesteBlocos();
                        testeBlocos.setTesteLocalId(item.getTesteLocalId());
                    }
                    hashMap.put(testeBlocoLocalId, new BlocoExpandableGroup(testeBlocos));
                }
                final BlocoExpandableGroup blocoExpandableGroup = hashMap.get(testeBlocoLocalId);
                if (blocoExpandableGroup != null) {
                    blocoExpandableGroup.getItems().add(item);
                }
            }
            for(BlocoExpandableGroup blocoExpandableGroup : hashMap.values()){
                list.add(blocoExpandableGroup);
            }
            // HashMap iteration order is unspecified, so the groups are ordered by
            // BlocoExpandableGroup.compareTo to give the caller a defined order.
            Collections.sort(list, (group1, group2) -> group1.compareTo(group2));
            return list;
        }
        return list;
    }

    /**
     * Returns false with no changes when the group is null, has no items, teste is null or the
     * group has no TesteBlocos. Otherwise it returns true, even if no item could be cloned.
     * testeHelper may be null, in which case formula helpers are left untouched.
     */
    public static boolean duplicate(Teste teste, String newName, BlocoExpandableGroup blocoExpandableGroup, TesteHelper testeHelper) {
        if(blocoExpandableGroup != null && !ListUtils.isEmpty(blocoExpandableGroup.getItems()) && teste != null){
            //Busca bloco anterior
            TesteBlocos testeBlocos = blocoExpandableGroup.getTesteBlocos();
            if(testeBlocos != null){
                //Incrementa o indice sequencial para o bloco
                final Bloco blocoDefault = testeBlocos.bloco();
                final Integer blocoDefaultId = (blocoDefault != null) ? blocoDefault.getId() : null;
                // The new index is one past the highest index that TesteBlocos.maxIndex reports
                // for this test and base block, or 1 when it reports none. Example: a max of 2
                // gives index 3.
                Integer blocoIndex = TesteBlocos.maxIndex(teste.getLocalId(), blocoDefaultId);
                if(blocoIndex == null){
                    blocoIndex = 1;
                }else{
                    blocoIndex = blocoIndex + 1;
                }
                //Copia o bloco novo
                final TesteBlocos testeBlocosNew = testeBlocos.clone();
                testeBlocosNew.setNome(newName);
                testeBlocosNew.setBlocoIndex(blocoIndex);
                testeBlocosNew.setIdentificador(testeBlocosNew.getIdentificador());
                testeBlocosNew.setCodigo(testeBlocosNew.getCodigo());
                // The copy is saved with update() before any item is cloned, because each item
                // clone is created against testeBlocosNew.
                testeBlocosNew.update();
                //Mapeia o identificador de cada item do bloco previo para o identificador novo
                final HashMap<String, String> formulasItems = new HashMap<>();
                //Itera os itens do bloco para copiar com o id do bloco novo
                final Integer finalBlocoIndex = blocoIndex;
                // The whole mapping is built in this first pass so that the second pass can
                // rewrite any clone's formula or code for every sibling, including siblings later
                // in the list. Keys are the source TesteItem identifiers and values are the
                // ItemTeste identifier plus the new index; for example, ItemTeste "P" with index 3
                // maps to "P_3". Items whose ItemTeste or its identifier is null get no mapping.
                blocoExpandableGroup.getItems().stream().forEach(testeItem -> {
                    final ItemTeste itemTeste = testeItem.itemTeste();
                    if(itemTeste != null && itemTeste.getIdentificador() != null){
                        //Adiciona a lista
                        final String identificadorNew = String.format("%s_%s", itemTeste.getIdentificador(), finalBlocoIndex);
                        formulasItems.put(testeItem.getIdentificador(), identificadorNew);
                    }
                });
                //Efetua o clone dos itens
                final List<TesteItem> mTesteItems = new LinkedList<>();
                blocoExpandableGroup.getItems().stream().forEach(testeItem -> {
                    final ItemTeste itemTeste = testeItem.itemTeste();
                    if(itemTeste != null){
                        // Items without an ItemTeste are not cloned, and a null result from
                        // createTesteItem is skipped, so mTesteItems holds only clones that were
                        // actually created.
                        final TesteItem testeItemClone = TesteHelper.createTesteItem(teste, itemTeste, testeBlocosNew);
                        if(testeItemClone != null){
                            mTesteItems.add(testeItemClone);
                            //Atualiza as formulas do item
                            final String formulaClone = testeItemClone.getFormula();
                            if(formulaClone != null){
                                String formulaCloneNew = formulaClone;
                                for (final Map.Entry<String, String> entry : formulasItems.entrySet()) {
                                    final String identificadorMapeamento = entry.getKey();
                                    final String identificadorNew = entry.getValue();
                                    // This mapping is skipped for the whole formula when the
                                    // formula contains the old identifier immediately followed by
                                    // "$". Otherwise every occurrence is replaced as plain text;
                                    // for example, "P1*2" with P1 mapped to P_3 becomes "P_3*2".
                                    // Replacements run in HashMap iteration order, each one on the
                                    // result of the previous one.
                                    if(!formulaCloneNew.contains(identificadorMapeamento + "$")){
                                        formulaCloneNew = formulaCloneNew.replace(identificadorMapeamento, identificadorNew);
                                    }
                                }
                                testeItemClone.setFormula(formulaCloneNew);
                                // updateOnlyData saves the new formula. If the clone also has a
                                // code, the block below saves the clone a second time.
                                testeItemClone.updateOnlyData();
                            }
                            final String codigoClone = testeItemClone.getCodigo();
                            if(codigoClone != null){
                                String codigoCloneNew = codigoClone;
                                for (final Map.Entry<String, String> entry : formulasItems.entrySet()) {
                                    final String identificadorMapeamento = entry.getKey();
                                    final String identificadorNew = entry.getValue();
                                    // The code gets the same plain-text substitutions, but without
                                    // the "$" check.
                                    codigoCloneNew = codigoCloneNew.replace(identificadorMapeamento, identificadorNew);

                                }
                                testeItemClone.setCodigo(codigoCloneNew);
                                testeItemClone.updateOnlyData();
                            }

                        }
                    }
                });
                if(!mTesteItems.isEmpty()){
                    if(testeHelper != null){
                        // Helpers for the clones are added first and then refreshed together.
                        testeHelper.addFormulaHelpers(mTesteItems);
                        testeHelper.updateFormulaHelpers();
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true in every case, including when nothing is deleted because the group or its
     * TesteBlocos is null.
     */
    public static boolean remove(BlocoExpandableGroup blocoExpandableGroup, TesteHelper testeHelper) {
        if (blocoExpandableGroup != null && blocoExpandableGroup.getTesteBlocos() != null) {
            //Bloco
            blocoExpandableGroup.getTesteBlocos().delete(ORMEntity.DeleteMode.SOFT);
            //Remove os itens de teste
            final List<TesteItem> testeItems = blocoExpandableGroup.getItems();
            if (!ListUtils.isEmpty(testeItems)) {
                // Each item's dependents are soft-deleted before the item itself: causes before
                // their failure reason, the image before its photo, then the result, then the
                // comments, and finally the item.
                for (TesteItem testeItem : testeItems) {
                    //Implementação item
                    final ResultadoTesteItem resultadoTesteItem = testeItem.resultadoTesteItem();
                    if (resultadoTesteItem != null) {
                        //Motivo de reprovacão
                        for (ResultadoTesteItemMotivoReprovacao resultadoTesteItemMotivoReprovacao : resultadoTesteItem.resultadoTesteItemMotivoReprovacaos()) {
                            for (ResultadoTesteItemMotivoReprovacaoCausa resultadoTesteItemMotivoReprovacaoCausa : resultadoTesteItemMotivoReprovacao.resultadoTesteItemMotivoReprovacaoCausas()) {
                                resultadoTesteItemMotivoReprovacaoCausa.delete(ORMEntity.DeleteMode.SOFT);
                            }
                            resultadoTesteItemMotivoReprovacao.delete(ORMEntity.DeleteMode.SOFT);
                        }
                        //Foto
                        for (Foto foto : resultadoTesteItem.fotos()) {
                            final FotoImagem fotoImagem = foto.fotoImagem();
                            if (fotoImagem != null) {
                                fotoImagem.delete(ORMEntity.DeleteMode.SOFT);
                            }
                            foto.delete(ORMEntity.DeleteMode.SOFT);
                        }
                        resultadoTesteItem.delete(ORMEntity.DeleteMode.SOFT);
                    }
                    //Comentário
                    for (Comentario comentario : testeItem.getComentarios(true)) {
                        comentario.delete(ORMEntity.DeleteMode.SOFT);
                    }
                    //Item do teste
                    testeItem.delete(ORMEntity.DeleteMode.SOFT);
                }
                //FÓRMULA
                if(testeHelper != null){
                    // Formula helpers are dropped only after all items are soft-deleted, and only
                    // when there are items and a helper was passed.
                    testeHelper.removeFormulaHelpers(testeItems);
                }
            }
        }
        return true;
    }
}

/*
 * Callback contract for a finished sync. It passes the resulting entities, which must extend
 * ORMEntity, together with whether the sync succeeded.
 */
package br.com.lorbeno.qualitystorm.services.tasks;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;

import java.util.List;

public interface TaskListener<T extends ORMEntity>{
    public void onFinished(List<T> aListEntity, boolean aSyncOk);
}

/*
 * Copies each test's single rejection reason into its own TesteMotivoReprovacao row, as the step
 * from schema 372 to 373. exec shows a warning and schedules the copy 5000 ms later on the main
 * thread. Unlike the 350-to-351 step, no worker thread is used, and exec returns true before any
 * row is inserted.
 */
package br.com.lorbeno.qualitystorm.database.migration;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.database.SQLMicrationScript;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.TesteMotivoReprovacao;

import es.dmoral.toasty.Toasty;

public class DbSchema372To373 implements SQLMicrationScript {

    @Override
    public boolean exec() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Toasty.warning(AppBase.getInstance(), "Migrando dados de testes finalizados...", Toast.LENGTH_LONG).show();
                updateTesteMotivoReprovacaos();
            }
        }, 5000);
        return true;
    }

    private void updateTesteMotivoReprovacaos() {
        for(Teste teste : Teste.list(Teste.class)) {
            // A test with no rejection reason gets no row; one that has a reason gets exactly one
            // row, carrying its id and local id.
            if(teste.getMotivoReprovacaoId() != null) {
                TesteMotivoReprovacao testeMotivoReprovacao = new TesteMotivoReprovacao();
                testeMotivoReprovacao.setMotivoReprovacaoId(teste.getMotivoReprovacaoId());
                testeMotivoReprovacao.setTesteId(teste.getId());
                testeMotivoReprovacao.setLocalId(teste.getLocalId());
                testeMotivoReprovacao.insert();
            }
        }
    }

    @Override
    public int getFromDbVersion() {
        return 372;
    }

    @Override
    public int getToDbVersion() {
        return 373;
    }

}

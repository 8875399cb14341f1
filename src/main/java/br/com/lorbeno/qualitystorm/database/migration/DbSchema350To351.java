/*
 * Moves each photo stored as a file on disk into the database, as a step that takes the schema
 * from version 350 to 351. exec only schedules the work and returns true at once; the copy runs
 * later on its own thread. For every Foto that has a path and no local image id yet,
 * importFotosFromLocalStorage reads the file and stores its bytes on the entity. It then deletes
 * the file once the update succeeds.
 */
package br.com.lorbeno.qualitystorm.database.migration;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.database.SQLMicrationScript;
import br.com.lorbeno.qualitystorm.database.entities.Foto;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.FileUtils;

import es.dmoral.toasty.Toasty;

import java.io.ByteArrayInputStream;
import java.io.File;

public class DbSchema350To351 implements SQLMicrationScript {

    @Override
    public boolean exec() {
        // The import is started from the main thread 5000 ms later, on a worker thread, so exec returns true
        // before any photo has been moved.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Toasty.warning(AppBase.getInstance(), "Importando imagens dos testes nova versão do aplicativo...", Toast.LENGTH_LONG).show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        importFotosFromLocalStorage();
                    }
                }).start();
            }
        }, 5000);
        return true;
    }

    private void importFotosFromLocalStorage() {
        // Only photos that still point at a file and have no local image id are touched, so photos
        // already moved are skipped.
        for(Foto foto : Foto.list(Foto.class)) {
            if(foto.getPath() != null && foto.getFotoImagemLocalId() == null) {
                File file = new File(foto.getPath());
                if(file.exists()) {
                    try {
                        byte[] bytes = FileUtils.read(file);
                        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes)) {
                            // The path is replaced by this marker before the bytes are attached,
                            // so the saved row no longer refers to the file on disk.
                            foto.setPath("sqlite.blob");
                            foto.setBytes(inputStream);
                            // The file is deleted only when update reports a positive count;
                            // otherwise it is kept.
                            if(foto.update() > 0) {
                                file.delete();
                            }
                        }
                    }
                    catch(Exception ex) {
                        QLog.e(Foto.class, ex);
                    }
                }
            }
        }
    }

    @Override
    public int getFromDbVersion() {
        return 350;
    }

    @Override
    public int getToDbVersion() {
        return 351;
    }

}

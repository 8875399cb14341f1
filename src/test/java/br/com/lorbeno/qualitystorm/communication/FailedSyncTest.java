package br.com.lorbeno.qualitystorm.communication;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import br.com.lorbeno.qualitystorm.database.entities.Tag;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.services.processor.ProcessorEngine;
import br.com.lorbeno.qualitystorm.standin.ServerPeek;
import br.com.lorbeno.qualitystorm.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A sync that fails part-way reports the failure and keeps the local rows (a full sync: LoginTest). */
@RunWith(RobolectricTestRunner.class)
public class FailedSyncTest {
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void aRowThatFailsFailsTheSyncAndKeepsTheLocalTagsAndUsers() throws Exception {
        StandInServer server = AppHost.startServer();
        AppHost.login("inspetor", "1234");
        Tag tag = new Tag();
        tag.setId(990);
        tag.setNome("Etiqueta local");
        tag.insert();
        User user = new User();
        user.setId(991);
        user.setLocalId(991);
        user.setUsuario("antigo");
        user.insert();

        // the back office saves a tag with no name and a user with no e-mail
        ServerPeek.insert(server, "tags", "status", 1);
        ServerPeek.insert(server, "users", "usuario", "novo", "nome", "Novo");

        assertFalse(new GetTagREST().execute(true));
        assertNotNull(Tag.findByNome("Etiqueta local"));
        assertFalse(new GetUserREST().execute(true));
        assertNotNull(User.findByUsuario("antigo"));

        // a task that throws (as getJSONObject does on a row that is not an object) fails the batch
        ProcessorEngine engine = ProcessorEngine.newMultiThreadPool(2);
        engine.submit(() -> true);
        engine.submit(() -> {
            throw new IllegalStateException("row is not an object");
        });
        assertFalse(engine.waitForBooleanResult());
        engine.shutdown();
    }
}

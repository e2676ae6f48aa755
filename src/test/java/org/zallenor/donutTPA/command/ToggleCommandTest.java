/*
 * Runs the two toggle commands and reads the JSON files they save. Each command flips only its own
 * field, the others keep their default of true, a second use flips it back, and loadUser reads the
 * file back with the same UUID; the console is refused with the player-only message and no
 * userdata folder is made.
 */
package org.zallenor.donutTPA.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.google.gson.JsonObject;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.zallenor.donutTPA.DonutTPA;
import org.zallenor.donutTPA.ServerTest;

class ToggleCommandTest extends ServerTest {

    @Test
    void eachToggleFlipsItsOwnSavedSettingAndASecondReturnsIt() throws Exception {
        DonutTPA plugin = start(null);
        Player alex = server.join("Alex");
        UUID uuid = alex.getUniqueId();

        server.handle("Alex /tpaheretoggle");
        // savedJson first waits for the storage thread, so the save queued by the command has been
        // written.
        JsonObject saved = savedJson(uuid);
        assertEquals(uuid.toString(), saved.get("uuid").getAsString());
        assertFalse(saved.get("acceptingTpaHere").getAsBoolean());
        assertTrue(saved.get("acceptingTpa").getAsBoolean());
        assertTrue(saved.get("tpahereUseGui").getAsBoolean());

        server.handle("Alex /tpahereguitoggle");
        assertFalse(savedJson(uuid).get("tpahereUseGui").getAsBoolean());
        assertEquals(uuid, plugin.getStorageManager().loadUser(uuid).join().getUuid());

        server.handle("Alex /tpaheretoggle");
        server.handle("Alex /tpahereguitoggle");
        saved = savedJson(uuid);
        assertTrue(saved.get("acceptingTpaHere").getAsBoolean());
        assertTrue(saved.get("tpahereUseGui").getAsBoolean());
        assertFalse(output().contains("error"));
    }

    @Test
    void consoleIsRefusedAndNothingChanges() throws Exception {
        start(null);

        server.handle("console /tpaheretoggle");
        server.handle("console /tpahereguitoggle");

        assertTrue(output().contains("[console] chat: \u00A7cOnly players can use this command."));
        // The random UUID only locates the userdata folder, which must not exist.
        assertFalse(userFile(UUID.randomUUID()).getParentFile().exists());
    }
}

/*
 * Checks that MessageUtil fills %player_name% and given placeholder pairs, turns & codes into
 * section-sign codes, sends to chat or action bar, and sends nothing for a key that is absent.
 */
package org.zallenor.donutTPA.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.zallenor.donutTPA.DonutTPA;
import org.zallenor.donutTPA.ServerTest;

class MessageUtilTest extends ServerTest {

    @Test
    void fillsPlaceholdersAndColoursAndSendsChatOrActionBarOrNothing() throws Exception {
        DonutTPA plugin = start("messages:\n  greet: '&aHi %player_name%, {thing} &lnow'\n");
        Player alex = server.join("Alex");
        // Output printed earlier is cut off by substring(start).
        int start = output().length();
        MessageUtil messages = new MessageUtil(plugin);

        messages.sendMessage(alex, "greet", "{thing}", "cake");
        messages.sendActionBar(alex, "greet", "{thing}", "pie");
        messages.sendMessage(alex, "missing");
        messages.sendActionBar(alex, "missing");

        // Carriage returns are dropped so either line ending passes.
        assertEquals("[Alex] chat: \u00A7aHi Alex, cake \u00A7lnow\n[Alex] action bar: \u00A7aHi Alex, pie \u00A7lnow\n",
                output().substring(start).replace("\r", ""));
    }
}

/*
 * Tests start-up and the permission check shared by commands. Enabling with no config given makes
 * the test server report it enabled, copies config.yml and binds both toggle commands to their
 * classes; an anonymous AbstractCommand needing test.use refuses Alex, who lacks it, with the
 * no-permission message, and runs for the server's console.
 */
package org.zallenor.donutTPA;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.zallenor.donutTPA.command.CommandManager;
import org.zallenor.donutTPA.command.commands.TpahereguitoggleCommand;
import org.zallenor.donutTPA.command.commands.TpaheretoggleCommand;

class DonutTPATest extends ServerTest {

    @Test
    void enablesWritesItsConfigAndBindsBothCommands() throws Exception {
        DonutTPA plugin = start(null);

        assertTrue(output().contains("[server] DonutTPA enabled"));
        assertTrue(new File(dataFolder(), "config.yml").isFile());
        assertInstanceOf(TpaheretoggleCommand.class, plugin.getCommand("tpaheretoggle").getExecutor());
        assertInstanceOf(TpahereguitoggleCommand.class, plugin.getCommand("tpahereguitoggle").getExecutor());
    }

    @Test
    void refusesASenderWithoutThePermissionThatIsSet() throws Exception {
        DonutTPA plugin = start(null);
        Player alex = server.join("Alex");
        boolean[] ran = {false};
        // AbstractCommand keeps neither name nor usage, so "test" and null change nothing;
        // playerOnly is false, so the console is not refused.
        CommandManager.AbstractCommand command = new CommandManager.AbstractCommand(plugin, "test", "test.use", null, false) {
            @Override
            public void execute(CommandSender sender, String[] args) {
                ran[0] = true;
            }
        };

        // The check never reads the Command, so null is accepted.
        command.onCommand(alex, null, "test", new String[0]);
        assertFalse(ran[0]);
        assertTrue(output().contains("[Alex] chat: \u00A7cYou do not have permission to use this command."));

        command.onCommand(server.getConsole(), null, "test", new String[0]);
        assertTrue(ran[0]);
    }
}

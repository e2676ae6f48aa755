package org.zallenor.donutTPA;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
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
}

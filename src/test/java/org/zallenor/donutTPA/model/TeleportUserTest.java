/*
 * Tests the request limits of a TeleportUser for an online target, each test writing its own
 * config. The cooldown applies per sender: within 30 seconds the same sender is refused while a
 * new sender succeeds. With a daily limit of 1 a second request is refused, even after the first
 * is removed, until the last reset lies over a day back.
 */
package org.zallenor.donutTPA.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.zallenor.donutTPA.ServerTest;
import org.zallenor.donutTPA.model.TeleportRequest.Result;
import org.zallenor.donutTPA.model.TeleportRequest.Type;

class TeleportUserTest extends ServerTest {

    private TeleportUser onlineTarget(String config) throws Exception {
        return start(config).getStorageManager().getTeleportUser(server.join("Target").getUniqueId());
    }

    @Test
    void theSameSenderWaitsOutTheCooldownWhileAnotherSenderDoesNot() throws Exception {
        TeleportUser target = onlineTarget("request-cooldown: 30\ndaily-request-limit: 0\n");
        UUID sender = UUID.randomUUID();

        assertEquals(Result.SUCCESS, target.createRequest(sender, Type.TPAHERE));
        assertNotNull(target.getRequest(sender));
        assertEquals(Result.ON_COOLDOWN, target.createRequest(sender, Type.TPAHERE));
        assertEquals(Result.SUCCESS, target.createRequest(UUID.randomUUID(), Type.TPAHERE));
    }

    @Test
    void theDailyLimitHoldsUntilADayHasPassed() throws Exception {
        TeleportUser target = onlineTarget("request-cooldown: 0\ndaily-request-limit: 1\n");
        UUID sender = UUID.randomUUID();

        assertEquals(Result.SUCCESS, target.createRequest(sender, Type.TPA));
        target.removeRequest(sender);
        assertEquals(Result.ON_LIMIT, target.createRequest(sender, Type.TPA));
        // A refused request is not stored.
        assertNull(target.getRequest(sender));

        // 25 hours before now, 90,000,000 ms, so more than a day has passed since the reset.
        target.setLastDailyReset(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        assertEquals(Result.SUCCESS, target.createRequest(sender, Type.TPA));
    }
}

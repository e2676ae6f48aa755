package org.zallenor.donutTPA.model;

import java.util.UUID;

/**
 * A teleport request that a sender made to a target.
 */
public class TeleportRequest {

    private final UUID target;
    private final UUID sender;
    private final Type type;

    public TeleportRequest(UUID target, UUID sender, Type type) {
        this.target = target;
        this.sender = sender;
        this.type = type;
    }

    public enum Type {
        TPA, TPAHERE
    }

    /**
     * The outcome of creating a request: made, refused by the same sender's cooldown, or refused
     * by the daily limit.
     */
    public enum Result {
        SUCCESS, ON_COOLDOWN, ON_LIMIT
    }
}

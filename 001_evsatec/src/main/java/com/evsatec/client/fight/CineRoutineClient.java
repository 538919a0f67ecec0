package com.evsatec.client.fight;

import com.evsatec.client.CinematicClient;
import com.evsatec.fight.CineRoutineS2C;

/** CLIENTE: receptor del CineRoutineS2C; delega en {@link CinematicClient#handleRoutine}. */
public final class CineRoutineClient {
    private CineRoutineClient() {}

    /**
     * This only forwards the message; all handling is in CinematicClient.handleRoutine.
     */
    public static void handle(CineRoutineS2C msg) { CinematicClient.handleRoutine(msg); }
}

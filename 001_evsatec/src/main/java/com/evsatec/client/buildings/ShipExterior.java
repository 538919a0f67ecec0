package com.evsatec.client.buildings;

import com.evsatec.buildings.ShipMeshS2C;

/**
 * Client-side receiver for {@link ShipMeshS2C}.
 *
 * <p>This class does not render anything; incoming hull meshes are ignored.</p>
 */
public final class ShipExterior {

    /**
     * No instances; only the static receiver is used.
     */
    private ShipExterior() { }

    /** Accepts a hull mesh packet and does nothing with it. */
    public static void accept(ShipMeshS2C m) {
        // Ignored deliberately.
    }
}

// Stand-in for the host mod: only what the mod calls.
package com.dragonminez.client.init.entities.renderer.sagas;

import com.dragonminez.client.init.entities.model.sagas.DBSagaModel;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** The renderer of saga fighters, with the saga model. */
public class DBSagasRenderer<T extends DBSagasEntity> extends GeoEntityRenderer<T> {
    public DBSagasRenderer(EntityRendererProvider.Context context) {
        super(context, new DBSagaModel<T>() {
        });
    }
}

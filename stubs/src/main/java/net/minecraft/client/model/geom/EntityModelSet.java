// Stand-in for net.minecraft.client.model.geom.EntityModelSet (the mod's build host): bakes a fresh part tree for each known model layer (no cubes, real pivots).
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import cursedfate.client.model.ModelMechamarushield;
import cursedfate.client.model.Modeldrill;
import cursedfate.client.model.Modelmechamaru;

public class EntityModelSet {
    private static final String[] PLAYER_PARTS = {"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg",
            "jacket", "right_sleeve", "left_sleeve", "right_pants", "left_pants"};

    private final Map<ModelLayerLocation, Supplier<ModelPart>> layers = new HashMap<>();

    public EntityModelSet() {
        layers.put(ModelLayers.f_171162_, () -> root(PLAYER_PARTS));
        layers.put(ModelLayers.f_171166_, () -> root(PLAYER_PARTS));
        // the target mod's humanoid-shaped models (children named as their fields)
        layers.put(Modelmechamaru.LAYER_LOCATION, () -> root("Head", "Body", "RightArm", "LeftArm", "RightLeg", "LeftLeg"));
        layers.put(Modeldrill.LAYER_LOCATION, () -> root("RightArm", "LeftArm"));
        layers.put(ModelMechamarushield.LAYER_LOCATION, () -> root("Body", "RightArm", "LeftArm"));
    }

    // bakeLayer
    public ModelPart m_171103_(ModelLayerLocation layer) {
        Supplier<ModelPart> definition = layers.get(layer);
        if (definition == null) {
            throw new IllegalArgumentException("No model for layer " + layer);
        }
        return definition.get();
    }

    private static ModelPart root(String... names) {
        Map<String, ModelPart> children = new LinkedHashMap<>();
        for (String name : names) {
            // Each part gets only a pivot and no cubes. Minecraft instead bakes cubes and pose
            // from the layer's definition.
            children.put(name, new ModelPart(Map.of()).standinInitialPose(pivotX(name), pivotY(name), 0.0F));
        }
        return new ModelPart(children);
    }

    // Humanoid pivots in model pixels: shoulders at x -5/5, y 2; hips at x -1.9/1.9, y 12; head and body at the origin.
    private static float pivotX(String name) {
        String n = name.toLowerCase().replace("_", "");
        boolean right = n.startsWith("right");
        if (n.endsWith("arm") || n.endsWith("sleeve")) {
            return right ? -5.0F : 5.0F;
        }
        if (n.endsWith("leg") || n.endsWith("pants")) {
            return right ? -1.9F : 1.9F;
        }
        return 0.0F;
    }

    private static float pivotY(String name) {
        String n = name.toLowerCase().replace("_", "");
        if (n.endsWith("arm") || n.endsWith("sleeve")) {
            return 2.0F;
        }
        if (n.endsWith("leg") || n.endsWith("pants")) {
            return 12.0F;
        }
        return 0.0F;
    }
}

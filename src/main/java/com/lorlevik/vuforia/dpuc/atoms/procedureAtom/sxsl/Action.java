/*
 * Holds one parsed action of a step: its kind, its instruction text and its referenced assets,
 * copied into an unmodifiable list. getMediaResources walks those assets and collects the first
 * resource of each asset when that resource is an image or a video. It also writes the asset's
 * thumbnail onto that Resource object, so the change is seen by every holder of the same Resource.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom.sxsl;

import java.util.ArrayList;
import java.util.List;

public final class Action {
    public final ActionType type;
    public final String instructions;
    public final List<Asset> references;

    public Action(String type, String instructions, List<Asset> references) {
        // A null type string gives a null type, not Unknown; only a non-null name that matches no
        // constant gives Unknown.
        this.type = ActionType.toActionType(type);
        this.instructions = instructions;
        this.references = Util.newImmutableCopy(references);
    }

    public boolean isAssetCarousel() {
        return type == ActionType.AssetCarousel;
    }

    public List<Resource> getMediaResources() {
        List<Resource> result = new ArrayList<>(references.size());

        for (Asset asset : references) {
            List<Resource> resources = asset.resources;
            if (!resources.isEmpty()) {

                // Only the first resource of each asset is considered, so later resources in the
                // same asset are never returned.
                Resource resource = resources.get(0);
                if (resource != null) {

                    ResourceType resourceType = resource.resourceType;
                    if ((resourceType != ResourceType.Image) && (resourceType != ResourceType.Video)) {
                        continue;
                    }

                    // Writes into the shared Resource, so each call overwrites thumbnailUri again
                    // with this asset's thumbnail, which may be null.
                    resource.thumbnailUri = asset.thumbnail;
                    result.add(resource);
                }
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return "Action{" +
                "type='" + type + '\'' +
                ", instructions='" + instructions + '\'' +
                ", references=" + references +
                '}';
    }

    public enum ActionType {
        AssetCarousel, VisualInspection, Unknown;

        /**
         * Name matching is exact and case-sensitive, so "assetCarousel" maps to Unknown.
         */
        public static ActionType toActionType(String string) {
            if (string == null) {
                return null;
            }
            try {
                return valueOf(string);
            } catch (IllegalArgumentException e) {
                return Unknown;
            }
        }
    }

}

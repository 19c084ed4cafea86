/*
 * Models one procedure step: its position, id, introduction, unmodifiable lists of actions and
 * context ids, and its acknowledgement requirement. The acknowledgement type is fixed at
 * construction, while acknowledgementValue is a public field set later. The stillNeeds queries
 * combine the two. The default resources and instructions come only from the first action.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom.sxsl;

import java.util.Collections;
import java.util.List;

public final class Step {
    public final int index;
    public final String id;
    public final List<Action> actions;
    public final String introduction;
    public final List<String> contextIds;
    public final boolean hasARContext;

    public final AcknowledgementType acknowledgementType;
    public AcknowledgementValue acknowledgementValue;

    public Step(int index, String id, String introduction, List<Action> actions, List<String> contextIds, boolean hasARContext, String acknowledgementType) {
        this.index = index;
        this.id = id;
        this.introduction = introduction;
        this.actions = Util.newImmutableCopy(actions);
        this.contextIds = Util.newImmutableCopy(contextIds);
        this.hasARContext = hasARContext;

        // A null or unrecognised type string yields null, which makes stepAllowsAcknowledgement
        // return false.
        this.acknowledgementType = AcknowledgementType.toAcknowledgementType(acknowledgementType);
    }

    public List<Resource> getDefaultResources() {
        // Returns an empty list when there are no actions. Otherwise it delegates to the first
        // action, which also stamps thumbnails onto the shared resources.
        return actions.size() > 0 ? actions.get(0).getMediaResources() : Collections.emptyList();
    }

    public String getDefaultInstructions() {
        // Gives an empty string when there are no actions, but the first action's instructions can
        // still be null.
        return actions.size() > 0 ? actions.get(0).instructions : "";
    }

    @Override
    public String toString() {
        return "Step{" +
                "index=" + index +
                ", id='" + id + '\'' +
                ", actions=" + actions +
                ", introduction='" + introduction + '\'' +
                '}';
    }

    public boolean stepAllowsAcknowledgement() {
        return (acknowledgementType != null);
    }

    public boolean stillNeedsAcknowledgement() {
        return stepAllowsAcknowledgement() && (acknowledgementValue == null);
    }

    /**
     * True only for Confirmation steps that have no value yet; an unanswered PassFail step returns
     * false here.
     */
    public boolean stillNeedsConfirmation() {
        return ((acknowledgementType == AcknowledgementType.Confirmation) && (acknowledgementValue == null));
    }

    public enum AcknowledgementType {
        Confirmation, PassFail;

        public static AcknowledgementType toAcknowledgementType(String string) {
            if (string == null) {
                return null;
            }
            try {
                return valueOf(string);
            } catch (IllegalArgumentException e) {
                // Unlike the other parsers in this package, an unknown name maps to null rather
                // than to a fallback constant.
                return null;
            }
        }
    }

    public enum AcknowledgementValue {
        Failed, PassedOrConfirmed;

        /**
         * Matches exact lowercase strings: "pass" and "confirmed" give PassedOrConfirmed, "fail"
         * gives Failed, and null or anything else gives null.
         */
        public static AcknowledgementValue fromVerificationStatus(String status) {
            if (status == null) {
                return null;
            }

            switch (status) {
                case "pass":
                case "confirmed":
                    return PassedOrConfirmed;

                case "fail":
                    return Failed;
            }

            return null;
        }
    }
}

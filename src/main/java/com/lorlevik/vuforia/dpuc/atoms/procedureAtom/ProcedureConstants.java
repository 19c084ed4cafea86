/*
 * Holds string keys used as launch arguments and session identifiers for the procedure atom, plus
 * the id value that marks a preview session.
 */
package com.lorlevik.vuforia.dpuc.atoms.procedureAtom;

public interface ProcedureConstants {

    String INITIAL_STEP_INDEX_LAUNCH_ARG = "ProcedureAtom.InitialStepIndex";

	String PROCEDURE_PUBLISH_DATE_LAST_VISIT_LAUNCH_ARG = "ProcedureAtom.ProcedurePublishDateLastVisit";

	String EXECUTION_SESSION_ID = "ProcedureAtom.ExecutionSessionId";
	
	String PREVIEW_EXECUTION_SESSION_ID = "preview";
}

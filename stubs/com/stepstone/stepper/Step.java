package com.stepstone.stepper;

import unnamed.StepVerificationError;

/** Stand-in for the stepper library's Step: a page of the StepperLayout. */
public interface Step {
	/** null when the step may be left forward, else what is wrong. */
	StepVerificationError verifyStep();

	void onError(StepVerificationError error);
}

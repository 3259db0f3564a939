package com.stepstone.stepper;

/** Stand-in for the stepper library's BlockingStep: a step that decides itself where next and back go. */
public interface BlockingStep extends Step {
	void onNextClicked(StepperLayout.OnNextClickedCallback callback);

	void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback);

	void onBackClicked(StepperLayout.OnBackClickedCallback callback);
}

package com.stepstone.stepper.adapter;

import android.app.FragmentManager;
import android.content.Context;

import com.stepstone.stepper.Step;

/** Stand-in for the stepper library's AbstractFragmentStepAdapter: makes the steps (Fragments) of a StepperLayout. */
public abstract class AbstractFragmentStepAdapter {
	/** The manager the steps are added to. */
	public final FragmentManager fragmentManager;

	public AbstractFragmentStepAdapter(FragmentManager fragmentManager, Context context) {
		this.fragmentManager = fragmentManager;
	}

	public abstract Step createStep(int position);

	public abstract int getCount();
}

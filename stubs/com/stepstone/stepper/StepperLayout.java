package com.stepstone.stepper;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;

import java.util.ArrayList;
import java.util.List;

import unnamed.StepVerificationError;

/**
 * Stand-in for the android-material-stepper library's StepperLayout (not served here), written from
 * its callers: the steps' pages, one Fragment each, all made and laid out at setAdapter and stacked
 * (only the current one shown), above a bar with the back and next buttons ("Готово" on the last
 * step). Next first asks the step to verify itself: an error goes to the step and to the listener;
 * else the step decides where to go (onNextClicked, or onCompleteClicked on the last step).
 */
public class StepperLayout extends LinearLayout {

	/** The stepper's listener. */
	public interface StepperListener {
		void onError(StepVerificationError verificationError);

		void onStepSelected(int newStepPosition);

		void onReturn();

		void onCompleted(View completeButton);
	}

	/** An inner type of the library that the app declares a field of and never uses. */
	public interface AdapterListener {
	}

	public class OnNextClickedCallback {
		public StepperLayout getStepperLayout() {
			return StepperLayout.this;
		}
	}

	public class OnCompleteClickedCallback {
		public void complete() {
			listener.onCompleted(nextButton);
		}
	}

	public class OnBackClickedCallback {
		public StepperLayout getStepperLayout() {
			return StepperLayout.this;
		}

		/** To the previous step; on the first one the listener's onReturn. */
		public void goToPrevStep() {
			if (current == 0)
				listener.onReturn();
			else
				setCurrentStepPosition(current - 1);
		}
	}

	final FrameLayout pages;
	public final Button backButton;
	public final Button nextButton;
	final List<BlockingStep> steps = new ArrayList<>();
	int current;
	StepperListener listener;

	public StepperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		pages = new FrameLayout(context);
		addView(pages, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout bar = new LinearLayout(context);
		backButton = new Button(context);
		backButton.setText("Назад");
		nextButton = new Button(context);
		bar.addView(backButton);
		bar.addView(nextButton);
		addView(bar);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				steps.get(current).onBackClicked(new OnBackClickedCallback());
			}
		});
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BlockingStep step = steps.get(current);
				StepVerificationError error = step.verifyStep();
				if (error != null) {
					step.onError(error);
					listener.onError(error);
				} else if (current == steps.size() - 1) {
					step.onCompleteClicked(new OnCompleteClickedCallback());
				} else {
					step.onNextClicked(new OnNextClickedCallback());
				}
			}
		});
	}

	/** Adds a page a step, in order, and shows the first; steps restored from a former activity go. */
	public void setAdapter(AbstractFragmentStepAdapter adapter) {
		FragmentTransaction transaction = adapter.fragmentManager.beginTransaction();
		for (int i = 0; i < adapter.getCount(); i++) {
			Fragment restored = adapter.fragmentManager.findFragmentByTag("step" + i);
			if (restored != null)
				transaction.remove(restored);
			FrameLayout page = new FrameLayout(getContext());
			page.setId(View.generateViewId());
			pages.addView(page);
			BlockingStep step = (BlockingStep) adapter.createStep(i);
			steps.add(step);
			transaction.add(page.getId(), (Fragment) step, "step" + i);
		}
		transaction.commit();
		adapter.fragmentManager.executePendingTransactions();
		show(0);
	}

	public void setListener(StepperListener listener) {
		this.listener = listener;
	}

	public void setCurrentStepPosition(int position) {
		show(position);
		listener.onStepSelected(position);
	}

	void show(int position) {
		current = position;
		// hidden pages stay laid out (INVISIBLE, not GONE), as a pager keeps its pages
		for (int i = 0; i < pages.getChildCount(); i++)
			pages.getChildAt(i).setVisibility(i == position ? VISIBLE : INVISIBLE);
		nextButton.setText(position == steps.size() - 1 ? "Готово" : "Далее");
	}
}

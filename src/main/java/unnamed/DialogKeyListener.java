package unnamed;

import android.content.DialogInterface;
import android.view.KeyEvent;

import telsanix.activity.Worksheet;

/**
 * Back on a server dialog, which cannot be cancelled: answers it as the work screen's
 * onAnswerDialogClick decides from the "id:class" spec and the "label:command" answers.
 */
public class DialogKeyListener implements DialogInterface.OnKeyListener {
	public final Worksheet worksheet;
	public final String spec;
	public final String[] answers;

	public DialogKeyListener(Worksheet worksheet, String trueButtonId, String spec, String[] answers) {
		this(worksheet, spec, answers);
	}

	public DialogKeyListener(Worksheet worksheet, String spec, String[] answers) {
		this.worksheet = worksheet;
		this.spec = spec;
		this.answers = answers;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}
		if (event.getAction() == KeyEvent.ACTION_UP) {
			worksheet.onAnswerDialogClick(dialog, spec, answers);
		}
		return true;
	}
}

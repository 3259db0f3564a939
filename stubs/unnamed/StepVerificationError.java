package unnamed;

/** Stand-in for the stepper library's VerificationError: why a step can't be left. */
public class StepVerificationError {
	private final String errorMessage;

	public StepVerificationError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}

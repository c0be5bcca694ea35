package ads;

/**
 * The application that shows an ad: the SDK hands control back to it through these calls.
 */
public interface AdEventListener {
	void onAdClickRequestResume();

	void onAdClickRequestTerminate();

	void onCloseView();

	void onStartView();

	void onLoadComplete(int arg);

	void constructorMainApp();

	void startMainApp();

	void resumeMainApp();
}

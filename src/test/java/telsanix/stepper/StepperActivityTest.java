/*
 * Runs the registration wizard on a form description, presses its back and next buttons, and
 * checks which steps and fields show, the camera photo and the requests sent. A local server
 * answers from files that reply() writes under the temporary folder, and every request it receives
 * lands in server.requests. open() starts the wizard from an intent, and takePhoto() answers the
 * camera request. field() reads one form field out of a recorded request.
 */
package telsanix.stepper;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telsanix.driver.DispatchLinkTest.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dispatch.DispatchServer;
import sidemenu.SidemenuSampleActivity;
import telsanix.driver.OsmandApplication;
import telsanix.driver.StopScreens;

/** The registration wizard on a form description with a filtered category, a photo and the stand-in server's replies. */
@RunWith(RobolectricTestRunner.class)
public class StepperActivityTest {
	@Rule
	public StopScreens screens = new StopScreens();
	@Rule
	public TemporaryFolder www = new TemporaryFolder();
	DispatchServer server;
	OsmandApplication app;
	String form;
	StepperActivity wizard;

	@Before
	public void start() throws Exception {
		// Files under www become the server's replies, so reply() must write them before the
		// request they answer is sent.
		server = screens.serve(www.getRoot());
		app = (OsmandApplication) RuntimeEnvironment.getApplication();
		// The form description that open() passes to the wizard; a test may replace it before
		// calling open().
		form = new String(getClass().getResourceAsStream("/registration-form.json").readAllBytes(), StandardCharsets.UTF_8);
	}

	void reply(String name, String text) throws Exception {
		// The test below relies on name.1 answering the first request to a method and name
		// answering the later ones.
		File file = new File(www.getRoot(), "driverService2/" + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	ActivityController<StepperActivity> open() {
		Intent intent = new Intent(app, StepperActivity.class).putExtra("response", form).putExtra("phone", "79001112233").putExtra("pass", "secret");
		// setup() runs the activity through create, start and resume; idling the main looper then
		// runs the work those steps posted.
		ActivityController<StepperActivity> controller = Robolectric.buildActivity(StepperActivity.class, intent).setup();
		wizard = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	void press(Button button) {
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The photo button's camera request, answered with a 200 x 100 picture in the file its output URI names. */
	Intent takePhoto() throws Exception {
		press(app.photoButtons.get(0));
		// The camera is never run: the test takes the intent and writes the picture itself to the
		// file the output URI maps to.
		Intent camera = shadowOf(wizard).getNextStartedActivityForResult().intent;
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("telsanix.driverpm.FileProvider", output.getAuthority());
		Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		// The URI's path is relative to the external files folder, the same mapping FileProvider
		// uses, so the app finds the file where it expects it.
		try (OutputStream out = new FileOutputStream(new File(app.getExternalFilesDir(null), output.getPath()))) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(wizard).receiveResult(camera, Activity.RESULT_OK, null);
		return camera;
	}

	String dialogText() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// An empty string when there is no shown dialog, so waitFor conditions can compare it
		// without a null check.
		return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** A field of a request's form, as "POST /path body" in server.requests. */
	static String field(String request, String name) throws Exception {
		// The limit of 3 keeps spaces inside the body; for "POST /p a=1&b=x%20y", field(r, "b")
		// returns "x y", and matching on name plus "=" keeps "b" from matching "bb=".
		for (String pair : request.split(" ", 3)[2].split("&"))
			if (pair.startsWith(name + "="))
				return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
		return null;
	}

	@Test
	public void buildsAStepACategoryWithItsFields() {
		// as again after a turn of the screen
		wizard = open().recreate().get();
		assertEquals(4, wizard.stepList.size());
		assertEquals(Arrays.asList("fio", "volume"), wizard.editTextKeys);
		assertEquals(Arrays.asList("car_type"), wizard.spinnerKeys);
		assertEquals(Arrays.asList("city"), wizard.autoCompleteKeys);
		assertEquals(Arrays.asList("license"), app.photoNameKeys);
		assertTrue(wizard.editTexts.get(0).isShown());
		// The photo button is on a later step, whose page is INVISIBLE, so it isn't shown.
		assertFalse(app.photoButtons.get(0).isShown());
	}

	@Test
	public void aFilteredFieldShowsWithAnAllowedValueAndCategoriesWithNoShownFieldAreSkipped() {
		open();
		// The second field's filter allows it only for the spinner value the default selection
		// doesn't have, so it starts GONE.
		assertEquals(View.GONE, wizard.editTexts.get(1).getVisibility());
		wizard.editTexts.get(0).setText("Иванов");
		// Next skips the category whose only field is hidden and lands on the photo step.
		press(wizard.stepperLayout.nextButton);
		assertTrue(app.photoButtons.get(0).isShown());
		press(wizard.stepperLayout.backButton);
		assertTrue(wizard.editTexts.get(0).isShown());
		// Selecting the allowed value shows the field, so the next press stops on its category.
		wizard.spinners.get(0).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, wizard.editTexts.get(1).getVisibility());
		press(wizard.stepperLayout.nextButton);
		assertTrue(wizard.editTexts.get(1).isShown());
	}

	@Test
	public void aCategoryThatTheFirstOfTwoFilterSpinnersShowsIsNotSkipped() {
		// Two spinners in the first category, with the filter naming the first one; selecting
		// index 1 gives value '2', which the filter allows. The JSON uses single quotes, which
		// JSONObject accepts.
		form = "{'category_list': [{'category': 'Автомобиль'}, {'category': 'Груз'}], 'body': ["
				+ "{'category': 'Автомобиль', 'type': 'spinner', 'name_key': 'car_type', 'name': 'Тип', 'values': [{'name': 'Легковой', 'value': '1'}, {'name': 'Грузовой', 'value': '2'}], 'visibility_filtr': ''},"
				+ "{'category': 'Автомобиль', 'type': 'spinner', 'name_key': 'mentor', 'name': 'Наставник', 'values': [{'name': 'Нет', 'value': '0'}], 'visibility_filtr': ''},"
				+ "{'category': 'Груз', 'name_key': 'volume', 'name': 'Объём', 'required': true, 'visibility_filtr': '{\\'name_key\\': \\'car_type\\', \\'allowed_values\\': [\\'2\\']}'}]}";
		open();
		wizard.spinners.get(0).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		press(wizard.stepperLayout.nextButton);
		assertTrue(wizard.editTexts.get(0).isShown());
		// No request means next moved to the shown category instead of finishing and sending the
		// form.
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void aRequiredPhotoIsTakenWithTheCameraAndEncoded() throws Exception {
		open();
		wizard.editTexts.get(0).setText("Иванов");
		press(wizard.stepperLayout.nextButton);
		press(wizard.stepperLayout.nextButton);
		// Leaving the photo step without a photo fails verification, and the wizard stays on the
		// step.
		assertEquals("Сделать фото: Права", ShadowToast.getTextOfLatestToast());
		assertTrue(app.photoButtons.get(0).isShown());
		Intent camera = takePhoto();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertTrue(app.photoReady.get(0));
		byte[] png = Base64.decode(app.photoBase64.get("license"), Base64.DEFAULT);
		Bitmap sent = BitmapFactory.decodeByteArray(png, 0, png.length);
		// The 200 × 100 picture comes back as 1024 × 512, the same 2:1 ratio at width 1024.
		assertEquals(1024, sent.getWidth());
		assertEquals(512, sent.getHeight());
	}

	@Test
	public void completingSendsTheFormThenEachPhotoAndSuccessOpensTheMainScreen() throws Exception {
		// The first form request gets an error and the second succeeds; the first photo request
		// gets an error, so the photo is sent again.
		reply("driver_form.php.1", "{\"method_name\":\"driver_form\",\"status\":\"error\",\"result\":\"Телефон уже зарегистрирован\"}");
		reply("driver_form.php", "{\"method_name\":\"driver_form\",\"status\":\"ok\",\"result\":\"Анкета принята\",\"id_bort\":\"77\"}");
		reply("driver_form_photo.php.1", "{\"method_name\":\"driver_form_photo\",\"status\":\"error\",\"key\":${key}}");
		reply("driver_form_photo.php", "{\"method_name\":\"driver_form_photo\",\"status\":\"OK\",\"index\":${key}}");
		open();
		wizard.editTexts.get(0).setText("Иванов");
		press(wizard.stepperLayout.nextButton);
		takePhoto();
		// no shown field after this category: the form goes; its error reply is shown
		press(wizard.stepperLayout.nextButton);
		// The error reply's result text is shown in a dialog once the progress dialog is gone.
		waitFor(() -> dialogText().equals("Телефон уже зарегистрирован"));
		assertFalse(wizard.progressDialog.isShowing());
		String request = server.requests.poll();
		assertEquals("driver_form", field(request, "method_name"));
		JSONObject values = new JSONObject(field(request, "json"));
		assertEquals("Иванов", values.getString("fio"));
		// The spinner value is sent as its shown name, not its value "1"; pass comes from the
		// intent's extra.
		assertEquals("Легковой", values.getString("car_type"));
		assertEquals("secret", values.getString("pass"));

		press(wizard.stepperLayout.nextButton);
		waitFor(() -> dialogText().equals("Анкета принята"));
		// The second form request is the one answered by the success reply; it carries the phone.
		assertEquals("79001112233", field(server.requests.poll(), "phone"));
		String photo = server.requests.poll();
		assertEquals("0", field(photo, "key"));
		// key is the photo's index; idbort is the id_bort of the success reply.
		assertEquals("77", field(photo, "idbort"));
		assertEquals(app.photoBase64.get("license"), field(photo, "base64photo"));
		// After the photo's error reply the same photo is sent again with repite set, and nothing
		// more is sent.
		assertEquals("true", field(server.requests.poll(), "repite"));
		assertTrue(server.requests.isEmpty());

		// Confirming the success dialog saves the phone and pass, opens the main screen and
		// finishes the wizard.
		press(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("79001112233", app.getSetting("phone"));
		assertEquals("secret", app.getSetting("pass"));
		assertEquals(SidemenuSampleActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(wizard.isFinishing());
	}

	@Test
	public void theRegistrationItemFetchesTheFormAndStartsTheWizard() throws Exception {
		app.phone = "79001112233";
		app.setPref("pass", "secret");
		app.openDriverRegistration();
		// With no reply file for the form request, the item shows the no-connection toast and
		// starts nothing.
		waitFor(() -> "There is no communication with the server".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(app).peekNextStartedActivity());
		server.requests.clear();
		reply("driver_form_info.php", form);
		app.openDriverRegistration();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(StepperActivity.class.getName(), started.getComponent().getClassName());
		// Compared through JSONObject, since the extra holds the reply reserialised with double
		// quotes.
		assertEquals(new JSONObject(form).toString(), started.getStringExtra("response"));
		assertEquals("secret", started.getStringExtra("pass"));
		// The request is recorded by the server's thread, so poll waits up to 5 seconds for it.
		String request = server.requests.poll(5, SECONDS);
		assertEquals("driver_form_info", field(request, "method_name"));
		assertEquals("79001112233", field(request, "phone"));
	}
}

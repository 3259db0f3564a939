/*
 * Runs a multi-step driver registration questionnaire that is built from the server JSON passed in
 * the launching intent as "response", then submits it together with camera photos. The step
 * adapter's fragments register each input through the register methods. These append the view and
 * its key, label, filter and visibility flag to parallel lists that share one index, while photo
 * fields go into lists held on the application object. applyVisibilityFilters reads the spinner
 * selections to show or hide dependent fields and categories, copies the typed text, and submits
 * once no category from the given one on is visible. Photos go from requestPhoto to a permission
 * check, then openCamera, then onActivityResult, which stores each picture as Base64 text under
 * its name key. submitForm posts the field values and opens a progress dialog sized for the form
 * plus every active photo, and sendPhoto uploads active photos one ordinal at a time until it
 * shows the completion dialog.
 */
package telsanix.stepper;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.stepstone.stepper.StepperLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sidemenu.SidemenuSampleActivity;

import unnamed.ApiClient;
import unnamed.CompatActivity;
import unnamed.CompatAlertDialog;
import unnamed.DriverFormErrorHandler;
import unnamed.DriverFormResponseHandler;
import unnamed.MaterialDialogBuilder;
import unnamed.PermissionRequester;
import unnamed.RegistrationStep;
import unnamed.RegistrationStepAdapter;
import unnamed.ServiceStarter;
import unnamed.StepVerificationError;

import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;

/**
 * Receives StepperLayout callbacks for its own layout. A field's index in the edit text, spinner
 * and autocomplete lists is its registration order, so the lists of one kind must keep the same
 * length and order.
 */
public class StepperActivity extends CompatActivity implements StepperLayout.StepperListener {
    public OsmandApplication app;
    public StepperActivity activity;
    public StepperLayout stepperLayout;
    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult acts only on
     * results carrying this code.
     */
    public int permissionRequestCode = 1001;
    /**
     * From Android 10 on no permission is asked for, so the array is empty and
     * hasStoragePermission returns true with nothing to check.
     */
    public final String[] storagePermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new String[0] : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Position in the application's photo lists of the photo being captured; set by requestPhoto
     * and read again after a permission prompt or a 2515 result.
     */
    public int currentPhotoIndex;
    /**
     * Temporary file most recently created by openCamera as the camera output; onActivityResult
     * deletes it once the picture is decoded.
     */
    public File photoFile;
    public String photoFileUri;
    /**
     * Sent with every photo upload as the "idbort" parameter.
     */
    public String driverId;
    /**
     * Created by showProgressDialog; sendPhoto updates and dismisses it, so submitForm must have
     * opened it before any photo is sent.
     */
    public ProgressDialog progressDialog;

    public RegistrationStepAdapter stepperAdapter;
    public StepperLayout.AdapterListener stepperAdapterListener;
    public ApiClient api;
    public String selectedValue = "";
    public List<RegistrationStep> stepList = new ArrayList();

    /**
     * Edit text lists, one entry per registered field. editTextValues holds the text copied from
     * each view during applyVisibilityFilters, and submitForm sends that copy, not the live view
     * text.
     */
    public List<MaterialEditText> editTexts = new ArrayList();
    public List<String> editTextKeys = new ArrayList();
    public List<String> editTextValues = new ArrayList();
    public List<String> editTextLabels = new ArrayList();
    public List<JSONObject> editTextFilters = new ArrayList();
    public List<Boolean> editTextVisible = new ArrayList();

    /**
     * Autocomplete lists. textInputLayouts and textInputLabels are filled at the same index, so
     * layout i wraps autocomplete view i and the two are hidden and shown together.
     */
    public List<AutoCompleteTextView> autoCompleteViews = new ArrayList();
    public List<String> autoCompleteKeys = new ArrayList();
    public List<Boolean> autoCompleteVisible = new ArrayList();
    public List<JSONObject> autoCompleteFilters = new ArrayList();
    public List<String> autoCompleteValues = new ArrayList();
    public List<TextInputLayout> textInputLayouts = new ArrayList();
    public List<String> textInputLabels = new ArrayList();

    /**
     * Spinner lists. spinnerKeys also serves as the lookup table for filters: a filter's name_key
     * is resolved with indexOf to the spinner whose choice controls the field.
     */
    public List<AppCompatSpinner> spinners = new ArrayList();
    public List<String> spinnerKeys = new ArrayList();
    public List<TextView> spinnerErrorViews = new ArrayList();
    public List<Boolean> spinnerVisible = new ArrayList();
    public List<JSONObject> spinnerFilters = new ArrayList();
    public List<String> spinnerLabels = new ArrayList();
    public List<String> spinnerValueKeys = new ArrayList();

    /**
     * Each count equals the size of its kind's lists and is the next insert position, so
     * add(count, …) appends.
     */
    public int editTextCount = 0;
    public int spinnerCount = 0;
    public int autoCompleteCount = 0;
    /**
     * Text shown in the final dialog after the last photo is sent.
     */
    public String completionMessage = "";
    /**
     * For each spinner, maps the displayed option text to the value that the filters compare
     * against allowed_values.
     */
    public List<HashMap<String, String>> spinnerOptionMaps = new ArrayList();

    /**
     * One flag per entry of the response's category_list; rebuilt during applyVisibilityFilters
     * and scanned at its end to decide whether to submit.
     */
    public List<Boolean> categoryVisible = new ArrayList();
    public JSONArray categoryList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_main);
        app = (OsmandApplication) getApplication();
        activity = this;
        stepperLayout = findViewById(R.id.stepperLayout);
        // Server JSON from the launching intent. The adapter builds the steps from it, and the
        // filter methods read and parse the same extra again on every call.
        final String response = getIntent().getStringExtra("response");
        api = new ApiClient(app); // api для общения с сервером
        stepperAdapter = new RegistrationStepAdapter(getSupportFragmentManager(), this, response, activity);  // сборка фрагментов
        stepperLayout.setAdapter(stepperAdapter);
        stepperLayout.setListener(this);

        // The photo lists live on the application object and outlive this activity. They are
        // emptied before the new steps register photos, so that the ids used by registerPhotoField
        // line up with list positions.
        app.photoActive.clear();
        app.photoFilters.clear();
        app.photoValueKeys.clear();
        app.photoNameKeys.clear();
        app.photoTitles.clear();
        app.photoButtons.clear();
        app.photoPaths.clear();
        app.photoReady.clear();
        app.photoBase64.clear();

        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        if (savedInstanceState != null) {
            // Restores the temp file path written by onSaveInstanceState.
            photoFileUri = savedInstanceState.getString("fileName");
        }
    }

    // функция для регистрации всех полей с типом autoComplete в общий для активити список полей
    public void registerAutoCompleteField(AutoCompleteTextView autoCompleteTextView, String unprefixedKey, String fieldLabel, boolean visible, JSONObject filter, TextInputLayout textInputLayout) {
        // Inserting at autoCompleteCount appends while the count matches the list sizes, which
        // keeps all seven lists aligned at one index.
        textInputLayouts.add(autoCompleteCount, textInputLayout);
        textInputLabels.add(autoCompleteCount, fieldLabel);

        autoCompleteViews.add(autoCompleteCount, autoCompleteTextView);
        autoCompleteKeys.add(autoCompleteCount, unprefixedKey);
        autoCompleteVisible.add(autoCompleteCount, visible);
        autoCompleteFilters.add(autoCompleteCount, filter);
        // The value starts empty and is filled from the view's text by applyVisibilityFilters.
        autoCompleteValues.add(autoCompleteCount, "");

        autoCompleteCount++;
    }

    // функция для регистрации всех полей с типом editText в общий для активити список полей
    public void registerEditTextField(MaterialEditText editText, String fieldKey, String fieldLabel, boolean visible, JSONObject filter) {
        // Same aligned insert as for autocompletes; the empty value is replaced by the view text
        // during applyVisibilityFilters.
        editTextValues.add(editTextCount, "");
        editTextFilters.add(editTextCount, filter);
        editTextLabels.add(editTextCount, fieldLabel);
        editTextKeys.add(editTextCount, fieldKey);
        editTexts.add(editTextCount, editText);
        editTextVisible.add(editTextCount, visible);
        editTextCount++;
    }

    // функция для регистрации всех полей с типом spinner в общий для активити список полей
    public void registerSpinnerField(AppCompatSpinner spinner, String fieldLabel, String fieldKey, String fieldValueKey, HashMap<String, String> optionsMap, boolean visible, JSONObject filter, TextView errorView) {
        // The error view shares the spinner's index, and applyVisibilityFilters shows and hides it
        // together with the spinner.
        spinnerErrorViews.add(spinnerCount, errorView);

        spinnerOptionMaps.add(spinnerCount, optionsMap);
        spinnerLabels.add(spinnerCount, fieldLabel);
        spinnerValueKeys.add(spinnerCount, fieldValueKey);
        spinnerKeys.add(spinnerCount, fieldKey);
        spinners.add(spinnerCount, spinner);
        spinnerVisible.add(spinnerCount, visible);
        spinnerFilters.add(spinnerCount, filter);
        spinnerCount++;
    }

    // функция для регистрации всех полей с типом PHOTO в общий для активити список полей
    public void registerPhotoField(int id, Button executeButton, boolean required, String requestKey, String name_key, String valueKey, JSONObject filter) {
        // Entries go in at the caller's id, not at a running counter, so the caller decides each
        // photo's position; onCreate empties these lists before registration.
        app.photoFilters.add(id, filter);
        app.photoValueKeys.add(id, valueKey);
        app.photoNameKeys.add(id, name_key);
        app.photoTitles.add(id, requestKey);
        app.photoButtons.add(id, executeButton);
        // No picture yet; openCamera records the temp file path for this id.
        app.photoPaths.add(id, null);
        // An optional photo counts as ready from the start; a required one becomes ready only
        // after onActivityResult stores its image.
        app.photoReady.add(id, !required);
        // Keyed by name_key, not by id; null until a picture is captured.
        app.photoBase64.put(name_key, null);
        // Only required photos start active. applyVisibilityFilters may change this, and only
        // active photos are counted and uploaded.
        app.photoActive.add(id, required);
    }

    // если среди фильтров поля есть поле с именем name_key и значение allowed_values совпадает с value,
    // то увеличить счетчик на единицу; элементы без фильтра учитываются всегда
    public int countVisibleItems(String category, String value, String name_key) {
        // Example: a body item
        // {"category":"car","visibility_filtr":"{\"name_key\":\"body\",\"allowed_values\":[\"van\",\"truck\"]}"}
        // adds 1 for countVisibleItems("car","van","body"). It adds nothing for "sedan" or for
        // another name_key, and an item without a usable filter adds 1 whatever the value.
        int count = 0;
        try {
            // Parsed anew on each call. filterCategories calls this once per category, so one
            // filter pass parses the response once per category.
            final String response = getIntent().getStringExtra("response");  // данные с сервера
            JSONObject jsonresponse = new JSONObject(response);
            JSONArray bodyArray = jsonresponse.getJSONArray("body");  // тело

            for (int i = 0; i < bodyArray.length(); i++) {
                if (bodyArray.getJSONObject(i).getString("category").equals(category)) {
                    JSONObject filter = bodyArray.getJSONObject(i);
                    try {

                        // visibility_filtr holds JSON as text. Text not wrapped in braces, or a
                        // missing key, is treated as no filter, which counts the item as visible.
                        String visibilityFiltr = filter.getString("visibility_filtr");
                        if (visibilityFiltr.startsWith("{") && visibilityFiltr.endsWith("}")) {
                            filter = new JSONObject(visibilityFiltr);
                        } else {
                            filter = new JSONObject();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace(System.out);
                        filter = new JSONObject();
                    }

                    if (filter.length() > 0) {
                        // A non-empty filter must have both keys, and allowed_values must be an
                        // array; otherwise the JSONException reaches the outer catch, which ends
                        // the scan and returns the count so far.
                        JSONArray allowedValues = filter.getJSONArray("allowed_values");
                        String nameKey = filter.getString("name_key");
                        if (name_key.equals(nameKey)) {
                            if (allowedValues != null) {
                                for (int j = 0; j < allowedValues.length(); j++) {
                                    // Each matching entry adds one, so a value listed twice in
                                    // allowed_values counts twice; callers only test the result
                                    // against zero.
                                    if (allowedValues.get(j).equals(value)) {
                                        count++;
                                    }
                                }
                            }
                        }
                    } else {
                        count++;
                    }
                }
            }
        } catch (
                JSONException e) {
            e.printStackTrace(System.out);
        }

        return count;
    }

    // количество активных полей с фото
    public int countSelectedPhotos() {
        // Counts active photos, whether or not a picture has been taken. This is the number of
        // uploads sendPhoto performs, and it sizes the progress dialog.
        int countSelectedPhotos = 0;
        for (
                int i = 0;
                i < app.photoActive.size(); i++) {
            if (app.photoActive.get(i)) {
                countSelectedPhotos++;
            }
        }
        return countSelectedPhotos;
    }

    // функция для фильтрации выбора
    public void filterCategories(String value, String name_key) {
        // If category_list is missing, the exception comes before the reset below, and
        // categoryVisible keeps its earlier flags.
        try {
            final String response = getIntent().getStringExtra("response");
            JSONObject jsonObject = new JSONObject(response);
            // categoryVisible is rebuilt from scratch, one flag per category_list entry in the
            // same order. A parse error leaves it holding only the flags added before it.
            // The categories that the pass's earlier spinners showed stay visible.
            categoryList = jsonObject.getJSONArray("category_list");
            List<Boolean> shownBefore = categoryVisible;
            categoryVisible = new ArrayList();

            for (
                    int i = 0;
                    i < categoryList.length(); i++) {
                int count = countVisibleItems(categoryList.getJSONObject(i).getString("category"), value, name_key);
                // A category is visible when at least one of its items passes countVisibleItems
                // for this value.
                // Or when it was shown for an earlier spinner's value in this pass.
                categoryVisible.add(i, count != 0 || (i < shownBefore.size() && shownBefore.get(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }
    }

    // функция для фильтрации выбора
    public boolean applyVisibilityFilters(int category_no) {
        // Four passes run in turn (photos, edit texts, spinners, autocompletes), each in its own
        // try, so an exception ends only its own pass and the fields it did not reach keep their
        // previous visibility. A non-empty filter names a controlling spinner by name_key and
        // lists allowed values.
        try {
            for (
                    int i = 0;
                    i < app.photoFilters.size(); i++) {
                JSONObject filter = app.photoFilters.get(i);
                if (filter.length() > 0) {
                    String key = filter.getString("name_key");
                    // indexOf returns -1 for a name_key that no spinner registered, and
                    // spinners.get(-1) then throws, which ends this pass.
                    int spinnerIndex = spinnerKeys.indexOf(key);
                    // A controlling spinner with no selected view shows the field, and the break
                    // then leaves the whole pass, so later photos are not evaluated this time.
                    if (spinners.get(spinnerIndex).getSelectedView() == null) {
                        app.photoButtons.get(i).setVisibility(View.VISIBLE);
                        app.photoActive.set(i, true);
                        break;
                    } else {
                        String value = ((TextView) spinners.get(spinnerIndex).getSelectedView()).getText().toString().trim();
                        // The displayed text is mapped back through the option map. Text missing
                        // from the map yields null, and the equals call below then throws and ends
                        // the pass.
                        String unprefixedValue = spinnerOptionMaps.get(spinnerIndex).get(value);
                        String allowedText = filter.getString("allowed_values");
                        // if(<первый и последний символ строки == "[" и "]">) то развернуть как массив
                        if (allowedText.startsWith("[") && allowedText.endsWith("]")) {
                            JSONArray allowedValues = new JSONArray(allowedText);
                            // Allowed values that are not bracketed text, or that form an empty
                            // array, leave the field's visibility and active flag as they were.
                            if (allowedValues.length() > 0) {
                                // The field is hidden first and shown again if any allowed value
                                // matches. With ["van","truck"], a selection mapped to "truck"
                                // ends visible and active, and one mapped to "sedan" ends hidden
                                // and inactive.
                                app.photoButtons.get(i).setVisibility(View.GONE);
                                app.photoActive.set(i, false);
                                for (int j = 0; j < allowedValues.length(); j++) {
                                    if (unprefixedValue.equals(allowedValues.getString(j))) {
                                        app.photoButtons.get(i).setVisibility(View.VISIBLE);
                                        app.photoActive.set(i, true);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // No filter means always shown and always active.
                    app.photoButtons.get(i).setVisibility(View.VISIBLE);
                    app.photoActive.set(i, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }

        try {
            for (
                    int i = 0;
                    i < editTextFilters.size(); i++) {
                if (editTexts.get(i) != null && editTexts.get(i).getText() != null) {
                    // Copies the current text before filtering, so a hidden field keeps its last
                    // typed value, which submitForm still sends.
                    editTextValues.set(i, editTexts.get(i).getText().toString());
                }
                JSONObject filter = editTextFilters.get(i);
                if (filter.length() > 0) {
                    String key = filter.getString("name_key");
                    int spinnerIndex = spinnerKeys.indexOf(key);
                    // Same rule as the photo pass: the break stops evaluating the remaining edit
                    // texts.
                    if (spinners.get(spinnerIndex).getSelectedView() == null) {
                        editTexts.get(i).setVisibility(View.VISIBLE);
                        editTextVisible.set(i, true);
                        break;
                    } else {
                        String value = ((TextView) spinners.get(spinnerIndex).getSelectedView()).getText().toString().trim();
                        String unprefixedValue = spinnerOptionMaps.get(spinnerIndex).get(value);
                        String allowedText = filter.getString("allowed_values");
                        // if(<первый и последний символ строки == "[" и "]">) то развернуть как массив
                        if (allowedText.startsWith("[") && allowedText.endsWith("]")) {
                            JSONArray allowedValues = new JSONArray(allowedText);
                            if (allowedValues.length() > 0) {
                                // Hidden first, then shown again if the mapped selection is one of
                                // the allowed values.
                                editTexts.get(i).setVisibility(View.GONE);
                                editTextVisible.set(i, false);
                                for (int j = 0; j < allowedValues.length(); j++) {
                                    if (unprefixedValue.equals(allowedValues.getString(j))) {
                                        editTexts.get(i).setVisibility(View.VISIBLE);
                                        editTextVisible.set(i, true);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // An edit text without a filter is always shown.
                    editTexts.get(i).setVisibility(View.VISIBLE);
                    editTextVisible.set(i, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }

        try {
            categoryVisible = new ArrayList();  // the spinners below show the categories anew
            for (
                    int i = 0;
                    i < spinnerFilters.size(); i++) {
                JSONObject spinnerFilter = spinnerFilters.get(i);
                // Category flags use getSelectedItem's text, while the filters below use the
                // selected view's trimmed text; both go through the same option map.
                if (spinners.get(i) != null && spinners.get(i).getSelectedItem() != null) {
                    String selectedItem = spinners.get(i).getSelectedItem().toString();
                    HashMap<String, String> optionMap = spinnerOptionMaps.get(i);
                    if (optionMap != null) {
                        // A selection missing from the map gives null, which matches no allowed
                        // value in countVisibleItems; items without a filter still count.
                        String optionValue = optionMap.get(selectedItem);
                        // Each spinner with a mapped selection adds the categories that its value
                        // shows to those of the spinners before it (reset above).
                        filterCategories(optionValue, spinnerKeys.get(i));
                    }
                }

                if (spinnerFilter.length() > 0) {
                    String key = spinnerFilter.getString("name_key");
                    int spinnerIndex = spinnerKeys.indexOf(key);
                    // Here the break also skips filterCategories for every later spinner, so their
                    // categories are not added to categoryVisible in this pass.
                    if (spinners.get(spinnerIndex).getSelectedView() == null) {
                        spinners.get(i).setVisibility(View.VISIBLE);
                        spinnerVisible.set(i, true);
                        // The error view follows the spinner's visibility in every branch.
                        spinnerErrorViews.get(i).setVisibility(View.VISIBLE);
                        break;
                    } else {
                        String value = ((TextView) spinners.get(spinnerIndex).getSelectedView()).getText().toString().trim();
                        String unprefixedValue = spinnerOptionMaps.get(spinnerIndex).get(value);
                        String allowedText = spinnerFilter.getString("allowed_values");
                        // if(<первый и последний символ строки == "[" и "]">) то развернуть как массив
                        if (allowedText.startsWith("[") && allowedText.endsWith("]")) {
                            JSONArray allowedValues = new JSONArray(allowedText);
                            if (allowedValues.length() > 0) {
                                spinners.get(i).setVisibility(View.GONE);
                                spinnerVisible.set(i, false);
                                spinnerErrorViews.get(i).setVisibility(View.GONE);
                                for (int j = 0; j < allowedValues.length(); j++) {
                                    if (unprefixedValue.equals(allowedValues.getString(j))) {
                                        spinners.get(i).setVisibility(View.VISIBLE);
                                        spinnerVisible.set(i, true);
                                        spinnerErrorViews.get(i).setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    spinners.get(i).setVisibility(View.VISIBLE);
                    spinnerVisible.set(i, true);
                    spinnerErrorViews.get(i).setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }

        try {
            for (
                    int i = 0;
                    i < autoCompleteFilters.size(); i++) {
                JSONObject filter = autoCompleteFilters.get(i);
                if (autoCompleteViews.get(i) != null && autoCompleteViews.get(i).getText() != null) {
                    // Copies the typed text before filtering, as the edit text pass does, so
                    // submitForm sends it even when the field is hidden.
                    autoCompleteValues.set(i, autoCompleteViews.get(i).getText().toString());
                }

                if (filter.length() > 0) {
                    String key = filter.getString("name_key");
                    int spinnerIndex = spinnerKeys.indexOf(key);
                    // The break ends the autocomplete pass, leaving the remaining autocompletes as
                    // they were.
                    if (spinners.get(spinnerIndex).getSelectedView() == null) {
                        autoCompleteViews.get(i).setVisibility(View.VISIBLE);
                        autoCompleteVisible.set(i, true);
                        textInputLayouts.get(i).setVisibility(View.VISIBLE);
                        break;
                    } else {
                        String value = ((TextView) spinners.get(spinnerIndex).getSelectedView()).getText().toString().trim();
                        String unprefixedValue = spinnerOptionMaps.get(spinnerIndex).get(value);
                        String allowedText = filter.getString("allowed_values");
                        // if(<первый и последний символ строки == "[" и "]">) то развернуть как массив
                        if (allowedText.startsWith("[") && allowedText.endsWith("]")) {
                            JSONArray allowedValues = new JSONArray(allowedText);
                            if (allowedValues.length() > 0) {
                                // The wrapping TextInputLayout at the same index is hidden and
                                // shown together with the field.
                                autoCompleteViews.get(i).setVisibility(View.GONE);
                                autoCompleteVisible.set(i, false);
                                textInputLayouts.get(i).setVisibility(View.GONE);
                                for (int j = 0; j < allowedValues.length(); j++) {
                                    if (unprefixedValue.equals(allowedValues.getString(j))) {
                                        autoCompleteViews.get(i).setVisibility(View.VISIBLE);
                                        autoCompleteVisible.set(i, true);
                                        textInputLayouts.get(i).setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    autoCompleteViews.get(i).setVisibility(View.VISIBLE);
                    autoCompleteVisible.set(i, true);
                    textInputLayouts.get(i).setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }


        // считаем скрытые категории начиная с category_no;
        // если скрыты все, кроме одной, анкета отправляется
        int maxIndex = categoryVisible.size();
        int firstCategory = category_no;
        int countHiddenCategories = 0;
        // category_no serves as the loop counter; firstCategory keeps the starting index for the
        // comparison below.
        for (; category_no < maxIndex; category_no++) {
            if (!categoryVisible.get(category_no)) {
                countHiddenCategories++;
            }
        }
        // Example: four categories, category_no 1, flags [true, false, false, false]. Three are
        // hidden from index 1, which equals 4 - 1, so the form is sent and false is returned. With
        // an empty list the target is -category_no, met (the form is sent) only for category_no 0.
        if (countHiddenCategories == categoryVisible.size() - firstCategory) {
            // The form is submitted here, before false is returned. True means that at least one
            // category from category_no on is visible; a category_no past the end also returns
            // true, because the target is then negative.
            submitForm();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Maps an ordinal among active photos to its position in the photo lists, or to -1 when there
     * are not that many active photos. Example: photoActive [false, true, false, true] gives 1 for
     * selectedId 0, 3 for selectedId 1 and -1 for selectedId 2.
     */
    public int findActivePhotoIndex(int selectedId) {
        int activeIdx = -1;
        int countSelectedPhotos = 0;

        for (
                int i = 0;
                i < app.photoActive.size(); i++) {
            if (app.photoActive.get(i)) {
                if (countSelectedPhotos == selectedId) {
                    activeIdx = i;
                    break;
                } else {
                    countSelectedPhotos++;
                }

            }
        }
        return activeIdx;
    }

    /**
     * The request code is the photo index that openCamera passed, so it selects that photo's path,
     * name key and button.
     */
    @Override
    public void onActivityResult(int codeFotoKey, int resultCode, Intent data) {
        super.onActivityResult(codeFotoKey, resultCode, data);

        try {
            Bitmap bitmap, scaledBitmap;

            // A cancelled capture skips decoding and leaves the photo's image and ready flag
            // unchanged.
            if (resultCode == RESULT_OK) {
                // decodeFile returns null for an unreadable file; getWidth below then throws, and
                // the catch shows the loading error.
                bitmap = BitmapFactory.decodeFile(this.app.photoPaths.get(codeFotoKey));
                // Deletes the latest temp file once its pixels are in memory; from here on the
                // picture exists only as the Base64 text stored below.
                this.photoFile.delete();

                int targetWidth = 1024;


                // Scales to a width of 1024 and keeps the aspect ratio: a 4000×3000 photo gives a
                // ratio of 0.256 and a height of 768. Smaller images are enlarged the same way.
                float ratio = targetWidth / (float) bitmap.getWidth();

                int destinationHeight = (int) (bitmap.getHeight() * ratio);

                scaledBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, destinationHeight, true);

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                // PNG is lossless, so the quality argument 0 has no effect.
                scaledBitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);

                byte[] byteArray = byteArrayOutputStream.toByteArray();

                // Base64.DEFAULT inserts line breaks into the output; this text is what sendPhoto
                // uploads as base64photo.
                String base64file = Base64.encodeToString(byteArray,Base64.DEFAULT);
                this.app.photoBase64.put(this.app.photoNameKeys.get(codeFotoKey), base64file);
                String storedImage = this.app.photoBase64.get(this.app.photoNameKeys.get(codeFotoKey));
                // Reads the stored value back; a non-empty image changes the button's background
                // and marks the photo as ready.
                if (storedImage != null && storedImage.length() > 0) {
                    Button curButton = this.app.photoButtons.get(codeFotoKey);
                    // обработчик для файла
                    curButton.setBackgroundResource(R.drawable.button_background_foto_ready);
                    curButton.invalidate();
                    this.app.photoReady.set(codeFotoKey, true);
                }
            }
            // For request code 2515 the camera starts again for the photo at currentPhotoIndex,
            // whatever the result code was.
            if (codeFotoKey == 2515) {
                requestPhoto(this.app.photoNameKeys.get(this.currentPhotoIndex));
            }
        } catch (Exception e) {
            // Any failure while decoding, scaling or storing is logged and reported in a short
            // toast.
            this.app.logError(e);
            Toast.makeText(this, getResources().getString(R.string.error_loading) + " " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public void showProgressDialog(int progressMax) {
        progressDialog = new ProgressDialog(activity);
        // The maximum counts one step per expected upload; submitForm passes active photos plus
        // one, and sendPhoto advances the bar by one for each first-time send.
        progressDialog.setMax(progressMax);
        progressDialog.setMessage(this.app.getResString(R.string.sending_questionnaire_data));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
        // The dialog cannot be dismissed by the user; only sendPhoto dismisses it after the last
        // photo.
        progressDialog.setCancelable(false);
    }

    // вызов камеры андроида
    public final void openCamera(int fotoKey) {
        String errorMessage;
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // камера

            // createImageFile also updates photoFileUri. If it throws, for example because the
            // directory could not be created, the generic catch below shows the message as a
            // toast.
            this.photoFile = createImageFile();

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "MyFoto" + fotoKey);
            values.put(MediaStore.Images.Media.DESCRIPTION, "Photo taken on " + System.currentTimeMillis());

            Uri imageUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // вот тут происходит запуск камеры с сохранением фото в папку этого приложения
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(
                        getApplicationContext(),
                        "telsanix.driverpm.FileProvider",
                        this.photoFile
                );
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                cameraIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The absolute path is recorded under fotoKey, where onActivityResult reads it to
                // decode the picture.
                this.app.photoPaths.add(fotoKey, this.photoFile.getAbsolutePath());
            } else {
                // Older versions accept a plain file Uri as the camera output.
                Uri fileUri = Uri.fromFile(this.photoFile);
                this.app.photoPaths.add(fotoKey, this.photoFile.getAbsolutePath());
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            }
            // fotoKey also serves as the request code that onActivityResult receives.
            this.startActivityForResult(cameraIntent, fotoKey);
            return;
        } catch (ActivityNotFoundException e) {
            // Raised when no installed app can handle image capture.
            errorMessage = getResources().getString(R.string.your_device_does_not_support_shooting);
        } catch (Exception e) {
            errorMessage = e.getMessage();
        }
        // Reached only on failure, because success returns above.
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    public final boolean hasStoragePermission() {
        // True only when every listed permission is granted; the empty array used from Android 10
        // on returns true at once.
        for (String permission : storagePermissions) {

            if (ServiceStarter.checkPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only storage permission results are handled. A grant resumes capture for the photo at
        // currentPhotoIndex, and a denial closes the whole activity, dropping the questionnaire.
        if (requestCode == this.permissionRequestCode) {
            if (this.hasStoragePermission()) {
                this.openCamera(this.currentPhotoIndex);
            } else {
                Toast.makeText(this, "Permissions not granted by the user.", Toast.LENGTH_SHORT).show();
                this.finish();
            }
        }
    }

    public final File createImageFile() throws IOException {
        // The name prefix is JPEG_ plus the local date and time. createTempFile appends a unique
        // part and the .jpg suffix, so files created in the same second do not collide.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date());  // дата и время, строка которые потом описывают сохраняемый файл
        String imageFileName = "JPEG" + "_" + timeStamp + "_";   // сам сохраняемый файл
        // A subfolder of the app's own external pictures directory.
        File storageDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "StepperActivity");  // папка сохранения
        if (!storageDir.exists()) {
            if (!storageDir.mkdirs()) {
                // A failure only shows a toast; createTempFile below then throws an IOException to
                // the caller.
                Toast.makeText(this, "failed to create directory", Toast.LENGTH_LONG).show();
            }
        }
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir); // объект читаемый приложением
        photoFileUri = "file://" + imageFile.getAbsolutePath();  // строка с путем к файлу
        return imageFile;
    }

    public void requestPhoto(String photoKey) {
        try {
            // Resolves the name key to its index, which becomes both the request code and the
            // position in the photo lists; an unknown key gives -1.
            this.currentPhotoIndex = this.app.photoNameKeys.indexOf(photoKey);
            // Before Android 8 the camera opens with no permission check. From Android 8 on, a
            // missing permission prompts the user, and capture resumes in
            // onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (hasStoragePermission()) {  //If you have access to the external storage, do whatever you need
                    this.openCamera(this.currentPhotoIndex);
                } else {
                    PermissionRequester.requestPermissions(this, this.storagePermissions, this.permissionRequestCode);
                }
            } else {
                this.openCamera(this.currentPhotoIndex);
            }
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the read of "fileName" in onCreate.
        outState.putString("fileName", photoFileUri);
    }

    /**
     * Step verification errors and step changes trigger no action; both callbacks are empty.
     */
    @Override
    public void onError(StepVerificationError verificationError) {
    }

    @Override
    public void onStepSelected(int newStepPosition) {
    }

    // функция для вывода сообщения
    public void showSnackbar(String message) {
        try {
            // Anchored on the stepper layout; any failure is logged, not thrown.
            Snackbar.make(findViewById(R.id.stepperLayout), message, Snackbar.LENGTH_LONG).show();
        } catch (Exception e1) {
            this.app.logError(e1);
        }
    }

    @Override
    public void onReturn() {
        // Leaving the stepper backwards closes the activity without submitting.
        this.finish();
    }

    // вызывается на последней странице — отправка анкеты
    @Override
    public void onCompleted(View atomErrorView) {
        // Finishing the last step submits directly, without checking category visibility.
        submitForm();
    }

    /**
     * photoNum is an ordinal among active photos, not a list index; findActivePhotoIndex converts
     * it. With three active photos, calls with 0, 1 and 2 upload, and a call with 3 closes the
     * progress dialog and shows completionMessage.
     */
    public void sendPhoto(int photoNum, boolean resend) {
        int countSelectedPhotos = this.countSelectedPhotos();
        if (countSelectedPhotos > photoNum) {
            HashMap<String, String> params = new HashMap<>();
            // A resend shows a different message, adds repite=true and does not advance the
            // progress bar, so a retried photo is counted once.
            if (!resend) {
                progressDialog.setMessage(this.app.getResString(R.string.sending) + " " + this.app.photoTitles.get(this.findActivePhotoIndex(photoNum)));
                progressDialog.incrementProgressBy(1);
            } else {
                progressDialog.setMessage(this.app.getResString(R.string.resending) + " " + this.app.photoTitles.get(this.findActivePhotoIndex(photoNum)));
                params.put("repite", "true");
            }

            params.put("method_name", "driver_form_photo");
            params.put("base64photo", this.app.photoBase64.get(this.app.photoNameKeys.get(this.findActivePhotoIndex(photoNum))));
            // The server receives the ordinal as key and the photo's name key as name_fild.
            params.put("key", String.valueOf(photoNum));
            params.put("name_fild", this.app.photoNameKeys.get(this.findActivePhotoIndex(photoNum)));
            params.put("idbort", this.driverId);
            // Each photo is sent with the same response and error handler types as the form
            // itself.
            this.api.sendRequest(params, new DriverFormResponseHandler(this), new DriverFormErrorHandler(this));
        } else {
            // после окончания загрузки всех фото сворачиваем окошко загрузки и выходим пользователя в исходное состояние приложения
            progressDialog.dismiss();
            showMessageDialog("ok", completionMessage);
        }
    }
    // Это вывод окошка с текстом после завершения загрузки анкеты
    public void showMessageDialog(String type, String text) {
        // Only type "ok" gets a click action; for any other type the OK button just closes the
        // dialog.
        CompatAlertDialog dialog;
        DialogInterface.OnClickListener onClickListener = null;
        if (type.equals("ok")) {
            onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Saves the phone and password from the launching intent through saveLogin. It
                    // then opens the side menu activity if the application has none, otherwise
                    // asks that activity to connect when offline, and closes this activity.
                    String pass = getIntent().getStringExtra("pass");
                    String login = getIntent().getStringExtra("phone");
                    app.saveLogin(login, pass, false);

                    if (app.sidemenuActivity == null) {  // проверка на наличие открытого активити
                        app.openActivity(SidemenuSampleActivity.class);
                    } else {
                        if (!app.isOnLine()) app.sidemenuActivity.connect(3);
                    }

                    activity.finish();
                }
            };
        }
        CompatAlertDialog.Builder builder = new MaterialDialogBuilder(activity, R.style.Body_ThemeOverlay_MaterialComponents_MaterialAlertDialog);
        // The message, the OK text and the listener are written straight into the builder's
        // AlertParams before show.
        AlertController.AlertParams params = builder.params;
        params.mMessage = text;
        params.mPositiveButtonText = "ОК";
        params.mPositiveButtonListener = onClickListener;

        dialog = builder.show();

        // Both buttons are recoloured after show, once the dialog has created them.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.telsanix_logo_color));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.telsanix_logo_color));
    }

    // отправка анкеты
    public void submitForm() {
        try {
            String login = getIntent().getStringExtra("phone");
            String pass = getIntent().getStringExtra("pass");

            // блок создания JSON json=hash {}
            HashMap<String, String> submitParams = new HashMap<>();
            submitParams.put("method_name", "driver_form");
            submitParams.put("phone", login);

            // в массив json помещается данные
            JSONObject submitParamsJSON = new JSONObject();
            submitParamsJSON.put("pass", pass);
            submitParamsJSON.put("phone", login);
            // телефон предка, если он задан и отличается от текущего
            if (!this.app.parentPhone.equals("") && !this.app.parentPhone.equals(login))
                submitParamsJSON.put("phone_predka", this.app.parentPhone);

            // цикл для заполнения текстовых полей
            for (int i = 0; i < editTextKeys.size(); i++) {
                submitParamsJSON.put(editTextKeys.get(i), editTextValues.get(i).trim());
            }

            // цикл для заполнения полей со скроллингом
            for (int i = 0; i < spinnerKeys.size(); i++) {
                Spinner spinner = spinners.get(i);
                // Spinners send the displayed option text, not the mapped value that the filters
                // use; a spinner with nothing selected is left out.
                if (spinner != null && spinner.getSelectedItem() != null) {
                    String value = spinner.getSelectedItem().toString();
                    submitParamsJSON.put(spinnerKeys.get(i), value);
                }
            }

            // цикл для заполнения полей с подсказками
            for (int i = 0; i < autoCompleteKeys.size(); i++) {
                submitParamsJSON.put(autoCompleteKeys.get(i), autoCompleteValues.get(i).trim());
            }
            submitParams.put("json", submitParamsJSON.toString());

            // The maximum is the number of active photos plus one for the form; two active photos
            // give 3.
            showProgressDialog(this.countSelectedPhotos() + 1);
            this.api.sendRequest(submitParams, new DriverFormResponseHandler(this), new DriverFormErrorHandler(this));
        } catch (Exception e1) {
            // Any failure while building or sending shows a toast. If it happens before
            // showProgressDialog, no progress dialog appears.
            Toast.makeText(this, "Error -> " + e1.getMessage(), Toast.LENGTH_SHORT).show();
            e1.printStackTrace(System.out);
        }
    }
}

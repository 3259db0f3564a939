/*
 * Activity that builds the driver's order screen and its dialogs. It lays buttons out in a grid,
 * renders server text that carries inline style blocks, places phone calls, and shows alert,
 * confirm, navigation, rating, slider and choice dialogs. Most user choices are sent to the server
 * through app.sendCommand with an "01:", "02:" or "05:" prefix. The slider and choice handlers
 * then wake the shared app.pollingThread by clearing its message and interrupting and notifying it
 * under its monitor. Shared state such as orderActive, orderType and the trip totals lives on the
 * OsmandApplication in app.
 */
package telsanix.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

import phasedseekbar.PhasedSeekBar;
import unnamed.CarMarker;
import unnamed.CustomTimeDialog;
import unnamed.DialogCountdown;
import unnamed.GpsController;
import unnamed.PollingThread;
import unnamed.SeekBarDrawableAdapter;
import unnamed.SeekBarInteractionListener;
import unnamed.WorksheetCallback;
import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;

public class Worksheet extends Activity  implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
LocationListener, WorksheetCallback {
	/**
	 * Static handle to the activity, used as the Context for the rating intent and the dialog
	 * countdown.
	 */
	public static Worksheet instance;
	public Dialog dialog;
	public TextView statusText;
	public LinearLayout actionPanel;
	public Button secondaryButton;
	/**
	 * Set by setupSlider and reset to the middle phase when a swipe is released short of an end.
	 */
	public PhasedSeekBar phasedSeekBar;
	public Button startTaxometrButton;
	public SharedPreferences prefs;
	public CarMarker carMarker;
	public Button [] buttons;
	public Button [] buttons2;
	/**
	 * Filled by showChoiceDialog with the "label:command" entries that follow the title; the item
	 * click handler reads the command part again by index.
	 */
	public String [] choices;
	public String [] choiceLabels;
	public TextView logView;
	public TextView infoText;
	public OsmandApplication app;
	public GpsController gpsController;
	public Handler handler = new Handler();
	public boolean busy = false;
	public boolean active = false;
	public int counter = 0;
	/**
	 * Used by the slider as the swipe threshold: a swipe must cover more than a quarter of this
	 * width.
	 */
	public int screenWidth = 0;
	public String lastTag = "";
	/**
	 * The current choice dialog; showChoiceDialog calls dismissDialog() before replacing it.
	 */
	public AlertDialog alertDialog = null;
	public int photoRequestCode = 1888;
	public String lastError = "";
	public volatile boolean busy2 = false;
	public long startTime = 0L;
	public CustomTimeDialog listener = null;

	/* Lays the buttons out in a grid given as "rowsxcolumns" */
	public final void arrangeButtonGrid(String markup, int landWidth, int landHeight) {
		try {
			// Markup without an "x" leaves the layout unchanged.
			if (markup.contains("x")) {
	        	LinearLayout linearLayout = (LinearLayout) app.mainView.findViewById(R.id.buttonLayout);
	        	linearLayout.setOrientation(LinearLayout.VERTICAL);
	        	int k=buttons2.length;

	        	String [] xxx=markup.split("x");
	        	int horizontalLength;
	        	int verticalLength;
	        	// In portrait the grid is taken as written. In landscape the column count is
	        	// doubled and the row count halved, so "4x3" becomes 2 rows of 6. Integer division
	        	// drops a remainder: "5x3" gives 2 rows of 6, 12 slots.
	        	if (landWidth < landHeight) {
	        		horizontalLength = Integer.parseInt(xxx[1]);
					verticalLength = Integer.parseInt(xxx[0]);
				} else {
					horizontalLength = Integer.parseInt(xxx[1])*2;
					verticalLength = Integer.parseInt(xxx[0])/2;
				}

				for (int w = 0; w < verticalLength; w++) {
					LinearLayout newLinearLayout = new LinearLayout(this);
					newLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					newLinearLayout.setLayoutParams(layoutParams);

					// A weight sum equal to the column count, with weight 1 per button, gives
					// every button the same width. A short last row therefore leaves empty space
					// instead of stretching its buttons.
					newLinearLayout.setWeightSum(horizontalLength);
					for (int i = 0; i < horizontalLength; i++) {
						// Row-major slot number. With 3 columns, row 1 column 2 is slot 5.
						final int index = w*horizontalLength+i;
						// Once the buttons run out, the inner loop stops. The outer loop still
						// adds the remaining rows, and those rows are empty.
						if (k <= index) {
							break;
						}
						TableLayout.LayoutParams lay = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT, 1F);
						buttons2[index].setLayoutParams(lay);
						newLinearLayout.addView(buttons2[index]);
					}
					linearLayout.addView(newLinearLayout);
				}

			}
		} catch (Exception ex) {
    		// Any parse failure, such as non-numeric markup, is only logged, so the grid stays
    		// partly built.
    		app.logError(ex);
		}
	}

	public void makeCall(String str, Activity act) {
		String callManager = app.getResString(R.string.call_manager);
		// A comma means several numbers: the manager label is stripped and the user picks one from
		// a dialog. A single number is dialled directly.
		if (str.contains(",")) {
			str = str.replace(callManager, "").trim();
			String[] callNumber = str.split(",");
			app.showCallDialog(callManager, callNumber, act);
		} else {
			// Nothing happens without the CALL_PHONE permission. The server is notified only when
			// online, but the call proceeds either way.
			if (app.hasPermission(act, Manifest.permission.CALL_PHONE)) {
				if(app.isOnLine()){
					app.sendCommand("05:ring_to_disp");
				}
				String uri = "tel:" + str.replace(callManager, "").trim();
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse(uri));
				startActivity(intent);
			}
		}
	}

	/* Shows text with inline style blocks "{<attr,attr,text=...>}" as separate text views */
	public final void showFormattedText(String text, TextView textControl) {
		try {
	        // Font size comes from a string preference, default "20". A non-numeric value throws
	        // and falls to the outer catch, so nothing is shown.
	        int psize = Integer.valueOf(prefs.getString(getString(R.string.pref_fontOrderDialog), "20")) ;
			ArrayList<String> styleList = new ArrayList<String>();
			String regexp = "\\{<(.*?)>\\}";
			Pattern pattern = Pattern.compile(regexp);

			Matcher matcher = pattern.matcher(text);
			String temp = text;
			// Each "{<...>}" block is collected in order and replaced with a "[tv]" marker. For
			// example, "Hi {<b,s=24,text=Bold>} end" becomes "Hi [tv] end" with styleList holding
			// "b,s=24,text=Bold".
			while (matcher.find()) {
				styleList.add(matcher.group(1));
				temp = temp.replace(matcher.group(), "[tv]");
			}
			int size1 = styleList.size();
			// Text with no style blocks is shown in the given control at the preference size.
			if (size1 == 0) {
				textControl.setTextSize(TypedValue.COMPLEX_UNIT_SP, psize);
				textControl.setText(temp);
				return;
			}

			String[] textSplit = temp.split("\\[tv\\]");

			ArrayList<String> myArr  = new ArrayList<String>();

			boolean textFinished = false;
			boolean styleFinished = false;
			int i = 0;
			int j = 0;
			// Alternates plain text pieces and style blocks until both run out. Blank pieces are
			// skipped, so text that starts with a block still yields the block first. The example
			// gives "Hi", "b,s=24,text=Bold", "end".
			do  {
				if (i < textSplit.length) {
					String s = textSplit[i];
					if (s != null && !s.trim().equals("")) {
						myArr.add(s.trim());
					}
					i++;
				} else {
					textFinished = true;
				}

				if (j < size1) {
					myArr.add(styleList.get(j).trim());
					j++;
				} else {
					styleFinished = true;
				}
			} while (!(textFinished && styleFinished));

			//в myArr все строки с текстом и со стилями
			LinearLayout mainLayout = (LinearLayout) app.mainView.findViewById(R.id.contentPanelMultyTextView);
			// The single control is hidden and replaced by one TextView per piece, added to
			// contentPanelMultyTextView.
			textControl.setVisibility(View.GONE);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.bottomMargin = 0;
			layoutParams.topMargin = 0;
			layoutParams.leftMargin = 0;
			layoutParams.rightMargin = 0;

			for (int k = 0; k < myArr.size(); k++) {
				String sRow = myArr.get(k);
				TextView myTxt = new TextView(this);
				myTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, psize);
				myTxt.setTextColor(Color.parseColor("#000000"));

				// Only pieces containing ",text=" are styled. The attributes before it are split
				// on commas, and everything after the first ",text=" is the displayed text.
				if (sRow.contains(",text=")) {
					try {
						String[] thisRow = sRow.split(",text=");
						String[] thisAttr = thisRow[0].split(",");
						String thisText = thisRow[1];
						int rowSize = psize;

						for (int e = 0; e < thisAttr.length; e++) {
							myTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, psize);
							myTxt.setTextColor(Color.parseColor("#000000"));
							// The checks form an else-if chain, so each attribute matches only the
							// first test it passes. "s=" sets the size, "cf=" the background
							// colour and "ct=" the text colour, both as hex after "#". Otherwise
							// any "b" gives bold and any "i" gives italic.
							if (thisAttr[e].contains("s=")) {
								rowSize = Integer.valueOf(thisAttr[e].split("=")[1]);
							} else if (thisAttr[e].contains("cf=")) {
								myTxt.setBackgroundColor(Color.parseColor("#" + thisAttr[e].split("=")[1]));
							} else if (thisAttr[e].contains("ct=")) {
								myTxt.setTextColor(Color.parseColor("#" + thisAttr[e].split("=")[1]));
							} else if (thisAttr[e].contains("b")) {
								myTxt.setTypeface(null, Typeface.BOLD);
							} else if (thisAttr[e].contains("i")) {
								myTxt.setTypeface(null, Typeface.ITALIC);
							}
						}
						myTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, rowSize);
						myTxt.setText(thisText);
					} catch (Exception e1) {
						app.logError(e1);
					}
				} else {
					// Plain text pieces, and style blocks without ",text=", are shown as their raw
					// string.
					myTxt.setText(sRow);
				}
				mainLayout.addView(myTxt);
			}

		} catch (Exception e) {
			app.logError(e);
		}
	}

	public void showAlert(String title, String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String yes = app.getResString(R.string.yes);
        String error = app.getResString(R.string.error);
		// Only alerts whose title equals the localized error string are written to the event log.
		if (title.equals(error)) {
			app.logEvent(error, text);
		}
	    builder.setTitle(title)
	    .setMessage(text)
	    .setCancelable(false)
	    .setPositiveButton(yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				String logText = app.getResString(R.string.pressed_button);
				app.logEvent(logText, yes);
			}
		});
	     builder.setInverseBackgroundForced(true);
	    AlertDialog alert = builder.create();	    
	    alert.show();
	}	
	
	public void showConfirmDialog(String title, String text, final String param) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String yes = app.getResString(R.string.yes);
			String no = app.getResString(R.string.no);

			builder.setTitle(title)
			.setMessage(text)
			.setCancelable(false)
			.setPositiveButton(yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					try {
						if (app.isOnLine())	{
							// A nonzero lastStartTime means a route timer has run, so idle time is
							// applied using the "prostoi_t_free" setting before the trip is
							// reported.
							if (app.routeSource.lastStartTime != 0L) {
								int pr = app.getIntSetting("prostoi_t_free");
								app.routeSource.setIdleTime(true, pr);
							}
							String cmd;
						    // orderType 0 reports the full trip: param, computed distance value,
						    // totals, pauses, night price, zone flag, order id and the priceInfo
						    // summary. orderType 1 sends only param, the pause price and the price
						    // details. Other types send nothing.
						    if (app.orderType == 0){
							    double d = app.getDistance(false, true);
							    String distance = String.valueOf(app.formatValue(d));
								String negotiatedPrice = "0";
								// The secondary route's value is reported as price_for_driver. It
								// stays "0" when there is no secondary route.
								if (app.routeSource.secondaryRoute!=null) {
									double negotiatedDistance = app.routeSource.secondaryRoute.getDistance(false, true);
									negotiatedPrice = String.valueOf(app.formatValue(negotiatedDistance));
								}

							    String strCar = "01:" + param + "=" + distance + ";S_=" + Math.round(app.totalDistance) + ";t_=" + Math.round(app.totalTimeMs / 1000.) + ";ps=" + Math.round(app.pauseSeconds) + ";pt=" + Math.round(app.pauseTime) + ";pp=" + Math.round(app.pausePrice) + ";p_sms=" + String.valueOf(app.smsSent) + ";pn=" + Math.round(app.nightPrice) + ";r=" + Math.round(app.rate) + ";s_mg=" + Math.round(app.routeSource.waitingMinutes) + ";za_zonu=" + Math.round(app.zoneFlag) + ";id_order=" + app.getStringSetting("id_order_tek") + ";cena_s_uchetom_bespl=" + app.getDistance(true, true) + ";time_t=" + app.routeSource.elapsedMs / 1000L + ";price_za_podachu=" + app.pickupPrice + ";price_for_driver=" + negotiatedPrice + ";" + app.priceInfo.format();
							    cmd = strCar;
							    app.sendCommand(cmd);
						    } else if (app.orderType == 1){
							    app.getDistance(false, true);
							    String speedChPC = "01:" + param + ";pp=" + Math.round(app.pausePrice) + ";" + app.priceInfo.details;
							    app.sendCommand(speedChPC);
						    }
						}
				        // The panel is cleared whether or not the report was sent, including when
				        // offline.
				        infoText.setText("");
				        statusText.setText("");
				        statusText.setTextColor(Color.WHITE);
						actionPanel.setVisibility(View.GONE);
					} catch (Exception e) {
						app.logError(e);
					}
				}
			}).setNegativeButton(no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
     
			builder.setInverseBackgroundForced(true);
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception w) {
			app.logError(w);
		}
	}

	public final void showRatingDialog(String text, String[] buttonTexts, String[] buttonCommands, String time, int countPlaySound, String orderId) {
		// Opens the rating screen and passes the dialog texts, button labels, button commands,
		// time and sound count as intent extras.
		Intent intent = new Intent(instance, RatingStarActivity.class);
		intent.putExtra("text", text);
		intent.putExtra("time", time);
		intent.putExtra("countPlaySound", countPlaySound);
		intent.putExtra("dialog_id_order", orderId);
		intent.putExtra("textbutton", buttonTexts);
		intent.putExtra("buttons_command", buttonCommands);
		startActivity(intent);
	}

	public void showNavigateDialog(JSONArray array) {
		try {
			String message = array.get(3).toString();
			// Two fixed buttons, "navigation:navigate" and "cancel:cancel", built as
			// "label:command" pairs.
			String[] dialogButtons = (app.getResString(R.string.navigation) + ":navigate;"
					+ app.getResString(R.string.cancel) + ":cancel").split(";");
			// Only the last bracketed group is kept. For "Go to (1.5,2.5)" the coordinates are
			// "1.5,2.5" and the text is "Go to ".
			Matcher matcher = Pattern.compile("\\((.*?)\\)").matcher(message);
			String coordinates = "";
			while (matcher.find()) {
				coordinates = matcher.group(1);
			}
			String text = message.replace("(" + coordinates + ")", "");
			String[] coords = coordinates.split(",");
			// the coordinates in brackets must be numeric
			Double.parseDouble(coords[1]);
			// With no brackets, or a non-numeric or missing part, parsing throws. The catch only
			// logs, so no dialog appears.
			Double.parseDouble(coords[0]);
			// The "30000:cancel" timeout string sends the cancel command when it fires; 30000 is
			// presumably milliseconds.
			app.showButtonsDialog(this, text, dialogButtons, "30000:cancel", 0, "", "", "");
		} catch (Exception e) {
			app.logError(e);
		}
	}

	public void updateStartButton(boolean isOrderAccepted) {
		// The button is only managed when the setting equals 1. It is visible only for an accepted
		// order while taxometrState is empty.
		if (startTaxometrButton != null && app.getIntSetting("show_start_taxometr_na_pervoi_vkladke") == 1) {
			if (isOrderAccepted && app.taxometrState.equals("")) {
				startTaxometrButton.setVisibility(View.VISIBLE);
			} else {
				startTaxometrButton.setVisibility(View.GONE);
			}
		}
	}

    public void setupSlider(String[] commands, final Dialog ldialog) {
    	try{
	    	final Resources res = getResources();
	
	        final LinearLayout sliderLayout = (LinearLayout)ldialog.findViewById(R.id.sliderLayout);
	        LinearLayout buttonLayout = (LinearLayout)ldialog.findViewById(R.id.buttonLayout);
	        sliderLayout.setVisibility(View.VISIBLE);
	 		buttonLayout.setVisibility(View.GONE);
	        phasedSeekBar = (PhasedSeekBar) ldialog.findViewById(R.id.psb_hor);
	
	        SeekBarDrawableAdapter pcblAdapter = new SeekBarDrawableAdapter(res,
	            new int[] {R.drawable.btn_like_selector, R.drawable.btn_triangle_selector, R.drawable.btn_unlike_selector});
	        
	        phasedSeekBar.setAdapter(pcblAdapter);
	        // Each command is "label:command". commands[0] belongs to the left end (phase 0) and
	        // commands[1] to the right end (phase 2).
	        String[] button1 = commands[0].split(":");
	        
			final String slider_text1 = button1[0];
			final String command1 = button1[1];
			
	        String[] button2 = commands[1].split(":");
	        final String slider_text3 = button2[0];
			final String command3 = button2[1];
	        phasedSeekBar.setInteractionListener(new SeekBarInteractionListener() {
				// Per-listener gesture state: i counts MOVE events since the last DOWN, and start
				// and end hold the raw progress at DOWN and at the latest MOVE.
				public int i = 0;
				public int start = 0;
				public int end = 0;

				@Override
			    public void onInteraction(int rawProgress, int phaseProgress, int phase, MotionEvent motionEvent) {
			    	if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
		                i = 0;
		                start = rawProgress;
		            }
		            else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
		                i++;
		                end = rawProgress;
		            }
		            int distition = Math.abs(end-start);
		            // a long enough swipe to one of the ends
		            if ((phase == 0 || phase == 2) && i > 4 && distition > screenWidth / 4) {
		            	// Once an order's choice is sent, orderActive is false, so later move
		            	// events of the same gesture do nothing.
		            	if (!app.orderActive) {
		            		return;
		            	}
		            	String slider_text = "";
		            	String sliderCommand = "";
		            	if (phase == 0) {
		            		slider_text = slider_text1;
		            		sliderCommand = command1;
		            		// The left end also records a start time, read from the command by
		            		// readStartTime with the current time as fallback. It starts the shift
		            		// timer and stores the time as "timeStartDriver".
		            		long t = System.currentTimeMillis();
		            		t = readStartTime(sliderCommand, t);
		            		startShiftTimer(t);
		            		app.setSetting("timeStartDriver", String.valueOf(t));
		            	} else if (phase == 2) {
		            		slider_text = slider_text3;
		            		sliderCommand = command3;
		            	}
		            	if (app.isOnLine()) {
		            		app.logEvent(app.getResString(R.string.pressed_button), slider_text);
		            		try {
		            			showOrderInfo();
		            			app.sendCommand("02:" + sliderCommand);
		            		} catch (Exception ex) {
		            			app.logError(ex);
		            		}
		            		PollingThread pollingThread = app.pollingThread;
		            		if (pollingThread != null) {
		            			// notify() needs the thread's monitor, hence the synchronized
		            			// block. Clearing message and interrupting makes the polling
		            			// thread wake with no pending message.
		            			synchronized (pollingThread) {
		            				app.pollingThread.message = "";
		            				app.pollingThread.interrupt();
		            				app.pollingThread.notify();
		            			}
		            		}
		            		app.orderActive = false;
		            		ldialog.dismiss();
		            		return;
		            	}
		            	// When offline, nothing is sent, orderActive stays true and the dialog
		            	// stays open, so the driver can swipe again.
		            	showAlert(app.getResString(R.string.error),
		            			app.getResString(R.string.last_action_failed_the_connection_to_the_server_is_lost));
		            	return;
		            }
		            // A release that did not trigger an action snaps the slider back to the middle
		            // phase.
		            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
		            	phasedSeekBar.setPosition(1);
		            }
			    }
			});
			} catch(Exception ex) {
				app.logError(ex);
			}
	}
    
    public void showChoiceDialog(String [] commands, String button, String timeout, int countPlaySound) {
		try {
			// commands[0] is the title and the rest are "label:command" entries. A single-element
			// array gives an empty list.
			String [] tempArray = new String[commands.length-1];
			final String title = commands[0];
			for (int j = 1; j < commands.length; j++) {
				tempArray[j-1] = commands[j];
			}
			choices = tempArray;
			choiceLabels = choices.clone();
			for (int j = 0; j < choices.length; j++) {
				choiceLabels[j] = choices[j].split(":")[0];
			}

			// The literal string "null" disables the timeout. Otherwise a new polling thread is
			// created from it, and its part before ":" is the countdown in seconds.
			if (!timeout.equals("null")) {
				 app.pollingThread = new PollingThread(timeout, app);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setCancelable(false);
		    builder.setItems(choiceLabels, new DialogInterface.OnClickListener() {
		    	@Override
		    	public void onClick(DialogInterface dialog, int item) {
					if (!app.isOnLine()) {
						finish();
					}
		    		try {
		    			showOrderInfo();
				        // The item position selects the same index in choices, whose part after
				        // ":" is sent with the "02:" prefix.
				        app.sendCommand("02:" + choices[item].split(":")[1]);
					} catch (Exception e) {
						logView.append("encrypt" + e.getMessage());
						app.logError(e);
					}
					PollingThread pollingThread = app.pollingThread;
					if (pollingThread != null) {
						synchronized (pollingThread) {
				            app.pollingThread.message = "";
				            app.pollingThread.interrupt();
				            app.pollingThread.notify();
					    }
					}
				    dialog.dismiss();
				}
		    });
		    
		    // button is "label:command" for the positive button; the Back key sends the same
		    // command.
		    final String [] parts = button.split(":");
		    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    	@Override
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
					// Back is consumed (returns true) after sending, so the dialog cannot be
					// dismissed without a choice. Other keys are passed on.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (!app.isOnLine()) {
							finish();
						}
						try {
							showOrderInfo();
					        app.sendCommand("02:" + parts[1]);
						} catch (Exception ex) {
							logView.append("encrypt" + ex.getMessage());
							app.logError(ex);
						}
						PollingThread pollingThread = app.pollingThread;
						if (pollingThread != null) {
							synchronized (pollingThread) {
					            app.pollingThread.message = "";
					            app.pollingThread.interrupt();
					            app.pollingThread.notify();
						    }
						}
						arg0.dismiss();
						return true;
					}
					return false;
				}
			    });

		    builder.setPositiveButton(parts[0], new DialogInterface.OnClickListener() {
		    	@Override
		    	public void onClick(DialogInterface dialog, int which) {
					if (!app.isOnLine()) {
						finish();
					}
					try {
						showOrderInfo();
				        app.sendCommand("02:" + parts[1]);
					} catch (Exception ex) {
						logView.append("encrypt" + ex.getMessage());
						app.logError(ex);
					}
					PollingThread pollingThread = app.pollingThread;
					if (pollingThread != null) {
						synchronized (pollingThread) {
				            app.pollingThread.message = "";
				            app.pollingThread.interrupt();
				            app.pollingThread.notify();
					    }
					}
					dialog.dismiss();
				}
		    });
		    dismissDialog();
		    alertDialog = builder.create();
		    alertDialog.show();
		    if (!timeout.equals("null")) {
		    	// The countdown takes the seconds before ":" in timeout, along with the dialog,
		    	// the title and the sound count.
		    	new DialogCountdown(instance, alertDialog, -1, Integer.parseInt(timeout.split(":")[0]), title, title, countPlaySound);
			}
		    
		} catch(Exception e) {
			  app.logError(e);
		}
	}
}

/*
 * Shows the sign-up screen as a fragment and sends the completed form to the server. It colours
 * the logo and controls from stored project settings, and on load it shows a terms dialog that the
 * user pages through. The register button's handler checks the password locally, then the network
 * and the mobile number, and then sends a JSON POST with Basic auth through Volley. A reply with a
 * non-zero count saves the first returned biker into default shared preferences and switches to
 * the verification screen; most failures show an alert that closes itself. The two fields are
 * shared between onCreateView and itemClicked.
 */
package gr.cytaza.gonbikeandroidnaousa;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends MyFragment {
	/**
	 * Set in onCreateView and read by itemClicked and the click handlers; both must be assigned
	 * before the checkbox listener can run.
	 */
	Button registerButton;
	CheckBox terms_checkbox;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ApiHelper.setupContext(getActivity());
		View view = inflater.inflate(R.layout.activity_register, container, false);
        //Load custom settings
        SharedPreferences prefs;
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Uses the project label saved in default preferences as the screen title, or an empty
        // title if none is stored.
        getActivity().setTitle(prefs.getString("ProjectLabel", ""));

       //Load Project Logo
		String projectLogo = prefs.getString("ProjectLogo", "");
		Log.wtf("Project Logo", projectLogo);
		// With no logo stored, getString returns the "" default and the app's own logo is shown.
		if (!projectLogo.isEmpty()) {
			// The base server URL comes from secure storage, and the logo file name is appended
			// under the project images path.
			String api_URL = SecurePreferences.getStringValue(getContext(),"api_url", "");
			new DownloadImageTask((ImageView) view.findViewById(R.id.project_logo)).execute(api_URL + "/images/projects/" + projectLogo);
		} else {
			String api_URL = SecurePreferences.getStringValue(getContext(),"api_url", "");
			new DownloadImageTask((ImageView) view.findViewById(R.id.project_logo)).execute(api_URL + "/images/logo.png");
		}

        //Set any custom Color
        String projectColor = prefs.getString("ProjectColor", "");
        Log.wtf("ProjectColor", projectColor);
        // With the "" default an unset color is empty rather than null, so Color.parseColor
        // throws; the catch only prints the trace, and any views not reached keep their layout
        // colors.
        if(projectColor != null) {
			try {
				terms_checkbox = (CheckBox) view.findViewById(R.id.checkBox);
                terms_checkbox.setTextColor(Color.parseColor(projectColor));
				registerButton = (Button) view.findViewById(R.id.btn_signup);
				registerButton.setBackgroundColor(Color.parseColor(projectColor));
                TextView link_login = (TextView) view.findViewById(R.id.link_login);
                link_login.setTextColor(Color.parseColor(projectColor));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Assigned again because the try block above can stop before reaching these lines, for
		// example when the color is empty.
		terms_checkbox = (CheckBox) view.findViewById(R.id.checkBox);
		registerButton = (Button) view.findViewById(R.id.btn_signup);
		terms_checkbox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				itemClicked(v);
			}
		});

        //Show terms on load
        final View myScrollView = inflater.inflate(R.layout.scroll_text, null, false);
        TextView tv = (TextView) myScrollView.findViewById(R.id.textViewWithScroll);
        String terms1 = getResources().getString(R.string.terms_1);
        String terms2 = getResources().getString(R.string.terms_2);
        String terms3 = getResources().getString(R.string.terms_3);
        String terms4 = getResources().getString(R.string.terms_4);
        // The four string resources are joined into one HTML text; the same join is repeated for
        // the terms link below.
        String terms = (terms1+terms2+terms3+terms4);
        tv.setText(Html.fromHtml(terms));
		// Cannot be cancelled by back or an outside tap; the empty OK listener only makes the
		// button appear, and its behavior is replaced below.
		final AlertDialog customDialog = new AlertDialog.Builder(getActivity())
				.setView(myScrollView)
				.setTitle(getResources().getString(R.string.code_terms_capital))
				.setCancelable(false)
				.setIcon(R.drawable.terms)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
		// getButton returns the button only after show(); a View listener set on it replaces the
		// dialog's own click handling, so tapping OK no longer closes the dialog by itself.
		Button positiveButton = customDialog.getButton(AlertDialog.BUTTON_POSITIVE);

		// Scroll one page per click; close the dialog once the end of the terms is reached
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.wtf("ScrollView", "Clicked ok");
				ScrollView sv = (ScrollView) myScrollView.findViewById(R.id.scrollView1);
				TextView tv = (TextView) myScrollView.findViewById(R.id.textViewWithScroll);
				int textTotalHeight = tv.getHeight();
				int PageHeight = sv.getHeight();
				int scrollY = sv.getScrollY();
				Log.wtf("ScrollView textTotalHeight",String.valueOf(textTotalHeight));
				Log.wtf("ScrollView PageHeight",String.valueOf(PageHeight));
				Log.wtf("ScrollView scrollY",String.valueOf(scrollY));
				// Example: text 3000 px tall, page 1000 px; taps at scrollY 0 and 1000 scroll to
				// 1000 and 2000, and the tap at 2000 is not below 3000-1000, so the dialog closes.
				if(scrollY < textTotalHeight-PageHeight) {
					Log.wtf("ScrollView ", "IF 1");
					int ScrollAmount = PageHeight;
					sv.smoothScrollTo(0, scrollY + ScrollAmount);
				} else {
					Log.wtf("ScrollView ", "IF 2");
					customDialog.dismiss();
				}
			}
		});

        //Show terms OnClick
        TextView termslink = (TextView) view.findViewById(R.id.termslink);
        // Opens a second, non-cancellable copy of the terms as a plain message; OK only dismisses
        // it, with no paging.
        termslink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert11 = alertDialog.create();
                alert11.setTitle(getResources().getString(R.string.code_terms_capital));
                String terms1 = getResources().getString(R.string.terms_1);
                String terms2 = getResources().getString(R.string.terms_2);
                String terms3 = getResources().getString(R.string.terms_3);
                String terms4 = getResources().getString(R.string.terms_4);
                String terms = (terms1+terms2+terms3+terms4);
                alert11.setMessage(Html.fromHtml(terms));
                alert11.setIcon(R.drawable.terms);
                alert11.setCancelable(false);
                alert11.show();
            }
        });

        //Go To Sign In
        TextView link_login = (TextView) view.findViewById(R.id.link_login);
        link_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login screen replaces this one without being added to the back stack, so
                // back does not return here through this transaction.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                transaction.replace(R.id.content_fragment, new LoginActivity());
                transaction.commit();
            }
        });

        //Register
        final EditText input_first_name = (EditText) view.findViewById(R.id.input_first_name);
        final EditText input_last_name = (EditText) view.findViewById(R.id.input_last_name);
        final EditText input_email = (EditText) view.findViewById(R.id.input_email);
        final EditText input_password = (EditText) view.findViewById(R.id.input_password);
        final EditText input_reenter_password = (EditText) view.findViewById(R.id.input_reEnterPassword);
        final IntlPhoneInput  input_mobile = (IntlPhoneInput) view.findViewById(R.id.input_mobile);
        final EditText input_address = (EditText) view.findViewById(R.id.input_address);
        final EditText input_birth_year = (EditText) view.findViewById(R.id.input_birth_year);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Disables the button for 1500 ms after each tap so a quick double tap cannot
				// start two sign-ups.
				registerButton.setEnabled(false);
				registerButton.postDelayed(new Runnable(){

					public void run(){
						registerButton.setEnabled(true);
					}

				},1500);
				// The text is validated as it is compared and sent, so surrounding spaces fail.
				if (!isValidPassword(input_password.getText().toString())) {
					final AlertDialog alert11 = new AlertDialog.Builder(getActivity()).create();
					alert11.setTitle(getResources().getString(R.string.code_signup_failure));
					alert11.setMessage(getResources().getString(R.string.code_password_requirements));
					alert11.setIcon(R.drawable.user_not_found);
					alert11.show();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							alert11.dismiss();
						}
					}, 4000);
				} else if (!(Objects.equals(input_password.getText().toString(), input_reenter_password.getText().toString())) || isEditTextEmpty(input_password)) {
                    //alert
                    final AlertDialog alert11 = new AlertDialog.Builder(getActivity()).create();
                    alert11.setTitle(getResources().getString(R.string.code_signup_failure));
                    alert11.setMessage(getResources().getString(R.string.code_update_passwords_missmatch));
                    alert11.setIcon(R.drawable.user_not_found);
                    alert11.show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            alert11.dismiss();
                        }
                    }, 1600);
                } else {
					// Without a connection the tap does nothing beyond the short button disable.
					if (isNetworkAvailable()) {
						if (input_mobile.isValid()) {
							final String number = input_mobile.getNumber();
							// Stays visible until one of the two Volley listeners dismisses it.
							final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading),getResources().getString(R.string.code_please_wait));
							//API URL
							String api_URL = SecurePreferences.getStringValue(getContext(), "api_url", "");
							String api_endpoint = api_URL + "/api/biker/add";
							//POST parameters
							JSONObject object = new JSONObject();
							try {
								object.put("first_name", input_first_name.getText().toString());
								object.put("last_name", input_last_name.getText().toString());
								object.put("email", input_email.getText().toString());
								object.put("password", input_password.getText().toString());
								object.put("address", input_address.getText().toString());
								object.put("birth_year", input_birth_year.getText().toString());
								object.put("mobile", number.toString());
								object.put("balance", "0");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, api_endpoint, object, new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									progress.dismiss();
									// The progress dialog is dismissed first so it never lingers;
									// if the fragment is no longer attached, no alert or
									// navigation is attempted.
									if (!isAdded()) {
										return;
									}
									try {
										// A count of "0" means no biker was returned, which this
										// screen reports as missing information; any other value
										// takes the first entry of the "bikers" array.
										if (!(response.getString("count").toString().equals("0"))) {
											SharedPreferences prefs;
											prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
											SharedPreferences.Editor editor = prefs.edit();
											// Each getString throws JSONException when a key is
											// absent; the catch below then shows the failure
											// alert, and because apply() is never reached none of
											// these edits are saved.
											editor.putString("UserID", response.getJSONArray("bikers").getJSONObject(0).getString("id").toString());
											editor.putString("UserFirstname", response.getJSONArray("bikers").getJSONObject(0).getString("first_name"));
											editor.putString("UserLastname", response.getJSONArray("bikers").getJSONObject(0).getString("last_name"));
											editor.putString("UserEmail", response.getJSONArray("bikers").getJSONObject(0).getString("email"));
											editor.putString("UserMobile", response.getJSONArray("bikers").getJSONObject(0).getString("mobile"));
											editor.putString("UserAddress", response.getJSONArray("bikers").getJSONObject(0).getString("address"));
											editor.putString("UserBirthYear", response.getJSONArray("bikers").getJSONObject(0).getString("birth_year"));
											editor.putString("UserMobileVerified", response.getJSONArray("bikers").getJSONObject(0).getString("mobile_verified").toString());
											editor.putString("UserPaymentVerified", response.getJSONArray("bikers").getJSONObject(0).getString("payment_verified").toString());
											editor.putString("UserAvatar", response.getJSONArray("bikers").getJSONObject(0).getString("avatar").toString());
											// The balance arrives as a string and is stored as a
											// float, e.g. "2.50" becomes 2.5f.
											float balance = Float.parseFloat(response.getJSONArray("bikers").getJSONObject(0).getString("balance"));
											editor.putFloat("UserBalance", balance);
											editor.apply();
											// Switches to the verification screen only after the
											// profile has been applied to preferences.
											FragmentTransaction transaction = getFragmentManager().beginTransaction();
											transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
											transaction.replace(R.id.content_fragment, new VerificationActivity());
											transaction.commit();
										} else {
											final AlertDialog alert11 = new AlertDialog.Builder(getActivity()).create();
											alert11.setTitle(getResources().getString(R.string.code_signup_failure));
											alert11.setMessage(getResources().getString(R.string.code_info_required));
											alert11.setIcon(R.drawable.user_not_found);
											alert11.show();
											new Handler().postDelayed(new Runnable() {
												@Override
												public void run() {
													alert11.dismiss();
												}
											}, 2000);
										}
									} catch (JSONException e) {
										// A reply that lacks count, bikers or one of the biker
										// fields lands here and shows the same alert as a zero
										// count.
										final AlertDialog alert11 = new AlertDialog.Builder(getActivity()).create();
										alert11.setTitle(getResources().getString(R.string.code_signup_failure));
										alert11.setMessage(getResources().getString(R.string.code_info_required));
										alert11.setIcon(R.drawable.user_not_found);
										alert11.show();
										new Handler().postDelayed(new Runnable() {
											@Override
											public void run() {
												alert11.dismiss();
											}
										}, 2000);
										e.printStackTrace();
									}
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									// Covers timeouts, HTTP error statuses and connection
									// failures; the alert stays for 3 seconds.
									progress.dismiss();
									if (!isAdded()) {
										return;
									}
									final AlertDialog alert11 = new AlertDialog.Builder(getActivity()).create();
									alert11.setTitle(getResources().getString(R.string.code_signup_failure));
									alert11.setMessage(getResources().getString(R.string.code_error_network));
									alert11.setIcon(R.drawable.user_not_found);
									alert11.show();
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											alert11.dismiss();
										}
									}, 3000);
									error.printStackTrace();
								}
							}) {
								@Override
								public Map<String, String> getHeaders() throws AuthFailureError {
									Map<String, String> headers = new HashMap<String, String>();
									// Builds "user:password" from ApiHelper and Base64-encodes it;
									// NO_WRAP keeps the header value on a single line.
									String creds = String.format("%s:%s", ApiHelper.getAPI_username(), ApiHelper.getAPI_password());
									String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
									headers.put("Content-Type", "application/json");
									headers.put("Authorization", auth);
									return headers;
								}
							};
							// 20 second timeout with 0 retries, so the POST is sent at most once.
							request.setRetryPolicy(new DefaultRetryPolicy(
									20000,
									0,
									DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
							// Volley runs the request in the background and delivers the result to
							// the listeners above.
							queue(getContext()).add(request);
						} else {
							//alert
							final AlertDialog alert11 = new AlertDialog.Builder(getActivity()).create();
							// Shown when the phone input reports the number as invalid; no request
							// is made.
							alert11.setTitle(getResources().getString(R.string.code_signup_failure));
							alert11.setMessage(getResources().getString(R.string.code_use_valid_mobile));
							alert11.setIcon(R.drawable.user_not_found);
							alert11.show();
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									alert11.dismiss();
								}
							}, 3000);
						}
					}
                }
            }
        });

        return view;
    }

    private boolean isEditTextEmpty(EditText editText) {
        // Trims before checking the length, so input made only of spaces counts as empty.
        if (editText.getText().toString().trim().length() > 0)
            return false;

        return true;
    }

	//Check Password Requirements
	//at least 6
    public boolean isValidPassword(final String password) {

        Pattern pattern;
        Matcher matcher;

        // Needs at least one ASCII letter and one digit, and allows only letters and digits, 6 or
        // more: "abc123" passes, "abcdef" and "abc12!" fail.
        final String PASSWORD_PATTERN = "^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{6,}$";

        pattern = Pattern.compile(PASSWORD_PATTERN);
        matcher = pattern.matcher(password);

        return matcher.matches();

    }

	//Cekbox terms
	public void itemClicked(android.view.View v) {
		// Enables the register button in the app's main color only while the terms box is checked;
		// unchecking greys it out and disables it.
		if (terms_checkbox.isChecked()) {
			registerButton.setEnabled(true);
			registerButton.setBackgroundColor(getContext().getResources().getColor(R.color.appMainColor));
		} else {
			registerButton.setEnabled(false);
			registerButton.setBackgroundColor(Color.parseColor("#d9d9d9"));
		}
	}

	/**
	 * These lifecycle overrides only call the superclass.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	//Check internet connection
	@Override
	public boolean isNetworkAvailable() {
		// getActiveNetworkInfo returns null when there is no default network, which counts as
		// offline.
		ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
